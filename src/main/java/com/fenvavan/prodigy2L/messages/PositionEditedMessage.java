/*
 * Holds the index of an edited favorite position; the constructor sets it and the setter can
 * change it later.
 */
package com.fenvavan.prodigy2L.messages;

public class PositionEditedMessage
{
    private int fPositionIndex;

    public PositionEditedMessage(int index)
    {
        fPositionIndex = index;
    }

    public int getPositionIndex()
    {
        return fPositionIndex;
    }

    public void setPositionIndex(int index)
    {
        fPositionIndex = index;
    }
}
