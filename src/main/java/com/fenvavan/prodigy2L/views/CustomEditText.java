/*
 * An EditText tied to an InputController for moving between fields: gaining focus calls
 * resetFocus, and releasing the delete key calls decrementFocusAndReset. Each constructor
 * registers the view as its own focus listener, so another setOnFocusChangeListener call on it
 * would replace that behaviour. The keyboard's input connection is wrapped so delete key events
 * pass through CustomInputConnection first.
 */
package com.fenvavan.prodigy2L.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;

import com.fenvavan.prodigy2L.helpers.InputController;

public class CustomEditText extends AppCompatEditText implements View.OnFocusChangeListener
{
    private static final String LOG_TAG = "CustomEditText";
    /**
     * May stay null; both handleDeleteKey and onFocusChange check it before use.
     */
    private InputController fInputController;
    private InputMethodManager fImm;

    public CustomEditText(Context context)
    {
        super(context);
        setOnFocusChangeListener(this);
        fImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnFocusChangeListener(this);
        fImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOnFocusChangeListener(this);
        fImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public InputController getInputController()
    {
        return fInputController;
    }

    public void setInputController(InputController controller)
    {
        fInputController = controller;
    }

    /**
     * Public, so code outside the key path can trigger the same step back as a delete key release.
     */
    public void handleDeleteKey()
    {
        if (fInputController != null)
        {
            fInputController.decrementFocusAndReset();
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Every new connection is wrapped, so each keyboard session sees the delete handling
        // below.
        return new CustomInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        // Losing focus does nothing; only gaining focus while a controller is set resets it.
        if (hasFocus && fInputController != null)
        {
            fInputController.resetFocus();
        }
    }

    private class CustomInputConnection extends InputConnectionWrapper
    {
        public CustomInputConnection(InputConnection target, boolean mutable)
        {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event)
        {
            // Only the release is consumed; the press still goes on to the wrapped connection, so
            // handleDeleteKey runs after whatever the press did to the text.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DEL)
            {
                handleDeleteKey();
                return true;
            }
            return super.sendKeyEvent(event);
        }
    }
}
