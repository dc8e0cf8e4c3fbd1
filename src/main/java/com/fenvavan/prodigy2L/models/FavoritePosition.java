/*
 * Describes one favorite slot: its index, a display label, a numeric code, whether the user may
 * edit it and whether it is assigned. Instances come from the static with factory, since the
 * constructor is protected, and every field stays mutable through setters. toString returns the
 * label, so the object shows as its label wherever it is turned into a string.
 */
package com.fenvavan.prodigy2L.models;

public class FavoritePosition
{
    private int fIndex;
    private String fLabel;
    /**
     * In Bed.getDefaultBed this holds a FurniBusProtocol key code, either a memory position key or
     * the snore key.
     */
    private int fCode;
    private boolean fEditable;
    private boolean fAssigned;

    public static FavoritePosition with(int index, String label, int code, boolean editable, boolean assigned)
    {
        FavoritePosition position = new FavoritePosition();
        position.setIndex(index);
        position.setLabel(label);
        position.setCode(code);
        position.setEditable(editable);
        position.setAssigned(assigned);

        return position;
    }

    protected FavoritePosition()
    {
    }

    public int getIndex()
    {
        return fIndex;
    }

    public void setIndex(int index)
    {
        fIndex = index;
    }

    public String getLabel()
    {
        return fLabel;
    }

    public void setLabel(String label)
    {
        this.fLabel = label;
    }

    public int getCode()
    {
        return fCode;
    }

    public void setCode(int code)
    {
        fCode = code;
    }

    public boolean isEditable()
    {
        return fEditable;
    }

    public void setEditable(boolean editable)
    {
        fEditable = editable;
    }

    public boolean isAssigned()
    {
        return fAssigned;
    }

    public void setAssigned(boolean assigned)
    {
        fAssigned = assigned;
    }

    @Override
    public String toString()
    {
        // Returns the label as is, which is null when setLabel was never called.
        return getLabel();
    }
}
