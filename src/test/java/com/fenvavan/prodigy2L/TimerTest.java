/*
 * Checks the sleep timer dialog opened from the schedule button. A valid HH:MM and a chosen
 * position send the timer packet, and reopening the dialog shows the time left; Stop sends its
 * frame and clears the timer. An impossible time shows an error and sends nothing. Helpers open
 * the dialog and type one digit into each of its four fields.
 */
package com.fenvavan.prodigy2L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private final BedHost host = new BedHost();

    @After
    public void tearDown() {
        host.stop();
    }

    private static Fragment openTimer(MainActivity activity) {
        // Idles first so the schedule button is enabled by the finished connection before it is
        // clicked.
        BedHost.idle();
        activity.findViewById(R.id.btn_schedule).performClick();
        return BedHost.dialog(activity, "TimerSettingDialogFragment");
    }

    // types HH:MM, one digit a field
    private static void type(Fragment timer, String digits) {
        int[] ids = {R.id.hour_digit_1, R.id.hour_digit_2, R.id.minute_digit_1, R.id.minute_digit_2};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) timer.getView().findViewById(ids[i])).setText(digits.substring(i, i + 1));
        }
    }

    @Test
    public void sleepTimerSendsItsFramesShowsTheTimeLeftAndStops() throws Exception {
        MainActivity activity = host.startConnected();
        Fragment timer = openTimer(activity);
        // "0130" is 1 hour 30 minutes, that is 90 minutes.
        type(timer, "0130");
        ((Spinner) timer.getView().findViewById(R.id.position_spinner)).setSelection(1);
        timer.getView().findViewById(R.id.set_timer_button).performClick();
        // By the timer layout LinkTest checks (04 02 FF, memory action, minutes), 01 follows FF
        // and 00 5A is 90 minutes.
        assertTrue(host.awaitFrame(0x04, 0x02, 0xFF, 0x01, 0x00, 0x5A));

        timer = openTimer(activity);
        assertEquals("About 1 hour, 30 minutes until the timer ends",
                ((TextView) timer.getView().findViewById(R.id.message_text)).getText().toString());

        // Stop sends its own cancel frame and clears the activity's position timer.
        timer.getView().findViewById(R.id.stop_timer_button).performClick();
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0xFF, 0x20, 0x00, 0x00, 0xE7));
        assertNull(activity.getPositionTimer());
    }

    @Test
    public void anImpossibleTimeShowsTheErrorAndSendsNothing() throws Exception {
        MainActivity activity = host.startConnected();
        Fragment timer = openTimer(activity);
        // Hour 25 and minute 75 are out of range, so the time is rejected.
        type(timer, "2575");

        assertEquals("Invalid time", ((TextView) timer.getView().findViewById(R.id.error_message_text)).getText().toString());
        assertFalse(timer.getView().findViewById(R.id.set_timer_button).isEnabled());
        // The first hour digit is emptied, so entry starts again, and no timer is created.
        assertEquals("", ((EditText) timer.getView().findViewById(R.id.hour_digit_1)).getText().toString());
        assertNull(activity.getPositionTimer());
    }
}
