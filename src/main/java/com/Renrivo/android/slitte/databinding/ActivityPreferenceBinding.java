/*
 * Binds the preferences layout, whose root is a ScrollView, to six typed child views: two titles,
 * a ListView, a RecyclerView and two containers. inflate builds the tree and hands its root to
 * bind. bind looks up each child by id in a fixed order and builds the binding only once all six
 * are found. Otherwise it throws a NullPointerException naming the first view it could not find.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

/**
 * All fields are final and are set once by the private constructor, reached only through bind, so
 * a binding never changes which views it points to.
 */
public final class ActivityPreferenceBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ListView lvPushPreferences;

  /**
   * Typed as RecyclerView, unlike lvPushPreferences, which is a ListView, so each needs its own
   * kind of adapter.
   */
  @NonNull
  public final RecyclerView lvSitesPreferences;

  @NonNull
  public final LinearLayout mainScroll;

  @NonNull
  public final RelativeLayout rlPushSites;

  @NonNull
  public final TextView tvPushTitle;

  @NonNull
  public final TextView tvSitesTitle;

  private ActivityPreferenceBinding(@NonNull ScrollView rootView,
      @NonNull ListView lvPushPreferences, @NonNull RecyclerView lvSitesPreferences,
      @NonNull LinearLayout mainScroll, @NonNull RelativeLayout rlPushSites,
      @NonNull TextView tvPushTitle, @NonNull TextView tvSitesTitle) {
    this.rootView = rootView;
    this.lvPushPreferences = lvPushPreferences;
    this.lvSitesPreferences = lvSitesPreferences;
    this.mainScroll = mainScroll;
    this.rlPushSites = rlPushSites;
    this.tvPushTitle = tvPushTitle;
    this.tvSitesTitle = tvSitesTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no parent-derived layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here makes inflate return the layout root itself, which bind requires; attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.activity_preference, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws here, so callers pairing true must supply
      // a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreferenceBinding bind(@NonNull View rootView) {
    // Each step records the name of the view it looks up, so the error can report it.
    int id;
    String missingId;
    // Any failed lookup jumps straight past the return to the throw. Only the first missing view
    // is reported: if lvPushPreferences and tvSitesTitle are both absent, the message names
    // lvPushPreferences.
    missingId: {
      id = R.id.lvPushPreferences;
      missingId = "lvPushPreferences";
      // The declared variable type fixes what findViewById returns. If the layout holds a
      // different widget class under this id, the assignment throws ClassCastException instead of
      // returning null.
      ListView lvPushPreferences = rootView.findViewById(id);
      if (lvPushPreferences == null) {
        break missingId;
      }

      id = R.id.lvSitesPreferences;
      missingId = "lvSitesPreferences";
      RecyclerView lvSitesPreferences = rootView.findViewById(id);
      if (lvSitesPreferences == null) {
        break missingId;
      }

      id = R.id.mainScroll;
      missingId = "mainScroll";
      LinearLayout mainScroll = rootView.findViewById(id);
      if (mainScroll == null) {
        break missingId;
      }

      id = R.id.rlPushSites;
      missingId = "rlPushSites";
      RelativeLayout rlPushSites = rootView.findViewById(id);
      if (rlPushSites == null) {
        break missingId;
      }

      id = R.id.tvPushTitle;
      missingId = "tvPushTitle";
      TextView tvPushTitle = rootView.findViewById(id);
      if (tvPushTitle == null) {
        break missingId;
      }

      id = R.id.tvSitesTitle;
      missingId = "tvSitesTitle";
      TextView tvSitesTitle = rootView.findViewById(id);
      if (tvSitesTitle == null) {
        break missingId;
      }

      // All six lookups succeeded. The root cast still throws ClassCastException unless rootView
      // is a ScrollView.
      return new ActivityPreferenceBinding((ScrollView) rootView, lvPushPreferences,
          lvSitesPreferences, mainScroll, rlPushSites, tvPushTitle, tvSitesTitle);
    }
    // For example, a missing tvPushTitle yields "Missing required view with ID: tvPushTitle".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
