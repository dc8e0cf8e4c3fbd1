/*
 * Wraps one selected FavoritePosition; the reference is fixed at construction, with no setter, and
 * is returned unchanged.
 */
package com.fenvavan.prodigy2L.messages;

import com.fenvavan.prodigy2L.models.FavoritePosition;

public class PositionSelectedMessage
{
    private FavoritePosition fSelectedPosition = null;

    public PositionSelectedMessage(FavoritePosition position)
    {
        fSelectedPosition = position;
    }

    public FavoritePosition getSelectedPosition()
    {
        return fSelectedPosition;
    }
}
