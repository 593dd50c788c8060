/*
 * Binds the custom toast layout, rooted in a ConstraintLayout, to thirteen typed child views:
 * icons, text views, progress bars and their wrapper layouts. inflate builds the tree and passes
 * its root to bind. bind checks every child in declaration order, stops at the first one it cannot
 * find and throws with that view's field name. Only a layout that contains all thirteen yields a
 * binding. Callers then reach each part of the toast through the public final fields.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

/**
 * Holds references only. It never changes the visibility or content of the views it points to.
 */
public final class CustomToastBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView toastCancel;

  @NonNull
  public final ConstraintLayout toastContainer;

  @NonNull
  public final ImageView toastIcon;

  @NonNull
  public final TextView toastLink;

  @NonNull
  public final ProgressBar toastProgress;

  @NonNull
  public final ProgressBar toastProgressCircle;

  @NonNull
  public final LinearLayout toastProgressCircleWrapper;

  /**
   * Declared as plain View, so any widget class carrying this id satisfies the lookup.
   */
  @NonNull
  public final View toastSpacing;

  @NonNull
  public final TextView toastText;

  @NonNull
  public final TextView toastTextFake;

  @NonNull
  public final LinearLayout toastTextWrapper;

  @NonNull
  public final TextView toastTimer;

  @NonNull
  public final LinearLayout toastTimerWrapper;

  private CustomToastBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView toastCancel,
      @NonNull ConstraintLayout toastContainer, @NonNull ImageView toastIcon,
      @NonNull TextView toastLink, @NonNull ProgressBar toastProgress,
      @NonNull ProgressBar toastProgressCircle, @NonNull LinearLayout toastProgressCircleWrapper,
      @NonNull View toastSpacing, @NonNull TextView toastText, @NonNull TextView toastTextFake,
      @NonNull LinearLayout toastTextWrapper, @NonNull TextView toastTimer,
      @NonNull LinearLayout toastTimerWrapper) {
    this.rootView = rootView;
    this.toastCancel = toastCancel;
    this.toastContainer = toastContainer;
    this.toastIcon = toastIcon;
    this.toastLink = toastLink;
    this.toastProgress = toastProgress;
    this.toastProgressCircle = toastProgressCircle;
    this.toastProgressCircleWrapper = toastProgressCircleWrapper;
    this.toastSpacing = toastSpacing;
    this.toastText = toastText;
    this.toastTextFake = toastTextFake;
    this.toastTextWrapper = toastTextWrapper;
    this.toastTimer = toastTimer;
    this.toastTimerWrapper = toastTimerWrapper;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomToastBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root has no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as the layout root, which bind needs; the parent, if given,
    // only supplies layout params.
    View root = inflater.inflate(R.layout.custom_toast, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomToastBinding bind(@NonNull View rootView) {
    // Each step records the name of the view it looks up, so the error can report it.
    int id;
    String missingId;
    // Thirteen lookups run in a fixed sequence, and the first null jumps to the throw. Views after
    // a missing one are never checked, so the message names only one of several missing views.
    missingId: {
      // Resource ids use snake case, while missingId holds the field name. A missing toast_cancel
      // is therefore reported as toastCancel.
      id = R.id.toast_cancel;
      missingId = "toastCancel";
      ImageView toastCancel = rootView.findViewById(id);
      if (toastCancel == null) {
        break missingId;
      }

      id = R.id.toast_container;
      missingId = "toastContainer";
      // findViewById also tests rootView itself, so this matches the root only if the root carries
      // the toast_container id.
      ConstraintLayout toastContainer = rootView.findViewById(id);
      if (toastContainer == null) {
        break missingId;
      }

      id = R.id.toast_icon;
      missingId = "toastIcon";
      ImageView toastIcon = rootView.findViewById(id);
      if (toastIcon == null) {
        break missingId;
      }

      id = R.id.toast_link;
      missingId = "toastLink";
      TextView toastLink = rootView.findViewById(id);
      if (toastLink == null) {
        break missingId;
      }

      id = R.id.toast_progress;
      missingId = "toastProgress";
      ProgressBar toastProgress = rootView.findViewById(id);
      if (toastProgress == null) {
        break missingId;
      }

      id = R.id.toast_progress_circle;
      missingId = "toastProgressCircle";
      // The circle and its wrapper are checked separately. A layout with the wrapper but no circle
      // fails here, before the wrapper lookup runs.
      ProgressBar toastProgressCircle = rootView.findViewById(id);
      if (toastProgressCircle == null) {
        break missingId;
      }

      id = R.id.toast_progress_circle_wrapper;
      missingId = "toastProgressCircleWrapper";
      LinearLayout toastProgressCircleWrapper = rootView.findViewById(id);
      if (toastProgressCircleWrapper == null) {
        break missingId;
      }

      id = R.id.toast_spacing;
      missingId = "toastSpacing";
      // No cast beyond View happens, so this step fails only when the id is absent.
      View toastSpacing = rootView.findViewById(id);
      if (toastSpacing == null) {
        break missingId;
      }

      id = R.id.toast_text;
      missingId = "toastText";
      TextView toastText = rootView.findViewById(id);
      if (toastText == null) {
        break missingId;
      }

      id = R.id.toast_text_fake;
      missingId = "toastTextFake";
      // Checked like every other view: without it, binding fails even if the real text view
      // exists.
      TextView toastTextFake = rootView.findViewById(id);
      if (toastTextFake == null) {
        break missingId;
      }

      id = R.id.toast_text_wrapper;
      missingId = "toastTextWrapper";
      LinearLayout toastTextWrapper = rootView.findViewById(id);
      if (toastTextWrapper == null) {
        break missingId;
      }

      id = R.id.toast_timer;
      missingId = "toastTimer";
      TextView toastTimer = rootView.findViewById(id);
      if (toastTimer == null) {
        break missingId;
      }

      id = R.id.toast_timer_wrapper;
      missingId = "toastTimerWrapper";
      // The last lookup. Reaching the return means all thirteen views were found.
      LinearLayout toastTimerWrapper = rootView.findViewById(id);
      if (toastTimerWrapper == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless rootView is a ConstraintLayout.
      return new CustomToastBinding((ConstraintLayout) rootView, toastCancel, toastContainer,
          toastIcon, toastLink, toastProgress, toastProgressCircle, toastProgressCircleWrapper,
          toastSpacing, toastText, toastTextFake, toastTextWrapper, toastTimer, toastTimerWrapper);
    }
    // For example, a missing toast_timer gives "Missing required view with ID: toastTimer".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
