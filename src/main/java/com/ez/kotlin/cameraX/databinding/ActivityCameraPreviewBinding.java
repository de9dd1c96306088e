/*
 * Wraps the activity_camera_preview layout in an object that holds its root ConstraintLayout and
 * twenty-four child views as typed, non-null fields. Callers either inflate the layout through one
 * of the two inflate methods or hand an already inflated root to bind. Both routes end in bind,
 * which looks up each child by id and only then calls the private constructor. So a binding never
 * exists with a missing view: bind throws before construction if any required id is absent from
 * the tree under the root.
 */
package com.ez.kotlin.cameraX.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ez.kotlin.cameraX.R;
import com.ez.kotlin.cameraX.view.Camera2Viewer;

public final class ActivityCameraPreviewBinding implements ViewBinding {
  /**
   * Top view of the layout; bind casts the root it is given to this type, so a root of another
   * class fails with a ClassCastException rather than the missing-view error.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is final and set once from bind's lookups, so callers can read them
   * without null checks for the life of the binding.
   */
  @NonNull
  public final AppCompatImageView addressIv;

  @NonNull
  public final TextView addressTv;

  @NonNull
  public final ImageView backIv;

  @NonNull
  public final Camera2Viewer cameraCv;

  @NonNull
  public final ImageButton cancelIb;

  @NonNull
  public final ImageButton changeIb;

  @NonNull
  public final Button confirmIb;

  @NonNull
  public final ImageButton flashIb;

  @NonNull
  public final ImageView galleryIv;

  @NonNull
  public final AppCompatImageView lgtdLttdIv;

  @NonNull
  public final TextView lgtdLttdTv;

  @NonNull
  public final ProgressBar loadingPb;

  @NonNull
  public final Button localBt;

  @NonNull
  public final ConstraintLayout maskCl;

  @NonNull
  public final ImageButton takeIb;

  @NonNull
  public final AppCompatImageView timeIv;

  @NonNull
  public final TextView timeTv;

  @NonNull
  public final AppCompatImageView titleLeftIv;

  @NonNull
  public final AppCompatImageView titleRightIv;

  @NonNull
  public final RelativeLayout titleRl;

  @NonNull
  public final TextView titleTv;

  @NonNull
  public final TextView topTitleTv;

  @NonNull
  public final AppCompatImageView weatherIv;

  @NonNull
  public final TextView weatherTv;

