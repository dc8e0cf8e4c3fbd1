/*
 * Robolectric tests of finding and picking a bed. One drives MainActivity's connection dialog
 * across an activity recreation and a Bluetooth off/on cycle. The other drives the standalone
 * BluetoothSearchActivityBaseClass with its refresh and on/off menu items. Both feed scan results
 * through BedHost, check the device list, pick the first entry and check what the app saved.
 */
package com.fenvavan.prodigy2L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * JUnit builds a new test object per test, so each test gets a fresh BedHost whose constructor
     * sets up the shadow adapter and the bonded bed.
     */
    private final BedHost host = new BedHost();

    @After
    public void tearDown() {
        // Pauses, stops and destroys whatever activity the host started, if any.
        host.stop();
    }

    // the adapter goes off or on and says so
    private void bluetooth(boolean enabled) {
        shadowOf(host.adapter).setEnabled(enabled);
        // The receivers run on the main looper, so idle lets them react before the test goes on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        BedHost.idle();
    }

    // how many receivers the app's own broadcasts have
    private static int localReceivers() throws Exception {
        // The support library keeps its receivers in this private map, one key per receiver.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        return ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).size();
    }

    @Test
    public void deviceConnectionDialogListsMatchingDevicesAndConnectsToAPickedBed() throws Exception {
        host.saveBed("Bedroom");
        // The bed stays known, but none is selected when the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivityBase.PREFS_FILE, 0).edit()
                .remove(MainActivityBase.SELECTED_MAC_KEY).commit();
        MainActivity replaced = host.start();
        int receivers = localReceivers();
        // only the activity now shown answers the pick, not the one it replaced, which lets go of its receivers
        MainActivity activity = host.recreate();
        // Equal counts show the replaced activity unregistered as many receivers as the new one
        // registered.
        assertEquals(receivers, localReceivers());

        activity.showDeviceConnectionDialog();
        Fragment dialog = BedHost.dialog(activity, "ConnectDeviceDialogFragment");
        host.scanFinds(host.device("1F:22:33:44:55:66", "LP Bed Control"));
        host.scanFinds(host.device("20:22:33:44:55:66", "Speaker"));
        ListView devices = (ListView) dialog.getView().findViewById(R.id.devicefound);
        // Two entries with the scanned bed second; the speaker adds none.
        assertEquals(2, devices.getCount());
        assertEquals("LP Bed Control", devices.getItemAtPosition(1));

        // Bluetooth off and on again: the list starts anew and lists what the scan finds
        bluetooth(false);
        bluetooth(true);
        host.scanFinds(host.bed);
        assertEquals(1, devices.getCount());

        // Position 0 is the list's only entry after the restart.
        devices.performItemClick(null, 0, 0);
        host.awaitConnected(activity);
        // The pick is stored as the selected MAC, and the saved "Bedroom" entry is matched to it
        // by its MAC.
        assertEquals(BedHost.BED_MAC, activity.getSharedPreferences(MainActivityBase.PREFS_FILE, 0)
                .getString(MainActivityBase.SELECTED_MAC_KEY, null));
        assertTrue(activity.isDeviceConnected());
        assertFalse(replaced.isDeviceConnected());
        assertEquals("Bedroom", activity.getBedInContext().getName());
    }

    @Test
    public void searchScreenListsMatchingDevicesAndStoresThePickedOne() {
        ActivityController<BluetoothSearchActivityBaseClass> controller =
                Robolectric.buildActivity(BluetoothSearchActivityBaseClass.class).setup();
        BluetoothSearchActivityBaseClass search = controller.get();
        host.scanFinds(host.device("1F:22:33:44:55:66", "LP Bed Control"));
        host.scanFinds(host.device("20:22:33:44:55:66", "Speaker"));
        ListView devices = (ListView) search.findViewById(R.id.devicefound);
        assertEquals(2, devices.getCount());

        // refresh lists the bonded devices again and scans anew
        shadowOf(search).clickMenuItem(R.id.menu_bt_refresh);
        assertEquals(1, devices.getCount());
        host.scanFinds(host.device("1F:22:33:44:55:66", "LP Bed Control"));
        assertEquals(2, devices.getCount());

        // Bluetooth on/off, while on: switches it off with a warning
        shadowOf(search).clickMenuItem(R.id.menu_bt_on_off);
        assertFalse(host.adapter.isEnabled());
        assertEquals("Bluetooth is being switched off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // back on: the list starts anew and lists what the scan finds
        bluetooth(false);
        bluetooth(true);
        host.scanFinds(host.bed);
        assertEquals(1, devices.getCount());

        devices.performItemClick(null, 0, 0);
        // This screen stores its pick under its own file and key, and it finishes once a device is
        // picked.
        assertEquals(BedHost.BED_MAC, search.getSharedPreferences("MyPrefsFile", 0).getString("lastMAC", null));
        assertTrue(search.isFinishing());
        // The activity was built here rather than by the host, so the test ends its lifecycle
        // itself.
        controller.pause().stop().destroy();
    }
}
