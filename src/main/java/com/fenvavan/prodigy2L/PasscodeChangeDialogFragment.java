/*
 * Runs a three-step dialog that replaces the app's stored numeric passcode: the user types the
 * current passcode, then a new one, then the new one again, each into its own row of four
 * single-digit boxes. Each row has its own InputController and PasscodeTextWatcher, and each
 * watcher hands the finished entry to one of three InputCompleteHandler fields. Those handlers
 * update shared state (fCurrentPasscodeVerified, fNewPasscode, fConfirmedPasscode), swap the row
 * status icons and move focus to the next row. The change button reads that state and writes the
 * new passcode to the app's SharedPreferences under MainActivityBase.SETTINGS_PASSCODE_KEY only
 * when all three steps agree.
 */
package com.fenvavan.prodigy2L;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvavan.prodigy2L.helpers.InputCompleteHandler;
import com.fenvavan.prodigy2L.helpers.InputController;
import com.fenvavan.prodigy2L.helpers.InputFilterMinMax;
import com.fenvavan.prodigy2L.helpers.InputWatcher;
import com.fenvavan.prodigy2L.helpers.PasscodeTextWatcher;
import com.fenvavan.prodigy2L.views.CustomEditText;

import java.util.ArrayList;

/**
 * Window setup is spread over the lifecycle: onCreate picks a frameless theme, onCreateView wires
 * the views, onViewCreated and onStart adjust the window, and onResume sizes it and raises the
 * keypad.
 */
public class PasscodeChangeDialogFragment extends BaseDialogFragment
{
	private static final String LOG_TAG = "PasscodeChangeDialog";
	private static final String ACCEPTED_CHARS = "0123456789";

	/**
	 * Dialog size in density-independent units; onResume multiplies both values by the screen
	 * density to get pixels.
	 */
	public static final float PREFERRED_HEIGHT = 400;
	public static final float PREFERRED_WIDTH = 260;

	private static final int DISMISS_DELAY = 750;
	private static final float WIDTH_SCALE = 0.90f;

	private static final int ERROR_MESSAGE_DELAY = 250;
	private RelativeLayout fPasscodeChangeView;
	private InputController fCurrentPasscodeInputController;
	private InputController fNewPasscodeInputController;
	private InputController fNewPasscodeAgainInputController;
	private CustomEditText fExistingPasscodeText1;
	private CustomEditText fExistingPasscodeText2;
	private CustomEditText fExistingPasscodeText3;
	private CustomEditText fExistingPasscodeText4;
	private ImageView fExistingPasscodeStatus;
	private CustomEditText fNewPasscodeText1;
	private CustomEditText fNewPasscodeText2;
	private CustomEditText fNewPasscodeText3;
	private CustomEditText fNewPasscodeText4;
	private ImageView fNewPasscodeStatus;
	private CustomEditText fNewPasscodeAgainText1;
	private CustomEditText fNewPasscodeAgainText2;
	private CustomEditText fNewPasscodeAgainText3;
	private CustomEditText fNewPasscodeAgainText4;
	private ImageView fNewPasscodeAgainStatus;
	private Button fChangePasscodeButton;
	private ImageButton fCloseButton;
	private TextView fErrorMessageText;
	private int fEntryIndex;
	/**
	 * Holds each character of ACCEPTED_CHARS as a boxed Character; it is filled in onCreateView.
	 */
	private ArrayList<Character> fValidCharacters;
	/**
	 * Set by fNewPasscodeInputHandler when the second row completes and null until then, which is
	 * why the change button checks it for null before comparing.
	 */
	private String fNewPasscode;
	/**
	 * Set only when the third row matches fNewPasscode, and cleared to null on a mismatch.
	 */
	private String fConfirmedPasscode;
	/**
	 * Recomputed on every completed entry in the first row, so a later wrong entry revokes an
	 * earlier success.
	 */
	private boolean fCurrentPasscodeVerified;

