/*
 * Binds the progress_dialog layout to typed fields. inflate builds the view tree from the resource
 * and passes its root to bind. bind looks up four required children (an image, a progress bar and
 * two text views) and stores them with the root LinearLayout. A missing child makes bind throw an
 * exception naming that id, so a layout edit that drops or renames one of these ids fails at bind
 * time rather than later, at first use.
 */
package com.dorrarel.btlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrarel.btlibrary.R;

public final class ProgressDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageVerband;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final TextView progressDialogTitle;

  @NonNull
  public final TextView progressText;

  /**
   * Private; bind is the only caller and passes only non-null views.
   */
  private ProgressDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageVerband,
      @NonNull ProgressBar progressBar1, @NonNull TextView progressDialogTitle,
      @NonNull TextView progressText) {
    this.rootView = rootView;
    this.imageVerband = imageVerband;
    this.progressBar1 = progressBar1;
    this.progressDialogTitle = progressDialogTitle;
    this.progressText = progressText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent supplies layout parameters only; attaching is left to addView below.
    View root = inflater.inflate(R.layout.progress_dialog, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      // Lookups run in this order, so if both imageVerband and progressText were absent, only
      // imageVerband would be reported.
      id = R.id.imageVerband;
      ImageView imageVerband = ViewBindings.findChildViewById(rootView, id);
      if (imageVerband == null) {
        break missingId;
      }

      id = R.id.progressBar1;
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        break missingId;
      }

      id = R.id.progressDialogTitle;
      TextView progressDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (progressDialogTitle == null) {
        break missingId;
      }

      id = R.id.progressText;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      // The root itself is cast rather than looked up. A root that is not a LinearLayout throws
      // ClassCastException here.
      return new ProgressDialogBinding((LinearLayout) rootView, imageVerband, progressBar1,
          progressDialogTitle, progressText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
