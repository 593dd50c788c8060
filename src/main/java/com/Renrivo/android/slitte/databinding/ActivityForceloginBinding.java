package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

/** Holds the views of activity_forcelogin; all are required. */
public final class ActivityForceloginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnForceLogin;

  @NonNull
  public final ConstraintLayout clForceLogin;

  @NonNull
  public final TextView tvForceLogin;

  @NonNull
  public final TextView tvForceLogingDesc;

  private ActivityForceloginBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnForceLogin,
      @NonNull TextView tvForceLogin, @NonNull TextView tvForceLogingDesc) {
    this.rootView = rootView;
    this.btnForceLogin = btnForceLogin;
    this.clForceLogin = rootView;
    this.tvForceLogin = tvForceLogin;
    this.tvForceLogingDesc = tvForceLogingDesc;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForceloginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForceloginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_forcelogin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityForceloginBinding bind(@NonNull View rootView) {
    String missingId;
    missingId: {
      missingId = "btnForceLogin";
      Button btnForceLogin = rootView.findViewById(R.id.btnForceLogin);
      if (btnForceLogin == null) {
        break missingId;
      }

      missingId = "tvForceLogin";
      TextView tvForceLogin = rootView.findViewById(R.id.tvForceLogin);
      if (tvForceLogin == null) {
        break missingId;
      }

      missingId = "tvForceLogingDesc";
      TextView tvForceLogingDesc = rootView.findViewById(R.id.tvForceLogingDesc);
      if (tvForceLogingDesc == null) {
        break missingId;
      }

      return new ActivityForceloginBinding((ConstraintLayout) rootView, btnForceLogin, tvForceLogin,
          tvForceLogingDesc);
    }
    String missingIdName = rootView.getResources().getResourceName(rootView.getId());
    throw new NullPointerException("Missing required view with ID: ".concat(missingIdName).concat(" ").concat(missingId));
  }
}
