/*
 * Runnable that keeps reading the LED code and status from a FurniBusProtocol and passes them to
 * its IUIActivity owner until stopThread is called.
 */
package com.fenvavan.prodigy2L;

import android.util.Log;

public class InputThread implements Runnable {

    private static final String LOG_TAG = "InputThread";

    private FurniBusProtocol FBP;

    private IUIActivity owner;

    /**
     * Volatile, so a stopThread call from another thread is seen by the run loop.
     */
    private volatile boolean running;

    public InputThread(FurniBusProtocol FBP, IUIActivity owner) {

        super();
        this.FBP = FBP;
        this.owner = owner;
        this.running = true;
    }

    public void stopThread() {

        running = false;
    }

    @Override
    public void run() {
        // The flag is checked only between passes, and the owner is called on whichever thread
        // runs this loop.
        while (running) {

            int ledCode = FBP.getLedCode();
            int segCode = FBP.getStatus();

            Log.i(LOG_TAG, "received " + ledCode + " " + segCode);

            // call owner to update LEDs and segment status
            owner.updateLEDandSegStatus(ledCode, segCode);
        }
    }
}
