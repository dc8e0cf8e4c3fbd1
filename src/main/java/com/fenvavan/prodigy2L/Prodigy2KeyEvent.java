package com.fenvavan.prodigy2L;

import android.view.KeyEvent;

/**
 * A key event of the activity, posted to the subscribers of the activity's event bus.
 */
public class Prodigy2KeyEvent {
    /**
     * Final, so every subscriber sees the same event.
     */
    public final KeyEvent keyEvent;

    public Prodigy2KeyEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }
}
