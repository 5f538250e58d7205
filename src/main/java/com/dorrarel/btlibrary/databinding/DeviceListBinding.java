/*
 * Binds the device_list layout. inflate builds the view tree and passes its root to bind. bind
 * requires a ListView with id deviceList and otherwise throws, naming that id.
 */
package com.dorrarel.btlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrarel.btlibrary.R;

public final class DeviceListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView deviceList;

  /**
   * Holds the root view itself rather than a child that was looked up.
   */
  @NonNull
  public final LinearLayout vkDialog;

  private DeviceListBinding(@NonNull LinearLayout rootView, @NonNull ListView deviceList,
      @NonNull LinearLayout vkDialog) {
    this.rootView = rootView;
    this.deviceList = deviceList;
    this.vkDialog = vkDialog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and attaches separately with addView, so both inflate paths return through
    // bind.
    View root = inflater.inflate(R.layout.device_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceListBinding bind(@NonNull View rootView) {
    // Only deviceList is looked up, so when the throw below is reached, id can only name
    // deviceList.
    int id;
    missingId: {
      id = R.id.deviceList;
      ListView deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      // Taken from the root by a cast, so no missing-view check applies. A root that is not a
      // LinearLayout throws ClassCastException here.
      LinearLayout vkDialog = (LinearLayout) rootView;

      return new DeviceListBinding((LinearLayout) rootView, deviceList, vkDialog);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
