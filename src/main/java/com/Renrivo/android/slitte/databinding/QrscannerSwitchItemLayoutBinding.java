/*
 * Binds the switch item layout, whose only required child is an ImageView under a LinearLayout
 * root, so callers can reach the icon without a lookup of their own. Both inflate overloads end in
 * bind, which looks up the icon once and either builds the binding or throws, naming the absent
 * view.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class QrscannerSwitchItemLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivToggleIcon;

  private QrscannerSwitchItemLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivToggleIcon) {
    this.rootView = rootView;
    this.ivToggleIcon = ivToggleIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrscannerSwitchItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrscannerSwitchItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached, with parent used only for layout params; it is attached
    // just after, and only when requested.
    View root = inflater.inflate(R.layout.qrscanner_switch_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrscannerSwitchItemLayoutBinding bind(@NonNull View rootView) {
    // Binding name of the first required view that is not found
    String missingId;
    // With a single required view the labelled block still works the same way: a missing
    // ivToggleIcon breaks out with missingId already set and yields a message ending in
    // ivToggleIcon.
    missingId: {
      missingId = "ivToggleIcon";
      ImageView ivToggleIcon = rootView.findViewById(R.id.ivToggleIcon);
      if (ivToggleIcon == null) {
        break missingId;
      }

      return new QrscannerSwitchItemLayoutBinding((LinearLayout) rootView, ivToggleIcon);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
