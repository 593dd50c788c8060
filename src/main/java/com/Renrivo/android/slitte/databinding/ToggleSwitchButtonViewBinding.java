/*
 * Wraps a layout whose root is a TextView, giving a typed textView field. Both inflate overloads
 * pass the new view to bind. bind needs the root to be a TextView and a view with the text_view id
 * to be found at or under it.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

public final class ToggleSwitchButtonViewBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textView;

  private ToggleSwitchButtonViewBinding(@NonNull TextView rootView, @NonNull TextView textView) {
    this.rootView = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ToggleSwitchButtonViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToggleSwitchButtonViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.toggle_switch_button_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToggleSwitchButtonViewBinding bind(@NonNull View rootView) {
    // One lookup needs no labelled block; findViewById also checks the view it is called on, so if
    // the root carries this id, both fields refer to the same view.
    TextView textView = rootView.findViewById(R.id.text_view);
    if (textView == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("textView"));
    }

    return new ToggleSwitchButtonViewBinding((TextView) rootView, textView);
  }
}
