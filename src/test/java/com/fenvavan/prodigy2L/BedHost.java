package com.fenvavan.prodigy2L;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvavan.prodigy2L.models.Bed;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/**
 * The host's part in the tests: Robolectric's Bluetooth shadows as the phone's radio and a bonded bed
 * named "LP Bed Control", location permission granted; starts MainActivity and reads what reaches the bed.
 */
public class BedHost {
    /**
     * Fixed address of the bonded bed. saveBed() stores it and the tests compare against it.
     */
    public static final String BED_MAC = "0A:11:22:33:44:55";
    /**
     * Stored as the saved bed's id.
     */
    public static final String BED_LABEL = "LP BED 10";

    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice bed = device(BED_MAC, "LP Bed Control");
    private final ByteArrayOutputStream fReceived = new ByteArrayOutputStream();
    private ActivityController<MainActivity> fController;

    public BedHost() {
        // The adapter is on and the bed bonded before any activity starts. Location permission is
        // granted up front, so the tests never meet a permission request.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(bed)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // BluetoothClass has no public constructor, so it is read back from a parcel holding a
        // single int 0. The data position is rewound first so the read starts at that int.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        return device;
    }

    // a bed named and saved earlier, so the app reconnects to it at start
    public void saveBed(String name) throws Exception {
        // The bed is stored as JSON in the known-beds set, and its address as the selected one.
        // commit() writes synchronously, so the activity finds both when it starts.
        Bed saved = Bed.getDefaultBed();
        saved.setName(name);
        saved.setId(BED_LABEL);
        saved.setMAC(BED_MAC);
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivityBase.PREFS_FILE, 0).edit()
                .putStringSet(MainActivityBase.KNOWN_BEDS_KEY, Collections.singleton(new ObjectMapper().writeValueAsString(saved)))
                .putString(MainActivityBase.SELECTED_MAC_KEY, BED_MAC)
                .commit();
    }

    // the app started with the saved bed, once its link is up
    public MainActivity startConnected() throws Exception {
        saveBed("Bedroom");
        MainActivity activity = start();
        awaitConnected(activity);
        return activity;
    }

    public MainActivity start() {
        // setup() runs the activity through create, start, resume and visible.
        fController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return fController.get();
    }

    // the activity is destroyed and created anew, as on a screen rotation
    public MainActivity recreate() {
        fController.recreate();
        idle();
        return fController.get();
    }

    // the app goes to the background and comes back
    public void pauseAndResume() {
        fController.pause().resume();
        idle();
    }

    public void stop() {
        if (fController != null) {
            fController.pause().stop().destroy();
            idle();
        }
    }

    public static void idle() {
        // Runs only what is already queued on the main looper. Work posted later by the link
        // threads needs another idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    // waits (idling the main thread) until the activity's link to the bed is up and its controls enabled
    public void awaitConnected(MainActivityBase activity) throws InterruptedException {
        // Polls for up to 200 × 10 ms, about 2 s, and never fails on its own; the caller asserts.
        // The extra 50 ms and idle let the main-thread work that follows a connect run.
        for (int i = 0; i < 200 && !activity.isDeviceConnected(); i++) {
            Thread.sleep(10);
            idle();
        }
        Thread.sleep(50);
        idle();
    }

    // the dialog fragment shown under this tag, once the main thread has run
    public static Fragment dialog(MainActivity activity, String tag) {
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // the scanner finds a device nearby
    public void scanFinds(BluetoothDevice device) {
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Every registered scan callback gets the device with no scan record, an RSSI of -50
            // and a timestamp of 0.
            callback.onScanResult(0, new ScanResult(device, null, -50, 0));
        }
    }

    public BluetoothSocket socket() throws IOException {
        // The same device and serial port profile UUID on every call. send() and received() depend
        // on this reaching the socket the app connected.
        return bed.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    // the bed sends these bytes to the app
    public void send(int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        // Taking ints lets tests write 0xFF without a cast; the cast keeps the low 8 bits.
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        // The bytes written to the feeder show up on the app's input stream, where the link thread
        // reads them.
        shadowOf(socket()).getInputStreamFeeder().write(data);
        shadowOf(socket()).getInputStreamFeeder().flush();
    }

    // waits until the bed has received the frame; false when it has not within four seconds
    public boolean awaitFrame(int... frame) throws Exception {
        String wanted = hex(frame);
        // Up to 400 × 10 ms, about 4 s. The frame may sit anywhere in what was received since the
        // last clearReceived().
        for (int i = 0; i < 400; i++) {
            if (received().contains(wanted)) return true;
            Thread.sleep(10);
            idle();
        }
        return false;
    }

    // what the bed has received so far, as hex
    public String received() throws IOException {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // The sink gives each byte only once, so bytes are kept in fReceived across calls.
        while (sink.available() > 0) {
            fReceived.write(sink.read());
        }
        return Helper.bytesToHex(fReceived.toByteArray());
    }

    // forgets what the bed has received so far
    public void clearReceived() throws IOException {
        // Draining first means bytes already written are dropped as well, instead of turning up in
        // a later received().
        received();
        fReceived.reset();
    }

    // a finger goes down on or up from a view
    public static void touch(View view, int action) {
        // The touch lands at the view's centre, so it falls inside the view's own bounds. Down
        // time and event time are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    public static String hex(int... bytes) {
        StringBuilder builder = new StringBuilder();
        // Masking with 0xFF brings negative values into 0..255; for example, -1 becomes "FF".
        for (int b : bytes) builder.append(String.format("%02X", b & 0xFF));
        return builder.toString();
    }
}
