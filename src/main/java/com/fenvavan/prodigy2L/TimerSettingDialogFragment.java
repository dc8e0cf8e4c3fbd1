/*
 * A sleep-timer dialog. Four one-digit fields collect HH:MM through a shared InputController and
 * TimerTextWatcher, and the completion handler turns a valid entry into fMinutes and enables Set.
 * Set passes the selected favorite position's index and fMinutes to the activity's
 * setPositionTimer. Stop sends the timer-cancel key code and clears the activity's timer. While
 * the activity's timer runs, the dialog shows the time left. The window is undecorated, centered,
 * dimmed behind and sized in dp on each resume.
 */
package com.fenvavan.prodigy2L;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvavan.prodigy2L.adapters.FavoritePositionSpinnerAdapter;
import com.fenvavan.prodigy2L.helpers.InputCompleteHandler;
import com.fenvavan.prodigy2L.helpers.InputController;
import com.fenvavan.prodigy2L.helpers.InputFilterMinMax;
import com.fenvavan.prodigy2L.helpers.InputWatcher;
import com.fenvavan.prodigy2L.helpers.TimerTextWatcher;
import com.fenvavan.prodigy2L.models.FavoritePosition;
import com.fenvavan.prodigy2L.views.CustomEditText;

/**
 * Sleep timer: after the chosen time the bed moves to the chosen favorite position.
 */
public class TimerSettingDialogFragment extends BaseDialogFragment
{
	private static final String LOG_TAG = "TimerSettingDialog";

	/**
	 * Sizes in dp, turned into pixels in onResume.
	 */
	public static final float PREFERRED_HEIGHT = 300.0f;
	public static final float PREFERRED_WIDTH = 250.0f;

	/**
	 * The array order is the digit order of the entry: hours tens, hours units, minutes tens,
	 * minutes units.
	 */
	private static final int[] TIME_DIGIT_IDS = new int[]{
			R.id.hour_digit_1, R.id.hour_digit_2, R.id.minute_digit_1, R.id.minute_digit_2 };

	private LinearLayout fTimerSettingView;
	private TimerTextWatcher fTimeWatcher;
	private Spinner fPositionSpinner;
	private TextView fMessageText;
	private TextView fErrorMessageText;
	private Button fSetTimerButton;
	private Button fStopTimerButton;
	private ImageButton fCloseButton;
	/**
	 * Set only by an accepted entry; four digits give at most 99 * 60 + 99 = 6039, well inside the
	 * range of short.
	 */
	private short fMinutes;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// the style applies to the dialog, so it is set before the dialog is created
		setStyle(STYLE_NO_FRAME, android.R.style.Theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fTimerSettingView = (LinearLayout) inflater.inflate(R.layout.fragment_timer_setting, container);

		fPositionSpinner = (Spinner) fTimerSettingView.findViewById(R.id.position_spinner);
		fMessageText = (TextView) fTimerSettingView.findViewById(R.id.message_text);
		fErrorMessageText = (TextView) fTimerSettingView.findViewById(R.id.error_message_text);
		fCloseButton = (ImageButton) fTimerSettingView.findViewById(R.id.close_button);
		fSetTimerButton = (Button) fTimerSettingView.findViewById(R.id.set_timer_button);
		fStopTimerButton = (Button) fTimerSettingView.findViewById(R.id.stop_timer_button);

		initializeView();

		getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;
		// A tap outside does not close the dialog.
		getDialog().setCanceledOnTouchOutside(false);

		return fTimerSettingView;
	}

