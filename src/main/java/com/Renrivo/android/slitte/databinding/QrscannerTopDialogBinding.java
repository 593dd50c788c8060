/*
 * Holds typed references to the twenty-two required children of the scanner top dialog layout,
 * whose root is a RelativeLayout, so the code driving the dialog can reach the preview frames,
 * overlay, handle, toggle controls and labels directly. Control flows from either inflate overload
 * into bind, or straight into bind for an existing tree. bind looks up every child once, in a
 * fixed order, and builds the instance only when all are found. A missing child aborts at the
 * first gap with a NullPointerException naming its field, and a child of the wrong class fails
 * with ClassCastException at its assignment.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.widgets.toggleswitch.ToggleSwitch;

public final class QrscannerTopDialogBinding implements ViewBinding {
  /**
   * Root of the tree, kept private and exposed through getRoot; it is the view passed to bind,
   * cast to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View blackGradient;

  @NonNull
  public final CardView cvHandle;

  @NonNull
  public final FrameLayout flCameraPreview;

  @NonNull
  public final FrameLayout flFadeView;

  @NonNull
  public final ImageView ivQrUser;

  /**
   * Typed as RelativeLayout despite its ll prefix; the field type, not the name, decides the cast
   * applied to the lookup in bind.
   */
  @NonNull
  public final RelativeLayout llHandle;

  @NonNull
  public final View mainLayoutBackground;

  @NonNull
  public final LinearLayout mainLayoutQR;

  @NonNull
  public final ImageView qrIcon;

  @NonNull
  public final RelativeLayout rlCameraOverlay;

  /**
   * Typed as LinearLayout despite its rl prefix.
   */
  @NonNull
  public final LinearLayout rlControls;

  @NonNull
  public final RelativeLayout rlHandleParent;

  /**
   * Found by its own id in bind rather than taken from rootView, so the layout must contain a
   * RelativeLayout carrying that id.
   */
  @NonNull
  public final RelativeLayout rlRoot;

  @NonNull
  public final RelativeLayout rlScannerContent;

  /**
   * ToggleSwitch comes from the app's widgets package; bind throws ClassCastException if the view
   * under this id is any other class.
   */
  @NonNull
  public final ToggleSwitch sbControls;

  @NonNull
  public final View topBorder;

  @NonNull
  public final TextView tvScanner;

  @NonNull
  public final TextView tvToggleHint;

  @NonNull
  public final RelativeLayout vQrFrame;

  @NonNull
  public final RelativeLayout vQrUser;

  @NonNull
  public final ImageView vRounded;

  @NonNull
  public final ImageView vRoundedBorder;

  private QrscannerTopDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull View blackGradient, @NonNull CardView cvHandle,
      @NonNull FrameLayout flCameraPreview, @NonNull FrameLayout flFadeView,
      @NonNull ImageView ivQrUser, @NonNull RelativeLayout llHandle,
      @NonNull View mainLayoutBackground, @NonNull LinearLayout mainLayoutQR,
      @NonNull ImageView qrIcon, @NonNull RelativeLayout rlCameraOverlay,
      @NonNull LinearLayout rlControls, @NonNull RelativeLayout rlHandleParent,
      @NonNull RelativeLayout rlRoot, @NonNull RelativeLayout rlScannerContent,
      @NonNull ToggleSwitch sbControls, @NonNull View topBorder, @NonNull TextView tvScanner,
      @NonNull TextView tvToggleHint, @NonNull RelativeLayout vQrFrame,
      @NonNull RelativeLayout vQrUser, @NonNull ImageView vRounded,
      @NonNull ImageView vRoundedBorder) {
    this.rootView = rootView;
    this.blackGradient = blackGradient;
    this.cvHandle = cvHandle;
    this.flCameraPreview = flCameraPreview;
    this.flFadeView = flFadeView;
    this.ivQrUser = ivQrUser;
    this.llHandle = llHandle;
    this.mainLayoutBackground = mainLayoutBackground;
    this.mainLayoutQR = mainLayoutQR;
    this.qrIcon = qrIcon;
    this.rlCameraOverlay = rlCameraOverlay;
    this.rlControls = rlControls;
    this.rlHandleParent = rlHandleParent;
    this.rlRoot = rlRoot;
    this.rlScannerContent = rlScannerContent;
    this.sbControls = sbControls;
    this.topBorder = topBorder;
    this.tvScanner = tvScanner;
    this.tvToggleHint = tvToggleHint;
    this.vQrFrame = vQrFrame;
    this.vQrUser = vQrUser;
    this.vRounded = vRounded;
    this.vRoundedBorder = vRoundedBorder;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrscannerTopDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrscannerTopDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so the inflater uses parent only for layout params; attaching
    // below keeps the returned view the inflated root rather than parent, which is what bind must
    // receive.
    View root = inflater.inflate(R.layout.qrscanner_top_dialog, parent, false);
    if (attachToParent) {
      // Reached only with attachToParent true; a null parent then throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrscannerTopDialogBinding bind(@NonNull View rootView) {
    // Binding name of the first required view that is not found
    String missingId;
    // Each step stores the field name before the lookup, so a break leaves missingId naming the
    // first absent child; for example, a tree with blackGradient and cvHandle but no
    // flCameraPreview throws with a message ending in flCameraPreview, and the other nineteen
    // lookups never run.
    missingId: {
      missingId = "blackGradient";
      View blackGradient = rootView.findViewById(R.id.blackGradient);
      if (blackGradient == null) {
        break missingId;
      }

      missingId = "cvHandle";
      CardView cvHandle = rootView.findViewById(R.id.cvHandle);
      if (cvHandle == null) {
        break missingId;
      }

      missingId = "flCameraPreview";
      FrameLayout flCameraPreview = rootView.findViewById(R.id.flCameraPreview);
      if (flCameraPreview == null) {
        break missingId;
      }

      missingId = "flFadeView";
      FrameLayout flFadeView = rootView.findViewById(R.id.flFadeView);
      if (flFadeView == null) {
        break missingId;
      }

      missingId = "ivQrUser";
      ImageView ivQrUser = rootView.findViewById(R.id.ivQrUser);
      if (ivQrUser == null) {
        break missingId;
      }

      missingId = "llHandle";
      RelativeLayout llHandle = rootView.findViewById(R.id.llHandle);
      if (llHandle == null) {
        break missingId;
      }

      missingId = "mainLayoutBackground";
      View mainLayoutBackground = rootView.findViewById(R.id.mainLayoutBackground);
      if (mainLayoutBackground == null) {
        break missingId;
      }

      missingId = "mainLayoutQR";
      LinearLayout mainLayoutQR = rootView.findViewById(R.id.mainLayoutQR);
      if (mainLayoutQR == null) {
        break missingId;
      }

      missingId = "qrIcon";
      // The resource id is qr_icon while the field and the reported name are qrIcon, so an error
      // message gives the field name, not the id used in the layout file.
      ImageView qrIcon = rootView.findViewById(R.id.qr_icon);
      if (qrIcon == null) {
        break missingId;
      }

      missingId = "rlCameraOverlay";
      RelativeLayout rlCameraOverlay = rootView.findViewById(R.id.rlCameraOverlay);
      if (rlCameraOverlay == null) {
        break missingId;
      }

      missingId = "rlControls";
      LinearLayout rlControls = rootView.findViewById(R.id.rlControls);
      if (rlControls == null) {
        break missingId;
      }

      missingId = "rlHandleParent";
      RelativeLayout rlHandleParent = rootView.findViewById(R.id.rlHandleParent);
      if (rlHandleParent == null) {
        break missingId;
      }

      missingId = "rlRoot";
      RelativeLayout rlRoot = rootView.findViewById(R.id.rlRoot);
      if (rlRoot == null) {
        break missingId;
      }

      missingId = "rlScannerContent";
      RelativeLayout rlScannerContent = rootView.findViewById(R.id.rlScannerContent);
      if (rlScannerContent == null) {
        break missingId;
      }

      missingId = "sbControls";
      // Assigning the generic findViewById result to ToggleSwitch inserts a cast, so a view of
      // another class here throws ClassCastException instead of breaking out.
      ToggleSwitch sbControls = rootView.findViewById(R.id.sbControls);
      if (sbControls == null) {
        break missingId;
      }

      missingId = "topBorder";
      View topBorder = rootView.findViewById(R.id.topBorder);
      if (topBorder == null) {
        break missingId;
      }

      missingId = "tvScanner";
      TextView tvScanner = rootView.findViewById(R.id.tvScanner);
      if (tvScanner == null) {
        break missingId;
      }

      missingId = "tvToggleHint";
      TextView tvToggleHint = rootView.findViewById(R.id.tvToggleHint);
      if (tvToggleHint == null) {
        break missingId;
      }

      missingId = "vQrFrame";
      RelativeLayout vQrFrame = rootView.findViewById(R.id.vQrFrame);
      if (vQrFrame == null) {
        break missingId;
      }

      missingId = "vQrUser";
      RelativeLayout vQrUser = rootView.findViewById(R.id.vQrUser);
      if (vQrUser == null) {
        break missingId;
      }

      missingId = "vRounded";
      ImageView vRounded = rootView.findViewById(R.id.vRounded);
      if (vRounded == null) {
        break missingId;
      }

      missingId = "vRoundedBorder";
      ImageView vRoundedBorder = rootView.findViewById(R.id.vRoundedBorder);
      if (vRoundedBorder == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups returned non-null; the root cast requires the
      // tree passed to bind to start with a RelativeLayout.
      return new QrscannerTopDialogBinding((RelativeLayout) rootView, blackGradient, cvHandle,
          flCameraPreview, flFadeView, ivQrUser, llHandle, mainLayoutBackground, mainLayoutQR,
          qrIcon, rlCameraOverlay, rlControls, rlHandleParent, rlRoot, rlScannerContent, sbControls,
          topBorder, tvScanner, tvToggleHint, vQrFrame, vQrUser, vRounded, vRoundedBorder);
    }
    // Reached only through a break; concat appends the field name, giving for instance Missing
    // required view with ID: vQrUser.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
