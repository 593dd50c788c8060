/*
 * Binds the image slider's error layout, rooted in a ConstraintLayout, to its button, icon and
 * message text. inflate builds the tree and hands the root to bind. bind finds the three views in
 * order and throws, naming the first missing one, if any lookup fails.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class ErrorLayoutImageSliderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button errorButton;

  @NonNull
  public final ImageView errorIcon;

  @NonNull
  public final TextView errorText;

  /**
   * Private, so every instance comes from bind with all three views already found.
   */
  private ErrorLayoutImageSliderBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button errorButton, @NonNull ImageView errorIcon, @NonNull TextView errorText) {
    this.rootView = rootView;
    this.errorButton = errorButton;
    this.errorIcon = errorIcon;
    this.errorText = errorText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorLayoutImageSliderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErrorLayoutImageSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the layout root, which bind needs; attaching happens below
    // when asked.
    View root = inflater.inflate(R.layout.error_layout_image_slider, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErrorLayoutImageSliderBinding bind(@NonNull View rootView) {
    // Each step records the name of the view it looks up, so the error can report it.
    int id;
    String missingId;
    missingId: {
      // Order matters only for reporting: with errorButton and errorText both absent, the message
      // names errorButton.
      id = R.id.errorButton;
      missingId = "errorButton";
      Button errorButton = rootView.findViewById(id);
      if (errorButton == null) {
        break missingId;
      }

      id = R.id.errorIcon;
      missingId = "errorIcon";
      ImageView errorIcon = rootView.findViewById(id);
      if (errorIcon == null) {
        break missingId;
      }

      id = R.id.errorText;
      missingId = "errorText";
      TextView errorText = rootView.findViewById(id);
      if (errorText == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless rootView is a ConstraintLayout.
      return new ErrorLayoutImageSliderBinding((ConstraintLayout) rootView, errorButton, errorIcon,
          errorText);
    }
    // For example, a missing errorIcon gives "Missing required view with ID: errorIcon".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
