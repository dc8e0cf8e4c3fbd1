/*
 * Builds the massage screen: it inflates the layout, passes it to the host's initViews, and keeps
 * references to the head and foot up/down buttons, the power and wave selector buttons, and the
 * wave indicator images. onResume passes enableControls a flag that is true only when the host
 * reports a connected device or QA test mode. The same flag then goes to every button.
 */
package com.fenvavan.prodigy2L;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;

import org.javatuples.Triplet;

public class MassageFragment extends Prodigy2Fragment {
    private ImageButton fHeadMassageButtonUp;
    private ImageButton fHeadMassageButtonDown;
    private ImageButton fFootMassageButtonUp;
    private ImageButton fFootMassageButtonDown;
    private ImageButton fWaveSelectorButton;
    private ImageButton fPowerButton;

    /**
     * Grouped wave indicators; every entry from 1 to 3 leaves its third slot null, so code reading
     * them must check for it.
     */
    private ArrayList<Triplet<ImageView, ImageView, ImageView>> fMassageSettingIndicators;
    private ImageView fMassageWaveState1On;
    private ImageView fMassageWaveState1Off;
    private ImageView fMassageWaveState2On;
    private ImageView fMassageWaveState2Off;
    private ImageView fMassageWaveState3On;
    private ImageView fMassageWaveState3Off;


    private static final String LOG_TAG = "MassageFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity; any other host fails the cast here and in onResume and
        // enableControls.
        View view = inflater.inflate(R.layout.fragment_massage, container, false);
        ((MainActivity) getActivity()).initViews((ViewGroup) view);

        fHeadMassageButtonUp = (ImageButton) view.findViewById(R.id.head_massage_button_up);
        fHeadMassageButtonDown = (ImageButton) view.findViewById(R.id.head_massage_button_down);
        fFootMassageButtonUp = (ImageButton) view.findViewById(R.id.foot_massage_button_up);
        fFootMassageButtonDown = (ImageButton) view.findViewById(R.id.foot_massage_button_down);
        fPowerButton = (ImageButton) view.findViewById(R.id.power_button);

        /*
        Sets up the list of massage setting indicators
         */
        fMassageSettingIndicators = new ArrayList<Triplet<ImageView,ImageView, ImageView>>();

        fMassageWaveState1Off = (ImageView) view.findViewById(R.id.massage_wavestate_1_off);
        fMassageWaveState1On = (ImageView) view.findViewById(R.id.massage_wavestate_1_on);
        fMassageWaveState2Off = (ImageView) view.findViewById(R.id.massage_wavestate_2_off);
        fMassageWaveState2On = (ImageView) view.findViewById(R.id.massage_wavestate_2_on);
        fMassageWaveState3Off = (ImageView) view.findViewById(R.id.massage_wavestate_3_off);
        fMassageWaveState3On = (ImageView) view.findViewById(R.id.massage_wavestate_3_on);
        // add(index, ...) is called with indices 0, 1, 2, 3 in that order, each equal to the
        // current size; adding them out of order would throw IndexOutOfBoundsException.
        fMassageSettingIndicators.add(0, Triplet.with(fMassageWaveState1Off, fMassageWaveState2Off, fMassageWaveState3Off));

        /* Index 0 holds all the "off" indicators; indices 1-3 hold the off/on
         *      indicators of each wave setting.
         */
        fMassageSettingIndicators.add(1, (Triplet.with(fMassageWaveState1Off, fMassageWaveState1On, (ImageView) null)));
        fMassageSettingIndicators.add(2, (Triplet.with(fMassageWaveState2Off, fMassageWaveState2On, (ImageView) null)));
        fMassageSettingIndicators.add(3, (Triplet.with(fMassageWaveState3Off, fMassageWaveState3On, (ImageView) null)));
        fWaveSelectorButton = (ImageButton) view.findViewById(R.id.wave_selector_button);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so a connection made while the fragment was paused shows
        // on return; being disconnected with QA test mode on still yields true.
        boolean enabled = ((MainActivity) getActivity()).isDeviceConnected() || ((MainActivity) getActivity()).isQATestMode();
        enableControls(enabled);
    }

    @Override
    public void enableControls(boolean enable) {
        // Applies the same flag to all six buttons; the indicator images are left as they are.
        setViewEnabled(fPowerButton, enable);
        setViewEnabled(fWaveSelectorButton, enable);
        setViewEnabled(fHeadMassageButtonUp, enable);
        setViewEnabled(fHeadMassageButtonDown, enable);
        setViewEnabled(fFootMassageButtonUp, enable);
        setViewEnabled(fFootMassageButtonDown, enable);
        ((MainActivity) getActivity()).setStatus(true);
    }
}
