/*
 * Binds the dialog layout, rooted in a LinearLayout, to nine typed parts: an icon, title and
 * message texts, a ProgressBar and the layouts around them. inflate builds the tree and passes its
 * root to bind. bind checks each part in declaration order, throws at the first id it cannot find,
 * and otherwise builds an immutable binding.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

/**
 * Every public field is final and non-null once constructed, since the constructor is reached only
 * after all nine lookups succeed.
 */
public final class NativeDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivNativeDialogIcon;

  /**
   * Found by id under the root and kept apart from rootView. findViewById also tests the root, so
   * the two are the same view only if the root carries ll_native_dialog.
   */
  @NonNull
  public final LinearLayout llNativeDialog;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout rlButtons;

  /**
   * Typed as LinearLayout, so the layout must put a LinearLayout, or a subclass, under
   * rl_centered_buttons or the lookup throws ClassCastException.
   */
  @NonNull
  public final LinearLayout rlCenteredButtons;

  @NonNull
  public final RelativeLayout rlMessage;

  @NonNull
  public final RelativeLayout rlTitle;

  @NonNull
  public final TextView tvNativeDialogText;

  @NonNull
  public final TextView tvNativeDialogTitle;

  private NativeDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivNativeDialogIcon,
      @NonNull LinearLayout llNativeDialog, @NonNull ProgressBar progressBar,
      @NonNull RelativeLayout rlButtons, @NonNull LinearLayout rlCenteredButtons,
      @NonNull RelativeLayout rlMessage, @NonNull RelativeLayout rlTitle,
      @NonNull TextView tvNativeDialogText, @NonNull TextView tvNativeDialogTitle) {
    this.rootView = rootView;
    this.ivNativeDialogIcon = ivNativeDialogIcon;
    this.llNativeDialog = llNativeDialog;
    this.progressBar = progressBar;
    this.rlButtons = rlButtons;
    this.rlCenteredButtons = rlCenteredButtons;
    this.rlMessage = rlMessage;
    this.rlTitle = rlTitle;
    this.tvNativeDialogText = tvNativeDialogText;
    this.tvNativeDialogTitle = tvNativeDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NativeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root has no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NativeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the layout root as the return value, which bind needs.
    View root = inflater.inflate(R.layout.native_dialog, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NativeDialogBinding bind(@NonNull View rootView) {
    // Each step records the name of the view it looks up, so the error can report it.
    int id;
    String missingId;
    missingId: {
      // Snake-case resource ids are reported by field name: a missing iv_native_dialog_icon gives
      // "ivNativeDialogIcon".
      id = R.id.iv_native_dialog_icon;
      missingId = "ivNativeDialogIcon";
      ImageView ivNativeDialogIcon = rootView.findViewById(id);
      if (ivNativeDialogIcon == null) {
        break missingId;
      }

      id = R.id.ll_native_dialog;
      missingId = "llNativeDialog";
      LinearLayout llNativeDialog = rootView.findViewById(id);
      if (llNativeDialog == null) {
        break missingId;
      }

      // Shares R.id.progressBar with LayoutProgressDialogBinding; the lookup stays within
      // this rootView.
      id = R.id.progressBar;
      missingId = "progressBar";
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rl_buttons;
      missingId = "rlButtons";
      RelativeLayout rlButtons = rootView.findViewById(id);
      if (rlButtons == null) {
        break missingId;
      }

      // Reached only if the four earlier lookups succeeded. Views after the first missing one are
      // never checked.
      id = R.id.rl_centered_buttons;
      missingId = "rlCenteredButtons";
      LinearLayout rlCenteredButtons = rootView.findViewById(id);
      if (rlCenteredButtons == null) {
        break missingId;
      }

      id = R.id.rl_message;
      missingId = "rlMessage";
      RelativeLayout rlMessage = rootView.findViewById(id);
      if (rlMessage == null) {
        break missingId;
      }

      id = R.id.rl_title;
      missingId = "rlTitle";
      RelativeLayout rlTitle = rootView.findViewById(id);
      if (rlTitle == null) {
        break missingId;
      }

      id = R.id.tv_native_dialog_text;
      missingId = "tvNativeDialogText";
      TextView tvNativeDialogText = rootView.findViewById(id);
      if (tvNativeDialogText == null) {
        break missingId;
      }

      id = R.id.tv_native_dialog_title;
      missingId = "tvNativeDialogTitle";
      // The final lookup; passing it means all nine parts exist under rootView.
      TextView tvNativeDialogTitle = rootView.findViewById(id);
      if (tvNativeDialogTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless rootView is a LinearLayout.
      return new NativeDialogBinding((LinearLayout) rootView, ivNativeDialogIcon, llNativeDialog,
          progressBar, rlButtons, rlCenteredButtons, rlMessage, rlTitle, tvNativeDialogText,
          tvNativeDialogTitle);
    }
    // Only the first missing view's name reaches this message, even when several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
