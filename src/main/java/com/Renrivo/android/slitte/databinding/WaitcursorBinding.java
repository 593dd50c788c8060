/*
 * Binds the wait cursor layout under a ConstraintLayout root, exposing a cancel button, two
 * progress bars, a RelativeLayout and two text views as final fields set once in the private
 * constructor. inflate passes the new tree to bind. bind checks the six children in declaration
 * order, stops at the first absent one with a NullPointerException naming it, and otherwise builds
 * the binding.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class WaitcursorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnCancel;

  /**
   * One of two ProgressBar fields with distinct ids; bind fails if either is missing, so the
   * layout must define both.
   */
  @NonNull
  public final ProgressBar pbSlitteActivity;

  @NonNull
  public final ProgressBar pbWaitCursor;

  @NonNull
  public final RelativeLayout rlWaitCursor;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvWaitCursor;

  private WaitcursorBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnCancel,
      @NonNull ProgressBar pbSlitteActivity, @NonNull ProgressBar pbWaitCursor,
      @NonNull RelativeLayout rlWaitCursor, @NonNull TextView tvProgress,
      @NonNull TextView tvWaitCursor) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.pbSlitteActivity = pbSlitteActivity;
    this.pbWaitCursor = pbWaitCursor;
    this.rlWaitCursor = rlWaitCursor;
    this.tvProgress = tvProgress;
    this.tvWaitCursor = tvWaitCursor;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WaitcursorBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached tree with no parent layout params; getRoot must be attached to a
    // container for it to be shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WaitcursorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the inflated ConstraintLayout as the view bound below even when
    // parent is given; attachment follows only when requested.
    View root = inflater.inflate(R.layout.waitcursor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WaitcursorBinding bind(@NonNull View rootView) {
    // Binding name of the first required view that is not found
    String missingId;
    // For example, a tree holding btnCancel and both progress bars but lacking rlWaitCursor ends
    // with missingId equal to rlWaitCursor, and tvProgress and tvWaitCursor are never searched.
    missingId: {
      missingId = "btnCancel";
      Button btnCancel = rootView.findViewById(R.id.btnCancel);
      if (btnCancel == null) {
        break missingId;
      }

      missingId = "pbSlitteActivity";
      ProgressBar pbSlitteActivity = rootView.findViewById(R.id.pbSlitteActivity);
      if (pbSlitteActivity == null) {
        break missingId;
      }

      missingId = "pbWaitCursor";
      ProgressBar pbWaitCursor = rootView.findViewById(R.id.pbWaitCursor);
      if (pbWaitCursor == null) {
        break missingId;
      }

      missingId = "rlWaitCursor";
      RelativeLayout rlWaitCursor = rootView.findViewById(R.id.rlWaitCursor);
      if (rlWaitCursor == null) {
        break missingId;
      }

      missingId = "tvProgress";
      TextView tvProgress = rootView.findViewById(R.id.tvProgress);
      if (tvProgress == null) {
        break missingId;
      }

      missingId = "tvWaitCursor";
      TextView tvWaitCursor = rootView.findViewById(R.id.tvWaitCursor);
      if (tvWaitCursor == null) {
        break missingId;
      }

      // All six lookups succeeded; the root must itself be a ConstraintLayout or this cast throws.
      return new WaitcursorBinding((ConstraintLayout) rootView, btnCancel, pbSlitteActivity,
          pbWaitCursor, rlWaitCursor, tvProgress, tvWaitCursor);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
