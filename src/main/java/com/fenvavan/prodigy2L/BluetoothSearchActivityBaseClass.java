/*
 * Lists Bluetooth devices whose names match configured prefixes and, when the user taps one,
 * stores its MAC address under "lastMAC" in the "MyPrefsFile" preferences and closes. onCreate
 * builds the list and registers one receiver for classic discovery and adapter state broadcasts.
 * onResume and the refresh action refill the list from bonded devices and then call handleBtScan,
 * whose BLE callback appends further matches. The adapter rows, MacList and DeviceNameList are
 * always appended together, so a row position indexes the matching MAC. Before Honeycomb the
 * screen uses its own buttons and progress bar; later versions use action bar items, whose refresh
 * entry is hidden while btSearching is true.
 */
package com.fenvavan.prodigy2L;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

/**
 * This class is responsible for scanning to find a device and then storing the MAC of the
 * selected device in the preferences.
 */
public class BluetoothSearchActivityBaseClass extends Activity implements View.OnClickListener {

    private static final int VISIBLE = View.VISIBLE;
    private static final int GONE = View.GONE;
    private BluetoothAdapter mBA;
    private ArrayAdapter<String> btArrayAdapter ;
    private ListView listdevicefound;
    /**
     * MAC addresses in the same order as the rows of btArrayAdapter. The item click handler reads
     * it by row index, and contains() on it keeps a device from being listed twice when it is
     * found by more than one source.
     */
    private ArrayList<String> MacList = new ArrayList<String>();
    private ArrayList<String> DeviceNameList = new ArrayList<String>();
    private Button BtConnect;
    private Button BtReload;
    private ProgressBar discover;
    /**
     * Set only in menu mode while classic discovery runs; the menu callbacks read it to hide the
     * refresh item.
     */
    protected boolean btSearching = false;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate(Bundle savedInstanceState) {
        Helper.myLogger("BluetoothSearchActivityBaseClass.onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.bluetoothsuche);

        // The inline buttons and progress bar are wired up only on pre-Honeycomb versions. Later
        // versions leave them null, and the receiver and the scan timer test discover for null to
        // tell which layout mode is active.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            this.discover = (ProgressBar) findViewById(R.id.progressBar1);
            this.BtConnect = (Button) findViewById(R.id.bt_connect);
            this.BtConnect.setOnClickListener(this);
            this.BtReload = (Button) findViewById(R.id.bt_reload);
            this.BtReload.setOnClickListener(this);
        } else {
            this.discover = null;
            this.BtConnect = null;
            this.BtReload = null;
        }



        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getActionBar().setHomeButtonEnabled(true);
        setProgressBarIndeterminateVisibility(false);

        mBA = BluetoothAdapter.getDefaultAdapter();

        // Initiiere Bluetooth
        listdevicefound = (ListView) findViewById(R.id.devicefound);
        btArrayAdapter = new ArrayAdapter<String>(this, android  .R.layout .simple_list_item_1);
        listdevicefound.setAdapter(btArrayAdapter);
        listdevicefound.setClickable(true);
        listdevicefound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int idx, long l) {
                // The demo-mode row carries an empty MAC, so tapping it closes the screen without
                // overwriting the stored address. apply() writes the preference asynchronously.
                if (MacList.get(idx).length() != 0) {
                    SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
                    // Stores the MAC adress of last used Device
                    editor.putString("lastMAC", MacList.get(idx));
                    editor.apply();
                }

                BluetoothSearchActivityBaseClass.this.finish();

            }
        });

        // Our event receivers from Bluetooth
        registerReceiver(ActionFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // The same receiver instance is registered once per action, and the single
        // unregisterReceiver call in onDestroy removes all of these registrations.
        registerReceiver(ActionFoundReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(ActionFoundReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        registerReceiver(ActionFoundReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        registerReceiver(ActionFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(ActionFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        // Clear list (sanity check) and Bluetooth reference
        btArrayAdapter.clear();
        MacList.clear();
        btArrayAdapter.notifyDataSetChanged();

        final int screenOrientation = getResources().getInteger(R.integer.orientation);
        // 0 means let the system orientate it.
        // 1 means force portrait
        // 2 means force landscape
        if (screenOrientation == 0) {
            // Orientation value 0 still locks the screen, choosing landscape when isTablet judges
            // the display to be a tablet and portrait otherwise.
            if (isTablet(getWindowManager().getDefaultDisplay()))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (screenOrientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (screenOrientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean rc = super.onCreateOptionsMenu(menu);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return rc;

        getMenuInflater().inflate(R.menu.menu_btsearch, menu);

        MenuItem refresh = menu.findItem(R.id.menu_bt_refresh);
        // The refresh item is hidden during discovery; the receiver calls invalidateOptionsMenu
        // when btSearching changes so that this state is applied again.
        refresh.setVisible(!btSearching);

        return true;
    }
    /**
     * Returns true if the display device is considered to be a tablet.
     * This uses some somewhat silly checking based on screen width/height ratio to decide.
     */
    private static boolean isTablet(Display display) {
        // A display counts as a tablet when its natural, unrotated shape is landscape. For
        // example, 1280x800 at ROTATION_0 returns true, the same panel reported as 800x1280 at
        // ROTATION_90 also returns true, and 720x1280 at ROTATION_0 returns false. Square sizes
        // and unknown rotation values return false.
        int width = display.getWidth();
        int height = display.getHeight();

        int orientation = display.getOrientation();
        switch(orientation) {
            case (Surface.ROTATION_0):
            case (Surface.ROTATION_180):
                if (width > height)
                    return true;
                break;
            case (Surface.ROTATION_90):
            case (Surface.ROTATION_270):
                if (width < height)
                    return true;
                break;
        }
        return false;
    }



    // per activity Bluetooth Receiver
    private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onReceive(Context context, Intent intent) {
            String action;
            try {
                // If the action cannot be read, handling stops. Exceptions in any later branch are
                // logged with the action and swallowed, so none escapes onReceive.
                action = intent.getAction();
            } catch (Exception e) {
                Log.e("BluetoothSearchActivity", "onReceive failed" );
                return;
            }
            try {
                // --------------------------------------------------------
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                }
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                }
                // Discovery start and finish toggle either the inline progress bar and reload
                // button or, in menu mode, the title-bar spinner together with btSearching,
                // depending on what onCreate set up.
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    if (BluetoothSearchActivityBaseClass.this.discover != null) {
                        BluetoothSearchActivityBaseClass.this.BtReload.setVisibility(GONE);
                        BluetoothSearchActivityBaseClass.this.discover.setVisibility(VISIBLE);
                    } else {
                        BluetoothSearchActivityBaseClass.this.setProgressBarIndeterminateVisibility(true);
                        BluetoothSearchActivityBaseClass.this.btSearching = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            BluetoothSearchActivityBaseClass.this.invalidateOptionsMenu();
                    }
                }
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    if (BluetoothSearchActivityBaseClass.this.discover != null) {
                        BluetoothSearchActivityBaseClass.this.discover.setVisibility(GONE);
                        BluetoothSearchActivityBaseClass.this.BtReload.setVisibility(VISIBLE);
                    } else {
                        BluetoothSearchActivityBaseClass.this.setProgressBarIndeterminateVisibility(false);
                        BluetoothSearchActivityBaseClass.this.btSearching = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            BluetoothSearchActivityBaseClass.this.invalidateOptionsMenu();
                    }
                }
                // Adapter state changes are tested twice: turning Bluetooth on starts a new BLE
                // scan, and turning it off empties the display, MAC and name lists together so
                // their indices stay aligned.
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Bluetooth switched on: scan again
                    if ((BluetoothSearchActivityBaseClass.this.mBA != null) && (BluetoothSearchActivityBaseClass.this.mBA.isEnabled())) {
                        BluetoothSearchActivityBaseClass.this.handleBtScan();
                    }
                }
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    if ((BluetoothSearchActivityBaseClass.this.mBA != null) && (!BluetoothSearchActivityBaseClass.this.mBA.isEnabled())) {
                        // Clear list and Bluetooth reference
                        BluetoothSearchActivityBaseClass.this.btArrayAdapter.clear();
                        BluetoothSearchActivityBaseClass.this.MacList.clear();
                        BluetoothSearchActivityBaseClass.this.DeviceNameList.clear();
                    }
                }
                // Classic discovery results pass the same name-prefix and duplicate-MAC checks as
                // bonded devices and BLE results before a row is added.
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (BluetoothSearchActivityBaseClass.this.isBTUBB(device.getName())) {
                        if (!BluetoothSearchActivityBaseClass.this.MacList.contains(device.getAddress())) {
                            BluetoothSearchActivityBaseClass.this.DeviceNameList.add(device.getName());
                            BluetoothSearchActivityBaseClass.this.btArrayAdapter.add(device.getName());
                            BluetoothSearchActivityBaseClass.this.btArrayAdapter.notifyDataSetChanged();
                            BluetoothSearchActivityBaseClass.this.MacList.add(device.getAddress());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("BluetoothSearchActivity", "onReceive failed - " + action );
            }
        };
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Bluetooth available
        if (mBA == null) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.no_bt_found)).setNeutralButton(android.R.string.ok, null).show();
            return;
        }

        if (!mBA.isEnabled()) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.please_activate_bt)).setNeutralButton(android.R.string.ok, null).show();
            return;
        }

        // Clear list and Bluetooth reference  (sanity check)
        btArrayAdapter.clear();
        MacList.clear();
        DeviceNameList.clear();

        // If we are in demo mode, put that in the list.
        if (this.getResources().getBoolean(R.bool.demo_mode)) {
            DeviceNameList.add("demo-mode");
            btArrayAdapter.add("demo-mode");
            btArrayAdapter.notifyDataSetChanged();
            MacList.add("");       // put something here and we can detect this later
        }

        // Get paired devices
        Set<BluetoothDevice> pairedDevices = mBA.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                // Bonded devices are added before the scan starts, so they head the list; the MAC
                // check stops later scan results from adding them again.
                if (isBTUBB(device.getName()))
                    if (!MacList.contains(device.getAddress())) {
                        DeviceNameList.add(device.getName());
                        btArrayAdapter.add(device.getName());
                        btArrayAdapter.notifyDataSetChanged();
                        MacList.add(device.getAddress());
                    }
            }
        }
        // A failure to start the scan is reported as a toast instead of ending the resume with an
        // exception.
        try {
            handleBtScan();
        } catch (Exception e) {
            Log.e("BluetoothSearchActivity", "startDiscovery failed" );
            Toast.makeText(getBaseContext(), "internal error: startDiscovery failed", Toast.LENGTH_LONG).show();
        };
    }

    /**
     * Matches by prefix against the bt_names string array: with an entry "AB", a device named
     * "AB-7" is accepted and "XAB" is not. The first matching entry ends the search.
     */
    public boolean isBTUBB(String name)
    {
        // Devices without a name cannot match
        if (name == null)
            return false;

        String[] names = getResources().getStringArray(R.array.bt_names);

        for (int i = 0; i < names.length; i++) {
            if (name.startsWith(names[i]))
                return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(ActionFoundReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Toggles the adapter. When it is off, the system enable-request screen is started. When it is
     * on, a notice is shown and disable() is called, and the resulting state broadcast empties the
     * list.
     */
    protected void handleBtOnOff() {
        if (mBA == null)
            return;
        if (!mBA.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        } else {
            new AlertDialog.Builder(this).setMessage(R.string.bt_going_off).setNeutralButton(android.R.string.ok, null).show();
            mBA.disable();
        }
    }
    /**
     * Starts a BLE scan and stops it again after two seconds.
     */
    protected void handleBtScan() {
        Helper.myLogger("handleBtScan...");
        // mBA must be non-null here; onResume, handleBtRefresh and the state-change branch of the
        // receiver all check this before calling.
        BluetoothLeScanner scanner = mBA.getBluetoothLeScanner();
        // Held in a final local so the delayed runnable stops exactly this scan. Each result goes
        // through the same prefix and duplicate-MAC filter as the other sources.
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                BluetoothDevice device = result.getDevice();
                Helper.myLogger(String.format("BluetoothSearchActivityBaseClassstopScan OnScanResult   name:%s  mac:%s",
                        device.getName(),
                        device.getAddress()));
                if (BluetoothSearchActivityBaseClass.this.isBTUBB(device.getName())) {
                    if (!BluetoothSearchActivityBaseClass.this.MacList.contains(device.getAddress())) {
                        BluetoothSearchActivityBaseClass.this.DeviceNameList.add(device.getName());
                        BluetoothSearchActivityBaseClass.this.btArrayAdapter.add(device.getName());
                        BluetoothSearchActivityBaseClass.this.btArrayAdapter.notifyDataSetChanged();
                        BluetoothSearchActivityBaseClass.this.MacList.add(device.getAddress());
                    }
                }
            }
        };

        // Once we start the scan, we set a timer to stop the scan 2 seconds later.
        scanner.startScan(scanCallback);

        // The Handler posts to the calling thread's looper, so the stop runs there 2000 ms later.
        // The scan is stopped only while Bluetooth is still enabled, and in button mode the
        // progress bar is swapped back for the reload button.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Helper.myLogger("BluetoothSearchActivityBaseClassstopScan Scanner timer popped!!!");
                if (BluetoothSearchActivityBaseClass.this.mBA.isEnabled())
                    BluetoothSearchActivityBaseClass.this.mBA.getBluetoothLeScanner().stopScan(scanCallback);
                if (BluetoothSearchActivityBaseClass.this.discover != null) {
                    if (BluetoothSearchActivityBaseClass.this.BtReload != null)
                    {
                        Helper.myLogger("BluetoothSearchActivityBaseClass postDelayed.run   about to change visibility...");
                        BluetoothSearchActivityBaseClass.this.discover.setVisibility(GONE);
                        BluetoothSearchActivityBaseClass.this.BtReload.setVisibility(VISIBLE);
                    }
                }

            }
        }, 2000);
    }

    /**
     * Rebuilds the list like onResume but without the demo-mode row: it clears all three
     * collections, re-adds the matching bonded devices, and then starts another BLE scan.
     */
    protected void handleBtRefresh() {
        if (mBA == null)
            return;
        if (mBA.isEnabled()) {
            // Clear list and Bluetooth reference
            btArrayAdapter.clear();
            MacList.clear();
            DeviceNameList.clear();

            // Get paired devices
            Set<BluetoothDevice> pairedDevices = mBA.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    if (isBTUBB(device.getName()))
                        if (!MacList.contains(device.getAddress())) {
                            DeviceNameList.add(device.getName());
                            btArrayAdapter.add(device.getName());
                            btArrayAdapter.notifyDataSetChanged();
                            MacList.add(device.getAddress());
                        }
                }
            }
            // Start scanning
            this.handleBtScan();
        } else {
            new AlertDialog.Builder(this).setMessage(getString(R.string.please_activate_bt)).setNeutralButton(android.R.string.ok, null).show();
            return;
        }
    }

    /**
     * Only the button-mode layout assigns BtConnect and BtReload. In menu mode both are null, so
     * neither branch matches.
     */
    public void onClick(View v) {
        if (v == BtConnect) {
            handleBtOnOff();
        }
        if (v == BtReload) {
            handleBtRefresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Before Honeycomb no menu is inflated, so every selection goes to the superclass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return super.onOptionsItemSelected(menuItem);

        final int id = menuItem.getItemId();
        if (id == R.id.menu_bt_on_off) {
            handleBtOnOff();
            return true;
        } else if (id == R.id.menu_bt_refresh) {
            handleBtRefresh();
            return true;
        } else if (id == android.R.id.home) {
            // the return button pressed ....
                BluetoothSearchActivityBaseClass.this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean rc = super.onPrepareOptionsMenu(menu);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return rc;

        MenuItem refresh = menu.findItem(R.id.menu_bt_refresh);
        // This runs again after each invalidateOptionsMenu call, so the refresh item follows the
        // current btSearching value.
        refresh.setVisible(!btSearching);


        return rc;
    }
}
