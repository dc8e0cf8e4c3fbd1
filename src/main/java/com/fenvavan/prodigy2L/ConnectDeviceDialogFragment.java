package com.fenvavan.prodigy2L;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Set;

/**
 * Full-screen dialog that lists bonded and nearby BLE devices whose names start with a prefix from
 * R.array.bt_names. Picking one stores its MAC in the shared preferences and announces it with a
 * local broadcast.
 */
public class ConnectDeviceDialogFragment extends BaseDialogFragment {

	// MISC
	private static final String LOG_TAG = "ConnectDeviceDialogFrag";
	private static final int VISIBLE = View.VISIBLE;
	private static final int GONE = View.GONE; // INVISIBLE=4

	// Views
	private ImageButton fCancelButton;
	private ProgressBar fDiscoverProgressBar;
	private Button fBtConnect;
	private Button fBtReload;
	private ListView fDevicesFoundList; 

	// Bluetooth
	private BluetoothAdapter fBA;
	/**
	 * Rows are always added to the adapter, fMACList and fDeviceNameList together, so row i in the
	 * adapter matches fMACList index i. The item click listener relies on this alignment.
	 */
	private ArrayAdapter<String> fBtArrayAdapter;
	private ArrayList<String> fMACList = new ArrayList<String>();
	private ArrayList<String> fDeviceNameList = new ArrayList<String>();
	/**
	 * Only changed when the layout has no progress bar and the activity's indeterminate progress
	 * is used instead.
	 */
	protected boolean fBtSearching = false;

	/**
	 * static newInstance()
	 * 
	 * Static factory method that creates an instance of ConnectDeviceDialogFragment
	 * 
	 * @param args Bundle
	 * @return ConnectDeviceDialogFragment
	 */
	public static ConnectDeviceDialogFragment newInstance(Bundle args) {

		ConnectDeviceDialogFragment fragment = new ConnectDeviceDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the style applies to the dialog, so it is set before the dialog is created
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
	}

	/**
	 * Fragment life cycle override
	 * 
	 * Creates the view hierarchy associated with the fragment.
	 * 
	 * @param inflater  LayoutInflater
	 * @param container ViewGroup
	 * @param savedInstanceState Bundle
	 * 
	 * @return View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Helper.myLogger("ConnectDeviceDialogFragment.onCreateView");
		// Inflate the layout (XML).
		View connectGadget = inflater.inflate(R.layout.fragment_connect_device, container);

		// construct pointers to the views
		fCancelButton = (ImageButton) connectGadget.findViewById(R.id.cancel_button);
		fDiscoverProgressBar = (ProgressBar) connectGadget.findViewById(R.id.progressBar1);
		fBtConnect = (Button) connectGadget.findViewById(R.id.bt_connect);
		fBtReload = (Button) connectGadget.findViewById(R.id.bt_reload);
		fDevicesFoundList = (ListView) connectGadget.findViewById(R.id.devicefound);

		// cross link to other views, and register event listeners
		initViews();

		// grab the default bluetooth adapter
		fBA = BluetoothAdapter.getDefaultAdapter();
		
		return connectGadget;
	}

	protected void initViews() {

		// handle cancel button event...
		fCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close the dialog
				getDialog().dismiss();
			}
		});

		// now, override detection of the back button
		getDialog().setCancelable(false);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if ((android.view.KeyEvent.KEYCODE_BACK) == keyCode) {
					// close the dialog
					getDialog().dismiss();
					// Returning true consumes the back key. Every other key falls through to
					// default handling.
					return true;
				}
				return false;
			}
		});

		// handle BT_ON_OFF button event...
		fBtConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBtOnOff();
			}
		});

		// handle reload button event...
		fBtReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBtRefresh();
			}
		});

		// array to hold the list of found devices
		fBtArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		fDevicesFoundList.setAdapter(fBtArrayAdapter);
		fDevicesFoundList.setClickable(true);
		fDevicesFoundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// selected an item therefore save the MAC
				if (0 != fMACList.get(position).length()) {
					String mac = fMACList.get(position);

					// save this mac in a shared preference file for future use
					SharedPreferences settings = getActivity().getSharedPreferences(MainActivityBase.PREFS_FILE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(MainActivityBase.SELECTED_MAC_KEY, mac);
					// apply() writes in the background. The intent carries the MAC itself, so the
					// receiver does not have to read the preferences.
					editor.apply();

					// fire off an intent to let the MainActivity know...
					Intent intent = new Intent(MainActivityBase.INTENT_BLUETOOTH_DEVICE_SELECTED);
					intent.putExtra(MainActivityBase.SELECTED_MAC_KEY, mac);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				}	
				
				// close the dialog
				getDialog().dismiss();
			}
		});

		// register to receive broadcast messages about bluetooth
		getActivity().registerReceiver(ActionFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		getActivity().registerReceiver(ActionFoundReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		getActivity().registerReceiver(ActionFoundReceiver,	new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		getActivity().registerReceiver(ActionFoundReceiver,	new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		getActivity().registerReceiver(ActionFoundReceiver,	new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		getActivity().registerReceiver(ActionFoundReceiver,	new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

		// clear the array list
		fBtArrayAdapter.clear();
		fMACList.clear();
		fBtArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Fragment life cycle override
	 * 
	 * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but before any saved state has been restored in to the view. 
	 * 
	 * @param view  View
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// remove the default title bar
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// making the background transparent
		Drawable d = new ColorDrawable(Color.TRANSPARENT);
		getDialog().getWindow().setBackgroundDrawable(d);

		// turn on the indeterminate progress bar
		getDialog().requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	
	/**
	 * Fragment life cycle override
	 * 
	 * Make the fragment visible to the user (based on its containing activity being started)
	 */
	@Override
	public void onStart() {
		super.onStart();

		// dim the background behind the dialog
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.9f; //Dim level. 0.0 - no dim, 1.0 - completely opaque
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(params);

		// auto run the search...
		if((fBA != null) && (fBA.isEnabled()) && (!fBA.isDiscovering())) {
			handleBtRefresh();
		}
		
	}

