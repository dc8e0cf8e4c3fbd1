/*
 * Shows a dialog with one masked text field and dismisses it once the typed text equals the
 * passcode stored in the app's SharedPreferences. A TextWatcher attached in initializeView reads
 * the stored passcode once and compares it on every edit. On a match it schedules the dismissal
 * and hides the keypad; when the entry is at least as long as the stored one and still differs, it
 * shows an error and selects the text. The other callbacks set up the window: frameless theme,
 * transparent dimmed background, centered, not closed by outside touches, and the keyboard raised
 * on resume.
 */
package com.fenvavan.prodigy2L;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasscodeEntryDialogFragment extends BaseDialogFragment
{
	private static final String LOG_TAG = "PasscodeEntryDialog";
	private static final String ACCEPTED_CHARS = "0123456789";

	public static final float PREFERRED_HEIGHT = 220;
	public static final float PREFERRED_WIDTH = 260;

	private static final int DISMISS_DELAY = 750;
	private static final float WIDTH_SCALE = 0.90f;

	private static final int ERROR_MESSAGE_DELAY = 250;
	private LinearLayout fPasscodeEntryView;
	private EditText fPasscodeText;
	private TextView fErrorMessageText;

	public static PasscodeEntryDialogFragment newInstance(final Bundle fragArgs)
	{
		PasscodeEntryDialogFragment frag = new PasscodeEntryDialogFragment();
		frag.setArguments( fragArgs );

		return (frag);
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// the style applies to the dialog, so it is set before the dialog is created
		setStyle( STYLE_NO_FRAME, android.R.style.Theme );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		this.fPasscodeEntryView = (LinearLayout) inflater.inflate( R.layout.fragment_passcode_entry, container );

		this.fPasscodeText = (EditText) fPasscodeEntryView.findViewById( R.id.passcode );
		this.fPasscodeText.setTransformationMethod( new AsteriskPasswordTransformationMethod() );

		this.fErrorMessageText = (TextView) fPasscodeEntryView.findViewById( R.id.error_message_text );

		initializeView();

		getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;

		fPasscodeText.requestFocus();
		getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );

		return (fPasscodeEntryView);
	}

	protected void initializeView()
	{
		// The anonymous class's fields are initialized when initializeView runs, so the stored
		// passcode is read once per view creation rather than on every edit.
		this.fPasscodeText.addTextChangedListener( new TextWatcher()
		{

			// Captured at setup for the keypad call made inside the callback.
			final Activity finalActivity = getActivity();
			SharedPreferences prefs = getActivity().getSharedPreferences( MainActivityBase.PREFS_FILE, Context.MODE_PRIVATE );
			String currentPasscode =
					prefs.getString( MainActivityBase.SETTINGS_PASSCODE_KEY, "" );

			@Override
			public void afterTextChanged( Editable editable )
			{
				// Every edit clears the previous error first, so the message stays only while a
				// full-length wrong entry is in the box.
				fErrorMessageText.setText( "" );

				// Example with stored "1234": typing "12" does nothing, "1234" schedules the
				// dismissal, and "1235" (length 4 >= 4) shows the error.
				if ( TextUtils.equals( currentPasscode, editable.toString() ) )
				{
					// A Handler created this way is bound to the current thread's looper, which is
					// the UI thread for text callbacks, so dismiss runs there after DISMISS_DELAY
					// (750 ms).
					Handler handler = new Handler();
					handler.postDelayed( new Runnable()
					{

						@Override
						public void run()
						{
							getDialog().dismiss();
						}

					}, DISMISS_DELAY );

					// dismiss keypad
					InputMethodManager inputMgr =
							(InputMethodManager) finalActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
					inputMgr.toggleSoftInput( InputMethodManager.HIDE_IMPLICIT_ONLY, 0 );
				}
				else if ( editable.toString().length() >= currentPasscode.length() )
				{
					fErrorMessageText.setText( getString( R.string.error_invalid_passcode ) );
					// Selecting the whole entry means the next digit typed replaces it, so the
					// user can retry without deleting.
					fPasscodeText.setSelection( 0, editable.length() );
				}
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
			}

		} );
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		Dialog dialog = this.getDialog();

		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		dialog.setCanceledOnTouchOutside( false );
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Dialog dialog = getDialog();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		final float dimLevel = 0.90f;
		params.dimAmount = dimLevel;
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes( params );
	}

	@Override
	public void onResume()
	{
		super.onResume();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int windowWidth = metrics.widthPixels;
		int windowHeight = metrics.heightPixels;

		// Focus and the keyboard are requested again on every resume, not only when the view is
		// created.
		fPasscodeText.requestFocus();

		InputMethodManager inputMgr =
				(InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
		inputMgr.toggleSoftInput( InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY );
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	public class AsteriskPasswordTransformationMethod extends
		PasswordTransformationMethod
	{
		@Override
		public CharSequence getTransformation( CharSequence source, View view )
		{
			return new PasswordCharSequence( source );
		}

		private class PasswordCharSequence implements CharSequence
		{
			private CharSequence mSource;

			public PasswordCharSequence( CharSequence source )
			{
				mSource = source; // Store char sequence
			}

			@Override
			public int length()
			{
				return mSource.length(); // Return default
			}

			@Override
			public CharSequence subSequence( int start, int end )
			{
				return mSource.subSequence( start, end ); // Return default
			}

			@Override
			public char charAt( int index )
			{
				return ('*'); // Mask every character
			}
		}
	}
}
