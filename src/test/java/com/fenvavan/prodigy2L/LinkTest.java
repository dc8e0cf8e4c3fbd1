/*
 * Checks the Bluetooth link and the FurniBus framing. A connected activity must enable its
 * controls, send pressed keys as frames and apply what the bed sends. A dropped link or Bluetooth
 * turned off must leave the controls disabled. Other tests build packets directly for both
 * protocol revisions, and check the output thread's repeat and stop behaviour through counted
 * frames. Feedback packets are also fed straight into the activity's callback to check size and
 * bit rules.
 */
package com.fenvavan.prodigy2L;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * The revision-0 frame whose four key bytes are all zero; it is what the bed receives when no
     * key is held.
     */
    private static final String ZERO_FRAME = "E5FE160000000006";
    private final BedHost host = new BedHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void connectsEnablesTheControlsAndAPressedKeyReachesTheBed() throws Exception {
        MainActivity activity = host.startConnected();

        assertTrue(activity.isDeviceConnected());
        assertTrue(activity.findViewById(R.id.flat_button).isEnabled());
        assertEquals("Connected to the bed", ShadowToast.getTextOfLatestToast());

        activity.sendKeyCode(FurniBusProtocol.FBP_KEYCODE_M1_OUT);
        // FBP_KEYCODE_M1_OUT sets only the last key byte to 01.
        assertTrue(host.awaitFrame(0xE5, 0xFE, 0x16, 0x00, 0x00, 0x00, 0x01, 0x05));
    }

    @Test
    public void whatTheBedSendsReachesTheActivity() throws Exception {
        MainActivity activity = host.startConnected();

        // set-bit command: the LED code takes the bits of the four data bytes
        host.send(0x04, 0x00, 0x06, 0x00, 0x00, 0x00, 0x20);
        // Feedback arrives on another thread, so the test polls for up to 200 × 10 ms = 2 s before
        // it asserts.
        for (int i = 0; i < 200 && activity.ledCode == 0; i++) Thread.sleep(10);
        assertEquals(0x620, activity.ledCode);
    }

    @Test
    public void aDroppedLinkDisablesTheControls() throws Exception {
        MainActivity activity = host.startConnected();

        // Closing the feeder ends the socket's input stream, which is how the link is dropped. The
        // loop idles the main looper so the disconnect can reach the UI.
        shadowOf(host.socket()).getInputStreamFeeder().close();
        for (int i = 0; i < 200 && activity.findViewById(R.id.flat_button).isEnabled(); i++) {
            Thread.sleep(10);
            BedHost.idle();
        }
        assertFalse(activity.findViewById(R.id.flat_button).isEnabled());
        assertFalse(activity.isDeviceConnected());
    }

    @Test
    public void withBluetoothOffNoSocketOpensAndTheUserIsAskedToActivateIt() throws Exception {
        shadowOf(host.adapter).setEnabled(false);
        host.saveBed("Bedroom");
        MainActivity activity = host.start();
        // The wait returns even though no socket opens, and the asserts then check that the link
        // stayed down.
        host.awaitConnected(activity);

        assertFalse(activity.isDeviceConnected());
        assertEquals("Please activate Bluetooth", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.flat_button).isEnabled());
    }

    @Test
    public void furniBusFrames() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The activity is only created, not connected through the host, so the callback's context
        // is set by hand before Communication uses it.
        activity.btCallback.context = activity;
        FurniBusProtocol serial = new FurniBusProtocol(new BluetoothIO(new Communication(activity.btCallback)));
        // Overriding getProtocolRevision to 1 selects the short framing without a real device.
        FurniBusProtocol revision1 = new FurniBusProtocol(new BluetoothIO(new Communication(activity.btCallback) {
            @Override
            public int getProtocolRevision() {
                return 1;
            }
        }));

        // revision 0: E5 FE 16, four key bytes, checksum
        assertEquals("E5FE1608000000FE", Helper.bytesToHex(serial.buildBluetoothPackage(FurniBusProtocol.FBP_KEYCODE_FLAT)));
        assertEquals("E5FE16FD200000E9", Helper.bytesToHex(serial.buildBluetoothPackage(FurniBusProtocol.ALARM_CANCEL)));
        // revision 1: 04 02 and the four key bytes
        assertEquals("040200000100", Helper.bytesToHex(revision1.buildBluetoothPackage(FurniBusProtocol.FBP_KEYCODE_MASSAGE_POWER)));
        // timer: 04 02 FF, memory action, minutes
        assertEquals("0402FF03012C", Helper.bytesToHex(serial.buildBluetoothPackageForTimer(FurniBusProtocol.TIMER_ACTION_MEM_4, (short) 300)));
        // alarm: the alarm command plus the minutes until it fires
        assertArrayEquals(serial.buildBluetoothPackage(0xFD00005A), serial.buildBluetoothPackageForAlarmTimer((short) 90));
        // hex to bytes: one byte a pair, a high first byte kept as it is
        assertEquals(ZERO_FRAME, Helper.bytesToHex(Helper.hexToBytes(ZERO_FRAME)));
    }

    @Test
    public void outputThreadRepeatsHeldKeysThenSendsAFewZerosAndCountedFrames() throws Exception {
        MainActivity activity = host.startConnected();
        // Lets the traffic right after connecting pass before the log is cleared, so only the
        // frames caused below are counted.
        Thread.sleep(600);
        host.clearReceived();

        activity.sendKeyCode(FurniBusProtocol.FBP_KEYCODE_FLAT);
        Thread.sleep(500);
        activity.resetKeyCode();
        Thread.sleep(1200);
        String held = host.received();
        // Holding FLAT for 500 ms must repeat its frame at least three times. After the release
        // exactly four zero frames follow within 1200 ms, and then they stop.
        assertTrue(count(held, "E5FE1608000000FE") >= 3);
        assertEquals(4, count(held, ZERO_FRAME));

        host.clearReceived();
        activity.sendSpecialKeyCode(FurniBusProtocol.ALARM_CANCEL, 3);
        Thread.sleep(1200);
        // The count passed to sendSpecialKeyCode (3) must give exactly three cancel frames.
        assertEquals(3, count(host.received(), "E5FE16FD200000E9"));
    }

    @Test
    public void feedbackRules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        MainActivityBase.HsBtCallback callback = activity.btCallback;

        // shorter than its size byte says: ignored
        callback.setNewFeedback(new byte[]{0x04, 0x00, 0x06, 0x00, 0x00, 0x00});
        assertEquals(0, activity.ledCode);
        // set bit (6), then clear bit (7) on the code the packet carries
        callback.setNewFeedback(new byte[]{0x04, 0x00, 0x06, 0x00, 0x00, 0x00, 0x20});
        assertEquals(0x620, activity.ledCode);
        callback.setNewFeedback(new byte[]{0x04, 0x00, 0x07, 0x00, 0x00, 0x01, 0x00});
        assertEquals(0x600, activity.ledCode);
        // a status byte (seventh) comes with six data bytes
        callback.setNewFeedback(new byte[]{0x06, 0x00, 0x02, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00});
        assertEquals(1, activity.segCode);
    }

    /**
     * Counts a frame only where it starts at an even hex offset, that is on a byte boundary. A
     * match that starts mid-byte, such as at offset 5, is skipped. Searching again from i + 2
     * still finds frames that follow back to back.
     */
    private static int count(String hex, String frame) {
        int count = 0;
        for (int i = hex.indexOf(frame); i >= 0; i = hex.indexOf(frame, i + 2)) {
            if (i % 2 == 0) count++;
        }
        return count;
    }
}
