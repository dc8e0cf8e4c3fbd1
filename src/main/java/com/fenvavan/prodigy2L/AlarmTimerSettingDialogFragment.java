/*
 * Shows a frameless, centered, dimmed dialog where the user picks an alarm time of day on three
 * wheels (hour, minute, AM/PM). The wheels start at the last setting saved in shared preferences,
 * stored as minutes past midnight. Set turns the wheels back into minutes past midnight and passes
 * them to the hosting activity's setAlarmTimer, while Stop calls clearAlarmTimer; Set, Stop and
 * Close all dismiss the dialog. If the activity's alarm timer is active, the message text shows
 * roughly how long remains. Every handler casts getActivity() to MainActivityBase, so the host
 * must be one.
 */
package com.fenvavan.prodigy2L;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Arrays;

public class AlarmTimerSettingDialogFragment extends BaseDialogFragment
{
	private LinearLayout fTimerSettingView;
	private WheelPicker fHourPicker;
	private WheelPicker fMinutePicker;
	private WheelPicker fAmPmPicker;
	
	private TextView fMessageText;
	
	private Button fSetTimerButton;
	private Button fStopTimerButton;
	private ImageButton fCloseButton;
	  
	private static final String LOG_TAG = "AlarmTimerDialog";

	private static final String HOUR_MINUTE_SEPARATOR = ":";
	
	/**
	 * Dialog size in dp; onResume converts these to pixels for the window layout.
	 */
	public static final float PREFERRED_HEIGHT = 280.0f;
	public static final float PREFERRED_WIDTH = 250.0f;
	private static final String VALID_TIME_REGEX = "([01]?[0-2]):[0-5][0-9]";	
    
	
	/**
	 * Arguments go through setArguments so the platform can restore them when it recreates the
	 * fragment.
	 */
	public static AlarmTimerSettingDialogFragment newInstance (
			Bundle				arguments )
	{
		AlarmTimerSettingDialogFragment fragment = new AlarmTimerSettingDialogFragment();
      
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// the style applies to the dialog, so it is set before the dialog is created
		setStyle(STYLE_NO_FRAME, android.R.style.Theme);
	}

  @Override
  public View onCreateView (
      LayoutInflater    inflater,
      ViewGroup         container,
      Bundle            savedInstanceState )
  {
       fTimerSettingView = (LinearLayout) inflater.inflate(R.layout.fragment_alarm_timer_setting, container);
      
       fHourPicker = (WheelPicker)fTimerSettingView.findViewById(R.id.hour_picker);
       fMinutePicker = (WheelPicker)fTimerSettingView.findViewById(R.id.minute_picker);
       fAmPmPicker = (WheelPicker)fTimerSettingView.findViewById(R.id.am_pm_picker);
    
       fMessageText = (TextView) fTimerSettingView.findViewById(R.id.message_text);
       
       fCloseButton = (ImageButton) fTimerSettingView.findViewById(R.id.close_button);
       fSetTimerButton = (Button) fTimerSettingView.findViewById(R.id.set_timer_button);
       fStopTimerButton = (Button) fTimerSettingView.findViewById(R.id.stop_timer_button); 
       
       initializeView();
       
    	// Touches outside the dialog do not dismiss it; only Close, Set or Stop do.
    	getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;
    	getDialog().setCanceledOnTouchOutside(false);
 	      
       return fTimerSettingView;
  }
    
