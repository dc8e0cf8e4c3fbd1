/*
 * Lists nearby Bluetooth bed controllers in a dialog, lets the user pick one and rename it, and
 * saves it as the active bed. On resume and on rescan it clears its lists, refills them from
 * bonded devices whose names match configured prefixes, and then starts a two-second low-latency
 * LE scan whose callback appends further matches. The list view shows btArrayAdapter's names,
 * while fMACList and DeviceNameList hold the address and derived name at the same position, so all
 * three are cleared and appended together. Saving looks up or creates a Bed, stores it through the
 * hosting MainActivityBase, and posts a DeviceSelectedMessage when the selected MAC differs from
 * the stored one or none was stored.
 */
package com.fenvavan.prodigy2L;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvavan.prodigy2L.messages.DeviceSelectedMessage;
import com.fenvavan.prodigy2L.models.Bed;
import com.fenvavan.prodigy2L.views.BedSelectorEditText;
import com.fenvavan.prodigy2L.views.DeleteCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Selector dialog with DialogFragment
 */
@SuppressWarnings("FieldCanBeLocal")
public class BedSelectorDialogFragment extends BaseDialogFragment {
    /**
     * Sizes are in dp; onResume multiplies them by the display density to get the pixel size of
     * the dialog window.
     */
    public static final float PREFERRED_WIDTH = 320;
    public static final float PREFERRED_HEIGHT = 500;
    private static final String LOG_TAG = "BedSelectorDialog";

    private RelativeLayout fBedSelectorView;
    private Button fConnectButton;
    private Button fCloseButton;
    private Button fRescanButton;
    private ProgressBar fProgressBar;
    private ListView fDevicesFound;
    private BedSelectorEditText fBedNameText;
    private Button fSaveButton;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Raw device addresses, indexed in step with the list adapter, so a clicked position maps
     * straight to a MAC. It is also the duplicate check when a device is seen both bonded and by
     * the scan.
     */
    private ArrayList<String> fMACList = new ArrayList<String>();

    /**
     * Display names derived from each device, kept at the same index as fMACList. A blank name
     * field is restored from here on save.
     */
    private ArrayList<String> DeviceNameList = new ArrayList<String>();

    private BluetoothAdapter fBluetoothAdapter;
    private ArrayAdapter<String> btArrayAdapter;

    private int REQUEST_ENABLE_BT = 1;

    private final static int VISIBLE = View.VISIBLE;
    private final static int GONE = View.GONE;

    /**
     * Index of the last clicked list row, or -1 until a row with a non-empty MAC has been clicked.
     * Save and the name lookup index the lists with it.
     */
    private int fLastSelectedPosition = -1;

    protected boolean btSearching = false;

