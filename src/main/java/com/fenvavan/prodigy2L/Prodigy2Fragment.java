package com.fenvavan.prodigy2L;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the main screen's tabs: the activity enables and disables their controls.
 */
public abstract class Prodigy2Fragment extends Fragment implements IProdigy2Fragment {

    // enable or disable a control, dimmed while disabled
    public void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // This overwrites any alpha left by a pressed-button effect.
        view.setAlpha(enabled ? MainActivityBase.NORMAL_MODE_ALPHA : MainActivityBase.EDIT_MODE_ALPHA);
    }
}
