/*
 * A tab of the main screen with head and foot sliders and lumbar and flat buttons. It only looks
 * up these controls and enables or dims them together, turning them on at each resume while a bed
 * is connected or the activity is in QA test mode.
 */
package com.fenvavan.prodigy2L;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.fenvavan.prodigy2L.views.VerticalSeekBar;

public class PositionFragment extends Prodigy2Fragment {
    private VerticalSeekBar fHeadSlider;
    private VerticalSeekBar fFootSlider;
    private ImageButton fLumbarUpButton;
    private ImageButton fLumbarDownButton;
    private ImageButton fFlatButton;

    private static final String LOG_TAG = "PositionFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_position, container, false);
        ((MainActivity) getActivity()).initViews((ViewGroup) view);

        fHeadSlider = (VerticalSeekBar) view.findViewById(R.id.head_slider);
        fFootSlider = (VerticalSeekBar) view.findViewById(R.id.foot_slider);
        fLumbarUpButton = (ImageButton) view.findViewById(R.id.lumbar_up_button);
        fLumbarDownButton = (ImageButton) view.findViewById(R.id.lumbar_down_button);
        fFlatButton = (ImageButton) view.findViewById(R.id.flat_button);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Either condition is enough, so in QA test mode the controls work without a bed.
        boolean enabled = ((MainActivity) getActivity()).isDeviceConnected() || ((MainActivity) getActivity()).isQATestMode();
        enableControls(enabled);
    }

    @Override
    public void enableControls(boolean enable) {
        setViewEnabled(fHeadSlider, enable);
        setViewEnabled(fFootSlider, enable);
        setViewEnabled(fLumbarUpButton, enable);
        setViewEnabled(fLumbarDownButton, enable);
        setViewEnabled(fFlatButton, enable);
    }
}
