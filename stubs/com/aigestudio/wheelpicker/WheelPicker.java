/*
 * Stand-in for cn.aigestudio.wheelpicker's WheelPicker (not served here): keeps its data and the selected
 * position, draws the selected item, and a tap on its upper or lower half steps to the item before or after.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {
    private final Paint fPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List fData = new ArrayList();
    private int fSelectedPosition;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        fPaint.setTextAlign(Paint.Align.CENTER);
        fPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
    }

    public void setData(List data) {
        fData = data;
        setSelectedItemPosition(fSelectedPosition);
    }

    public void setSelectedItemPosition(int position) {
        fSelectedPosition = Math.max(0, Math.min(position, fData.size() - 1));
        invalidate();
    }

    public int getCurrentItemPosition() {
        return fSelectedPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the selected item is drawn, not a wheel of neighbours.
        if (!fData.isEmpty()) {
            canvas.drawText(String.valueOf(fData.get(fSelectedPosition)), getWidth() / 2f,
                    (getHeight() - fPaint.ascent() - fPaint.descent()) / 2f, fPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !fData.isEmpty()) {
            int step = event.getY() < getHeight() / 2f ? -1 : 1;
            // Steps wrap around: with five items, position 4 steps to 0, and no setting turns this
            // off.
            setSelectedItemPosition((fSelectedPosition + step + fData.size()) % fData.size());
        }
        return true;
    }
}
