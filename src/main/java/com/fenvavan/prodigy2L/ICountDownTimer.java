/*
 * Read-only view of a countdown: the milliseconds left and whether it is active.
 */
package com.fenvavan.prodigy2L;

public interface ICountDownTimer {

    public long getMillisecondsRemaining();

    public boolean isActive();
}
