/*
 * Binds the progress dialog layout, a LinearLayout root, to its ProgressBar and two text views for
 * percentage and progress. inflate builds the tree and hands its root to bind. bind finds each
 * child by id in order and throws, naming the first missing one, before any binding is built.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

/**
 * Instances hold only references; the class does not update the bar or the texts.
 */
public final class LayoutProgressDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvPercentage;

  @NonNull
  public final TextView tvProgress;

  private LayoutProgressDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull TextView tvPercentage,
      @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.tvPercentage = tvPercentage;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProgressDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the layout root itself rather than the parent, as bind requires.
    View root = inflater.inflate(R.layout.layout_progress_dialog, parent, false);
    if (attachToParent) {
      // Only with attachToParent true, and then parent must be non-null or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProgressDialogBinding bind(@NonNull View rootView) {
    // Each step records the name of the view it looks up, so the error can report it.
    int id;
    String missingId;
    missingId: {
      // R.id.progressBar is also looked up by NativeDialogBinding; each search stays within
      // its own rootView, so the two layouts do not interfere.
      id = R.id.progressBar;
      missingId = "progressBar";
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      // Runs only after progressBar was found, so a layout missing both reports progressBar.
      id = R.id.tvPercentage;
      missingId = "tvPercentage";
      // If a non-TextView holds this id, the assignment throws ClassCastException instead of
      // reaching the null check.
      TextView tvPercentage = rootView.findViewById(id);
      if (tvPercentage == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      missingId = "tvProgress";
      TextView tvProgress = rootView.findViewById(id);
      if (tvProgress == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless rootView is a LinearLayout.
      return new LayoutProgressDialogBinding((LinearLayout) rootView, progressBar, tvPercentage,
          tvProgress);
    }
    // For example, a missing tvProgress gives "Missing required view with ID: tvProgress".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
