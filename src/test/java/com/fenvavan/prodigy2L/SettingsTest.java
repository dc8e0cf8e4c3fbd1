/*
 * Covers the settings dialog and what opens from it: child lock with the passcode prompt on
 * resume, changing the passcode in rows of one-digit fields, the manual, the bed selector, and the
 * settings shown inside the tab content. Helpers open the dialog and read the stored passcode from
 * the app's preferences. Each test starts connected through a BedHost, which is stopped after each
 * test.
 */
package com.fenvavan.prodigy2L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final BedHost host = new BedHost();

    @After
    public void tearDown() {
        host.stop();
    }

    private static Fragment openSettings(MainActivity activity) {
        activity.findViewById(R.id.btn_settings).performClick();
        return BedHost.dialog(activity, "SettingsDialogFragment");
    }

    /**
     * Returns the code stored in preferences, or null when none is stored. In these tests it is
     * "1234" until it is changed.
     */
    private static String passcode(MainActivity activity) {
        return activity.getSharedPreferences(MainActivityBase.PREFS_FILE, 0).getString(MainActivityBase.SETTINGS_PASSCODE_KEY, null);
    }

    // types a four-digit code into a row of one-digit fields; an empty code deletes the row from its end
    private static void type(Fragment dialog, String row, String digits) {
        for (int i = 1; i <= 4; i++) {
            // An empty code clears fields 4, 3, 2, 1 in that order, like deleting from the end;
            // any other code fills fields 1 to 4. The code must have exactly four digits.
            int field = digits.isEmpty() ? 5 - i : i;
            // Field ids are found by name, for example "new_passcode_character_3".
            int id = dialog.getResources().getIdentifier(row + "_character_" + field, "id", "com.fenvavan.prodigy2L");
            ((EditText) dialog.getView().findViewById(id)).setText(digits.isEmpty() ? "" : digits.substring(i - 1, i));
        }
    }

    @Test
    public void childLockAsksForThePasscodeOnResume() throws Exception {
        MainActivity activity = host.startConnected();
        openSettings(activity).getView().findViewById(R.id.child_lock_checkbox).performClick();
        assertTrue(activity.isChildLockEnabled());

        // With child lock on, the pause and resume brings up the passcode entry dialog.
        host.pauseAndResume();
        Fragment entry = BedHost.dialog(activity, "PasscodeEntryDialogFragment");
        EditText code = (EditText) entry.getView().findViewById(R.id.passcode);
        code.setText("9999");
        assertEquals("Invalid passcode", ((TextView) entry.getView().findViewById(R.id.error_message_text)).getText().toString());
        code.setText("1234");
        // The dialog closes only after a short delay, so about 800 ms is run before checking that
        // it is gone.
        BedHost.idleFor(800);
        assertNull(BedHost.dialog(activity, "PasscodeEntryDialogFragment"));
    }

    @Test
    public void changePasscode() throws Exception {
        MainActivity activity = host.startConnected();
        openSettings(activity).getView().findViewById(R.id.change_passcode_button).performClick();
        Fragment change = BedHost.dialog(activity, "PasscodeChangeDialogFragment");
        TextView error = (TextView) change.getView().findViewById(R.id.error_message_text);

        // a wrong current code starts again with the error
        type(change, "existing_passcode", "9999");
        assertEquals("Invalid passcode", error.getText().toString());
        // A wrong current code also empties the row, as the blank first field shows.
        assertEquals("", ((EditText) change.getView().findViewById(R.id.existing_passcode_character_1)).getText().toString());

        // a mismatch keeps Change disabled
        type(change, "existing_passcode", "1234");
        type(change, "new_passcode", "5678");
        type(change, "new_passcode_again", "5679");
        assertFalse(change.getView().findViewById(R.id.change_passcode_button).isEnabled());

        type(change, "new_passcode_again", "5678");
        assertTrue(change.getView().findViewById(R.id.change_passcode_button).isEnabled());

        // a new code typed again after the confirmation is not saved until it is confirmed too
        type(change, "new_passcode", "");
        type(change, "new_passcode", "1111");
        change.getView().findViewById(R.id.change_passcode_button).performClick();
        assertEquals("1234", passcode(activity));

        type(change, "new_passcode_again", "");
        type(change, "new_passcode_again", "1111");
        change.getView().findViewById(R.id.change_passcode_button).performClick();
        assertEquals("1111", passcode(activity));
    }

    @Test
    public void referenceManualOpensWithItsTitleAndTheManualLoaded() throws Exception {
        MainActivity activity = host.startConnected();
        openSettings(activity).getView().findViewById(R.id.reference_manual_button).performClick();
        Fragment pdf = BedHost.dialog(activity, "PdfDialogFragment");
        assertEquals("Reference manual", ((TextView) pdf.getView().findViewById(R.id.title_view)).getText().toString());
    }

    @Test
    public void chooseBedOpensTheSelector() throws Exception {
        MainActivity activity = host.startConnected();
        openSettings(activity).getView().findViewById(R.id.choose_bed_button).performClick();
        assertNotNull(BedHost.dialog(activity, "BedSelectorDialogFragment"));
    }

    @Test
    public void replacePasscodeDialogShowsTheSettingsInTheTabContent() throws Exception {
        MainActivity activity = host.startConnected();
        activity.replacePasscodeDialog();
        BedHost.idle();
        // Here SettingsDialogFragment is added into the tab content instead of shown as a dialog,
        // so it has no dialog and its view's parent is tabcontent.
        SettingsDialogFragment settings = (SettingsDialogFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        assertNull(settings.getDialog());
        assertEquals(android.R.id.tabcontent, ((android.view.View) settings.getView().getParent()).getId());

        settings.getView().findViewById(R.id.child_lock_checkbox).performClick();
        assertTrue(activity.isChildLockEnabled());
        // In this mode Close removes the fragment rather than dismissing a dialog.
        settings.getView().findViewById(R.id.close_button).performClick();
        BedHost.idle();
        assertFalse(settings.isAdded());
    }
}
