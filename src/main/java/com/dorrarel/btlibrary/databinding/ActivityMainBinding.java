/*
 * Binds the activity_main layout to typed final fields. inflate builds the view tree from the
 * resource and hands its root to bind. bind finds each of the sixteen required child views by id
 * and stores them, with the root ScrollView, in one object. Callers can either inflate fresh or
 * bind an already inflated root. Both routes end in bind, so a missing view fails the same way on
 * either path.
 */
package com.dorrarel.btlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrarel.btlibrary.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button ack;

  @NonNull
  public final Button clearLog;

  @NonNull
  public final Button disconnectReader;

  @NonNull
  public final Button disconnectScale;

  @NonNull
  public final Button exit;

  @NonNull
  public final ConstraintLayout logContainer;

  @NonNull
  public final Button readerConnect;

  @NonNull
  public final ConstraintLayout readerContainer;

  @NonNull
  public final Button readerRead;

  @NonNull
  public final Spinner receiverChoice;

  @NonNull
  public final Button reset;

  @NonNull
  public final Button scaleConnect;

  @NonNull
  public final ConstraintLayout scaleContainer;

  @NonNull
  public final Button scaleRead;

  @NonNull
  public final Button stopReader;

  @NonNull
  public final Button writeLog;

  /**
   * Private, so instances come only from bind, which has already checked that every child argument
   * is non-null.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button ack,
      @NonNull Button clearLog, @NonNull Button disconnectReader, @NonNull Button disconnectScale,
      @NonNull Button exit, @NonNull ConstraintLayout logContainer,
      @NonNull Button readerConnect, @NonNull ConstraintLayout readerContainer,
      @NonNull Button readerRead, @NonNull Spinner receiverChoice, @NonNull Button reset,
      @NonNull Button scaleConnect, @NonNull ConstraintLayout scaleContainer,
      @NonNull Button scaleRead, @NonNull Button stopReader, @NonNull Button writeLog) {
    this.rootView = rootView;
    this.ack = ack;
    this.clearLog = clearLog;
    this.disconnectReader = disconnectReader;
    this.disconnectScale = disconnectScale;
    this.exit = exit;
    this.logContainer = logContainer;
    this.readerConnect = readerConnect;
    this.readerContainer = readerContainer;
    this.readerRead = readerRead;
    this.receiverChoice = receiverChoice;
    this.reset = reset;
    this.scaleConnect = scaleConnect;
    this.scaleContainer = scaleContainer;
    this.scaleRead = scaleRead;
    this.stopReader = stopReader;
    this.writeLog = writeLog;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the XML root's layout parameters are not resolved against any
    // container and the view is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops inflate from attaching; a non-null parent still supplies layout
    // parameters. Attaching is done separately by addView, so both inflate paths return through
    // bind.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its id.
    int id;
    // Labelled block: a failed lookup breaks out with id still holding the missing view's id,
    // skipping the return below.
    missingId: {
      id = R.id.ack;
      Button ack = ViewBindings.findChildViewById(rootView, id);
      if (ack == null) {
        break missingId;
      }

      id = R.id.clearLog;
      Button clearLog = ViewBindings.findChildViewById(rootView, id);
      if (clearLog == null) {
        break missingId;
      }

      id = R.id.disconnectReader;
      Button disconnectReader = ViewBindings.findChildViewById(rootView, id);
      if (disconnectReader == null) {
        break missingId;
      }

      id = R.id.disconnectScale;
      Button disconnectScale = ViewBindings.findChildViewById(rootView, id);
      if (disconnectScale == null) {
        break missingId;
      }

      id = R.id.exit;
      Button exit = ViewBindings.findChildViewById(rootView, id);
      if (exit == null) {
        break missingId;
      }

      id = R.id.logContainer;
      ConstraintLayout logContainer = ViewBindings.findChildViewById(rootView, id);
      if (logContainer == null) {
        break missingId;
      }

      id = R.id.readerConnect;
      Button readerConnect = ViewBindings.findChildViewById(rootView, id);
      if (readerConnect == null) {
        break missingId;
      }

      id = R.id.readerContainer;
      ConstraintLayout readerContainer = ViewBindings.findChildViewById(rootView, id);
      if (readerContainer == null) {
        break missingId;
      }

      id = R.id.readerRead;
      Button readerRead = ViewBindings.findChildViewById(rootView, id);
      if (readerRead == null) {
        break missingId;
      }

      id = R.id.receiverChoice;
      Spinner receiverChoice = ViewBindings.findChildViewById(rootView, id);
      if (receiverChoice == null) {
        break missingId;
      }

      id = R.id.reset;
      Button reset = ViewBindings.findChildViewById(rootView, id);
      if (reset == null) {
        break missingId;
      }

      id = R.id.scaleConnect;
      Button scaleConnect = ViewBindings.findChildViewById(rootView, id);
      if (scaleConnect == null) {
        break missingId;
      }

      id = R.id.scaleContainer;
      ConstraintLayout scaleContainer = ViewBindings.findChildViewById(rootView, id);
      if (scaleContainer == null) {
        break missingId;
      }

      id = R.id.scaleRead;
      Button scaleRead = ViewBindings.findChildViewById(rootView, id);
      if (scaleRead == null) {
        break missingId;
      }

      id = R.id.stopReader;
      Button stopReader = ViewBindings.findChildViewById(rootView, id);
      if (stopReader == null) {
        break missingId;
      }

      id = R.id.writeLog;
      Button writeLog = ViewBindings.findChildViewById(rootView, id);
      if (writeLog == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded. The cast throws ClassCastException if the
      // root is not a ScrollView.
      return new ActivityMainBinding((ScrollView) rootView, ack, clearLog, disconnectReader,
          disconnectScale, exit, logContainer, readerConnect, readerContainer, readerRead,
          receiverChoice, reset, scaleConnect, scaleContainer, scaleRead, stopReader, writeLog);
    }
    // getResourceName gives the full resource name, so the message names the exact missing view.
    // For example, a layout without writeLog gives a message ending in id/writeLog.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
