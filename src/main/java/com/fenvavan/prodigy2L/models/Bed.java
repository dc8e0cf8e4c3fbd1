/*
 * Models a bed identified by MAC and id, with a display name and a fixed array of four favorite
 * position slots. getDefaultBed fills slots 0 to 3 with two editable memory positions, a fixed
 * snore position and one more editable memory position. addFavoritePosition puts each position
 * into the slot named by its own index. Equality and hashing use only MAC and id, so beds that
 * differ in name or favorites still compare equal.
 */
package com.fenvavan.prodigy2L.models;

import com.fenvavan.prodigy2L.FurniBusProtocol;

public class Bed
{
    private String fName = "";
    private String fMAC = "";
    private String fId = "";
    /**
     * Four slots, each null until filled; slot order comes from each position's index, not from
     * the order of addFavoritePosition calls.
     */
    private FavoritePosition[] fFavoritePositions = new FavoritePosition[4];

    public static Bed getDefaultBed()
    {
        Bed bed = new Bed();
        bed.setName("");
        bed.setMAC("");
        bed.setId("");
        bed.addFavoritePosition(FavoritePosition.with(0, "Fav 1", FurniBusProtocol.FBP_KEYCODE_MEMORY_POSITION_1, true, false));
        bed.addFavoritePosition(FavoritePosition.with(1, "Fav 2", FurniBusProtocol.FBP_KEYCODE_MEMORY_POSITION_2, true, false));
        // Slot 2 holds the snore key code and, unlike the memory slots, is not editable but
        // already assigned.
        bed.addFavoritePosition(FavoritePosition.with(2, "SNORE", FurniBusProtocol.FBP_KEYCODE_SNORE, false, true));
        bed.addFavoritePosition(FavoritePosition.with(3, "Fav 3", FurniBusProtocol.FBP_KEYCODE_MEMORY_POSITION_4, true, false));
        return bed;
    }

    public Bed()
    {
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        Bed bed = (Bed) o;

        // Name and favorite positions take no part here; two beds match only when both the MAC and
        // the id strings are equal.
        if (!fMAC.equals(bed.fMAC))
        {
            return false;
        }
        return fId.equals(bed.fId);
    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields that equals compares, so equal beds always produce the same
        // hash.
        int result = fMAC.hashCode();
        result = 31 * result + fId.hashCode();
        return result;
    }

    public String getName()
    {
        return fName;
    }

    public void setName(String name)
    {
        fName = name;
    }

    public String getMAC()
    {
        return fMAC;
    }

    public void setMAC(String MAC)
    {
        fMAC = MAC;
    }

    public String getId()
    {
        return fId;
    }

    public void setId(String id)
    {
        fId = id;
    }

    public FavoritePosition[] getFavoritePositions()
    {
        // Returns the internal array itself, so a caller that changes its slots changes this bed.
        return fFavoritePositions;
    }

    public void setFavoritePositions(FavoritePosition[] favoritePositions)
    {
        // Replaces the array outright; later addFavoritePosition calls check indexes against the
        // new array's length.
        this.fFavoritePositions = favoritePositions;
    }

    public void addFavoritePosition(FavoritePosition position)
    {
        // An index at or beyond the array length is silently dropped, a negative index throws
        // ArrayIndexOutOfBoundsException, and a repeated index overwrites the earlier position.
        if (position.getIndex() < fFavoritePositions.length)
        {
            fFavoritePositions[position.getIndex()] = position;
        }
    }
}
