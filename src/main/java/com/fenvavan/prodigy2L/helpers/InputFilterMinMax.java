/*
 * Rejects edits to a numeric field when the whole resulting value would fall outside an inclusive
 * range.
 */
package com.fenvavan.prodigy2L.helpers;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter
{
    private int min, max;

    public InputFilterMinMax(int min, int max)
    {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max)
    {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        try
        {
            // Splices the new characters into the current text to get the would-be value; with
            // range 1..12 and "1" shown, typing "5" gives 15, which is refused by returning "".
            // Text that does not parse also ends at "".
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input))
                return null;
        }
        catch (NumberFormatException nfe) { }
        return "";
    }

    private boolean isInRange(int a, int b, int c)
    {
        // Accepts the bounds in either order, so (12, 1) behaves like (1, 12).
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
