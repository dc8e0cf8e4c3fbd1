/*
 * Keeps a serial link to the bed on two threads. The link thread retries
 * BluetoothConnection.reConnect until it yields a socket, reports processConnected, then passes
 * each chunk read from the socket to setNewFeedback until the stream ends or fails. The writer
 * thread drains the queue that sendBytes fills and writes each packet, in queue order, to the
 * connection's current socket. shutdownBtConnection sets the volatile fShutdown flag and
 * interrupts both threads, which ends both loops.
 */
package com.fenvavan.prodigy2L;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Serial link to the bed over a BluetoothConnection (RFCOMM): connects in the background, writes the packets
 * handed to sendBytes and hands what the bed sends to the callback.
 */
public class Communication {

    private static final String LOG_TAG = "Communication";
    private static final long RECONNECT_PAUSE = 1000;
    private static final int PROTOCOL_REVISION_SERIAL = 0;

    public static abstract class BtCallback {
        public Context context;

        public abstract void processConnected();

        public abstract void processDisconnected();

        public abstract void toast(int messageId);

        public abstract void setNewFeedback(byte[] data);
    }

    private final BtCallback fCallback;
    private final BluetoothConnection fConnection;
    private final LinkedBlockingQueue<byte[]> fPacketsOnAir = new LinkedBlockingQueue<byte[]>();
    /**
     * Volatile because it is written by the caller of shutdownBtConnection and read by both worker
     * threads.
     */
    private volatile boolean fShutdown = false;
    private Thread fLinkThread;
    private Thread fWriterThread;

    public Communication(BtCallback callback) {
        fCallback = callback;
        fConnection = new BluetoothConnection((IUIActivity) callback.context);
    }

    public void setPeer(String mac) {
        fConnection.setPeer(mac);
    }

    public boolean isConnected() {
        return fConnection.isConnected();
    }

    public int getProtocolRevision() {
        return PROTOCOL_REVISION_SERIAL;
    }

    public void connect() {
        fLinkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLink();
            }
        }, "Communication - link");
        fWriterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runWriter();
            }
        }, "Communication - writer");
        fLinkThread.start();
        fWriterThread.start();
    }

    public void sendBytes(byte[] data) {
        // Packets offered while the link is down are dropped, not kept for later.
        if (isConnected()) {
            fPacketsOnAir.offer(data);
        }
    }

    public void resetPacketsOnAir() {
        fPacketsOnAir.clear();
    }

    public void shutdownBtConnection() {
        fShutdown = true;
        // Interrupting wakes the writer out of take and the link thread out of its retry sleep,
        // and both then return.
        if (fLinkThread != null) fLinkThread.interrupt();
        if (fWriterThread != null) fWriterThread.interrupt();
        fConnection.getClose();
    }

    // connect until a socket is had, then read what the bed sends until the link drops
    private void runLink() {
        BluetoothSocket socket = null;
        while (!fShutdown && (socket = fConnection.reConnect()) == null) {
            try {
                Thread.sleep(RECONNECT_PAUSE);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Shutdown may have come while reConnect ran, so getClose is called on the socket just
        // obtained and nothing is reported.
        if (fShutdown) {
            fConnection.getClose();
            return;
        }
        fCallback.processConnected();
        byte[] buffer = new byte[64];
        try {
            InputStream input = socket.getInputStream();
            int count;
            // read returns -1 at end of stream, which ends the loop; each chunk holds at most 64
            // bytes.
            while ((count = input.read(buffer)) > 0) {
                // The buffer is reused by the next read, so the callback gets its own copy of just
                // the bytes read.
                fCallback.setNewFeedback(Arrays.copyOf(buffer, count));
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, "reading from the bed failed", e);
        }
        // After a shutdown, shutdownBtConnection has already called getClose and no disconnect is
        // reported.
        if (!fShutdown) {
            fConnection.getClose();
            fCallback.processDisconnected();
        }
    }

    // write the packets on air to the bed's socket, in order
    private void runWriter() {
        while (!fShutdown) {
            try {
                byte[] packet = fPacketsOnAir.take();
                BluetoothSocket socket = fConnection.getSocket();
                // With no socket the packet is dropped; after a write failure the loop goes on
                // with the next packet.
                if (socket != null) {
                    socket.getOutputStream().write(packet);
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                Log.d(LOG_TAG, "writing to the bed failed", e);
            }
        }
    }
}
