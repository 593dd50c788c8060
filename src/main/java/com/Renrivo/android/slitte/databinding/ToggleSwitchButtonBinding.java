/*
 * Binds the toggle switch button layout into a parent the caller supplies, exposing its clickable
 * wrapper, container and separator. Unlike the other inflate methods, inflate adds the layout
 * content straight into parent and then binds parent itself, so getRoot returns the caller's
 * ViewGroup. bind can also run on any view that already holds these three children.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class ToggleSwitchButtonBinding implements ViewBinding {
  /**
   * Typed as plain View and never cast, since the root is whatever view bind receives, such as the
   * parent from inflate.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout clickableWrapper;

  @NonNull
  public final RelativeLayout relativeLayoutContainer;

  @NonNull
  public final View separator;

  private ToggleSwitchButtonBinding(@NonNull View rootView, @NonNull LinearLayout clickableWrapper,
      @NonNull RelativeLayout relativeLayoutContainer, @NonNull View separator) {
    this.rootView = rootView;
    this.clickableWrapper = clickableWrapper;
    this.relativeLayoutContainer = relativeLayoutContainer;
    this.separator = separator;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ToggleSwitchButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is required because the content is attached into it and then used as the root; the
    // check fails with a message naming parent.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches when its root is non-null, so the layout content becomes
    // children of parent, which bind then searches.
    inflater.inflate(R.layout.toggle_switch_button, parent);
    return bind(parent);
  }

  @NonNull
  public static ToggleSwitchButtonBinding bind(@NonNull View rootView) {
    // Binding name of the first required view that is not found
    String missingId;
    missingId: {
      missingId = "clickableWrapper";
      LinearLayout clickableWrapper = rootView.findViewById(R.id.clickable_wrapper);
      if (clickableWrapper == null) {
        break missingId;
      }

      missingId = "relativeLayoutContainer";
      RelativeLayout relativeLayoutContainer =
          rootView.findViewById(R.id.relative_layout_container);
      if (relativeLayoutContainer == null) {
        break missingId;
      }

      missingId = "separator";
      View separator = rootView.findViewById(R.id.separator);
      if (separator == null) {
        break missingId;
      }

      return new ToggleSwitchButtonBinding(rootView, clickableWrapper, relativeLayoutContainer,
          separator);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