    private BluetoothGatt mGatt;
    private static final long SCAN_PERIOD = 2000; // Stops scanning after 2 seconds.
    private BluetoothLeScanner mLEScanner;
    private Handler mHandler;
    private List<ScanFilter> filters;
    private ScanSettings settings;
    private static boolean sScanInProgress;
    /**
     * Receives LE scan results while scanLeDevice's scan runs. It runs the same name filter and
     * naming as the bonded-device loop, so scanned and bonded devices look alike in the list.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.i("callbackType", String.valueOf(callbackType));
            Log.i("result", result.toString());
            BluetoothDevice btDevice = result.getDevice();
            Helper.myLogger(String.format("OnScanResult   name:%s  mac:%s", btDevice.getName(), btDevice.getAddress()));

            // The prefix test uses the raw advertised name, and the duplicate test uses the raw
            // address, so a device already added from the bonded set is skipped here.
            if (isBTUBB(btDevice.getName()) && (!fMACList.contains(btDevice.getAddress()))) {
                String btDevName = btDevice.getName().trim().toUpperCase();
                String btDevMACAddr = btDevice.getAddress().trim().toUpperCase();

                // create a more client-friendly name
                if (btDevName.startsWith("LP BED CONTROL")) {
                    // The first two hex digits of the MAC become a decimal suffix. For example, an
                    // address starting "A4" gives Long.parseLong("A4", 16) = 164, so the row reads
                    // "LP BED 164".
                    btDevName = "LP BED " + Long.toString(Long.parseLong(btDevMACAddr.substring(0, 2), 16));
                }
                DeviceNameList.add(btDevName);
                btArrayAdapter.add(btDevName);
                btArrayAdapter.notifyDataSetChanged();
                // The raw address is stored, not the upper-cased one, matching what the contains
                // check above compares against.
                fMACList.add(btDevice.getAddress());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        // Failures are only logged. The progress bar still hides when the delayed runnable in
        // scanLeDevice fires.
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Log.i("onLeScan", device.toString());
                        }
                    };
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the style applies to the dialog, so it is set before the dialog is created
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Helper.myLogger("BedSelectorDialogFragment.onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
//        Load layout
        fBedSelectorView = (RelativeLayout) inflater.inflate(R.layout.fragment_bed_selector, container);

//        Obtain views
        fConnectButton = (Button) fBedSelectorView.findViewById(R.id.bt_connect);
        fCloseButton = (Button) fBedSelectorView.findViewById(R.id.close_button);
        fRescanButton = (Button) fBedSelectorView.findViewById(R.id.bt_reload);
        fProgressBar = (ProgressBar) fBedSelectorView.findViewById(R.id.progress_bar);
        fDevicesFound = (ListView) fBedSelectorView.findViewById(R.id.devicefound);
        fBedNameText = (BedSelectorEditText) fBedSelectorView.findViewById(R.id.bed_name);
        fSaveButton = (Button) fBedSelectorView.findViewById(R.id.save_button);
        // The adapter is null on hardware without Bluetooth. onResume, handleBtOnOff and
        // handleBtRefresh check for that before using it.
        fBluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(getActivity().BLUETOOTH_SERVICE)).getAdapter();

//        BLE
        mHandler = new Handler();
        // Resets the scan flag each time the view is rebuilt. The dialog is recreated with a fresh
        // view on every show.
        sScanInProgress = false;

//        Load values into views
        initializeView();
        return fBedSelectorView;
    }

    /**
     * Wires every button and list listener and puts the dialog in its idle state, with an empty
     * list and Rescan visible. It runs once per created view, before onResume fills the list.
     */
    protected void initializeView() {
//        First close button
        fCloseButton.setOnTouchListener(buttonEffectTouchListener);
        fCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // Only dismisses the dialog. Any LE scan still running is stopped later by the
                // delayed runnable in scanLeDevice.
                getDialog().dismiss();
            }
        });

//        Second Connect button
        fConnectButton.setOnTouchListener(buttonEffectTouchListener);
        fConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                if (btn == fConnectButton) {
                    // Despite its label, this button toggles the Bluetooth adapter through
                    // handleBtOnOff rather than connecting to a bed.
                    handleBtOnOff();
                }
            }
        });

