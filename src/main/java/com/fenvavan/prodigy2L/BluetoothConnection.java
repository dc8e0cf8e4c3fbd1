/*
 * Manages one RFCOMM client socket to a remembered Bluetooth peer. setPeer stores the MAC address;
 * reConnect then closes any earlier socket, starts pairing if needed, opens a new socket and
 * connects it, reporting progress through the IUIActivity and a local broadcast on success. Every
 * public method synchronizes on this object, so getSocket, isConnected, setPeer and getClose wait
 * while reConnect is blocked inside connect(). The socket field is the only connection state, and
 * it is null after getClose or any failed attempt.
 */
package com.fenvavan.prodigy2L;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnection {
    private static final String TAG = "BluetoothConnection";

    /**
     * Service record UUID passed to both the insecure and the secure socket factory calls in
     * reConnect.
     */
    private static final UUID MY_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private IUIActivity uiActivity;
    private BluetoothAdapter myBluetoothAdapter = null;
    private BluetoothSocket btSocket = null;
    /**
     * MAC address of the peer to dial; null until setPeer is called, and reConnect returns null
     * while it is null or empty.
     */
    private String history_mac = null;

    private boolean deviceSelectionDialogDisplayed = false;
    public BluetoothConnection(IUIActivity uiActivity) {

        this.uiActivity = uiActivity;
        // The default adapter is null on hardware without Bluetooth, in which case reConnect
        // returns null at once.
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public synchronized BluetoothSocket getSocket()
    {
        return btSocket;
    }



    /**
     * Returns a connected socket or null. The null cases are: no adapter, adapter disabled, no
     * peer, pairing still in progress, both socket variants failing to be created, or connect()
     * throwing. connect() blocks, so the calling thread is held until it succeeds or fails.
     */
    public synchronized BluetoothSocket reConnect()
    {
        // nur mit vorhandenem BT wirksam arbeiten
        if (myBluetoothAdapter == null)
            return null;
        if (!myBluetoothAdapter.isEnabled()) {
            uiActivity.showMessage(R.string.please_activate_bt,0);
            return null;
        }
        String mac = getPeer();
        if ((mac == null) || (mac.length() == 0)) {
            if (deviceSelectionDialogDisplayed)
                uiActivity.showMessage(R.string.noDevice,0);
            return null;
        }
        uiActivity.showMessage(R.string.connecting,0);
        // The previous socket is closed first so only one is ever held, and discovery is cancelled
        // because a running device discovery slows down connection attempts.
        getClose();
        myBluetoothAdapter.cancelDiscovery();
        if (mac.length() == 0) {
            btSocket = null;
            return null;
        }
        BluetoothDevice btDevice = myBluetoothAdapter.getRemoteDevice(mac);

        // Pairing is started through reflection; any failure is only logged, and the bond state is
        // read again below.
        if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            // Not paired yet: call the hidden "createBond" function to start pairing.
            try {
                Method m = btDevice.getClass().getDeclaredMethod("createBond", (Class[]) null);
                m.setAccessible(true);
                m.invoke(btDevice, (Object[]) null);
            } catch (Exception ex) {
                Log.e(TAG, "*** Error attempting to invoke createBond on Bluetooth device: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }

        // While pairing is still in progress, wait briefly and give up on this attempt.
        if (btDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                Log.d(TAG,"reconnect() sleep interrupted...");
            }
            // Returning null here leaves the next reConnect call to try again once bonding has
            // finished.
            btSocket = null;
            return null;
        }

        // Devices that advertise the networking service get an insecure socket first; every other
        // device, or a failed insecure attempt, falls through to the secure socket below.
        if (btDevice.getBluetoothClass().hasService(BluetoothClass.Service.NETWORKING)) {
            try {
                btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            } catch (Exception e) {
                Log.e(TAG,"getConnect(): Socket creation failed 2");
                btSocket = null;
            }
        } else
            btSocket = null;

        if (btSocket == null) {
            try {
                btSocket = btDevice.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException ex) {
                Log.e(TAG,"getConnect(): Socket creation failed 1");
                btSocket = null;
            }
        }

        if (btSocket != null) {
            try {
                btSocket.connect();
                Log.i(TAG,"GET CONNECT: Bluetooth connection established");
                // The message stays for 2000 ms, and the broadcast cast requires the IUIActivity
                // given to the constructor to also be an Activity.
                uiActivity.showMessage(R.string.connected, 2000);
                Intent intent = new Intent(MainActivityBase.INTENT_BLUETOOTH_DEVICE_CONNECTED);
                LocalBroadcastManager.getInstance((Activity)uiActivity).sendBroadcast(intent);
            } catch (IOException connectException) {
                Log.d(TAG, "GET CONNECT: connect() failed", connectException);
                // On failure the half-open socket is closed and the field reset, so getSocket and
                // isConnected report no connection.
                try {
                    btSocket.close();
                } catch (IOException closeException) {
                    Log.e(TAG,"GET CONNECT: Unable to close socket during connection failure", closeException);
                }
                btSocket = null;
            }
        }
        return btSocket;
    }



    public synchronized void setPeer(String mac)
    {
        history_mac = mac;
    }

    //Gespeicherte MAC
    public synchronized String getPeer()
    {
        return history_mac;
    }

    //Bluetooth Verbindung beenden
    public synchronized void getClose()
    {
        if (btSocket != null) {
            try {
                btSocket.close();
                Log.i(TAG, "GET CLOSE: Bluetooth connection closed");
            } catch (IOException ex) {
                Log.d(TAG, "GET CLOSE: Unable to close socket", ex);
            }
        }

        // The field is cleared even when close() throws.
        btSocket = null;
    }

    // Connection Status abfragen
    public synchronized boolean isConnected()
    {
        if (btSocket != null)
            if (btSocket.isConnected())
            {
                return true;
            } else
                return false;
        else
            return false;
    }
}