	protected void initializeView()
	{
		// HH:MM as four one-digit fields
		InputController timeInputController = new InputController();
		// One watcher is shared by all four fields, so it sees the whole entry and calls
		// fTimeInputHandler once the entry is complete.
		fTimeWatcher = new TimerTextWatcher(fTimeInputHandler, timeInputController, fSetTimerButton,
				fErrorMessageText, new StringBuilder());
		for (int id : TIME_DIGIT_IDS)
		{
			CustomEditText digit = (CustomEditText) fTimerSettingView.findViewById(id);
			// Each field accepts only a single digit from 0 to 9.
			digit.setFilters(new InputFilter[]{ new InputFilterMinMax(0, 9) });
			timeInputController.addView(digit);
			digit.setInputController(timeInputController);
			digit.addTextChangedListener(fTimeWatcher);
		}
		// Set stays off until the handler accepts a complete time.
		fSetTimerButton.setEnabled(false);

		MainActivityBase activity = (MainActivityBase) getActivity();
		fPositionSpinner.setAdapter(new FavoritePositionSpinnerAdapter(activity, R.layout.item_spinner_dropdown,
				activity.getBedInContext().getFavoritePositions()));

		fCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getDialog().dismiss();
			}
		});
		fCloseButton.setOnTouchListener(buttonEffectTouchListener);
		addTouchDelegate(fCloseButton);

		fSetTimerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The spinner lists the bed's favorite positions, so the selected item is a
				// FavoritePosition.
				FavoritePosition position = (FavoritePosition) fPositionSpinner.getSelectedItem();
				((MainActivityBase) getActivity()).setPositionTimer(position.getIndex(), fMinutes);
				getDialog().dismiss();
			}
		});
		fSetTimerButton.setOnTouchListener(buttonEffectTouchListener);

		fStopTimerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((MainActivityBase) getActivity()).sendSpecialKeyCode(FurniBusProtocol.TIMER_CANCEL, 10);
				((MainActivityBase) getActivity()).clearPositionTimer();
				getDialog().dismiss();
			}
		});
		fStopTimerButton.setOnTouchListener(buttonEffectTouchListener);

		// There may be no timer yet, and isActive stays false until the timer's first tick.
		RichCountDownTimer positionTimer = activity.getPositionTimer();
		if ((positionTimer != null) && positionTimer.isActive())
		{
			// Integer division drops the seconds: 5,430,000 ms gives 90 minutes, shown as "About 1
			// hour, 30 minutes ..."; 2,700,000 ms gives 45 and the shorter message.
			int totalMinutes = (int) (positionTimer.getMillisecondsRemaining() / 60000L);
			int hours = totalMinutes / 60;
			fMessageText.setText(hours > 0
					? String.format("About %d %s, %d minutes until the timer ends", hours, (1 == hours ? "hour" : "hours"), totalMinutes % 60)
					: String.format("About %d minutes until the timer ends", totalMinutes));
		}
	}

	// a complete HH:MM is taken when it is a time of day, else the fields start again
	private InputCompleteHandler fTimeInputHandler = new InputCompleteHandler()
	{
		@Override
		public void handleCompleteInput(InputWatcher watcher, String input)
		{
			// The entry is four digits, hours then minutes; "0130" becomes "01:30" for the check,
			// and 1 * 60 + 30 = 90 minutes.
			String time = input.substring(0, 2) + ":" + input.substring(2);
			// fTimeWatcher is set in initializeView, which runs before any entry can be completed.
			if (fTimeWatcher.inputIsComplete(time))
			{
				fMinutes = (short) (Integer.parseInt(input.substring(0, 2)) * 60 + Integer.parseInt(input.substring(2)));
				fSetTimerButton.setEnabled(true);
			}
			else
			{
				// A rejected entry clears the fields, shows the error and turns Set off again.
				watcher.reset();
				fErrorMessageText.setText(R.string.error_invalid_time);
				fSetTimerButton.setEnabled(false);
			}
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	}

	@Override
	public void onStart()
	{
		super.onStart();

		// After super.onStart the dialog is showing, so its window takes the new attributes; the
		// dim flag darkens what lies behind it at 0.9.
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.9F;
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(params);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		float dipScale = getActivity().getResources().getDisplayMetrics().density;

		// Adding 0.5 rounds to the nearest pixel: at density 1.5, 250 dp gives 375.5, so 375 px
		// wide, and 300 dp gives 450 px high.
		getDialog().getWindow().setLayout(
				(int) ((PREFERRED_WIDTH * dipScale) + 0.5f),
				(int) ((PREFERRED_HEIGHT * dipScale) + 0.5f));
	}
}
