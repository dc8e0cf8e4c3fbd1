/*
 * Moves focus through an ordered set of CustomEditText fields while keeping a cursor index into
 * them. Text watchers call it to advance after each entry, to step back, or to clear everything.
 * Clearing uses setText, which fires any text watchers attached to those fields, so watchers on
 * these fields must guard against their own reset. Fields must be added with addView in focus
 * order before the focus methods are used.
 */
package com.fenvavan.prodigy2L.helpers;

import android.view.View;

import com.fenvavan.prodigy2L.views.CustomEditText;

import java.util.ArrayList;

public class InputController
{
    private static final String LOG_TAG = "InputController";

    private ArrayList<CustomEditText> fControlledViews;
    /**
     * Ranges from 0 to the field count; the count itself means focus has moved past the last
     * field.
     */
    private int fCurrentViewIndex;
    /**
     * Only stored and returned here.
     */
    private boolean fTransformationMethodInUse;

    public InputController()
    {
        fControlledViews = new ArrayList<CustomEditText>();
        fCurrentViewIndex = 0;
        fTransformationMethodInUse = false;
    }

    public boolean isTransformationMethodInUse()
    {
        return fTransformationMethodInUse;
    }

    public void setTransformationMethodInUse(boolean transformationMethodInUse) {
        this.fTransformationMethodInUse = transformationMethodInUse;
    }

    public void addView(CustomEditText view)
    {
        fControlledViews.add(view);
    }

    public View resetFocus()
    {
        View view = fControlledViews.get(fCurrentViewIndex);
        view.requestFocusFromTouch();

        return view;
    }

    /**
     * Example with three fields: index 2 becomes 3, which is kept at 3 and leaves focus where it
     * was; the next decrementFocus returns to index 2 and focuses the last field.
     */
    public void incrementFocus()
    {
        if (fControlledViews.size() == 0) return;

        fCurrentViewIndex++;
        if(fCurrentViewIndex>=fControlledViews.size())
        {
            fCurrentViewIndex = fControlledViews.size();
            return;
        }
        fControlledViews.get(fCurrentViewIndex).requestFocusFromTouch();
    }

    /**
     * Stops at 0, so repeated calls keep focus on the first field.
     */
    public void decrementFocus()
    {
        if (fControlledViews.size() == 0) return;

        fCurrentViewIndex--;
        if(fCurrentViewIndex<0) fCurrentViewIndex = 0;
        fControlledViews.get(fCurrentViewIndex).requestFocusFromTouch();
    }

    public void setFocusBeyondEnd()
    {
        fCurrentViewIndex = fControlledViews.size();
    }

    /**
     * Steps back one field and clears it, so the next typed character replaces that field's text.
     */
    public void decrementFocusAndReset()
    {
        decrementFocus();
        fControlledViews.get(fCurrentViewIndex).setText("");
    }

    /**
     * Focuses the first field and clears it; setInitialFocusEnd, by contrast, focuses the last
     * field without clearing it.
     */
    public void setInitialFocusStart()
    {
        if (fControlledViews.size() == 0) return;

        fCurrentViewIndex = 0;
        CustomEditText firstView = fControlledViews.get(fCurrentViewIndex);

        firstView.requestFocusFromTouch();
        firstView.setText("");
    }

    public void setInitialFocusEnd()
    {
        if (fControlledViews.size() == 0) return;

        fCurrentViewIndex = fControlledViews.size()-1;
        CustomEditText lastView = fControlledViews.get(fCurrentViewIndex);

        lastView.requestFocusFromTouch();
    }

    /**
     * Clears every field first, then sends focus back to the first one.
     */
    public void reset()
    {
        for(int index=0;index<fControlledViews.size();index++)
            fControlledViews.get(index).setText("");

        setInitialFocusStart();
    }

    public int getNumberOfFields() { return fControlledViews.size(); }
}
