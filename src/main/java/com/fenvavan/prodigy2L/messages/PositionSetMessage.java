/*
 * Carries a FavoritePosition to be set, given at construction and returned as is by
 * getPositionToSet.
 */
package com.fenvavan.prodigy2L.messages;

import com.fenvavan.prodigy2L.models.FavoritePosition;

public class PositionSetMessage
{
    private FavoritePosition fPosition = null;

    public PositionSetMessage(FavoritePosition position)
    {
        fPosition = position;
    }

    public FavoritePosition getPositionToSet()
    {
        return fPosition;
    }
}
