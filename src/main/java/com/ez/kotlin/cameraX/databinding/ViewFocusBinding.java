/*
 * Wraps the view_focus layout, whose root is a FrameLayout holding one FocusImageView with id
 * focus_view. It follows the same path as the preview binding: inflate always inflates detached
 * and optionally adds the root to the parent. It then hands the root to bind, which looks up the
 * single child and throws a NullPointerException naming focus_view if it is absent.
 */
package com.ez.kotlin.cameraX.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ez.kotlin.cameraX.R;
import com.ez.kotlin.cameraX.view.FocusImageView;

public final class ViewFocusBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FocusImageView focusView;

  private ViewFocusBinding(@NonNull FrameLayout rootView, @NonNull FocusImageView focusView) {
    this.rootView = rootView;
    this.focusView = focusView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFocusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFocusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept detached because attaching here would make the inflater return the parent, which bind
    // would then cast to FrameLayout.
    View root = inflater.inflate(R.layout.view_focus, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFocusBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.focus_view;
      FocusImageView focusView = ViewBindings.findChildViewById(rootView, id);
      if (focusView == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with a ClassCastException.
      return new ViewFocusBinding((FrameLayout) rootView, focusView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
