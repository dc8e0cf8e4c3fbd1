/*
 * A settings panel that shows the saved child-lock flag and writes it back to the app's shared
 * preferences whenever the box changes. The passcode, reference-manual and bed-choice buttons hand
 * their work to the hosting MainActivityBase. The close button dismisses the fragment and gets an
 * enlarged touch area. Window styling is applied only when the fragment runs as a dialog.
 */
package com.fenvavan.prodigy2L;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

/**
 * Settings: child lock, passcode change, the reference manual and the choice of bed.
 * Shown as a dialog, or in the tab content by MainActivity.replacePasscodeDialog().
 */
public class SettingsDialogFragment extends BaseDialogFragment
{
	private static final String LOG_TAG = "SettingsDialog";

	private View fSettingsView;
	private CheckBox fChildLockCheckBox;
	private Button fChangePasscodeButton;
	private Button fReferenceManualButton;
	private Button fChooseBedButton;
	private ImageButton fCloseButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fSettingsView = inflater.inflate(R.layout.fragment_settings, container, false);

		fChildLockCheckBox = (CheckBox) fSettingsView.findViewById(R.id.child_lock_checkbox);
		fChangePasscodeButton = (Button) fSettingsView.findViewById(R.id.change_passcode_button);
		fReferenceManualButton = (Button) fSettingsView.findViewById(R.id.reference_manual_button);
		fChooseBedButton = (Button) fSettingsView.findViewById(R.id.choose_bed_button);
		fCloseButton = (ImageButton) fSettingsView.findViewById(R.id.close_button);

		initializeView();

		return fSettingsView;
	}

	protected void initializeView()
	{
		final SharedPreferences preferences = getActivity().getSharedPreferences(MainActivityBase.PREFS_FILE, Context.MODE_PRIVATE);
		// Child lock defaults to off when it was never saved.
		fChildLockCheckBox.setChecked(preferences.getBoolean(MainActivityBase.CHILD_LOCK_KEY, false));
		// The listener is attached after setChecked, so showing the saved value does not write it
		// back.
		fChildLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// apply saves in the background without blocking the click.
				preferences.edit().putBoolean(MainActivityBase.CHILD_LOCK_KEY, isChecked).apply();
			}
		});

		fChangePasscodeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((MainActivityBase) getActivity()).showPasscodeChangeDialog();
			}
		});
		// The touch listener only dims the button and returns false, so the click listener still
		// fires.
		fChangePasscodeButton.setOnTouchListener(buttonEffectTouchListener);

		fReferenceManualButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((MainActivityBase) getActivity()).showPdfDialog(MainActivityBase.REFERENCE_MANUAL_NAME,
						getString(R.string.reference_manual));
			}
		});
		fReferenceManualButton.setOnTouchListener(buttonEffectTouchListener);

		fChooseBedButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((MainActivityBase) getActivity()).showBedSelectorDialog();
			}
		});
		fChooseBedButton.setOnTouchListener(buttonEffectTouchListener);

		fCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});
		fCloseButton.setOnTouchListener(buttonEffectTouchListener);
		// The close button is already inside the inflated layout, so it has a parent; the delegate
		// is set once that parent has been laid out.
		addTouchDelegate(fCloseButton);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// getDialog returns null when the fragment is embedded in a layout instead of shown as a
		// dialog.
		if (getDialog() != null)
		{
			// requestWindowFeature only works before the window's content is set.
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			// A transparent window background lets the layout's own background show without the
			// default dialog frame.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
}
