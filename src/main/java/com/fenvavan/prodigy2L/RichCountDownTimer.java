/*
 * Wraps Android's CountDownTimer and records the last reported remaining time and an active flag,
 * both updated by its onTick and onFinish callbacks.
 */
package com.fenvavan.prodigy2L;

import android.os.CountDownTimer;

/**
 * A count-down that tells how long it has left and whether it is still running.
 */
public class RichCountDownTimer extends CountDownTimer implements ICountDownTimer {
    private long fMillisecondsRemaining;
    /**
     * Stays false after construction and start until the first tick arrives; onFinish sets it
     * false again.
     */
    private boolean fActive = false;

    public RichCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        // Until the first tick, the remaining time is the full length.
        fMillisecondsRemaining = millisInFuture;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        fMillisecondsRemaining = millisUntilFinished;
        fActive = true;
    }

    @Override
    public void onFinish() {
        fMillisecondsRemaining = 0;
        fActive = false;
    }

    @Override
    public long getMillisecondsRemaining() {
        return fMillisecondsRemaining;
    }

    @Override
    public boolean isActive() {
        return fActive;
    }
}
