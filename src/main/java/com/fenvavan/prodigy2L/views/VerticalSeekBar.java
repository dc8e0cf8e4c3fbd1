/*
 * Turns a stock SeekBar a quarter turn. Measuring and sizing pass width and height to the
 * superclass swapped, so it lays itself out as a horizontal bar along the view's height. Drawing
 * rotates the canvas to match, and touches map the finger's y position straight to progress.
 */
package com.fenvavan.prodigy2L.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically: progress 0 at the top, max at the bottom.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept so onTouchEvent can report the start and end of tracking itself.
     */
    private OnSeekBarChangeListener fListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        fListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    // set the progress and move the thumb to it
    public void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Re-running the superclass's size handling with the current size moves the thumb to the
        // new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(90);
        // Rotating 90 degrees clockwise turns the bar's x axis downward; translating by
        // -getWidth() brings the drawing back inside the view.
        canvas.translate(0, -getWidth());
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (fListener != null) fListener.onStartTrackingTouch(this);
                // fall through: the thumb follows the finger from the first touch
            case MotionEvent.ACTION_MOVE:
                // With max 100 and height 400, y = 100 gives 25; setProgress keeps values from
                // touches above or below the bar within 0..max.
                setProgressAndThumb((int) (getMax() * event.getY() / getHeight()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (fListener != null) fListener.onStopTrackingTouch(this);
                break;
            default:
                break;
        }
        return true;
    }
}
