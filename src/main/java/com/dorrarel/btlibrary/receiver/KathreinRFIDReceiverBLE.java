/*
 * Connects an activity to a Bluetooth LE reader through a background service and turns the
 * service's broadcasts into dialogs, toasts and a parsed weight. getInstance keeps one shared
 * receiver, binds it to the current activity, and either starts the service and waits for its
 * start broadcast or connects straight to the saved reader address. onReceive handles one kind of
 * message per intent: device selection, connection errors, state changes, scan progress, device
 * lists, permission and location requests, and incoming data. Data is parsed into currentWeight,
 * which isDataAvailable and sendData read. The activity's connection button is hidden while
 * connected and shown otherwise, and clicking it clears the failure flag and reconnects.
 */
package com.dorrarel.btlibrary.receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dorrarel.btlibrary.BLEServiceUtil;
import com.dorrarel.btlibrary.BluetoothReceiver;
import com.dorrarel.btlibrary.BluetoothService;
import com.dorrarel.btlibrary.BluetoothUtil;
import com.dorrarel.btlibrary.PermissionUtil;
import com.dorrarel.btlibrary.R;
import com.dorrarel.btlibrary.common.Configuration;
import com.dorrarel.btlibrary.common.DialogUtil;
import com.dorrarel.btlibrary.common.MyProgressDialog;
import com.dorrarel.btlibrary.common.Tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class KathreinRFIDReceiverBLE extends BluetoothReceiver {

	private static final String TAG = KathreinRFIDReceiverBLE.class.getSimpleName();
	public static final String MANUFACTURER = "Kathrein Solutions";
	/**
	 * Shown while a chosen device connects; any broadcast that arrives later dismisses it,
	 * whatever its kind.
	 */
	private Dialog connectionProgress = null;
	/**
	 * Shown when the service reports a scan start, and dismissed when a device list or a
	 * no-devices message arrives.
	 */
	private Dialog scanProgress = null;
	/**
	 * Replaced on every getInstance call, so dialogs, permission requests, saved addresses and the
	 * button always go through the activity bound last.
	 */
	private IOMBaseActivity parentActivity = null;
	/**
	 * Stays null until the first successful parse; a failed parse throws before the assignment, so
	 * the previous reading is kept.
	 */
	private BigDecimal currentWeight = null;
	private static KathreinRFIDReceiverBLE instance = null;
	/**
	 * German symbols make the comma the decimal separator and the dot the grouping separator, so a
	 * dot left in the input would not be read as a decimal point.
	 */
	DecimalFormat formatWeight = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.GERMAN));

	/**
	 * Package-private, so callers outside the package go through getInstance and share one
	 * instance.
	 */
	KathreinRFIDReceiverBLE(IOMBaseActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	/**
	 * Returns the one shared receiver and rebinds it to the given activity on every call. If the
	 * Bluetooth service is not running yet, the first connect waits for its start broadcast.
	 * Otherwise it connects at once, but only when a reader address is saved and
	 * "reader_connection" is "true". deviceId is not used.
	 */
	public static KathreinRFIDReceiverBLE getInstance(Context context, IOMBaseActivity parentActivity, int deviceId) {
		if (instance == null) {
			instance = new KathreinRFIDReceiverBLE(parentActivity);
		} else {
			instance.setParentActivity(parentActivity);
		}
		PermissionUtil.checkBLEPermissions((Activity) parentActivity);
		if (!BLEServiceUtil.isServiceRunning()) {
			BroadcastReceiver receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getSerializableExtra(BluetoothService.ACTION_SERVICE_STARTET) != null) {
						// Goes through the static instance, so the connect uses whichever activity
						// was bound most recently, not the one from the call that registered this
						// receiver. The start comes once, so the receiver goes with it.
						instance.connectToDevice();
						context.unregisterReceiver(this);
					}
				}
			};
			// The flagged overload exists from API 26, and RECEIVER_NOT_EXPORTED keeps other apps'
			// broadcasts away from this receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.registerReceiver(receiver, new IntentFilter(BluetoothService.INTENT_BLUETOOTH_SERVICE), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(receiver, new IntentFilter(BluetoothService.INTENT_BLUETOOTH_SERVICE));
			}
			// The service starts only after the receiver is registered, so its start broadcast
			// cannot come before anyone is listening.
			BLEServiceUtil.init(context);
		} else {
			// Unlike connectToDevice, this path does not check READER_CONNECTION_FAILED, and it
			// also needs the connection setting to be the exact string "true".
			if (Configuration.getReaderAddress(parentActivity) != null && Configuration.get(Configuration.READER_CONNECTION) != null && Configuration.get(Configuration.READER_CONNECTION).equals("true")) {
				BLEServiceUtil.connectToDevice(Configuration.getReaderAddress(parentActivity), BluetoothService.INTENT_READER_SERVICE);
			}
		}
		// Runs on every call, so a newly bound activity's button gets a listener and a visibility
		// that matches the current connection.
		instance.registerButtonListener();
		return instance;
	}

	@Override
	public void scan() {

	}

	static public String getTypeName() {
		return "Kern Wiegesystem BLE";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (connectionProgress != null) {
				connectionProgress.dismiss();
			}
			// The string is turned into bytes with the platform default charset and then parsed in
			// the same way as raw data.
			if (intent.getStringExtra(BluetoothService.ACTION_DATA_CHANGED) != null) {
				onDataReceived(intent.getStringExtra(BluetoothService.ACTION_DATA_CHANGED).getBytes());
			} else if (intent.getSerializableExtra(BluetoothService.ACTION_DEVICE_SELECTED) != null) {
				final String address = (String) intent.getSerializableExtra(BluetoothService.ACTION_DEVICE_SELECTED);
				connectionProgress = MyProgressDialog.create(context, R.string.title_connect_reader, null, 0);
				connectionProgress.show();
				BLEServiceUtil.connectToDevice(address, BluetoothService.INTENT_READER_SERVICE);
				// Saving the address means later connectToDevice calls connect to it directly
				// instead of scanning.
				Configuration.saveReaderAddress(parentActivity, address);
			} else if (intent.getStringExtra(BluetoothService.ACTION_CONNECTIONERROR) != null) {
				// While this flag is set, connectToDevice does nothing; it is cleared by a
				// successful connection or by a click on the connection button.
				Configuration.put(Configuration.READER_CONNECTION_FAILED, "true");
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Neutral opens the device list so another reader can be chosen; positive
						// only closes the dialog.
						if (which == DialogInterface.BUTTON_NEUTRAL) {
							BluetoothUtil.showDeviceList(context, ((Activity) parentActivity).getString(R.string.title_reader_devices), BluetoothService.INTENT_READER_SERVICE);
						} else if (which == DialogInterface.BUTTON_POSITIVE) {
							dialog.dismiss();
						}
					}
				};
				AlertDialog.Builder builder = DialogUtil.prepareDialog(context,
						context.getString(R.string.message_reader_connection_error, MANUFACTURER, intent.getStringExtra(BluetoothService.ACTION_CONNECTIONERROR)),
						listener);
				builder.setPositiveButton(context.getString(R.string.button_ok), listener);
				builder.setNeutralButton(context.getString(R.string.label_device_selection), listener);
				builder.show();
			} else if (intent.getStringExtra(BluetoothService.ACTION_STATE_CHANGED) != null) {
				String state = intent.getStringExtra(BluetoothService.ACTION_STATE_CHANGED);
				if (state.equals(BluetoothService.STATE_CONNECTED)) {
					Toast toast = Toast.makeText(context, context.getString(R.string.message_reader_connected), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// A successful connection lifts the failure block, so later automatic connects
					// work again.
					Configuration.remove(Configuration.READER_CONNECTION_FAILED);
					onConnected();
				} else if (state.equals(BluetoothService.STATE_DISCONNECTED)) {
					Toast toast = Toast.makeText(context, context.getString(R.string.message_reader_disconnected), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					onDisconnected();
				} else if (state.equals(BluetoothService.STATE_ALREADY_CONNECTED)) {
					// Leaves the button and the dialogs as they are.
					Log.d(TAG, "reader already connected");
				}
			} else if (intent.getByteArrayExtra(BluetoothService.ACTION_DATA_RECEIVED) != null) {
				onDataReceived(intent.getByteArrayExtra(BluetoothService.ACTION_DATA_RECEIVED));
			} else if (intent.getStringExtra(BluetoothService.ACTION_NO_DEVICES_FOUND) != null) {
				if (scanProgress != null) {
					scanProgress.dismiss();
				}
				Toast toast = Toast.makeText(context, intent.getStringExtra(BluetoothService.ACTION_NO_DEVICES_FOUND), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (intent.getStringExtra(BluetoothService.ACTION_MISSING_PERMISSION) != null) {
				// Asks for the permission, whether or not the platform says a rationale should be
				// shown: on the first request it says not, and a scan cannot run without it.
				ActivityCompat.requestPermissions(((Activity) parentActivity), new String[] { intent.getStringExtra(BluetoothService.ACTION_MISSING_PERMISSION) }, PermissionUtil.PERMISSION_REQUEST_CODE);
			} else if (intent.getStringExtra(BluetoothService.ACTION_MISSING_LOCATION) != null) {
				Intent myIntent = new Intent();
				myIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Needed when the context is not an activity task.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity) parentActivity).startActivityForResult(myIntent, 5);
			} else if (intent.getSerializableExtra(BluetoothService.ACTION_DEVICELIST) != null) {
				if (scanProgress != null) {
					scanProgress.dismiss();
				}
				// The list arrives as a Serializable extra and is cast without a check.
				final List<BluetoothDevice> lstDevices = (List<BluetoothDevice>) intent.getSerializableExtra(BluetoothService.ACTION_DEVICELIST);
				Iterator<BluetoothDevice> iterator = lstDevices.iterator();
				List<String> displayDevices = new ArrayList<>();
				while (iterator.hasNext()) {
					BluetoothDevice bluetoothDevice = iterator.next();
					// Labels are added in list order, so a position in the list view is also the
					// index into lstDevices.
					displayDevices.add(bluetoothDevice.getName() + "(" + bluetoothDevice.getAddress() + ")");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				View view = LayoutInflater.from(context).inflate(R.layout.device_list, null);
				builder.setView(view);
				// Not cancelable, so the dialog closes only through Cancel or by picking a device.
				builder.setCancelable(false);
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Shows the button again so the user can retry after backing out.
						if (parentActivity.getReaderConnectionButton() != null) {
							parentActivity.getReaderConnectionButton().setVisibility(View.VISIBLE);
						}
					}
				});
				final Dialog dialog = builder.create();
				final ListView deviceList = view.findViewById(R.id.deviceList);
				ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, displayDevices);
				deviceList.setAdapter(adapter);
				deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
						try {
							BluetoothDevice device = lstDevices.get(position);
							dialog.dismiss();
							// Connects first and then saves the address, in the same order as the
							// device-selected branch.
							BLEServiceUtil.connectToDevice(device.getAddress(), BluetoothService.INTENT_READER_SERVICE);
							Configuration.saveReaderAddress(parentActivity, device.getAddress());
						} catch (Exception e) {
							DialogUtil.showDialog(context, e.getMessage());
						}
					}
				});
				dialog.show();
			} else if (intent.getBooleanExtra(BluetoothService.ACTION_START_SCAN_DEVICES, false)) {
				// The previous scan dialog reference is overwritten without being dismissed.
				scanProgress = MyProgressDialog.create(context, R.string.title_scan_ble_devices, null, 0);
				scanProgress.show();
			}
		} catch (Exception e) {
			Log.e(TAG, "unexpected error", e);
		}
	}

	@Override
	public void connectToDevice() {
		// Nothing happens while a failure is recorded. With a saved address it connects, and
		// otherwise it scans; the scan results come back to onReceive as a device list.
		if (Configuration.get(Configuration.READER_CONNECTION_FAILED) == null) {
			if (Configuration.getReaderAddress(parentActivity) != null) {
				BLEServiceUtil.connectToDevice(Configuration.getReaderAddress(parentActivity), BluetoothService.INTENT_READER_SERVICE);
			} else {
				BLEServiceUtil.scanDevices(BluetoothService.INTENT_READER_SERVICE);
			}
		}
	}

	@Override
	public void onStop() {

	}

	@Override
	public boolean isConnected() {
		return BLEServiceUtil.isConnected();
	}

	@Override
	public void writeMessage(String message) {
		// Every write goes to the saved reader address, not to a device picked in a dialog that
		// has not been saved.
		BLEServiceUtil.writeMessage(Configuration.getReaderAddress(parentActivity), BluetoothService.INTENT_READER_SERVICE, message);
	}

	@Override
	public void writeMessage(byte[] message) {
		// Logs the whole buffer as hex; a null array would throw here before the write.
		Log.d(TAG, "write message " + Tools.Bytes2HexString(message, message.length));
		BLEServiceUtil.writeMessage(Configuration.getReaderAddress(parentActivity), BluetoothService.INTENT_READER_SERVICE, message);
	}

	@Override
	public void onDisconnected() {
		if (parentActivity.getReaderConnectionButton() != null) {
			parentActivity.getReaderConnectionButton().setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onConnected() {
		if (parentActivity.getReaderConnectionButton() != null) {
			parentActivity.getReaderConnectionButton().setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDataReceived(byte[] data) {
		try {
			// An empty payload leaves currentWeight unchanged.
			if (data.length > 0) {
				String weightDesc = new String(data);
				if (weightDesc != null) {
					// For example, "12.50 kg\r\n" becomes "12,50". formatWeight reads the comma
					// as the decimal separator, whatever the default locale.
					weightDesc = weightDesc.replace("kg", "").replace("\r\n", "").replace(".", ",").trim();
					// Makes parse return a BigDecimal, so the cast below holds; without it, parse
					// returns a Long or Double and the cast throws.
					formatWeight.setParseBigDecimal(true);
					// For example, "12,50" parses to 12.50 and "1,5" to 1.5; text with no leading
					// number throws a ParseException.
					currentWeight = (BigDecimal) formatWeight.parse(weightDesc);
				} else {
					currentWeight = null;
				}
			}
		} catch (Exception e) {
			// A parse failure shows its message in a dialog and keeps the previous weight.
			Log.e(TAG, e.getMessage(), e);
			DialogUtil.showDialog((Activity) parentActivity, e.getMessage());
		}
	}

	@Override
	public void sendData() {
		// Only notifies when a weight exists; the activity receives fixed text and has to read the
		// value elsewhere.
		if(currentWeight!=null) {
			parentActivity.handleOMData("data received");
		}
	}

	@Override
	public void disconnect() {
		BLEServiceUtil.disconnect(BluetoothService.INTENT_READER_SERVICE);
	}

	@Override
	public boolean isDataAvailable() {
		return currentWeight != null;
	}

	public void setParentActivity(IOMBaseActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	/**
	 * Creates a new listener on each call, which replaces any earlier listener on that button.
	 */
	public void registerButtonListener() {
		ButtonListener buttonListener = new ButtonListener();
		if (parentActivity.getReaderConnectionButton() != null) {
			parentActivity.getReaderConnectionButton().setOnClickListener(buttonListener);
			if (isConnected()) {
				parentActivity.getReaderConnectionButton().setVisibility(View.INVISIBLE);
			} else {
				parentActivity.getReaderConnectionButton().setVisibility(View.VISIBLE);
			}
		}
	}

	private class ButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The id of the clicked view is compared with the one the activity reports as its
			// connection button.
			if (view.getId() == parentActivity.getReaderConnectionButton().getId()) {
				// Clears the failure flag first; otherwise connectToDevice would skip the connect
				// after an earlier error.
				Configuration.remove(Configuration.READER_CONNECTION_FAILED);
				connectToDevice();
			}
		}
	}

}
