/*
 * Collects a time entered character by character across the InputController's fields and passes
 * the result on once all are filled. Each non-empty change appends to a caller-supplied
 * StringBuilder and advances focus, and an emptied field drops the last character. A full
 * collector goes to the InputCompleteHandler, but the controller's cursor is first placed past the
 * last field. inputIsComplete separately checks a string against an H:MM or HH:MM pattern with
 * hours 0 to 23.
 */
package com.fenvavan.prodigy2L.helpers;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimerTextWatcher implements TextWatcher, InputWatcher
{
    // This pattern matches the following strings:
    // 1)  1:11
    // 2)  01:11
    // 3)  0:00
    // 4) 10:00
    // 5) 17:00
    // 6) 22:12
    private static final String TIME_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
    private static final int MAX_TIME_LENGTH = 5;
    private InputController fInputController;
    private View fViewToControl;
    private StringBuilder fInputCollector;
    private InputCompleteHandler fInputCompleteHandler=null;
    private TextView fErrorMessageText;
    private Pattern fPattern;
    /**
     * Set while reset clears the fields, so the afterTextChanged calls that clearing triggers
     * leave the collector alone.
     */
    private boolean fResetting;

    public TimerTextWatcher(InputCompleteHandler inputCompleteHandler,
                            InputController inputController,
                            View viewToControl,
                            TextView errorMessageText,
                            StringBuilder inputCollector)
    {
        super();
        fInputCompleteHandler = inputCompleteHandler;
        fInputController = inputController;
        fViewToControl = viewToControl;
        fErrorMessageText = errorMessageText;
        fInputCollector = inputCollector;
        fResetting = false;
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
        fResetting=true;
        // Replaces the collector with a new builder rather than clearing the one passed to the
        // constructor.
        fInputCollector = new StringBuilder();
        fInputController.reset();
        fResetting=false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
    {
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
        // An emptied field counts as a deletion and removes the last collected character, if any.
        if (TextUtils.isEmpty(input))
        {
            // Backspace!
            if (fInputCollector.length() > 0) {
                fInputCollector.deleteCharAt(fInputCollector.length() - 1);
            }
            return;
        }

        fInputCollector.append(input);

        // Input is complete once the collected length reaches the field count; with four fields,
        // entering "1", "2", "3", "0" hands "1230" on.
        boolean isComplete = fInputCollector.length() >= fInputController.getNumberOfFields();

        if (!isComplete)
        {
            fInputController.incrementFocus();
        }
        else
        {
            // Moving the cursor past the end means a later decrementFocus lands on the last field.
            fInputController.setFocusBeyondEnd();
            if (fInputCompleteHandler != null)
                fInputCompleteHandler.handleCompleteInput(this, fInputCollector.toString());
            else
                defaultHandleInput();
        }
    }

    public boolean inputIsComplete(String input)
    {
        // The pattern is compiled on first use and then kept. matches() needs the whole string to
        // fit, so "23:59" passes while "24:00" and "1230" fail.
        if (fPattern == null) fPattern = Pattern.compile(TIME_PATTERN);
        Matcher matcher = fPattern.matcher(input);
        if (matcher.matches()){
            return true;
        }
        return false;
    }
}
