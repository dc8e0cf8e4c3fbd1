/*
 * Gathers a passcode one field at a time and reports it once every field has been filled. Each
 * non-empty change appends the field's text to a collector and moves focus on through the
 * InputController, while an emptied field removes the last collected character. When the collector
 * is as long as the number of fields, the whole string goes to the InputCompleteHandler. That
 * handler can call reset to show the invalid-passcode message and start over.
 */
package com.fenvavan.prodigy2L.helpers;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import com.fenvavan.prodigy2L.R;

public class PasscodeTextWatcher implements TextWatcher, InputWatcher
{
    private DialogFragment fFragment;
    private InputController fInputController;
    private StringBuilder fInputCollector;
    private InputCompleteHandler fInputCompleteHandler=null;
    private TextView fErrorMessageText;
    /**
     * Set while reset clears the fields, so the text events fired by clearing neither wipe the
     * error message nor shorten the collector.
     */
    private boolean fResetting;

    public PasscodeTextWatcher(DialogFragment fragment,
                               InputController inputController,
                               TextView errorMessageText)
    {
        super();

        this.fFragment = fragment;
        this.fInputCollector = new StringBuilder();
        this.fInputController = inputController;
        this.fErrorMessageText = errorMessageText;
    }

    public InputCompleteHandler getInputCompleteHandler()
    {
        return fInputCompleteHandler;
    }

    public void setInputCompleteHandler(InputCompleteHandler fInputCompleteHandler)
    {
        this.fInputCompleteHandler = fInputCompleteHandler;
    }

    public void defaultHandleInput()
    {

    }

    @Override
    public void reset()
    {
        Activity activity = fFragment.getActivity();

        fErrorMessageText.setText(activity.getResources().getString(R.string.error_invalid_passcode));
        // Set before the controller clears the fields and cleared after, since each setText("") in
        // the controller calls back into this watcher.
        fResetting = true;

        // Clear the input
        fInputCollector = new StringBuilder();
        fInputController.reset();
        fResetting = false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
    {
        if (fResetting) return;

        fErrorMessageText.setText("");
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        if (fResetting) return;

        String input = editable.toString();
        // An empty field text is taken as a deletion, so one character comes off the end of the
        // collector.
        if (TextUtils.isEmpty(input))
        {
            // Backspace!
            if (fInputCollector.length() > 0) {
                fInputCollector.deleteCharAt(fInputCollector.length() - 1);
            }
            return;
        }

        fFragment.getActivity();
        fInputCollector.append(input);

        // Example with four fields: after "1", "2", "3" the length is below 4 and focus advances.
        // The fourth digit makes it 4, so "1234" is handed to the handler, or to the empty
        // defaultHandleInput when no handler is set.
        if (fInputCollector.length() < fInputController.getNumberOfFields()) {
            fInputController.incrementFocus();
        }
        else
        {
            if (fInputCompleteHandler != null) {
                fInputCompleteHandler.handleCompleteInput(this, fInputCollector.toString());
            }
            else
            {
                defaultHandleInput();
            }
        }
    }
}
