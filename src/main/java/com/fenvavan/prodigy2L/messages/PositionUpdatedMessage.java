/*
 * Wraps an updated FavoritePosition and exposes both the whole object and just its index.
 */
package com.fenvavan.prodigy2L.messages;

import com.fenvavan.prodigy2L.models.FavoritePosition;

public class PositionUpdatedMessage
{
    private FavoritePosition fUpdatedPosition = null;

    public PositionUpdatedMessage(FavoritePosition position)
    {
        fUpdatedPosition = position;
    }

    public FavoritePosition getUpdatedPositionInfo()
    {
        return fUpdatedPosition;
    }

    public int getUpdatedPosition()
    {
        // Reads the index through the wrapped position, so a message built with null throws
        // NullPointerException here.
        return fUpdatedPosition.getIndex();
    }
}
