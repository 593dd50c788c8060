/*
 * Binds the cropper screen's layout to typed fields, so callers can reach its views without
 * looking up ids. Both inflate overloads end in bind. bind finds each required child by id and
 * stops at the first one that is missing, reporting that view's resource name. Only when every
 * lookup succeeds does it build the holder, whose final fields then point at the views in that one
 * tree.
 */
package com.renrivo.documentscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.renrivo.documentscanner.R;
import com.renrivo.documentscanner.presentation.PaperRectangle;

public final class ActivityCropperBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView close;

  @NonNull
  public final ImageButton confirm;

  @NonNull
  public final PaperRectangle cropHud;

  @NonNull
  public final PhotoView cropPreview;

  @NonNull
  public final PhotoView cropResultPreview;

  @NonNull
  public final ConstraintLayout cropRootView;

  @NonNull
  public final ConstraintLayout cropWrap;

  private ActivityCropperBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView close,
      @NonNull ImageButton confirm, @NonNull PaperRectangle cropHud, @NonNull PhotoView cropPreview,
      @NonNull PhotoView cropResultPreview, @NonNull ConstraintLayout cropRootView,
      @NonNull ConstraintLayout cropWrap) {
    this.rootView = rootView;
    this.close = close;
    this.confirm = confirm;
    this.cropHud = cropHud;
    this.cropPreview = cropPreview;
    this.cropResultPreview = cropResultPreview;
    this.cropRootView = cropRootView;
    this.cropWrap = cropWrap;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCropperBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attaching means the root gets no layout params from a parent and is
    // returned on its own.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCropperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_cropper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCropperBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.confirm;
      ImageButton confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.cropHud;
      PaperRectangle cropHud = ViewBindings.findChildViewById(rootView, id);
      if (cropHud == null) {
        break missingId;
      }

      id = R.id.cropPreview;
      PhotoView cropPreview = ViewBindings.findChildViewById(rootView, id);
      if (cropPreview == null) {
        break missingId;
      }

      id = R.id.cropResultPreview;
      PhotoView cropResultPreview = ViewBindings.findChildViewById(rootView, id);
      if (cropResultPreview == null) {
        break missingId;
      }

      // The root is reused as cropRootView rather than looked up, so the layout's root must be a
      // ConstraintLayout or this cast throws ClassCastException.
      ConstraintLayout cropRootView = (ConstraintLayout) rootView;

      id = R.id.cropWrap;
      ConstraintLayout cropWrap = ViewBindings.findChildViewById(rootView, id);
      if (cropWrap == null) {
        break missingId;
      }

      return new ActivityCropperBinding((ConstraintLayout) rootView, close, confirm, cropHud,
          cropPreview, cropResultPreview, cropRootView, cropWrap);
    }
    // Turns the numeric id into its readable package:type/name form for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
