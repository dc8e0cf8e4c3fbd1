package com.fenvavan.prodigy2L;

/**
 * Implemented by fragments whose controls the activity turns on and off.
 */
public interface IProdigy2Fragment {

    // callback for activity to tell fragment to adjust enabled state of a view
    public void enableControls(boolean enable);
}
