/*
 * Lets BedSelectorEditText report a delete key press, passing itself as the view.
 */
package com.fenvavan.prodigy2L.views;

import android.view.View;

public interface DeleteCallback
{
    public void onDelete(View view);
}