	/**
	 * Passing fragArgs through setArguments lets the framework recreate the fragment with the same
	 * arguments.
	 */
	public static PasscodeChangeDialogFragment newInstance(final Bundle fragArgs)
	{
		PasscodeChangeDialogFragment frag = new PasscodeChangeDialogFragment();
		frag.setArguments(fragArgs);

		return ( frag );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// the style applies to the dialog, so it is set before the dialog is created
		setStyle( STYLE_NO_FRAME, android.R.style.Theme );
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState )
	{
		this.fPasscodeChangeView =
				(RelativeLayout) inflater.inflate(
						R.layout.fragment_passcode_change, container );

		// Each of the three rows gets its own controller; the four boxes are added in order 1 to
		// 4, each box is masked with AsteriskPasswordTransformationMethod and each box is given a
		// reference back to its row's controller.
		fCurrentPasscodeInputController = new InputController();
		fCurrentPasscodeInputController.setTransformationMethodInUse( true );

		this.fExistingPasscodeText1 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.existing_passcode_character_1 );
		this.fExistingPasscodeText1.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fCurrentPasscodeInputController.addView( this.fExistingPasscodeText1 );
		this.fExistingPasscodeText1.setInputController( fCurrentPasscodeInputController );

		this.fExistingPasscodeText2 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.existing_passcode_character_2 );
		this.fExistingPasscodeText2.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fCurrentPasscodeInputController.addView( this.fExistingPasscodeText2 );
		this.fExistingPasscodeText2.setInputController( fCurrentPasscodeInputController );

		this.fExistingPasscodeText3 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.existing_passcode_character_3 );
		this.fExistingPasscodeText3.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fCurrentPasscodeInputController.addView( this.fExistingPasscodeText3 );
		this.fExistingPasscodeText3.setInputController( fCurrentPasscodeInputController );

		this.fExistingPasscodeText4 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.existing_passcode_character_4 );
		this.fExistingPasscodeText4.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fCurrentPasscodeInputController.addView( this.fExistingPasscodeText4 );
		this.fExistingPasscodeText4.setInputController( fCurrentPasscodeInputController );

		this.fExistingPasscodeStatus =
				(ImageView) fPasscodeChangeView
						.findViewById( R.id.existing_passcode_status );

		// Same wiring as the first row, for the new passcode.
		fNewPasscodeInputController = new InputController();
		fNewPasscodeInputController.setTransformationMethodInUse( true );

		this.fNewPasscodeText1 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.new_passcode_character_1 );
		this.fNewPasscodeText1.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fNewPasscodeInputController.addView( this.fNewPasscodeText1 );
		this.fNewPasscodeText1.setInputController( fNewPasscodeInputController );

		this.fNewPasscodeText2 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.new_passcode_character_2 );
		this.fNewPasscodeText2.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fNewPasscodeInputController.addView( this.fNewPasscodeText2 );
		this.fNewPasscodeText2.setInputController( fNewPasscodeInputController );

		this.fNewPasscodeText3 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.new_passcode_character_3 );
		this.fNewPasscodeText3.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fNewPasscodeInputController.addView( this.fNewPasscodeText3 );
		this.fNewPasscodeText3.setInputController( fNewPasscodeInputController );

		this.fNewPasscodeText4 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.new_passcode_character_4 );
		this.fNewPasscodeText4.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fNewPasscodeInputController.addView( this.fNewPasscodeText4 );
		this.fNewPasscodeText4.setInputController( fNewPasscodeInputController );

		this.fNewPasscodeStatus =
				(ImageView) fPasscodeChangeView
						.findViewById( R.id.new_passcode_status );

		// Same wiring again, for the confirmation row.
		fNewPasscodeAgainInputController = new InputController();
		fNewPasscodeAgainInputController.setTransformationMethodInUse( true );

		this.fNewPasscodeAgainText1 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.new_passcode_again_character_1 );
		this.fNewPasscodeAgainText1.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fNewPasscodeAgainInputController.addView( this.fNewPasscodeAgainText1 );
		this.fNewPasscodeAgainText1.setInputController( fNewPasscodeAgainInputController );

		this.fNewPasscodeAgainText2 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.new_passcode_again_character_2 );
		this.fNewPasscodeAgainText2.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fNewPasscodeAgainInputController.addView( this.fNewPasscodeAgainText2 );
		this.fNewPasscodeAgainText2.setInputController( fNewPasscodeAgainInputController );

		this.fNewPasscodeAgainText3 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.new_passcode_again_character_3 );
		this.fNewPasscodeAgainText3.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fNewPasscodeAgainInputController.addView( this.fNewPasscodeAgainText3 );
		this.fNewPasscodeAgainText3.setInputController( fNewPasscodeAgainInputController );

		this.fNewPasscodeAgainText4 =
				(CustomEditText) fPasscodeChangeView
						.findViewById( R.id.new_passcode_again_character_4 );
		this.fNewPasscodeAgainText4.setTransformationMethod( new AsteriskPasswordTransformationMethod () );
		fNewPasscodeAgainInputController.addView( this.fNewPasscodeAgainText4 );
		this.fNewPasscodeAgainText4.setInputController( fNewPasscodeAgainInputController );

		this.fNewPasscodeAgainStatus =
				(ImageView) fPasscodeChangeView
						.findViewById( R.id.new_passcode_again_status );

		this.fCloseButton =
				(ImageButton) fPasscodeChangeView
						.findViewById( R.id.close_button );
		this.fChangePasscodeButton =
				(Button) fPasscodeChangeView
						.findViewById( R.id.change_passcode_button );
		this.fErrorMessageText =
				(TextView) fPasscodeChangeView
						.findViewById( R.id.error_message_text );

		// Builds the list from ACCEPTED_CHARS, one entry per digit, ten entries in all.
		this.fValidCharacters = new ArrayList<Character>();

		for ( int i = 0; i < ACCEPTED_CHARS.length(); i++ )
		{
			this.fValidCharacters.add( ACCEPTED_CHARS.charAt( i ) );
		}

		// initializeView uses the boxes, buttons and error text looked up above, so it has to run
		// after all the lookups.
		initializeView();

		// Gravity is set on the window's attribute object directly; onStart later pushes that
		// object back with setAttributes.
		getDialog().getWindow().getAttributes().gravity =
				Gravity.CENTER;

		// Focus starts in the first digit of the current passcode, and the soft input mode asks
		// for the keyboard to be visible when the window takes focus.
		fExistingPasscodeText1.requestFocus();
		getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );

		return ( fPasscodeChangeView );
	}

	protected void initializeView()
	{
		this.fCloseButton.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View view )
			{
				getDialog().dismiss();
			}

		} );

		addTouchDelegate( this.fCloseButton );
		this.fCloseButton.setOnTouchListener( buttonEffectTouchListener );
		this.fChangePasscodeButton.setOnTouchListener( buttonEffectTouchListener );
		this.fChangePasscodeButton.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View view )
			{
				// Saves only when all three steps succeeded. Example: current passcode verified,
				// new "1234" and confirmation "1234" saves; a confirmation of "1243" leaves
				// fConfirmedPasscode null, the equals fails and the error text is shown instead.
				// The null check covers a click before the second row ever completed.
				if ( fCurrentPasscodeVerified && fNewPasscode != null && fNewPasscode.equals( fConfirmedPasscode ) )
				{
					SharedPreferences settings = getActivity().getSharedPreferences( MainActivityBase.PREFS_FILE, Context.MODE_PRIVATE );
					SharedPreferences.Editor editor = settings.edit();
					editor.putString( MainActivityBase.SETTINGS_PASSCODE_KEY, fNewPasscode );
					// apply writes to disk in the background, so the dialog can close at once
					// while later reads through the same preferences already see the new value.
					editor.apply();

					getDialog().dismiss();
				}
				else
				{
					fErrorMessageText.setText( getResources().getString( R.string.err_invalid_passcode ) );
				}
			}

		} );

		// Starts with an empty error line; errors are later written by the change button or
		// through the watchers that receive this view.
		fErrorMessageText.setText( "" );

		// Within each row the filters are set from box 4 down to box 1; every box gets its own
		// InputFilterMinMax built with bounds 0 and 9.
		this.fExistingPasscodeText4.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );
		this.fExistingPasscodeText3.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );
		this.fExistingPasscodeText2.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );
		this.fExistingPasscodeText1.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );

		// One watcher serves all four boxes of a row, so it sees edits from any of them; it gets
		// the row's controller, the shared error text and the handler that receives the finished
		// entry.
		PasscodeTextWatcher watcher =
				new PasscodeTextWatcher( this, fCurrentPasscodeInputController, fErrorMessageText );
		watcher.setInputCompleteHandler( fCurrentPasscodeInputHandler );

		this.fExistingPasscodeText4.addTextChangedListener( watcher );
		this.fExistingPasscodeText3.addTextChangedListener( watcher );
		this.fExistingPasscodeText2.addTextChangedListener( watcher );
		this.fExistingPasscodeText1.addTextChangedListener( watcher );

		this.fNewPasscodeText4.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );
		this.fNewPasscodeText3.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );
		this.fNewPasscodeText2.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );
		this.fNewPasscodeText1.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );

		PasscodeTextWatcher newPasscodeWatcher =
				new PasscodeTextWatcher( this, fNewPasscodeInputController, fErrorMessageText );
		newPasscodeWatcher.setInputCompleteHandler( fNewPasscodeInputHandler );

		this.fNewPasscodeText4.addTextChangedListener( newPasscodeWatcher );
		this.fNewPasscodeText3.addTextChangedListener( newPasscodeWatcher );
		this.fNewPasscodeText2.addTextChangedListener( newPasscodeWatcher );
		this.fNewPasscodeText1.addTextChangedListener( newPasscodeWatcher );

		this.fNewPasscodeAgainText4.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );
		this.fNewPasscodeAgainText3.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );
		this.fNewPasscodeAgainText2.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );
		this.fNewPasscodeAgainText1.setFilters( new InputFilter[]
		{ new InputFilterMinMax( 0, 9 ) } );

		PasscodeTextWatcher newPasscodeAgainWatcher =
				new PasscodeTextWatcher( this, fNewPasscodeAgainInputController, fErrorMessageText );
		newPasscodeAgainWatcher.setInputCompleteHandler( fNewPasscodeAgainInputHandler );

		this.fNewPasscodeAgainText4.addTextChangedListener( newPasscodeAgainWatcher );
		this.fNewPasscodeAgainText3.addTextChangedListener( newPasscodeAgainWatcher );
		this.fNewPasscodeAgainText2.addTextChangedListener( newPasscodeAgainWatcher );
		this.fNewPasscodeAgainText1.addTextChangedListener( newPasscodeAgainWatcher );
	}

	/**
	 * Compares the first row's entry with the passcode stored under SETTINGS_PASSCODE_KEY, reread
	 * from preferences on each call. On a match, focus jumps to the new-passcode row, the first
	 * status turns into a check and the second row's pointer icon appears. On a mismatch, the
	 * watcher is reset so the row can be retyped, and the status stays a pointer. Example: stored
	 * "4321" with entry "4321" verifies, while "4312" resets the row.
	 */
	private InputCompleteHandler fCurrentPasscodeInputHandler = new InputCompleteHandler()
	{

		@Override
		public void handleCompleteInput( InputWatcher watcher, String input )
		{
			SharedPreferences settings =
					getActivity().getSharedPreferences(
							MainActivityBase.PREFS_FILE, Context.MODE_PRIVATE );
			String currentPasscode =
					settings.getString( MainActivityBase.SETTINGS_PASSCODE_KEY, "" );

			fCurrentPasscodeVerified = TextUtils.equals( currentPasscode, input );
			if ( fCurrentPasscodeVerified )
			{
				fNewPasscodeText1.requestFocus();

				fExistingPasscodeStatus
						.setBackgroundResource( R.drawable.ic_check_circle_green_a700_24dp );
				fNewPasscodeStatus
						.setBackgroundResource( R.drawable.ic_chevron_left_green_a700_24dp );
				fNewPasscodeStatus.setVisibility( View.VISIBLE );
			}
			else
			{
				watcher.reset();

				fExistingPasscodeStatus
						.setBackgroundResource( R.drawable.ic_chevron_left_green_a700_24dp );
			}
		}

	};

	/**
	 * Accepts any completed new entry without checks, stores it, marks the row done and moves
	 * focus and the pointer icon to the confirmation row. Completing this row again replaces
	 * fNewPasscode, and the change button then compares against the replacement.
	 */
	private InputCompleteHandler fNewPasscodeInputHandler = new InputCompleteHandler()
	{

		@Override
		public void handleCompleteInput( InputWatcher watcher, String input )
		{
			fNewPasscode = input;

			fNewPasscodeStatus
					.setBackgroundResource( R.drawable.ic_check_circle_green_a700_24dp );

			fNewPasscodeAgainText1.requestFocus();

			fNewPasscodeAgainStatus
					.setBackgroundResource( R.drawable.ic_chevron_left_green_a700_24dp );
			fNewPasscodeAgainStatus.setVisibility( View.VISIBLE );
		}

	};

	/**
	 * Confirms only when the third row equals fNewPasscode. On a match it remembers the entry,
	 * enables the change button and shows a check. On a mismatch it clears the confirmation,
	 * resets the row for retyping, restores the pointer and disables the button. Example: new
	 * "1234" with a confirmation of "1234" enables the button, and "1243" disables it.
	 */
	private InputCompleteHandler fNewPasscodeAgainInputHandler = new InputCompleteHandler()
	{

		@Override
		public void handleCompleteInput( InputWatcher watcher, String input )
		{
			if ( TextUtils.equals( fNewPasscode, input ) )
			{
				fConfirmedPasscode = input;
				fChangePasscodeButton.setEnabled( true );

				fNewPasscodeAgainStatus
						.setBackgroundResource( R.drawable.ic_check_circle_green_a700_24dp );
				fNewPasscodeAgainStatus.setVisibility( View.VISIBLE );
				fChangePasscodeButton.setEnabled( true );
			}
			else
			{
				fConfirmedPasscode = null;
				watcher.reset();

				fNewPasscodeAgainStatus
						.setBackgroundResource( R.drawable.ic_chevron_left_green_a700_24dp );
				fChangePasscodeButton.setEnabled( false );
			}
		}

	};

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		Dialog dialog = this.getDialog();

		// The transparent background lets the layout draw its own shape, and touches outside the
		// dialog do not close it.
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
		// A dim amount of 0.90 darkens what lies behind the dialog almost fully; FLAG_DIM_BEHIND
		// is what makes dimAmount take effect, and setAttributes pushes the changed params back to
		// the window.
		final float dimLevel = 0.90f;
		params.dimAmount = dimLevel;
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes( params );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Converts the dp sizes to pixels, rounding to nearest by adding 0.5 before truncation: at
		// density 2.0 the window is 520 x 800 px, and at 1.5 it is 390 x 600 (390.5 and 600.5
		// truncated).
		final float scale =
				getActivity().getResources().getDisplayMetrics().density;
		// Setting fixed width and height below
		getDialog().getWindow().setLayout( (int) ( PREFERRED_WIDTH * scale + 0.5f ),
				(int) ( PREFERRED_HEIGHT * scale + 0.5f ) );
		InputMethodManager inputMgr =
				(InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
		// Toggles the soft keyboard on each resume, with SHOW_FORCED as the show flag.
		inputMgr.toggleSoftInput( InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY );

		fCurrentPasscodeInputController.setInitialFocusStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	 /**
	  * Masks each box's text with asterisks instead of the platform's default password dot; as an
	  * inner class, each instance is tied to this fragment.
	  */
	 public class AsteriskPasswordTransformationMethod extends
		 PasswordTransformationMethod {
		    @Override
		    public CharSequence getTransformation (CharSequence source, View view) {
		        return new PasswordCharSequence(source);
		    }

		    /**
		     * Wraps the real text by reference: length follows the source, so one asterisk is
		     * drawn per typed character, while subSequence returns the source's own characters.
		     */
		    private class PasswordCharSequence implements CharSequence {
		        private CharSequence mSource;
		        public PasswordCharSequence (CharSequence source) {
		            mSource = source; // Store char sequence
		        }
		        @Override
		        public int length () {
		            return mSource.length(); // Return default
		        }
		        @Override
		        public CharSequence subSequence (int start, int end) {
		            return mSource.subSequence(start, end); // Return default
		        }

			    @Override
			    public char charAt (int index)
			    {
				    return ( '*' ); // Mask every character
			    }
		    }
	    }
}
