/*
 * Binds the QR scanner screen, rooted in a RelativeLayout, to twelve typed views: an overlay, two
 * buttons, the camera preview frames, header texts and container layouts. inflate builds the tree
 * and passes its root to bind. bind looks each view up in declaration order and throws at the
 * first one missing, naming it. Only a layout with all twelve views yields a binding, whose final
 * fields then stay fixed.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

/**
 * Holds references only. It does not start the camera or wire the buttons.
 */
public final class QrscannerActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared as plain View, so any widget class under this id satisfies the lookup.
   */
  @NonNull
  public final View backgroundOverlay;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnFlash;

  @NonNull
  public final LinearLayout cPreview;

  /**
   * cameraPreviewHolder and flCameraPreview are separate FrameLayout lookups with distinct ids;
   * both must exist for bind to succeed.
   */
  @NonNull
  public final FrameLayout cameraPreviewHolder;

  @NonNull
  public final FrameLayout flCameraPreview;

  @NonNull
  public final LinearLayout llHeaders;

  @NonNull
  public final LinearLayout llTobitLogo;

  @NonNull
  public final LinearLayout mainLayoutQR;

  /**
   * A RelativeLayout found by id, distinct from the stored rootView unless the root itself carries
   * the rlRoot id, since findViewById also tests the root.
   */
  @NonNull
  public final RelativeLayout rlRoot;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  private QrscannerActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull View backgroundOverlay, @NonNull Button btnClose, @NonNull Button btnFlash,
      @NonNull LinearLayout cPreview, @NonNull FrameLayout cameraPreviewHolder,
      @NonNull FrameLayout flCameraPreview, @NonNull LinearLayout llHeaders,
      @NonNull LinearLayout llTobitLogo, @NonNull LinearLayout mainLayoutQR,
      @NonNull RelativeLayout rlRoot, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.backgroundOverlay = backgroundOverlay;
    this.btnClose = btnClose;
    this.btnFlash = btnFlash;
    this.cPreview = cPreview;
    this.cameraPreviewHolder = cameraPreviewHolder;
    this.flCameraPreview = flCameraPreview;
    this.llHeaders = llHeaders;
    this.llTobitLogo = llTobitLogo;
    this.mainLayoutQR = mainLayoutQR;
    this.rlRoot = rlRoot;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrscannerActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrscannerActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the layout root rather than the parent, which bind needs.
    View root = inflater.inflate(R.layout.qrscanner_activity_main, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrscannerActivityMainBinding bind(@NonNull View rootView) {
    // Each step records the name of the view it looks up, so the error can report it.
    int id;
    String missingId;
    // Twelve lookups run in this order. The first null jumps past the return, so with btnFlash and
    // tvTitle both missing the message names btnFlash.
    missingId: {
      id = R.id.backgroundOverlay;
      missingId = "backgroundOverlay";
      View backgroundOverlay = rootView.findViewById(id);
      if (backgroundOverlay == null) {
        break missingId;
      }

      id = R.id.btnClose;
      missingId = "btnClose";
      // The declared type sets the cast. A non-Button under btnClose throws ClassCastException
      // here rather than reaching the null check.
      Button btnClose = rootView.findViewById(id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnFlash;
      missingId = "btnFlash";
      Button btnFlash = rootView.findViewById(id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.cPreview;
      missingId = "cPreview";
      LinearLayout cPreview = rootView.findViewById(id);
      if (cPreview == null) {
        break missingId;
      }

      id = R.id.cameraPreviewHolder;
      missingId = "cameraPreviewHolder";
      FrameLayout cameraPreviewHolder = rootView.findViewById(id);
      if (cameraPreviewHolder == null) {
        break missingId;
      }

      id = R.id.flCameraPreview;
      missingId = "flCameraPreview";
      FrameLayout flCameraPreview = rootView.findViewById(id);
      if (flCameraPreview == null) {
        break missingId;
      }

      id = R.id.llHeaders;
      missingId = "llHeaders";
      LinearLayout llHeaders = rootView.findViewById(id);
      if (llHeaders == null) {
        break missingId;
      }

      id = R.id.llTobitLogo;
      missingId = "llTobitLogo";
      LinearLayout llTobitLogo = rootView.findViewById(id);
      if (llTobitLogo == null) {
        break missingId;
      }

      id = R.id.mainLayoutQR;
      missingId = "mainLayoutQR";
      LinearLayout mainLayoutQR = rootView.findViewById(id);
      if (mainLayoutQR == null) {
        break missingId;
      }

      // Searching for rlRoot starts at rootView itself, so a root with that id would be returned
      // here.
      id = R.id.rlRoot;
      missingId = "rlRoot";
      RelativeLayout rlRoot = rootView.findViewById(id);
      if (rlRoot == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      missingId = "tvSubtitle";
      TextView tvSubtitle = rootView.findViewById(id);
      if (tvSubtitle == null) {
        break missingId;
      }

      // The last check; success here means all twelve views exist under rootView.
      id = R.id.tvTitle;
      missingId = "tvTitle";
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless rootView is a RelativeLayout.
      return new QrscannerActivityMainBinding((RelativeLayout) rootView, backgroundOverlay, btnClose,
          btnFlash, cPreview, cameraPreviewHolder, flCameraPreview, llHeaders, llTobitLogo,
          mainLayoutQR, rlRoot, tvSubtitle, tvTitle);
    }
    // For example, a missing tvSubtitle gives "Missing required view with ID: tvSubtitle".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
