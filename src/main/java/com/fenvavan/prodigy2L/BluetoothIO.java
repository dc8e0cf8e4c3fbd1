package com.fenvavan.prodigy2L;

/**
 * This class is used to shuttle bits to and from the Bluetooth port.
 */
public class BluetoothIO {

    private static final String TAG = "BLUETOOTH_IO";
    protected int readDelay = 10;
    private final Communication lastBtConnection;

    public BluetoothIO(Communication lastBtConnection) {
        this.lastBtConnection = lastBtConnection;
    }


    /**
     * Trigger the packets on air value to go back to zero.
     */
    public void resetPacketsOnAir()
    {
        // Calls lock the shared Communication object, so writes and resets from different threads
        // are serialized with every other user of that lock.
        synchronized(lastBtConnection)
        {
            lastBtConnection.resetPacketsOnAir();
        }
    }

    /**
     * Returns the protocol revision reported by the connection.
     * @return  The protocol revision number.
     */
    public int getProtocolRevision()
    {
        int rc = 0;
        synchronized(lastBtConnection)
        {
            rc = lastBtConnection.getProtocolRevision();
        }
        return rc;
    }

    /**
     * Send a sequence of bytes out the serial port.
     *
     * @param databytes the bytes to write.
     */
    public void write(byte[] databytes)
    {
        synchronized(lastBtConnection)
        {
            lastBtConnection.sendBytes(databytes);
        }
    }

    /**
     * This shuts down the underlying connection.
     */
    public void closeConnection() {
        // Not synchronized on lastBtConnection, so shutdown can start while another thread holds
        // the lock in write().
        lastBtConnection.shutdownBtConnection();
    }

}