//        Third Rescan button
        fRescanButton.setOnTouchListener(buttonEffectTouchListener);
        fRescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                if (btn == fRescanButton) {
                    // Clears the visible highlight before handleBtRefresh empties the list, since
                    // the old selection position will no longer match a device.
                    fDevicesFound.setSelection(fLastSelectedPosition);
                    fDevicesFound.setSelector(android.R.color.transparent);
                    handleBtRefresh();
                }
            }
        });

        //        Disable the rename edit field since it's not available until a bed is selected
        fBedNameText.setEnabled(false);

        // Each row shows only the derived name. The matching MAC lives at the same index in
        // fMACList.
        btArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);

        fDevicesFound.setAdapter(btArrayAdapter);
        fDevicesFound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with an empty MAC, such as the demo-mode entry, are ignored. Name editing
                // and Save stay disabled for them.
                if (!(fMACList.get(position)).isEmpty()) {
                    fLastSelectedPosition = position;
                    fDevicesFound.setChoiceMode(fDevicesFound.CHOICE_MODE_SINGLE);
                    fDevicesFound.setSelector(android.R.color.darker_gray);
                    // An already saved bed for this MAC keeps its stored name in the field.
                    // Otherwise the derived device name is offered as the default.
                    Bed bed = ((MainActivityBase) getActivity()).getBedWithMAC(fMACList.get(fLastSelectedPosition));
                    if (bed != null) fBedNameText.setText(bed.getName());
                    else fBedNameText.setText(DeviceNameList.get(fLastSelectedPosition));
                    fBedNameText.setEnabled(true);
                    fSaveButton.setEnabled(true);
                }
            }
        });

        // BedSelectorEditText reports the delete key through this callback. It removes one
        // trailing character, puts the cursor back at the end, and disables Save once the text
        // becomes empty. On empty text it does nothing.
        fBedNameText.setOnDeleteCallback(new DeleteCallback() {
            @Override
            public void onDelete(View v) {
                BedSelectorEditText tv = (BedSelectorEditText) v;
                String curr = tv.getText().toString();
                if (!TextUtils.isEmpty(curr)) {
                    tv.setText(curr.substring(0, curr.length() - 1));
                    int length = tv.length();
                    Selection.setSelection(tv.getText(), length);
                    fSaveButton.setEnabled(tv.length() > 0);
                }
            }
        });

        fBedNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps Save enabled only while the name field holds at least one character,
                // whether the text changed by typing or through setText.
                fSaveButton.setEnabled(s.toString().length() > 0);
            }
        });

        fBedNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (null != v) {
                        InputMethodManager imm = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                // Returning false lets the default editor action still run after the keyboard is
                // hidden.
                return false;
            }
        });

        fSaveButton.setOnTouchListener(buttonEffectTouchListener);
        fSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty list there is nothing to save, so the click does nothing and the
                // dialog stays open.
                if (btArrayAdapter.getCount() > 0) {
                    Bed bed = ((MainActivityBase) getActivity()).getBedWithMAC(fMACList.get(fLastSelectedPosition));
                    // A device that has no saved record yet starts from Bed.getDefaultBed() and
                    // then receives the chosen name, id and MAC below.
                    if (bed == null) bed = Bed.getDefaultBed();
                    if (!TextUtils.isEmpty(fBedNameText.getText().toString()))
                        bed.setName(fBedNameText.getText().toString());
                    else
                        fBedNameText.setText(DeviceNameList.get(fLastSelectedPosition)); //then reset to device value
                    MainActivityBase mainActivity = (MainActivityBase) getActivity();

                    SharedPreferences settings = getActivity().getSharedPreferences(MainActivityBase.PREFS_FILE, Context.MODE_PRIVATE);

                    // The previous MAC is read before saveBed runs, so the comparison below sees
                    // the selection that existed when the dialog opened.
                    String previousMAC = settings.getString(MainActivityBase.SELECTED_MAC_KEY, null);
                    // The bed id is the row's display name, for example "LP BED 164", while the
                    // MAC field carries the raw address.
                    bed.setId(btArrayAdapter.getItem(fLastSelectedPosition));
                    bed.setMAC(fMACList.get(fLastSelectedPosition));
                    ((MainActivityBase) getActivity()).setBedInContext(bed);
                    ((MainActivityBase) getActivity()).saveBed(bed, true);

                    // A message is posted when no MAC was stored before or the stored one differs.
                    // Re-saving the same bed only renames it and does not post.
                    if (previousMAC != null) {
                        if (!Objects.equals(previousMAC, bed.getMAC())) {
                            resetBluetoothCommunications(bed.getMAC());
                        }
                    } else {
                        resetBluetoothCommunications(bed.getMAC());
                    }
                    getDialog().dismiss();
                }
            }
        });

