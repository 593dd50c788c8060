/*
 * Wraps the views of the no-permission error layout so callers reach its settings button, inner
 * LinearLayout and message text through final typed fields instead of their own lookups. Both
 * inflate overloads hand the new tree to bind, and bind can also be called on a tree that already
 * exists. bind is the one place that locates the three children: it stops at the first one that is
 * absent, or else builds the instance.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class QrscannerErrorNoPermissionBinding implements ViewBinding {
  /**
   * Outer view of the layout, returned by getRoot; bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btGoSettings;

  @NonNull
  public final LinearLayout llNoPermission;

  @NonNull
  public final TextView tvNoPermissions;

  private QrscannerErrorNoPermissionBinding(@NonNull LinearLayout rootView,
      @NonNull Button btGoSettings, @NonNull LinearLayout llNoPermission,
      @NonNull TextView tvNoPermissions) {
    this.rootView = rootView;
    this.btGoSettings = btGoSettings;
    this.llNoPermission = llNoPermission;
    this.tvNoPermissions = tvNoPermissions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrscannerErrorNoPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrscannerErrorNoPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for it, while attachToRoot false keeps
    // the view detached so this method controls attachment; with attachToParent true, a null
    // parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.qrscanner_error_no_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrscannerErrorNoPermissionBinding bind(@NonNull View rootView) {
    // Binding name of the first required view that is not found
    String missingId;
    // missingId is set before each lookup so a break leaves it naming the view just searched; for
    // example, a tree lacking llNoPermission passes the button check, then throws with a message
    // ending in llNoPermission.
    missingId: {
      missingId = "btGoSettings";
      Button btGoSettings = rootView.findViewById(R.id.btGoSettings);
      if (btGoSettings == null) {
        break missingId;
      }

      missingId = "llNoPermission";
      LinearLayout llNoPermission = rootView.findViewById(R.id.llNoPermission);
      if (llNoPermission == null) {
        break missingId;
      }

      missingId = "tvNoPermissions";
      TextView tvNoPermissions = rootView.findViewById(R.id.tvNoPermissions);
      if (tvNoPermissions == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed to bind is not a LinearLayout.
      return new QrscannerErrorNoPermissionBinding((LinearLayout) rootView, btGoSettings,
          llNoPermission, tvNoPermissions);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
