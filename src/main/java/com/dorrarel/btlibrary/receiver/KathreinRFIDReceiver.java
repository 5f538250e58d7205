/*
 * Manages one Bluetooth reader connection for a parent activity by sending requests to
 * BluetoothUtil and handling the intents that BluetoothService broadcasts back. getInstance
 * creates the single shared instance, or rebinds it to the current activity. If the service is not
 * yet started, it starts it and connects once the started broadcast arrives; if it is already
 * running, it connects right away to the saved reader address. onReceive dispatches each broadcast
 * by which extra it carries, and incoming bytes go to onDataReceived, which cuts hex frames apart
 * and logs their payloads. Connection state shows or hides the activity's reader connection
 * button, and clicking that button clears the failure flag and reconnects.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives the reader service's broadcasts in onReceive; a single static instance is kept and
 * handed to each new parent activity through setParentActivity.
 */
public class KathreinRFIDReceiver extends BluetoothReceiver {
	public static final String MANUFACTURER = "Kathrein Solutions";
	private static final String TAG = KathreinRFIDReceiver.class.getSimpleName();
	/**
	 * Shown when a device is selected and dismissed at the start of every onReceive call, so
	 * whatever broadcast comes next closes it.
	 */
	private Dialog connectionProgress = null;
	/**
	 * Shown on the start-scan broadcast and dismissed when either the device list or the
	 * no-devices message arrives.
	 */
	private Dialog scanProgress = null;
	private static KathreinRFIDReceiver instance = null;
	
	private IOMBaseActivity parentActivity=null;

	/**
	 * sendData and isDataAvailable both test this for null.
	 */
	private BigDecimal currentWeight = null;
	DecimalFormat formatWeight = new DecimalFormat("##0.00");

	private static final int opIdle = 1;
	private static final int opLength = 2;
	private static final int opStatus = 3;
	private static final int opFrame = 4;
	private static final int opData = 5;
	private static final int opCrc1 = 6;
	private static final int opCrc3 = 7;
	private static final int opAck = 8;
	
	KathreinRFIDReceiver(IOMBaseActivity parentActivity) {
		this.parentActivity=parentActivity;
	}
	
	byte []  kathreinAsync = new byte[] {(byte) 0x5A, (byte) 0x07, (byte) 0x50, (byte) 0x00, (byte) 0x11, (byte) 0x01, (byte) 0x1A, (byte) 0xC4};
	byte []  kathreinSync = Tools.HexString2Bytes("5a50020000001800a5");
	byte []  kathreinPing = Tools.HexString2Bytes("5A5FA5");
	byte []  kathreinStart = Tools.HexString2Bytes("5a50020000000101a5");
	byte []  kathreinAck = new byte[] {(byte) 0x5A, (byte) 0x02, (byte) 0xA0};
	byte []  kathreinStop = new byte[] {(byte) 0x5A, (byte) 0x07, (byte) 0x50, (byte) 0x00, (byte) 0x18, (byte) 0x01, (byte) 0x82, (byte) 0x7E};

