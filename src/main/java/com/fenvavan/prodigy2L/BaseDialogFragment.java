package com.fenvavan.prodigy2L;

import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Base of the app's dialogs: the pressed-button effect and larger touch areas for small buttons.
 */
public class BaseDialogFragment extends DialogFragment {
    /**
     * Extra touch margin on each side, in dp; scaled to pixels with the screen density when
     * applied.
     */
    private static final int TOUCH_DELEGATE_EXTRA_DP = 16;

    // dims a pressed button and restores it on release; the click still goes through
    protected View.OnTouchListener buttonEffectTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(MainActivityBase.BUTTON_DEPRESSED_ALPHA);
                    break;
                // UP and CANCEL both restore the alpha, so a gesture that is cancelled, for
                // instance by a parent taking it over, does not leave the button dimmed.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(MainActivityBase.BUTTON_UNDEPRESSED_ALPHA);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    // enlarges the touch area of a small button on its parent, once the parent is laid out
    protected void addTouchDelegate(final View view) {
        // The view must already have a View parent. A parent holds a single touch delegate, so a
        // later call for another child of the same parent replaces this one.
        final View parent = (View) view.getParent();
        // Posted because the hit rect is empty until the parent has been laid out.
        parent.post(new Runnable() {
            @Override
            public void run() {
                // For example, at density 2.0 the 16 dp become 32 px on every side.
                int extra = (int) (TOUCH_DELEGATE_EXTRA_DP * view.getResources().getDisplayMetrics().density);
                Rect area = new Rect();
                view.getHitRect(area);
                // A negative inset grows the rectangle outwards.
                area.inset(-extra, -extra);
                parent.setTouchDelegate(new TouchDelegate(area, view));
            }
        });
    }
}
