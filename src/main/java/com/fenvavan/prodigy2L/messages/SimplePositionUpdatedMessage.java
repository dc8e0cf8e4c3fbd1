/*
 * Carries an updated position as a plain index and label pair instead of a FavoritePosition
 * object; both values stay changeable after construction.
 */
package com.fenvavan.prodigy2L.messages;

public class SimplePositionUpdatedMessage
{
    /**
     * The only constructor overwrites both of these defaults, so 0 and "Unknown" never survive
     * construction.
     */
    private int fUpdatedPositionIndex = 0;
    private String fUpdatedPositionLabel = "Unknown";

    public SimplePositionUpdatedMessage(int updatedPositionIndex, String updatedPositionLabel)
    {
        fUpdatedPositionIndex = updatedPositionIndex;
        fUpdatedPositionLabel = updatedPositionLabel;
    }

    public int getUpdatedPositionIndex()
    {
        return fUpdatedPositionIndex;
    }

    public void setUpdatedPositionIndex(int updatedPositionIndex)
    {
        fUpdatedPositionIndex = updatedPositionIndex;
    }

    public String getUpdatedPositionLabel()
    {
        return fUpdatedPositionLabel;
    }

    public void setUpdatedPositionLabel(String updatedPositionLabel)
    {
        fUpdatedPositionLabel = updatedPositionLabel;
    }
}