	/**
	 * parentActivity must also be an Activity, since it is cast for the permission check and for
	 * dialogs. Permissions are checked before any connection is attempted.
	 */
	public static KathreinRFIDReceiver getInstance(Context context, IOMBaseActivity parentActivity, int deviceId) {
		if (instance == null) {
			instance = new KathreinRFIDReceiver(parentActivity);
		}else {
			instance.setParentActivity(parentActivity);
		}
		PermissionUtil.checkBLEPermissions((Activity) parentActivity);
		if (!BluetoothUtil.isServiceStarted()) {
			// One-shot listener: once the service reports it has started, it connects and then
			// unregisters itself, so later service broadcasts do not trigger another connect.
			BroadcastReceiver brcvr = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getSerializableExtra(BluetoothService.ACTION_SERVICE_STARTET) != null) {
						instance.connectToDevice();
						context.unregisterReceiver(this);
					}
				}
			};
			// From API level 26 the overload with flags is used and marks the receiver exported;
			// older levels lack that overload.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				context.registerReceiver(brcvr,
						new IntentFilter(BluetoothService.INTENT_BLUETOOTH_SERVICE), Context.RECEIVER_EXPORTED);
			}else {
				context.registerReceiver(brcvr,
						new IntentFilter(BluetoothService.INTENT_BLUETOOTH_SERVICE));
			}
			// The listener is registered before init, so the started broadcast cannot arrive
			// before anyone is listening for it.
			BluetoothUtil.init(context);
		} else {
			// Connects only when a reader address is saved and READER_CONNECTION is exactly the
			// string "true"; otherwise this path makes no connection attempt.
			if (Configuration.getReaderAddress(parentActivity)!=null && Configuration.get(Configuration.READER_CONNECTION)!=null && Configuration.get(Configuration.READER_CONNECTION).equals("true")) {
				BluetoothUtil.connectToDevice(Configuration.getReaderAddress(parentActivity),
						BluetoothService.INTENT_READER_SERVICE);
			}
		}
		// Runs in both branches, so the button's visibility always matches the current connection
		// state.
		instance.registerButtonListener();
		return instance;
	}

	public static String getTypeName() {
		return "Kern Wiegesystem BLE";
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (connectionProgress != null) {
				connectionProgress.dismiss();
			}
			if (intent.getByteArrayExtra(BluetoothService.ACTION_DATA_CHANGED) != null) {
				byte[] data = intent.getByteArrayExtra(BluetoothService.ACTION_DATA_CHANGED);
				onDataReceived(data);
			}else if (intent.getSerializableExtra(BluetoothService.ACTION_DEVICE_SELECTED) != null) {
				// The chosen address is saved, so connectToDevice, writeMessage, isConnected and
				// disconnect all act on this device afterwards.
				String devAddress = (String) intent.getSerializableExtra(BluetoothService.ACTION_DEVICE_SELECTED);
				connectionProgress = MyProgressDialog.create(context, R.string.title_connect_reader, null, 0);
				connectionProgress.show();
				BluetoothUtil.connectToDevice(devAddress, BluetoothService.INTENT_READER_SERVICE);
				Configuration.saveReaderAddress(parentActivity,devAddress);
			} else if (intent.getStringExtra(BluetoothService.ACTION_CONNECTIONERROR) != null) {
				// While this flag is set, connectToDevice does nothing. It is cleared by a
				// connected state or by a click on the connection button.
				Configuration.put(Configuration.READER_CONNECTION_FAILED, "true");
				DialogInterface.OnClickListener lsnr=new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the OK and device-selection buttons are set below
						if(which==DialogInterface.BUTTON_POSITIVE){
							dialog.dismiss();
						}else if (which==DialogInterface.BUTTON_NEUTRAL){
							BluetoothUtil.showDeviceList(context, ((Activity)parentActivity).getString(R.string.title_reader_devices), BluetoothService.INTENT_READER_SERVICE);
						}
						
					}
				};
				// The dialog offers OK, which only closes it, and device selection, which opens
				// the reader device list.
				AlertDialog.Builder builder= DialogUtil.prepareDialog(context,context
						.getString(R.string.message_reader_connection_error, MANUFACTURER, intent.getStringExtra(BluetoothService.ACTION_CONNECTIONERROR)),lsnr);
				builder.setPositiveButton(context.getString(R.string.button_ok), lsnr);
				builder.setNeutralButton(context.getString(R.string.label_device_selection), lsnr);
				builder.show();
			} else if (intent.getStringExtra(BluetoothService.ACTION_STATE_CHANGED) != null) {
				String state = intent.getStringExtra(BluetoothService.ACTION_STATE_CHANGED);
				if (state.equals(BluetoothService.STATE_CONNECTED)) {
					Toast st = Toast.makeText(context, context.getString(R.string.message_reader_connected),
							Toast.LENGTH_SHORT);
					st.setGravity(Gravity.CENTER, 0, 0);
					st.show();
					// Clearing the failure flag on success lets later automatic connects run
					// again.
					Configuration.remove(Configuration.READER_CONNECTION_FAILED);
					onConnected();
				} else if (state.equals(BluetoothService.STATE_DISCONNECTED)) {
					Toast st = Toast.makeText(context, context.getString(R.string.message_reader_disconnected),
							Toast.LENGTH_SHORT);
					st.setGravity(Gravity.CENTER, 0, 0);
					st.show();
					onDisconnected();
				} else if (state.equals(BluetoothService.STATE_ALREADY_CONNECTED)) {
					Log.d(TAG, "reader already connected");
				}
			} else if (intent.getByteArrayExtra(BluetoothService.ACTION_DATA_RECEIVED) != null) {
				onDataReceived(intent.getByteArrayExtra(BluetoothService.ACTION_DATA_RECEIVED));
			} else if (intent.getStringExtra(BluetoothService.ACTION_NO_DEVICES_FOUND) != null) {
				if (scanProgress != null)
					scanProgress.dismiss();
				Toast st = Toast.makeText(context, intent.getStringExtra(BluetoothService.ACTION_NO_DEVICES_FOUND),
						Toast.LENGTH_SHORT);
				st.setGravity(Gravity.CENTER, 0, 0);
				st.show();
			} else if (intent.getStringExtra(BluetoothService.ACTION_MISSING_PERMISSION) != null) {
				// When a rationale is due, the permission is requested again; otherwise the device
				// list is opened directly.
				if(((Activity)parentActivity).shouldShowRequestPermissionRationale(intent.getStringExtra(BluetoothService.ACTION_MISSING_PERMISSION))){
					ActivityCompat.requestPermissions(((Activity)parentActivity), new String[] { intent.getStringExtra(BluetoothService.ACTION_MISSING_PERMISSION) },
							PermissionUtil.PERMISSION_REQUEST_CODE);
				}else{
					BluetoothUtil.showDeviceList( (Activity) parentActivity, context.getString(R.string.title_reader_devices), BluetoothService.INTENT_READER_SERVICE);
				}
			} else if (intent.getStringExtra(BluetoothService.ACTION_MISSING_LOCATION) != null) {
				Intent callGPSSettingIntent = new Intent();
				callGPSSettingIntent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				callGPSSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity) parentActivity).startActivityForResult(callGPSSettingIntent, 5);
			} else if (intent.getSerializableExtra(BluetoothService.ACTION_DEVICELIST) != null) {
				if (scanProgress != null)
					scanProgress.dismiss();
				// Labels are built in the same order as lstDevices, so a list position indexes the
				// matching device. For example, position 0 is the first device in the broadcast.
				final List<BluetoothDevice> lstDevices = (List<BluetoothDevice>) intent
						.getSerializableExtra(BluetoothService.ACTION_DEVICELIST);
				Iterator<BluetoothDevice> it = lstDevices.iterator();
				List<String> displayDevices = new ArrayList<>();
				while (it.hasNext()) {
					BluetoothDevice dev = it.next();
					displayDevices.add(dev.getName() + "(" + dev.getAddress() + ")");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				LayoutInflater inflater = LayoutInflater.from(context);
				View dialogView = inflater.inflate(R.layout.device_list, null);
				builder.setView(dialogView);
				builder.setCancelable(false);
				// Cancelling shows the connection button again, so the user can retry.
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (parentActivity.getReaderConnectionButton() != null)
							parentActivity.getReaderConnectionButton().setVisibility(View.VISIBLE);
					}
				});
				final Dialog dialog = builder.create();
				ListView lstDeviceList = dialogView.findViewById(R.id.deviceList);
				ArrayAdapter<String> deviceListAdapter= new ArrayAdapter<String>(context,
						android.R.layout.simple_list_item_1, displayDevices);
				lstDeviceList.setAdapter(deviceListAdapter);
				lstDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
						try {
							// The position is valid for lstDevices because the adapter was built
							// from it one-to-one. Any failure here is shown to the user in a
							// dialog.
							BluetoothDevice device = lstDevices.get(position);
							dialog.dismiss();
							BluetoothUtil.connectToDevice(device.getAddress(), BluetoothService.INTENT_READER_SERVICE);
							Configuration.saveReaderAddress(parentActivity,device.getAddress());
						} catch (Exception e) {
							DialogUtil.showDialog(context, e.getMessage());
						}
					}
				});
				dialog.show();

			} else if (intent.getBooleanExtra(BluetoothService.ACTION_START_SCAN_DEVICES, false)) {
				scanProgress = MyProgressDialog.create(context, R.string.title_scan_ble_devices, null, 0);
				scanProgress.show();
			}
		} catch (Exception e) {
			Log.e(TAG, "unexpected error", e);
		}
	}

	@Override
	public void connectToDevice() {
		if (Configuration.get(Configuration.READER_CONNECTION_FAILED) == null) {
			if (Configuration.getReaderAddress(this.parentActivity)!=null) {
				BluetoothUtil.connectToDevice(Configuration.getReaderAddress(this.parentActivity),
						BluetoothService.INTENT_READER_SERVICE);
			} else {
				BluetoothUtil.showDeviceList( (Activity) parentActivity, ((Activity) parentActivity).getString(R.string.title_reader_devices), BluetoothService.INTENT_READER_SERVICE);
			}
		}
	}

	@Override
	public boolean isConnected() {
		// Reports the state of the saved address only; with none saved, the result depends on
		// BluetoothUtil.
		return BluetoothUtil.isConnected(Configuration.getReaderAddress(this.parentActivity));
	}

	@Override
	public void writeMessage(String message){
		BluetoothUtil.writeMessage(Configuration.getReaderAddress(this.parentActivity),
				BluetoothService.INTENT_READER_SERVICE, message);
	}
	
	@Override
	public void writeMessage(byte[] message){
		// The outgoing bytes are logged in hex before sending.
		Log.d(TAG,"write message "+ Tools.Bytes2HexString(message,message.length));
		BluetoothUtil.writeMessage(Configuration.getReaderAddress(this.parentActivity),
				BluetoothService.INTENT_READER_SERVICE, message);
	}
	
	@Override
	public void onDisconnected() {
		// The button is visible while disconnected, so a reconnect is offered; onConnected hides
		// it.
		if (parentActivity.getReaderConnectionButton() != null)
			parentActivity.getReaderConnectionButton().setVisibility(View.VISIBLE);
	}

	@Override
	public void onConnected() {
		if (parentActivity.getReaderConnectionButton() != null)
			parentActivity.getReaderConnectionButton().setVisibility(View.INVISIBLE);
	}

	@Override
	public void onStop() {
			
	}

	@Override
	public void onDataReceived(byte[] data) {
		if (data.length>0) {
			try {
				String hexString=Tools.Bytes2HexString(data,data.length);
				// Frames are split on the 5A bytes of the hex string, never on a "5A" that spans two
				// bytes, so each chunk starts just after that marker. A chunk is kept only when its
				// chars 2-4 are "50".
				String[] strData=hexString.replaceAll("..", "$0 ").replace("5A ", ",").replace(" ", "").split(",");
				for(String dataLine:strData) {
					// For example, a chunk "0750..." passes. The chunk before the first marker is
					// empty and fails the length test.
					if (dataLine.length()>6 && dataLine.substring(2,4).toUpperCase().equals("50")) {
						if (dataLine.length()>18) {
							String str=dataLine;
							// The two characters at 16-18 are parsed as a decimal count of
							// 4-hex-digit units: "02" gives 8 hex characters, which is 4 bytes.
							// Characters that are not decimal digits throw and land in the catch
							// below.
							int bytes=Integer.valueOf(str.substring(16,18))*4;
							// The chunk must be strictly longer than header plus payload. With
							// bytes = 8, it needs more than 26 characters.
							if (str.length()>18+bytes) {
								str=str.substring(18,18+bytes);
								// reverse the byte order of the payload
								String result="";
								// Walks pairs from the end: "A1B2C3" becomes "C3B2A1".
								for(int i=str.length()-1;i>=0;i-=2) {
									result+=str.toCharArray()[i-1];
									result+=str.toCharArray()[i];
								}
								// The reordered payload is only logged and is not stored.
								Log.d(TAG,result);								
							}
						}						
					}
				}
			} catch (Exception e) {
				// A parse failure is logged and also shown in a dialog on the parent activity.
				Log.e(TAG,e.getMessage(), e);
				DialogUtil.showDialog((Activity)parentActivity, e.getMessage());
			}
		}
	}
	
	@Override
	public void scan() {
		
	}

	@Override
	public void sendData() {
		// Passes a fixed text to the activity, and only when currentWeight is set.
		if (currentWeight != null) {
			parentActivity.handleOMData("data received");
		}
	}
	
	@Override
	public void disconnect() {
		// Disconnects whatever address is saved at the time of the call.
		BluetoothUtil.disconnect(Configuration.getReaderAddress(this.parentActivity));
	}
	
	@Override
	public boolean isDataAvailable() {
		return currentWeight!=null;
	}

	public void setParentActivity(IOMBaseActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	/**
	 * Attaches a new listener and sets the starting visibility from isConnected. Nothing happens
	 * when the activity has no reader button.
	 */
	public void registerButtonListener() {
		ButtonListener btnLst = new ButtonListener();
		//init visibility
		if (parentActivity.getReaderConnectionButton() != null) {
			parentActivity.getReaderConnectionButton().setOnClickListener(btnLst);
			if (isConnected()) {
				parentActivity.getReaderConnectionButton().setVisibility(View.INVISIBLE);
			} else {
				parentActivity.getReaderConnectionButton().setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The failure flag is removed first because connectToDevice returns without acting while it is
	 * set.
	 */
	private class ButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view.getId() == parentActivity.getReaderConnectionButton().getId()) {
				Configuration.remove(Configuration.READER_CONNECTION_FAILED);
				connectToDevice();
			}
		}
	}

}
