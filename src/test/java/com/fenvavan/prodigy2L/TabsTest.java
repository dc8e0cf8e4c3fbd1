/*
 * Drives the tab controls with touch and key events and checks the frames the bed receives. A held
 * button or a dragged slider streams its key until released, and a zero frame follows the release.
 * Feedback sent by the bed switches the massage wave indicators. One test builds ViewSettings
 * directly to check how view tags are parsed into key codes, slider thresholds and on/off view
 * pairs.
 */
package com.fenvavan.prodigy2L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.fenvavan.prodigy2L.views.VerticalSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private final BedHost host = new BedHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void holdingAPositionControlStreamsItsKeyUntilReleased() throws Exception {
        MainActivity activity = host.startConnected();
        View lumbarUp = activity.findViewById(R.id.lumbar_up_button);

        BedHost.touch(lumbarUp, MotionEvent.ACTION_DOWN);
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0x00, 0x00, 0x00, 0x10, 0xF6));
        Thread.sleep(300);
        BedHost.touch(lumbarUp, MotionEvent.ACTION_UP);
        // The log is cleared only after the release, so the 300 ms that follow must hold zero
        // frames and no lumbar frame.
        host.clearReceived();
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0x00, 0x00, 0x00, 0x00, 0x06));
        Thread.sleep(300);
        assertFalse(host.received().contains("E5FE1600000010F6"));
    }

    @Test
    public void draggingTheHeadSliderUpRaisesAndReleasingStops() throws Exception {
        MainActivity activity = host.startConnected();
        VerticalSeekBar head = (VerticalSeekBar) activity.findViewById(R.id.head_slider);

        // A touch 20 px from the top drives the head up with the M1_OUT key. On release the slider
        // returns to 50 and the current key code is reset to 0.
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, head.getWidth() / 2f, 20, 0));
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0x00, 0x00, 0x00, 0x01, 0x05));
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, head.getWidth() / 2f, 20, 0));
        assertEquals(50, head.getProgress());
        assertEquals(0, activity.ioTask.getCurrentKeyCode());
        host.clearReceived();
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0x00, 0x00, 0x00, 0x00, 0x06));

        // the keys reach the focused slider too
        assertTrue(head.requestFocusFromTouch());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(51, head.getProgress());
    }

    @Test
    public void massageButtonsSendTheirCodesAndTheWaveIndicatorsFollowTheBed() throws Exception {
        MainActivity activity = host.startConnected();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        BedHost.idle();
        assertTrue(activity.findViewById(R.id.power_button).isEnabled());

        View wave = activity.findViewById(R.id.wave_selector_button);
        BedHost.touch(wave, MotionEvent.ACTION_DOWN);
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0x10, 0x00, 0x00, 0x00, 0xF6));
        BedHost.touch(wave, MotionEvent.ACTION_UP);
        // A status packet carrying segCode 1 (see LinkTest) should show wave 1's "on" view and
        // hide its "off" view and wave 2's "on" view.
        host.send(0x06, 0x00, 0x02, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00);
        awaitVisible(activity.findViewById(R.id.massage_wavestate_1_on));
        assertEquals(View.GONE, activity.findViewById(R.id.massage_wavestate_1_off).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.massage_wavestate_2_on).getVisibility());

        View power = activity.findViewById(R.id.power_button);
        BedHost.touch(power, MotionEvent.ACTION_DOWN);
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0x00, 0x00, 0x01, 0x00, 0x05));
        BedHost.touch(power, MotionEvent.ACTION_UP);
        // This packet's data bytes are all zero, and it brings wave 1 back to its "off" view.
        host.send(0x04, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00);
        awaitVisible(activity.findViewById(R.id.massage_wavestate_1_off));
        assertEquals(View.GONE, activity.findViewById(R.id.massage_wavestate_1_on).getVisibility());
    }

    @Test
    public void viewSettingsParseTheTags() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        View key = new View(activity);
        // The key bytes go after "key" in hex: 0x8000000 is FBP_KEYCODE_FLAT, the bytes 08 00 00
        // 00 in its frame.
        key.setTag("noResize;key0x8000000");
        MainActivityBase.ViewSettings keySettings = activity.new ViewSettings(key);
        assertEquals(FurniBusProtocol.FBP_KEYCODE_FLAT, keySettings.keyCode);
        assertTrue(keySettings.noResize);

        VerticalSeekBar slider = new VerticalSeekBar(activity, null);
        // The tag fields are the up threshold with its key, then the down threshold with its key:
        // 30 with M2_OUT (0x04) and 70 with M2_IN (0x08).
        slider.setTag("slider;30;0x04;70;0x08");
        MainActivityBase.ViewSettings sliderSettings = activity.new ViewSettings(slider);
        assertEquals(30, sliderSettings.upThreshold);
        assertEquals(FurniBusProtocol.FBP_KEYCODE_M2_OUT, sliderSettings.upKeyCode);
        assertEquals(70, sliderSettings.downThreshold);
        assertEquals(FurniBusProtocol.FBP_KEYCODE_M2_IN, sliderSettings.downKeyCode);

        ImageView off = new ImageView(activity);
        off.setTag("multiElementStatus;wave;0;false");
        ImageView on = new ImageView(activity);
        on.setTag("multiElementStatus;wave;0;true");
        ImageView malformed = new ImageView(activity);
        malformed.setTag("multiElementStatus;wave;1");
        // The "off" and "on" tags share group wave and index 0, so they form one pair: off at [0],
        // on at [1]. The three-field tag has no on/off field and adds no entry, which leaves one
        // pair.
        activity.new ViewSettings(off);
        activity.new ViewSettings(on);
        activity.new ViewSettings(malformed);
        ArrayList wave = activity.multiElementStatusViews.get("wave");
        assertEquals(1, wave.size());
        assertSame(off, ((View[]) wave.get(0))[0]);
        assertSame(on, ((View[]) wave.get(0))[1]);
    }

    /**
     * Polls for up to 2 s, idling the main looper each time, because feedback updates the views
     * from another thread.
     */
    private static void awaitVisible(View view) throws InterruptedException {
        for (int i = 0; i < 200 && view.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            BedHost.idle();
        }
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
