/*
 * Binds an overlay layout whose ConstraintLayout root holds swipe arrows, an exit image, a bottom
 * navigation container and five views typed only as View, giving the code that shows the overlay
 * typed references to each. Either inflate overload creates the tree and hands it to bind, or bind
 * runs on an existing tree. bind fetches the nine children in a fixed order and builds the binding
 * only if all are present. The first absent child ends the lookup with a NullPointerException
 * reporting its field name.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class UnityPlayerOverlayBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivSwipeLeft;

  @NonNull
  public final ImageView ivSwipeRight;

  /**
   * The five layout fields are held as plain View, so callers get no subtype methods and bind
   * applies no narrowing cast to them.
   */
  @NonNull
  public final View layoutMoreTab;

  @NonNull
  public final View layoutPushChayns;

  @NonNull
  public final View layoutTab1;

  @NonNull
  public final View layoutTab2;

  @NonNull
  public final View layoutTab3;

  @NonNull
  public final ConstraintLayout rlBottomNavigationViewContainer;

  /**
   * An ImageView despite the tv prefix.
   */
  @NonNull
  public final ImageView tvExitAr;

  private UnityPlayerOverlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivSwipeLeft, @NonNull ImageView ivSwipeRight,
      @NonNull View layoutMoreTab, @NonNull View layoutPushChayns, @NonNull View layoutTab1,
      @NonNull View layoutTab2, @NonNull View layoutTab3,
      @NonNull ConstraintLayout rlBottomNavigationViewContainer, @NonNull ImageView tvExitAr) {
    this.rootView = rootView;
    this.ivSwipeLeft = ivSwipeLeft;
    this.ivSwipeRight = ivSwipeRight;
    this.layoutMoreTab = layoutMoreTab;
    this.layoutPushChayns = layoutPushChayns;
    this.layoutTab1 = layoutTab1;
    this.layoutTab2 = layoutTab2;
    this.layoutTab3 = layoutTab3;
    this.rlBottomNavigationViewContainer = rlBottomNavigationViewContainer;
    this.tvExitAr = tvExitAr;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnityPlayerOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params from a parent and no attachment; the caller adds getRoot to
    // a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UnityPlayerOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so this method decides on attachment and binds the overlay root, not
    // parent.
    View root = inflater.inflate(R.layout.unity_player_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnityPlayerOverlayBinding bind(@NonNull View rootView) {
    // Binding name of the first required view that is not found
    String missingId;
    missingId: {
      missingId = "ivSwipeLeft";
      ImageView ivSwipeLeft = rootView.findViewById(R.id.ivSwipeLeft);
      if (ivSwipeLeft == null) {
        break missingId;
      }

      missingId = "ivSwipeRight";
      ImageView ivSwipeRight = rootView.findViewById(R.id.ivSwipeRight);
      if (ivSwipeRight == null) {
        break missingId;
      }

      missingId = "layoutMoreTab";
      // Resource ids here use underscores while reported names are camelCase: a missing
      // layout_more_tab view yields a message ending in layoutMoreTab.
      View layoutMoreTab = rootView.findViewById(R.id.layout_more_tab);
      if (layoutMoreTab == null) {
        break missingId;
      }

      missingId = "layoutPushChayns";
      View layoutPushChayns = rootView.findViewById(R.id.layout_push_chayns);
      if (layoutPushChayns == null) {
        break missingId;
      }

      missingId = "layoutTab1";
      View layoutTab1 = rootView.findViewById(R.id.layout_tab1);
      if (layoutTab1 == null) {
        break missingId;
      }

      missingId = "layoutTab2";
      View layoutTab2 = rootView.findViewById(R.id.layout_tab2);
      if (layoutTab2 == null) {
        break missingId;
      }

      missingId = "layoutTab3";
      View layoutTab3 = rootView.findViewById(R.id.layout_tab3);
      if (layoutTab3 == null) {
        break missingId;
      }

      missingId = "rlBottomNavigationViewContainer";
      ConstraintLayout rlBottomNavigationViewContainer =
          rootView.findViewById(R.id.rlBottomNavigationViewContainer);
      if (rlBottomNavigationViewContainer == null) {
        break missingId;
      }

      missingId = "tvExitAr";
      ImageView tvExitAr = rootView.findViewById(R.id.tvExitAr);
      if (tvExitAr == null) {
        break missingId;
      }

      // The ConstraintLayout cast requires the root passed to bind to be that class; a root of
      // another type throws ClassCastException even after all nine lookups succeed.
      return new UnityPlayerOverlayBinding((ConstraintLayout) rootView, ivSwipeLeft, ivSwipeRight,
          layoutMoreTab, layoutPushChayns, layoutTab1, layoutTab2, layoutTab3,
          rlBottomNavigationViewContainer, tvExitAr);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
