/*
 * Exercises the app's dialogs end to end through a BedHost: picking and naming a bed, reconnecting
 * a saved bed, favorite positions and the alarm. Each test starts a MainActivity through the
 * shared host, drives fragments found by their tag, and checks the frames the host receives, the
 * saved preferences and the enabled state of the controls. Tests that need a link call
 * startConnected; the others call start and wait for the connection themselves. The @After hook
 * stops the host after every test.
 */
package com.fenvavan.prodigy2L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.fenvavan.prodigy2L.models.Bed;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * One host per test instance; JUnit creates a new instance for each test method, so no host
     * state carries over between tests.
     */
    private final BedHost host = new BedHost();

    /**
     * Runs after every test, even a failing one, so the host is stopped before the next test
     * starts its own.
     */
    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void chooseAndNameABed() throws Exception {
        MainActivity activity = host.start();
        Fragment selector = BedHost.dialog(activity, "BedSelectorDialogFragment");
        host.scanFinds(host.device("1F:22:33:44:55:66", "LP Bed Control"));
        host.scanFinds(host.device("20:22:33:44:55:66", "Speaker"));
        ListView devices = (ListView) selector.getView().findViewById(R.id.devicefound);
        // Two scan results give two rows. The second row is listed as "LP BED 31", not under its
        // scanned name.
        assertEquals(2, devices.getCount());
        assertEquals(BedHost.BED_LABEL, devices.getItemAtPosition(0));
        assertEquals("LP BED 31", devices.getItemAtPosition(1));

        // a pause and resume lists the devices anew: the pick made before is dropped
        devices.performItemClick(null, 1, 0);
        host.pauseAndResume();
        assertFalse(selector.getView().findViewById(R.id.save_button).isEnabled());

        // Picking row 0 fills the name field with that row's label. Clearing the name disables
        // Save again, so Save needs both a picked device and a non-empty name.
        devices.performItemClick(null, 0, 0);
        EditText name = (EditText) selector.getView().findViewById(R.id.bed_name);
        assertEquals(BedHost.BED_LABEL, name.getText().toString());
        name.setText("");
        assertFalse(selector.getView().findViewById(R.id.save_button).isEnabled());
        name.setText("Bedroom");
        selector.getView().findViewById(R.id.save_button).performClick();
        // Saving connects asynchronously, so the test waits for the connection before it reads the
        // saved state.
        host.awaitConnected(activity);

        // Mode 0 is MODE_PRIVATE. The saved MAC and the renamed bed are both checked, so Save must
        // store the selection and the name.
        SharedPreferences prefs = activity.getSharedPreferences(MainActivityBase.PREFS_FILE, 0);
        assertEquals(BedHost.BED_MAC, prefs.getString(MainActivityBase.SELECTED_MAC_KEY, null));
        assertEquals("Bedroom", activity.getBedWithMAC(BedHost.BED_MAC).getName());
        assertTrue(activity.isDeviceConnected());
        // Favorites and alarm start disabled (see StartTest) and become enabled only once the bed
        // is connected.
        assertTrue(activity.findViewById(R.id.btn_favorites).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_alarm).isEnabled());
    }

    @Test
    public void withBluetoothOffTheSelectorAsksToActivateIt() {
        // Bluetooth is switched off on the shadow adapter before start, so the activity sees it
        // off from its first check.
        shadowOf(host.adapter).setEnabled(false);
        host.start();
        assertEquals("Please activate Bluetooth", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aSavedBedReconnectsAtStartWithoutTheSelector() throws Exception {
        MainActivity activity = host.startConnected();

        assertTrue(activity.isDeviceConnected());
        assertEquals("Bedroom", activity.getBedInContext().getName());
        // A saved bed is reconnected directly, so the selector fragment is never added.
        assertNull(BedHost.dialog(activity, "BedSelectorDialogFragment"));
        assertTrue(activity.findViewById(R.id.btn_schedule).isEnabled());
    }

    @Test
    public void favoritePositionsRecallRenameAndStore() throws Exception {
        MainActivity activity = host.startConnected();
        activity.findViewById(R.id.btn_favorites).performClick();
        Fragment favorites = BedHost.dialog(activity, "FavoritePositionsDialogFragment");
        GridView grid = (GridView) favorites.getView().findViewById(R.id.gridview);

        // recall the assigned favorite (SNORE, memory position 3)
        grid.getChildAt(2).performClick();
        // Grid cell 2 holds the SNORE favorite. Its recall frame is checked, not just the click.
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0x00, 0x00, 0x40, 0x00, 0xC6));

        // edit mode: rename the first favorite
        favorites.getView().findViewById(R.id.edit_button).performClick();
        // Lets the edit-mode switch take effect before the grid is clicked, so the click opens the
        // edit dialog instead of recalling.
        BedHost.idle();
        grid.getChildAt(0).performClick();
        Fragment edit = BedHost.dialog(activity, "FavoritePositionEditDialogFragment");
        ((EditText) edit.getView().findViewById(R.id.position_name_edit)).setText("Reading");
        edit.getView().findViewById(R.id.save_button).performClick();
        BedHost.idle();
        Bed stored = activity.getBedWithMAC(BedHost.BED_MAC);
        // The new label must reach both the stored Bed and the grid adapter's view for cell 0.
        assertEquals("Reading", stored.getFavoritePositions()[0].getLabel());
        assertEquals("Reading", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());

        // store: the store code, then the favorite's code
        host.clearReceived();
        favorites.getView().findViewById(R.id.save_button).performClick();
        BedHost.idle();
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0x00, 0x01, 0x00, 0x00, 0x05));
        // The favorite's own code is expected only after about 5.3 s of idle time following the
        // store code.
        BedHost.idleFor(5300);
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0x00, 0x00, 0x10, 0x00, 0xF6));
        String received = host.received();
        // Both frames are looked up in the received hex, and the store code must come first.
        assertTrue(received.indexOf("E5FE1600010000") < received.indexOf("E5FE1600001000F6"));

        // edit mode off: the favorite that cannot be edited can be picked again
        favorites.getView().findViewById(R.id.edit_button).performClick();
        BedHost.idle();
        // Cell 2 is expected to be enabled again once edit mode is off.
        assertTrue(grid.getChildAt(2).isEnabled());
    }

    @Test
    public void alarmSendsItsFramesShowsTheTimeLeftAndStops() throws Exception {
        MainActivity activity = host.startConnected();
        Calendar alarm = Calendar.getInstance();
        // The alarm is set 90 minutes ahead. For example, if that lands at 14:30, the pickers get
        // hour 2 (14 % 12), minute 30 and am/pm position 1 (14 / 12).
        alarm.add(Calendar.MINUTE, 90);

        activity.findViewById(R.id.btn_alarm).performClick();
        Fragment dialog = BedHost.dialog(activity, "AlarmTimerSettingDialogFragment");
        ((WheelPicker) dialog.getView().findViewById(R.id.hour_picker)).setSelectedItemPosition(alarm.get(Calendar.HOUR_OF_DAY) % 12);
        ((WheelPicker) dialog.getView().findViewById(R.id.minute_picker)).setSelectedItemPosition(alarm.get(Calendar.MINUTE));
        ((WheelPicker) dialog.getView().findViewById(R.id.am_pm_picker)).setSelectedItemPosition(alarm.get(Calendar.HOUR_OF_DAY) / 12);
        dialog.getView().findViewById(R.id.set_timer_button).performClick();
        // 0x5A is 90, the minutes until the alarm fires, which matches LinkTest's alarm packet
        // check.
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0xFD, 0x00, 0x00, 0x5A, 0xAF));

        BedHost.idle();
        activity.findViewById(R.id.btn_alarm).performClick();
        dialog = BedHost.dialog(activity, "AlarmTimerSettingDialogFragment");
        assertEquals("About 1 hour, 30 minutes until alarm fires",
                ((TextView) dialog.getView().findViewById(R.id.message_text)).getText().toString());

        // Stop sends the ALARM_CANCEL frame (see LinkTest) and clears the activity's alarm timer.
        dialog.getView().findViewById(R.id.stop_timer_button).performClick();
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0xFD, 0x20, 0x00, 0x00, 0xE9));
        assertNull(activity.getAlarmTimer());
    }
}