	/**
	 * Fragment life cycle override
	 * 
	 * Set the fragment pixel window size
	 */
	@Override
	public void onResume() {
		super.onResume();

		// set both fragment width and height to match the screen
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;

		// Set the size of the dialog
		getDialog().getWindow().setLayout(width,height);
	}

	/**
	 * Fragment life cycle override
	 * 
	 *  Called to do final clean up of the fragment's state.  
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(ActionFoundReceiver);
	}

	/**
	 * Fragment life cycle override
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * BroadcastReceiver for bluetooth adapter and device events
	 *
	 */
	private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			final String action;
			// If the action cannot be read, the broadcast is logged and dropped.
			try {
				action = intent.getAction();
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "onReceive failed");
				return;
			}

			try {
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				}
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				}
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
	
					// progress bar present?
					if(null != fDiscoverProgressBar) {
						// start working...
						fBtReload.setVisibility(GONE);
						fDiscoverProgressBar.setVisibility(VISIBLE);	
					}
					else {
						getActivity().setProgressBarIndeterminateVisibility(true);
						fBtSearching = true;
					}
				}
				if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	
					// progress bar present?
					if(null != fDiscoverProgressBar) {
						// stop working...
						fDiscoverProgressBar.setVisibility(GONE);
						fBtReload.setVisibility(VISIBLE);
					}
					else {
						getActivity().setProgressBarIndeterminateVisibility(false);
						fBtSearching = false;
					}
				}
				// isEnabled() is true only once the adapter is fully on, so the scan starts at
				// that step. Any state change that leaves the adapter not enabled, including the
				// turning-on and turning-off steps, empties the lists below.
				if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
						&& (null != fBA)
						&& (fBA.isEnabled())) {
					handleBtScan();
				}
				if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
						&& (null != fBA)
						&& (!fBA.isEnabled())) {
					fBtArrayAdapter.clear();
					fMACList.clear();
					fDeviceNameList.clear();
				}
	
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				}			
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "onReceive failed - " + action);
			}
		}
	};
	

	/**
	 *  Checks whether the device name starts with one of the configured name prefixes
	 * 
	 * @param name
	 * @return
	 */
	public boolean isBTUBB(String name) {

		// devices without a name never match
		if(null == name) {
			return false;
		}

		String[] deviceNameFilters = this.getResources().getStringArray(R.array.bt_names);
		for(int ii=0 ; ii < deviceNameFilters.length ; ii++) {
			// 'startsWith()' function for the beginning of the device names
			if(name.startsWith(deviceNameFilters[ii])) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * handleBtOnOff()
	 * 
	 * Let the user decide to turn bluetooth on/off
	 */
	protected void handleBtOnOff() {

		// nothing to do without a bluetooth adapter
		if(null == fBA) {
			return;
		}
		
		// turn it ON?
		if(!fBA.isEnabled()) {

			// Launch the system activity to change the bluetooth state
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
		}
		// - turn it OFF
		else {

			// Create a pop up to remind that as a result of the operating system disabling the adapter, the
			// app might be forced into an unpredictable state
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setMessage(R.string.bt_going_off);
			adb.setNeutralButton(android.R.string.ok, null);
			// show() does not block, so disable() runs straight away without waiting for OK.
			adb.show();

			// plunge forward, tightly strapped to viking helm
			fBA.disable();
		}
	}

	/**
	 * handleBtScan()
	 * 
	 * Initiate a search
	 */
	protected void handleBtScan() {

		Helper.myLogger("handleBtScan...");
		
		// The same device is reported again for each advertisement it sends. Checking its MAC
		// against fMACList keeps it to one row.
		final ScanCallback scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
    			BluetoothDevice scanDevice = result.getDevice();
   				Helper.myLogger(String.format("ConnectDeviceDialogFragment OnScanResult   name:%s  mac:%s", scanDevice.getName(), scanDevice.getAddress()));
				if(ConnectDeviceDialogFragment.this.isBTUBB(scanDevice.getName())) {
					if(false == fMACList.contains(scanDevice.getAddress())) {
						fDeviceNameList.add(scanDevice.getName());
						fBtArrayAdapter.add(scanDevice.getName());
						fBtArrayAdapter.notifyDataSetChanged();
						
						// store the MAC
						fMACList.add(scanDevice.getAddress());
					}
				}
			}
		};
		
		// Assumes fBA is non-null and enabled. Both callers check this before calling.
		fBA.getBluetoothLeScanner().startScan(scanCallback);
	
		// The handler posts to the looper of the calling thread. The scan is stopped after 2000
		// ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
				Helper.myLogger("ConnectDeviceDialogFragment Scanner timer popped!!!");
	
				// stop the scan started above
				if(fBA.isEnabled()) {
					fBA.getBluetoothLeScanner().stopScan(scanCallback);
				}
	
				// progress bar present?
				if((null != fDiscoverProgressBar) && (null != fBtReload)) {
					Helper.myLogger("ConnectDeviceDialogFragment postDelayed.run   about to change visibility...");
					fDiscoverProgressBar.setVisibility(GONE);
					fBtReload.setVisibility(VISIBLE);
				}
		    }
		}, 2000);
	}
	
	/**
	 * handleBtRefresh()
	 * 
	 * Let the user decide to refresh the list of bonded discovered bluetooth devices
	 */
	protected void handleBtRefresh() {

		// nothing to do without a bluetooth adapter
		if(null == fBA) {
			return;
		}
		
		// run the scan?
		if(fBA.isEnabled()) {
			// must clear the bt array adapter
			fBtArrayAdapter.clear();
			
			// clear the list of MAC addresses
			fMACList.clear();

			// clear the list of device names
			fDeviceNameList.clear();
			
			// from the list of known bonded devices, build up a list of matching devices
			Set<BluetoothDevice> pairedDevices = fBA.getBondedDevices();
			// Bonded devices are listed first. The MAC check stops the scan from adding them a
			// second time.
			if (pairedDevices.size() > 0) {
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices) {
					
					// Add the name and MAC address to the array adapter...
					// Only interested in devices whose name 'startsWith' one of the names from a list
					if(isBTUBB(device.getName())) {
						// Add this one... but only if not already in the list
						if(false == fMACList.contains(device.getAddress())) {
							fDeviceNameList.add(device.getName());
							fBtArrayAdapter.add(device.getName());
							fBtArrayAdapter.notifyDataSetChanged();
							// store the MAC
							fMACList.add(device.getAddress());
						}
					}
				}
			}
			
			// now, scan for 2 seconds looking for more devices nearby	
			handleBtScan();
		}
		else {
			// Create a pop up to ask the user to turn on bluetooth
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

			// Get a reference to the string resource of interest ..
			String message = this.getString(R.string.please_activate_bt);
			adb.setMessage(message);
			adb.setNeutralButton(android.R.string.ok, null);
			adb.show();
		}
	}
}