//        Initial view state
        btArrayAdapter.clear();
        // Starts from an empty list. onResume fills it again once Bluetooth is confirmed
        // available.
        fMACList.clear();
        btArrayAdapter.notifyDataSetChanged();
        if ((fProgressBar != null) && (fRescanButton != null)) {
            fProgressBar.setVisibility(GONE);
            fRescanButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();

        //remove the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //remove background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Together with the key listener below, this leaves the Close and Save buttons as the only
        // ways out of the dialog.
        dialog.setCanceledOnTouchOutside(false);

        // consume every key so the dialog cannot be dismissed with keys
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // A dim amount of 0.9 darkens the activity behind the dialog almost completely. The flag
        // must be set as well for the dim to apply.
        windowParams.dimAmount = 0.9f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Size the dialog to the preferred dimensions in dp
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        // The 0.5 rounds before the int cast. At density 2.0 the width is 320 × 2 + 0.5 = 640.5,
        // which becomes 640 px, and the height is 1000.5, which becomes 1000 px.
        float screenWidth = displayMetrics.density * PREFERRED_WIDTH + 0.5f;
        float screenHeight = displayMetrics.density * PREFERRED_HEIGHT + 0.5f;

        getDialog().getWindow().setLayout((int) screenWidth, (int) screenHeight);

//        On resume, first check if BT is installed and on.  Otherwise pull what's bonded
        if (fBluetoothAdapter == null) {
            new AlertDialog.Builder(getActivity()).
                    setMessage(getString(R.string.no_bt_found)).
                    setNeutralButton(android.R.string.ok, null).
                    show();
        } else if (!fBluetoothAdapter.isEnabled()) {
//            Ask the user to turn Bluetooth on
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.please_activate_bt))
                    .setNeutralButton(android.R.string.ok, null).show();
        } else {
//            Get bonded devices then start active scan.
            btArrayAdapter.clear();
            fMACList.clear();
            DeviceNameList.clear();

            fBedNameText.setText("");
            fBedNameText.setEnabled(false);
            fSaveButton.setEnabled(false);

            //Hard code the DemoMode Implementation
            if (getResources().getBoolean(R.bool.demo_mode)) {
                String btDevName = "demo-mode";
                DeviceNameList.add(btDevName);
                btArrayAdapter.add(btDevName);
                btArrayAdapter.notifyDataSetChanged();
                fMACList.add("");
            }
            // The bonded devices are listed right away, before the LE scan, so known beds appear
            // even if they are not advertising.
            Set<BluetoothDevice> pairedDevices = fBluetoothAdapter.getBondedDevices();
// If there are paired devices
// Loop through paired devices
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice btDevice : pairedDevices) {

                    if (isBTUBB(btDevice.getName())) {
                        if (!fMACList.contains(btDevice.getAddress())) {
                            String btDevName = btDevice.getName().trim().toUpperCase();
                            String btDevMACAddr = btDevice.getAddress().trim().toUpperCase();

                            // create a more client-friendly name
                            if (btDevName.startsWith("LP BED CONTROL")) {
                                // This applies the same naming rule as the scan callback, so a bed
                                // gets the same label whether it was found bonded or by scan.
                                btDevName = "LP BED " + Long.toString(Long.parseLong(btDevMACAddr.substring(0, 2), 16));
                            }
                            DeviceNameList.add(btDevName);
                            btArrayAdapter.add(btDevName);
                            btArrayAdapter.notifyDataSetChanged();
                            fMACList.add(btDevice.getAddress());
                        }
                    }
                }
            }

            // Any exception from starting the scan is reduced to a log entry and a toast. The
            // bonded devices already listed stay visible.
            try {
                handleBtScan();
            } catch (Exception e) {
                Log.e(LOG_TAG, "startDiscovery failed");
                Toast.makeText(getActivity().getBaseContext(),
                        "Internal error: startDiscovery failed", Toast.LENGTH_LONG).show();
            }

            fDevicesFound.invalidate();
        }
    }

    /**
     * Returns true only when the name is non-null, the fragment is attached, and the name starts
     * with one of the entries in R.array.bt_names. The match is case-sensitive against the raw
     * name. The isAdded check is needed because getResources requires an attached fragment, and
     * scan callbacks can arrive after detach.
     */
    public boolean isBTUBB(String btname) {

        if ((btname != null ) && isAdded()) {

            String[] prefixNames = getResources().getStringArray(R.array.bt_names);
            int lc = prefixNames.length;
            for (int i = 0; i < lc; i++)
                if (btname.startsWith(prefixNames[i]))
                    return true;
            return false;
        }
        return false;
    }

    /**
     * With Bluetooth off, this launches the system request to enable it. With Bluetooth on, it
     * shows a notice and then turns the adapter off. A null adapter does nothing.
     */
    protected void handleBtOnOff() {
        if (fBluetoothAdapter == null) {
            return;
        }

        if (!fBluetoothAdapter.isEnabled()) {
            Intent btIntent = new Intent(fBluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(btIntent);
        } else {
            new AlertDialog.Builder(getActivity()).
                    setMessage(R.string.bt_going_off).
                    setNeutralButton(android.R.string.ok, null).
                    show();
            fBluetoothAdapter.disable();
        }
    }

    /**
     * Swaps Rescan for the progress bar, builds a fresh low-latency scanner setup, and starts a
     * timed scan. The empty filter list means every advertisement reaches mScanCallback, which
     * then filters by name.
     */
    protected void handleBtScan() {
        Helper.myLogger("handleBtScan...");
        if ((fProgressBar != null) && (fRescanButton != null)) {
            fProgressBar.setVisibility(VISIBLE);
            fRescanButton.setVisibility(GONE);
        }
        if (fBluetoothAdapter.isEnabled() == false || fBluetoothAdapter == null) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(intent);
        }
        //Get the bluetooth mBluetoothAdapter value and set up the scanner
        mBluetoothAdapter = fBluetoothAdapter;
        mLEScanner = fBluetoothAdapter.getBluetoothLeScanner();
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<ScanFilter>();

//BLE
        scanLeDevice(true);
    }

    /**
     * This is the counterpart of the visibility swap in handleBtScan. It runs when the scan period
     * ends or when a scan is stopped explicitly.
     */
    private void hideProgressBar() {

        if ((fProgressBar != null) && (fRescanButton != null)) {
            Helper.myLogger("hideProgressBar");
            fProgressBar.setVisibility(GONE);
            fRescanButton.setVisibility(VISIBLE);
        }
    }


    /**
     * Repeats onResume's clear-and-refill of the bonded devices, but without the demo-mode row,
     * and then scans again. The name field and Save are reset, because the old selection index no
     * longer refers to the same device.
     */
    protected void handleBtRefresh() {
        if (fBluetoothAdapter == null) {
            return;
        }

        if (fBluetoothAdapter.isEnabled()) {
            btArrayAdapter.clear();
            fMACList.clear();
            DeviceNameList.clear();

            fBedNameText.setText("");
            fBedNameText.setEnabled(false);
            fSaveButton.setEnabled(false);

            Set<BluetoothDevice> pairedDevices = fBluetoothAdapter.getBondedDevices();
// If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice btDevice : pairedDevices) {
                    if (isBTUBB(btDevice.getName())) {
                        if (!fMACList.contains(btDevice.getAddress())) {
                            String btDevName = btDevice.getName().trim().toUpperCase();
                            String btDevMACAddr = btDevice.getAddress().trim().toUpperCase();

                            // create a more client-friendly name
                            if (btDevName.startsWith("LP BED CONTROL")) {
                                btDevName = "LP BED " + Long.toString(Long.parseLong(btDevMACAddr.substring(0, 2), 16));
                            }

                            DeviceNameList.add(btDevName);
                            btArrayAdapter.add(btDevName);
                            btArrayAdapter.notifyDataSetChanged();
                            fMACList.add(btDevice.getAddress());
                        }
                    }
                }
            }

            handleBtScan();
            fDevicesFound.invalidate();
        } else {
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.please_activate_bt))
                    .setNeutralButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Posts a DeviceSelectedMessage with the chosen MAC on the default EventBus, for whatever
     * subscribers are registered to act on a new bed.
     */
    protected void resetBluetoothCommunications(String MAC){
        EventBus.getDefault().post(DeviceSelectedMessage.withMAC(MAC));
    }
    /**
     * A GATT sequence: once connected it discovers services, then reads one characteristic, then
     * disconnects after the read completes.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> services = gatt.getServices();
            Log.i("onServicesDiscovered", services.toString());
            // This reads the first characteristic of the service at index 1 in the discovered
            // list.
            gatt.readCharacteristic(services.get(1).getCharacteristics().get(0));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic
                                                 characteristic, int status) {
            Log.i("onCharacteristicRead", characteristic.toString());
            gatt.disconnect();
        }
    };

    /**
     * With true, it schedules a stop after SCAN_PERIOD (2000 ms) and then starts the scan. The
     * stop is posted first, so the progress bar always hides after two seconds. With false, it
     * stops the scan and hides the progress bar immediately.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // stopScan is skipped when Bluetooth has been turned off in the meantime. The
                    // progress bar is hidden either way.
                    if (fBluetoothAdapter.isEnabled()) mLEScanner.stopScan(mScanCallback);
                    hideProgressBar();
                }
            }, SCAN_PERIOD);
            mLEScanner.startScan(filters, settings, mScanCallback);
        } else {
            mLEScanner.stopScan(mScanCallback);
            hideProgressBar();
        }
    }

    public void connectToDevice(BluetoothDevice device) {
    }

}
