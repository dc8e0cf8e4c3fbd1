package com.fenvavan.prodigy2L;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvavan.prodigy2L.messages.DeviceSelectedMessage;
import com.fenvavan.prodigy2L.models.Bed;

import org.greenrobot.eventbus.Subscribe;

/**
 * Main screen with the position and massage tabs. It picks the bed and starts Bluetooth to it when
 * one is selected, saved from before, or reported by the connection dialog.
 */
public class MainActivity extends MainActivityBase  {

    private static final String LOG_TAG = "MainActivity";

    public static final String TITLE_KEY = "TITLE";
    public static final String MESSAGE_KEY = "MESSAGE";

    private static final String TRANSPARENT_BACKGROUND_COLOR = "#00FFFFFF";
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final String ALERT_DIALOG_FRAGMENT_TAG = "alert_dialog_fragment";

    private FragmentTabHost mTabHost;

    private View fContentView;
    private Toolbar fToolbar;
    private ImageButton fSettingsButton;
    private ImageButton fSleepTimerSettingButton;
    private ImageButton fAlarmTimerSettingButton;
    private ImageButton fFavoritesButton;
    private BroadcastReceiver fDeviceSelectedReceiver;
    private BroadcastReceiver fDeviceConnectedReceiver;

    // control enabled state after verifying with user
    // else, we would always want this to be true
    public boolean isQATestMode() {
        // Always false in this class.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflate the backing views and add them to the activity's display
        fContentView = getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(fContentView);

        initializeView();

        // check if Marshmallow or greater which manages permissions different way
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("This app needs location access");
                builder.setMessage("This is required for the updated Bluetooth Low Energy control of the adjustable bed.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The system request is made only after the explanation dialog is
                        // dismissed, so the user always sees the reason first.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
            }
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        fDeviceConnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // now that bluetooth device is connected, enable controls
                enableAllControls(true);
            }
        };
        IntentFilter intentFilter = new IntentFilter(INTENT_BLUETOOTH_DEVICE_CONNECTED);
        localBroadcastManager.registerReceiver(fDeviceConnectedReceiver, intentFilter);

        // a device picked in the device connection dialog: connect to it if it is a known bed, else name it
        localBroadcastManager.registerReceiver(fDeviceSelectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An unknown or missing MAC means the pick is not a known bed, so the bed selector
                // opens instead of a connection.
                Bed bed = getBedWithMAC(intent.getStringExtra(SELECTED_MAC_KEY));
                if (bed == null) {
                    showBedSelectorDialog();
                    return;
                }
                setBedInContext(bed);
                cycleBluetoothCommunicationsTo(bed.getMAC());
            }
        }, new IntentFilter(INTENT_BLUETOOTH_DEVICE_SELECTED));
    }

    @Override
    protected void onDestroy() {
        // the receivers live only as long as this activity: a replaced one must not answer the pick or the link
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fDeviceSelectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fDeviceConnectedReceiver);
        super.onDestroy();
    }

    // initialize the view and store references to frequently used views
    private void initializeView() {
        initViews((ViewGroup) fContentView);

        // set backing toolbar to zero content inset to get rid of excess spacing on left side of tabs
        fToolbar = (Toolbar) fContentView.findViewById(R.id.toolbar);
        fToolbar.setContentInsetsAbsolute(0,0);

        // hook up the onClickListener events for the settings button
        fSettingsButton = (ImageButton) fContentView.findViewById(R.id.btn_settings);
        fSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });

        // hook up the onClickListener events for the sleep timer button
        fSleepTimerSettingButton = (ImageButton) fContentView.findViewById(R.id.btn_schedule);
        fSleepTimerSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // now active with device selection on Bluetooth version
                showSleepTimerDialog();
            }
        });
        // the button and feature gets enabled after device selection on Bluetooth version
        fSleepTimerSettingButton.setEnabled(false);

        // hook up the onClickListener events for the alarm timer button
        fAlarmTimerSettingButton = (ImageButton) fContentView.findViewById(R.id.btn_alarm);
        fAlarmTimerSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // now active with device selection on Bluetooth version
                showAlarmTimerDialog();
            }
        });
        // the button and feature gets enabled after device selection on Bluetooth version
        fAlarmTimerSettingButton.setEnabled(false);

        // hook up the onClickListener events for the favorites button
        fFavoritesButton = (ImageButton) fContentView.findViewById(R.id.btn_favorites);
        fFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // now active with device selection on Bluetooth version
                showFavoritePositionsDialog();
            }
        });
        // the button and feature gets enabled after device selection on Bluetooth version
        fFavoritesButton.setEnabled(false);

        // create and initialize the tabs
        mTabHost = (FragmentTabHost) fContentView.findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Add position tab
        mTabHost.addTab(
                mTabHost.newTabSpec(POSITION_TAG).setIndicator(getString(R.string.position), null),
                PositionFragment.class, null);

        // Add massage tab
        mTabHost.addTab(
                mTabHost.newTabSpec(MASSAGE_TAG).setIndicator(getString(R.string.massage), null),
                MassageFragment.class, null);
        mTabHost.setCurrentTab(0);

        setTabColors();

        // update tab color on change
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                setTabColors();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // check for last used BLE device
        String savedMac = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(SELECTED_MAC_KEY, null);
        // A saved MAC that matches a known bed reconnects straight away and returns early. That
        // skips both the button disabling and the bed selector below.
        if (savedMac != null) {
            // cycle to process connect
            Bed bed = getBedWithMAC(savedMac);
            if (bed != null) {
                setBedInContext(bed);
                cycleBluetoothCommunicationsTo(bed.getMAC());
                return;
            }
        }

        // disable some UI pieces while waiting for device to be selected
        fSleepTimerSettingButton.setEnabled(false);
        fAlarmTimerSettingButton.setEnabled(false);
        fFavoritesButton.setEnabled(false);

        // display bed selector dialog if couldn't start Bluetooth connection from saved value
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showBedSelectorDialog();
        }
    }

    @Subscribe
    public void onDeviceSelectedMessage(DeviceSelectedMessage deviceSelectedMessage) {
        cycleBluetoothCommunicationsTo(deviceSelectedMessage.getDeviceMAC());
    }

    protected void cycleBluetoothCommunicationsTo(String macAddress) {
        // A null or empty MAC is ignored, and the current connection and button states are left as
        // they are.
        if (TextUtils.isEmpty(macAddress)) {
            return;
        }

        // cycle if we're already established for existing connection
        if (btCon != null) {
            // cycle the connection
            stopBluetoothCommunications();
        }

        // start new connection
        startBluetoothCommunications(macAddress);

        // enable Bluetooth-only buttons now
        fSleepTimerSettingButton.setEnabled(true);
        fAlarmTimerSettingButton.setEnabled(true);
        fFavoritesButton.setEnabled(true);
    }

    /**
     * Set the tab colors of the tab selected and tabs not selected
     */
    protected void setTabColors() {
        // Every tab is recolored on each call, and only the current tab gets selectedBackground,
        // so calling this after any tab change keeps exactly one highlighted.
        for (int i=0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            View view = mTabHost.getTabWidget().getChildTabViewAt(i);
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            int color = getResources().getColor(R.color.lightBackground);
            if (i == mTabHost.getCurrentTab()) {
                color = getResources().getColor(R.color.selectedBackground);
            }
            if (tv != null) {
                // color the indicator border as transparent to make it so we can use the window background as overall border
                tv.setBackgroundColor(Color.parseColor(TRANSPARENT_BACKGROUND_COLOR));
                tv.setTextColor(getResources().getColor(R.color.lightTextColor));
            }
            if (view != null) {
                view.setBackgroundColor(color);
            }

            // handle dividing color
            mTabHost.getTabWidget().setDividerDrawable(R.color.lightBackground);
        }
    }

    /**
     * Satisfy the permissions managed the newer way starting in Marshmallow
     *
     * @param requestCode - request code used in request of permission
     * @param permissions - array of permission names passed to requestPermissions()
     * @param grantResults - PERMISSION_GRANTED or PERMISSION_DENIED for each permission in permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the location request is handled; other request codes are ignored.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // an interrupted request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(LOG_TAG, "coarse location permission granted");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to control the Prodigy 2 adjustable bed.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // nothing to do
                        }
                    });
                    builder.show();
                }
                return;
            }
        }
    }

    protected void adviseFeatureNotImplemented(String feature) {
        Log.d(LOG_TAG, "feature not implemented: " + feature);
        // show alert dialog letting user know the feature has not yet been implemented
        FragmentManager fm = getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag(ALERT_DIALOG_FRAGMENT_TAG);
        // A previous alert with the same tag is removed first, so at most one such alert is shown.
        if (prev != null) {
            FragmentTransaction ft1 = fm.beginTransaction();
            ft1.remove(prev);
            ft1.commit();
        }

        Bundle args = new Bundle();
        // pre-populate the text fields
        args.putString(TITLE_KEY, getString(R.string.title_alert_dialog));
        // The feature name fills the template's format placeholder.
        args.putString(MESSAGE_KEY, String.format(getString(R.string.msg_feature_not_implemented_template), feature));

        // create the dialog fragment and show it
        AlertDialogFragment.newInstance(args).show(fm, ALERT_DIALOG_FRAGMENT_TAG);
    }

    /**
     * With an empty body, back never finishes the activity or pops the fragment back stack.
     */
    @Override
    public void onBackPressed() {
        // intentionally empty to disable the back button
    }

    // replaces the tab content with the settings dialog
    public void replacePasscodeDialog() {
        // run this on the UI thread so it's OK if it is called as the result of a broadcast receiver
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();

                /*
                 * Put it in a transaction so we can add it to the back-stack.
                 */
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(android.R.id.tabcontent, new SettingsDialogFragment());
                // Recording the replace on the back stack lets it be reversed by popping the
                // stack.
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    public void moveToFavoritePosition(String favoritePositionName) {
    }

}
