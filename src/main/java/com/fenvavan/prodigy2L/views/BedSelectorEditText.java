/*
 * An EditText that intercepts the delete key before the text field handles it. It wraps the input
 * connection handed to the keyboard, and when a delete key press arrives while a DeleteCallback is
 * set, the callback receives this view and the key is consumed. Without a callback the key passes
 * through and deletes as usual.
 */
package com.fenvavan.prodigy2L.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public class BedSelectorEditText extends AppCompatEditText
{
    /**
     * Package-private and read on every key event, so setting it to null at any time restores
     * normal deletion.
     */
    DeleteCallback fDeleteCallback;

    public BedSelectorEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public BedSelectorEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BedSelectorEditText(Context context)
    {
        super(context);
    }

    public DeleteCallback getOnDeleteCallback()
    {
        return fDeleteCallback;
    }

    public void setOnDeleteCallback(DeleteCallback deleteCallback)
    {
        fDeleteCallback = deleteCallback;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo)
    {
        final InputConnection connection = super.onCreateInputConnection(editorInfo);
        // The superclass may return null when the view takes no text input; in that case no
        // wrapper is created.
        if (connection != null)
        {
            // Passing true lets the wrapper's target connection be swapped later through
            // setTarget.
            return new BedSelectorInputConnection(connection, true);
        }
        return null;
    }

    private class BedSelectorInputConnection extends InputConnectionWrapper
    {
        public BedSelectorInputConnection(InputConnection target, boolean mutable)
        {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event)
        {
            // Only the press is checked, so the callback runs once per key stroke; the matching
            // release still goes on to the wrapped connection.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL)
            {
                if (fDeleteCallback != null)
                {
                    fDeleteCallback.onDelete(BedSelectorEditText.this);
                    return true;
                }
            }
            return super.sendKeyEvent(event);
        }
    }
}