   	/**
   	 * Must run after onCreateView has looked up the view fields, because it fills the pickers and
   	 * wires the buttons through them.
   	 */
   	protected void initializeView ()
    	{
   	    SharedPreferences 	preferences;
   	    int 				lastAlarmTimerSetting;
   		int 				hour, minute;
   		int					amPm;
   		ArrayList<String> 	minuteValues;
      
   		preferences = getActivity().getSharedPreferences(MainActivityBase.PREFS_FILE, Context.MODE_PRIVATE);
   		// Stored setting is in minutes past midnight.
   		lastAlarmTimerSetting = preferences.getInt(MainActivityBase.LAST_ALARM_TIMER_SETTING, 0);
   		
   	    hour = 0;
   	    minute = 0;
   	    amPm = 0;
   	    // A stored 0 or a missing key leaves midnight (12 AM) selected. Example: 810 gives hour
   	    // 13, minute 30, PM.
   	    if (lastAlarmTimerSetting > 0)
        {
   	        hour = lastAlarmTimerSetting / 60;
   	        minute = lastAlarmTimerSetting - (hour * 60);
      
   	        amPm = lastAlarmTimerSetting < 720 ? 0 : 1;
        }
   	    
		String[] hourValues = new String[]{"12","1","2","3","4","5","6","7","8","9","10","11"};
   		fHourPicker.setData(Arrays.asList(hourValues));
   		
   	  // Position 0 holds "12", so hour % 12 lands on the right label: hour 13 picks position 1
   	  // ("1"), and hours 0 and 12 both pick "12", with the AM/PM wheel telling them apart.
   	  fHourPicker.setSelectedItemPosition((hour % 12));
      
   	  minuteValues = new ArrayList<String>();
   	  // Labels run from 00 to 59, so each position equals its minute value.
   	  for (int i = 0; i < 60; i ++) minuteValues.add(String.format("%1$02d", i));
   	  fMinutePicker.setData(minuteValues);
   	  fMinutePicker.setSelectedItemPosition(minute);

   	  String am_pm[] = {"AM", "PM"};
   	  fAmPmPicker.setData(Arrays.asList(am_pm));
   	  fAmPmPicker.setSelectedItemPosition(amPm);
   	  
   	  fCloseButton.setOnClickListener(
   				new View.OnClickListener()
   				{
   					@Override
   	  	      		public void onClick(View aView)
   	  			  {
   	  			  	getDialog().dismiss();
   	  			  }
   				});
   	  fCloseButton.setOnTouchListener(buttonEffectTouchListener);
   	  addTouchDelegate(fCloseButton);
   	  
   	  fSetTimerButton.setOnClickListener(
     				new View.OnClickListener()
     				{
     					@Override
     	  	      		public void onClick(View aView)
     	  			  {   	 
     	  			  	// This reverses the preselection mapping. 12 PM is position 0 plus 12,
     	  			  	// giving 720; 1:30 PM gives (1 + 12) * 60 + 30 = 810; 12:05 AM gives 5.
     	  			  	int  intAmPm = (fAmPmPicker.getCurrentItemPosition() == 0 ? 0 : 12);
     	  			  	int  minuteSetting = ((fHourPicker.getCurrentItemPosition() + intAmPm) * 60) + fMinutePicker.getCurrentItemPosition();
     	  			  	((MainActivityBase)getActivity()).setAlarmTimer(minuteSetting);
     	  			  	getDialog().dismiss();
     	  			  }
     				});
   	  fSetTimerButton.setOnTouchListener(buttonEffectTouchListener);
   	 
   	  fStopTimerButton.setOnClickListener(
     				new View.OnClickListener()
     				{
     					@Override
     	  	      		public void onClick(View aView)
     	  			  {   	 
     	  					((MainActivityBase)getActivity()).clearAlarmTimer();
     	  					getDialog().dismiss();
     	  				}
     				});
     	  
   	  fStopTimerButton.setOnTouchListener(buttonEffectTouchListener);
      
      RichCountDownTimer alarmTimer = ((MainActivityBase)getActivity()).getAlarmTimer();
      if ((alarmTimer != null) && alarmTimer.isActive())
      {
          int    hours;
          int    minutes;
          int    totalMinutes;
          
          // Remaining minutes are truncated, not rounded: 7,499,000 ms gives 124 minutes, shown as
          // about 2 hours, 4 minutes.
          totalMinutes = (int)(alarmTimer.getMillisecondsRemaining() / 60000L);
          hours = (totalMinutes / 60);
          minutes = totalMinutes - (hours * 60);
          
          StringBuilder   messageString = new StringBuilder("");

          // Under an hour only minutes appear, including 0 when less than a minute is left.
          if (hours > 0)
          {
              messageString.append("About ");
              messageString.append(String.valueOf(hours));
              messageString.append((1 == hours ? " hour, " : " hours, "));
              messageString.append(String.valueOf(minutes));
              messageString.append(" minutes until alarm fires");
          }
          else
          {
              messageString.append("About ");
              messageString.append(String.valueOf(minutes));
              messageString.append(" minutes until alarm fires");
          	
          }
          
          fMessageText.setText(messageString.toString());
      }
      
   	}

   	  
	@Override
	public void onViewCreated (
		View view,
		Bundle savedInstanceState)
	{ 
		super.onViewCreated( view, savedInstanceState );

		// Asks for no title bar and a transparent window background, so only the inflated layout
		// shows.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	}
    
  @Override
  public void onStart ()
  {
    super.onStart();

    Window  window;
    WindowManager.LayoutParams   params;

    window = getDialog().getWindow();
    params = window.getAttributes();
    // Dims the activity behind the dialog to 90 percent; dimAmount takes effect only with
    // FLAG_DIM_BEHIND set.
    params.dimAmount = 0.9F;
    params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    window.setAttributes(params);
  }
      
	@Override
	public void onResume() 
	{      
		super.onResume();
    
		float    dipScale;
		
		dipScale = getActivity().getResources().getDisplayMetrics().density;
    
		// Converts dp to pixels, adding 0.5 so the cast rounds instead of truncating: at density
		// 2.0 the window is 500 by 560 pixels.
		getDialog().getWindow().setLayout(
				(int)((PREFERRED_WIDTH * dipScale) + (float)0.5), 
				(int)((PREFERRED_HEIGHT * dipScale) + (float)0.5));
	}
      
		@Override
		public void onStop ()
		{
		    super.onStop();
		}
}