  /**
   * Private so that bind, after checking every lookup, is the only way in; the argument order must
   * match the call in bind, since several neighbouring parameters share a type and a swap would
   * still compile.
   */
  private ActivityCameraPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView addressIv, @NonNull TextView addressTv,
      @NonNull ImageView backIv, @NonNull Camera2Viewer cameraCv,
      @NonNull ImageButton cancelIb, @NonNull ImageButton changeIb, @NonNull Button confirmIb,
      @NonNull ImageButton flashIb, @NonNull ImageView galleryIv,
      @NonNull AppCompatImageView lgtdLttdIv, @NonNull TextView lgtdLttdTv,
      @NonNull ProgressBar loadingPb, @NonNull Button localBt, @NonNull ConstraintLayout maskCl,
      @NonNull ImageButton takeIb, @NonNull AppCompatImageView timeIv, @NonNull TextView timeTv,
      @NonNull AppCompatImageView titleLeftIv, @NonNull AppCompatImageView titleRightIv,
      @NonNull RelativeLayout titleRl, @NonNull TextView titleTv, @NonNull TextView topTitleTv,
      @NonNull AppCompatImageView weatherIv, @NonNull TextView weatherTv) {
    this.rootView = rootView;
    this.addressIv = addressIv;
    this.addressTv = addressTv;
    this.backIv = backIv;
    this.cameraCv = cameraCv;
    this.cancelIb = cancelIb;
    this.changeIb = changeIb;
    this.confirmIb = confirmIb;
    this.flashIb = flashIb;
    this.galleryIv = galleryIv;
    this.lgtdLttdIv = lgtdLttdIv;
    this.lgtdLttdTv = lgtdLttdTv;
    this.loadingPb = loadingPb;
    this.localBt = localBt;
    this.maskCl = maskCl;
    this.takeIb = takeIb;
    this.timeIv = timeIv;
    this.timeTv = timeTv;
    this.titleLeftIv = titleLeftIv;
    this.titleRightIv = titleRightIv;
    this.titleRl = titleRl;
    this.titleTv = titleTv;
    this.topTitleTv = topTitleTv;
    this.weatherIv = weatherIv;
    this.weatherTv = weatherTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root that bind received, not any parent it may have been added to.
    return rootView;
  }

  @NonNull
  public static ActivityCameraPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so the root's
    // layout attributes from XML are not resolved against one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when attachToParent is true, because LayoutInflater returns the
    // parent rather than the layout root when asked to attach, and bind needs the root itself; the
    // add below does the attaching.
    View root = inflater.inflate(R.layout.activity_camera_preview, parent, false);
    if (attachToParent) {
      // Attaching only after inflation means the parent's layout params were already applied to
      // the root by the call above.
      parent.addView(root);
    }
    // Bind walks the same tree whether or not the root was attached.
    return bind(root);
  }

  @NonNull
  public static ActivityCameraPreviewBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // Example: if address_iv is found but address_tv is not, the block exits with id equal to
    // R.id.address_tv, and the message names that resource rather than a later one.
    missingId: {
      // Lookups run in field order and stop at the first miss, so only one absent view is reported
      // even when several are missing.
      id = R.id.address_iv;
      AppCompatImageView addressIv = ViewBindings.findChildViewById(rootView, id);
      if (addressIv == null) {
        break missingId;
      }

      id = R.id.address_tv;
      TextView addressTv = ViewBindings.findChildViewById(rootView, id);
      if (addressTv == null) {
        break missingId;
      }

      id = R.id.back_iv;
      ImageView backIv = ViewBindings.findChildViewById(rootView, id);
      if (backIv == null) {
        break missingId;
      }

      id = R.id.camera_cv;
      // The lookup is generic, so assigning its result to this variable casts it; a view with this
      // id but of another class throws ClassCastException here instead of breaking out.
      Camera2Viewer cameraCv = ViewBindings.findChildViewById(rootView, id);
      if (cameraCv == null) {
        break missingId;
      }

      id = R.id.cancel_ib;
      ImageButton cancelIb = ViewBindings.findChildViewById(rootView, id);
      if (cancelIb == null) {
        break missingId;
      }

      id = R.id.change_ib;
      ImageButton changeIb = ViewBindings.findChildViewById(rootView, id);
      if (changeIb == null) {
        break missingId;
      }

      id = R.id.confirm_ib;
      Button confirmIb = ViewBindings.findChildViewById(rootView, id);
      if (confirmIb == null) {
        break missingId;
      }

      id = R.id.flash_ib;
      ImageButton flashIb = ViewBindings.findChildViewById(rootView, id);
      if (flashIb == null) {
        break missingId;
      }

      id = R.id.gallery_iv;
      ImageView galleryIv = ViewBindings.findChildViewById(rootView, id);
      if (galleryIv == null) {
        break missingId;
      }

      id = R.id.lgtd_lttd_iv;
      AppCompatImageView lgtdLttdIv = ViewBindings.findChildViewById(rootView, id);
      if (lgtdLttdIv == null) {
        break missingId;
      }

      id = R.id.lgtd_lttd_tv;
      TextView lgtdLttdTv = ViewBindings.findChildViewById(rootView, id);
      if (lgtdLttdTv == null) {
        break missingId;
      }

      id = R.id.loading_pb;
      ProgressBar loadingPb = ViewBindings.findChildViewById(rootView, id);
      if (loadingPb == null) {
        break missingId;
      }

      id = R.id.local_bt;
      Button localBt = ViewBindings.findChildViewById(rootView, id);
      if (localBt == null) {
        break missingId;
      }

      id = R.id.mask_cl;
      ConstraintLayout maskCl = ViewBindings.findChildViewById(rootView, id);
      if (maskCl == null) {
        break missingId;
      }

      id = R.id.take_ib;
      ImageButton takeIb = ViewBindings.findChildViewById(rootView, id);
      if (takeIb == null) {
        break missingId;
      }

      id = R.id.time_iv;
      AppCompatImageView timeIv = ViewBindings.findChildViewById(rootView, id);
      if (timeIv == null) {
        break missingId;
      }

      id = R.id.time_tv;
      TextView timeTv = ViewBindings.findChildViewById(rootView, id);
      if (timeTv == null) {
        break missingId;
      }

      id = R.id.title_left_iv;
      AppCompatImageView titleLeftIv = ViewBindings.findChildViewById(rootView, id);
      if (titleLeftIv == null) {
        break missingId;
      }

      id = R.id.title_right_iv;
      AppCompatImageView titleRightIv = ViewBindings.findChildViewById(rootView, id);
      if (titleRightIv == null) {
        break missingId;
      }

      id = R.id.title_rl;
      RelativeLayout titleRl = ViewBindings.findChildViewById(rootView, id);
      if (titleRl == null) {
        break missingId;
      }

      id = R.id.title_tv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      id = R.id.top_title_tv;
      TextView topTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (topTitleTv == null) {
        break missingId;
      }

      id = R.id.weather_iv;
      AppCompatImageView weatherIv = ViewBindings.findChildViewById(rootView, id);
      if (weatherIv == null) {
        break missingId;
      }

      id = R.id.weather_tv;
      TextView weatherTv = ViewBindings.findChildViewById(rootView, id);
      if (weatherTv == null) {
        break missingId;
      }

      // Reached only when all twenty-four lookups returned a view.
      return new ActivityCameraPreviewBinding((ConstraintLayout) rootView, addressIv, addressTv,
          backIv, cameraCv, cancelIb, changeIb, confirmIb, flashIb, galleryIv, lgtdLttdIv,
          lgtdLttdTv, loadingPb, localBt, maskCl, takeIb, timeIv, timeTv, titleLeftIv,
          titleRightIv, titleRl, titleTv, topTitleTv, weatherIv, weatherTv);
    }
    // Turns the numeric id into its full resource name in package:type/entry form, so the message
    // ends in something like id/address_tv instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A failed bind thus surfaces at once as an exception naming the view, not as a null field met
    // later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
