/*
 * Base Android activity for a Bluetooth bed remote: it turns touches and slider moves on tagged
 * layout views into key codes, sends them through an output thread, and turns the controller's
 * feedback bytes back into LED and segment drawable levels. ViewSettings reads each view's tag to
 * register key codes, masks and wave elements. onTouch and onProgressChanged feed fActiveCommands
 * and the OutputThread created by startBluetoothCommunications. HsBtCallback decodes feedback into
 * updateLEDandSegStatus, which redraws on the UI thread through setLED and setStatus. Beds, timers
 * and settings persist in one SharedPreferences file, and dialogs are created by class name
 * through reflection. onCreate must run before initViews, since it creates the view lists that
 * ViewSettings fills.
 */
package com.fenvavan.prodigy2L;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvavan.prodigy2L.messages.PositionSelectedMessage;
import com.fenvavan.prodigy2L.messages.PositionSetMessage;
import com.fenvavan.prodigy2L.models.Bed;
import com.fenvavan.prodigy2L.models.FavoritePosition;
import com.fenvavan.prodigy2L.views.PdfDialogFragment;
import com.fenvavan.prodigy2L.views.VerticalSeekBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class MainActivityBase extends AppCompatActivity implements IUIActivity{
    
	private static final String LOG_TAG = "MainActivityBase";

	/**
	 * Used as the SharedPreferences key under which saveBed stores the selected bed's id.
	 */
	public static final String SELECTED_BED_NAME = "UNSET";




    /**
     * SharedPreferences key of a string set in which each entry is one Bed serialized to JSON.
     */
    public static final String KNOWN_BEDS_KEY = "KNOWN_BEDS";

    public static final String REFERENCE_MANUAL_NAME = "Prodigy2pt0+Lumbar OM eng.pdf";

    /**
     * Application package name, captured in onCreate and used as the prefix when dialog classes
     * are looked up by name.
     */
    private static String PACKAGE_NAME = "";

    // Tags for creating and allowing access to dialog fragments
    private static final String BSDF_TAG = "BedSelectorDialogFragment";
    /**
     * Each tag is also the simple class name that showAppSpecificDialogWithBundle instantiates, so
     * renaming a dialog class means changing its tag here.
     */
    private static final String CDDF_TAG = "ConnectDeviceDialogFragment";
    private static final String PCEF_TAG = "PasscodeEntryDialogFragment";
    private static final String PCDF_TAG = "PasscodeChangeDialogFragment";
    private static final String SDF_TAG = "SettingsDialogFragment";
    private static final String TSDF_TAG = "TimerSettingDialogFragment";
    private static final String ATSDF_TAG = "AlarmTimerSettingDialogFragment";
    private static final String FPDF_TAG = "FavoritePositionsDialogFragment";
    private static final String FPEDF_TAG = "FavoritePositionEditDialogFragment";
    private static final String PDF_TAG = "PdfDialogFragment";

    // Bundle keys for favorite positions
    public static final String BUNDLE_KEY_FAVORITE_INDEX = "FAVORITE_INDEX";
    public static final String BUNDLE_KEY_FAVORITE_LABEL = "FAVORITE_LABEL";

    public static final int POSITION_EDITING_CANCELED = -1;

    private int currentKeyCode;
    /**
     * Key codes currently held by touch or by the slider; onProgressChanged ORs every member into
     * one combined code.
     */
    Set<Integer> fActiveCommands;
    public static final long m_nHsLEDcodeMask = 0xfffffffffffffdffL ;     //  Mask to clear one LED status bit

	protected Vibrator v;

	protected CheckBox toggleVibrate;
	protected Boolean wavePressed = false;
	protected Boolean massageOn = true;
	/**
	 * Last decoded LED bit field; setLED masks it per view.
	 */
	protected int ledCode = 0;
	/**
	 * Last segment code; setStatus masks it per status view and uses it to decide wave handling.
	 */
	protected int segCode = 255;
	protected int status = -1;
	/**
	 * Index of the wave element shown in its alternate form; -1 means none, and the first wave
	 * press advances it to 0.
	 */
	protected int waveIdx = -1;


	public static final float NORMAL_MODE_ALPHA = 1.0f ;
	public static final float EDIT_MODE_ALPHA = 0.4f ;
	/**
	 * Both flags start true, so the first feedback triggers a redraw even when the codes equal
	 * their initial values.
	 */
	boolean ledCodeChanged = true;
	boolean segCodeChanged = true;



	protected HsBtCallback btCallback = null;
	private BluetoothIO bIO;
	private FurniBusProtocol FBP;
	protected Thread ioTaskThread;
	protected OutputThread ioTask;
	protected Communication btCon;
	
	protected EventBus fEventBus;
    
    public static final float BUTTON_UNDEPRESSED_ALPHA = 1;
    public static final float BUTTON_DEPRESSED_ALPHA = .6f;
    
    // The fragments we use in this activity
    protected static final String POSITION_TAG = "tab_position";
    protected static final String MASSAGE_TAG = "tab_massage";

    /**
     * Views whose tag carried ledMask, filled by ViewSettings during initViews.
     */
    ArrayList<View> ledViews;
    ArrayList<View> statusViews;

    /**
     * Maps a group name such as "wave" to a list of two-element View arrays: slot 0 holds the
     * normal view and slot 1 the alternate view for that index.
     */
    Dictionary <String, ArrayList> multiElementStatusViews;

    private RichCountDownTimer fPositionTimer, fAlarmTimer;

    public static final String INTENT_BLUETOOTH_DEVICE_SELECTED = "com.fenvavan.prodigy2L.bluetoothDeviceSelected";
	public static final String INTENT_BLUETOOTH_DEVICE_CONNECTED = "com.fenvavan.prodigyL2.bluetoothDeviceConnected";
	public static final String PREFS_FILE = "LPPrefsFile";    
	private static final String FIRST_RUN_KEY = "FIRST_RUN";
    public static final String SETTINGS_PASSCODE_KEY = "SETTINGS_PASSCODE";
    public static final String UI_MODE_KEY = "UI_MODE";
    public static final String UI_MODE_PRESS_AND_HOLD = "PRESS_AND_HOLD";
    public static final String UI_MODE_PRESS_AND_RELEASE = "PRESS_AND_RELEASE";
    public static final String CHILD_LOCK_KEY = "CHILD_LOCK";
    public static final String SELECTED_BED_ID = "SELECTED_BED_ID";
    public static final String DEFAULT_BED_NAME = "UNSET";
    public static final String SELECTED_MAC_KEY = "SELECTED_MAC";
    public static final String SELECTED_POSITION_KEY = "SELECTED_POSITION";
    public static final String MASSAGE_SETTING_KEY = "MASSAGE_SETTING";
    public static final String DEFAULT_CONTROLLER_NAME = "LP Bed Control";
    protected Bed fBedInContext;
    public static final String LAST_ALARM_TIMER_SETTING = "LAST_ALARM_TIMER_SETTING";
    public static final String LAST_POSITION_TIMER_SETTING = "LAST_POSITION_TIMER_SETTING";

    /**
     * Four fixed preference keys for favorite positions; the PREFS_KEY_* constants below are
     * aliases for the entries of this array.
     */
    public static final String[] FAVORITE_POSITION_PREFS_KEYS = new String[]{
            "FAVORITE_POSITION_1",
            "FAVORITE_POSITION_2",
            "FAVORITE_POSITION_3",
            "FAVORITE_POSITION_4"
    };

    public static final String PREFS_KEY_FAVORITE_POS_1 = FAVORITE_POSITION_PREFS_KEYS[0];
    public static final String PREFS_KEY_FAVORITE_POS_2 = FAVORITE_POSITION_PREFS_KEYS[1];
    public static final String PREFS_KEY_FAVORITE_POS_3 = FAVORITE_POSITION_PREFS_KEYS[2];
    public static final String PREFS_KEY_FAVORITE_POS_4 = FAVORITE_POSITION_PREFS_KEYS[3];

    /**
     * Cache of known beds; getKnownBeds creates it lazily and merges stored beds into it on every
     * call.
     */
    protected Set<Bed> fKnownBeds;

    // Settings for taking action on touch events
    protected class ViewSettings implements View.OnTouchListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
        /**
         * Set by a "noResize" tag token; nothing else in this class reads it.
         */
        public boolean noResize = false;

        public int flipTarget = -1;

    	public int showTarget = -1;
    	public String otherButton = null;

        /**
         * Parsed from "key<number>" with Long.decode, so hex such as "key0x1000" works; the cast
         * keeps only the low 32 bits.
         */
        public int keyCode = 0;

    	/**
    	 * Parsed from "ledMask<number>"; setLED ANDs it with the LED code to get this view's
    	 * drawable level.
    	 */
    	public int ledMask;
    	
    	public int statusMask;
    	
    	/**
    	 * The four slider fields come from a tag of the form
    	 * slider;upThreshold;upKeyCode;downThreshold;downKeyCode.
    	 */
    	public int upThreshold = 0;

        public int upKeyCode = 0;

        public int downThreshold = 0;

        public int downKeyCode = 0;

        public int currentSliderKeyCode = 0;

        /**
         * The tag is split on ";" and each token is matched by prefix, for example
         * "key0x0004;ledMask0x0004;noResize". Tokens that start with key, flip, show or other make
         * this object the view's touch listener, and ledMask and statusMask add the view to the
         * activity's ledViews and statusViews lists.
         */
        public ViewSettings(View view){
        	Object tag = view.getTag();
        	if(tag != null) {
        		// These settings passed in via xml tag: noResize;key0x000;flip1;show2;
    			String[] tmp = tag.toString().split(";");
                for(int i = 0; i < tmp.length; ++i){
    				if (tmp[i].startsWith("key")){
                        this.keyCode = (int) Long.decode(tmp[i].substring(3)).longValue();
                        view.setOnTouchListener(this);
                    }
    				if (tmp[i].startsWith("flip")){
    					this.flipTarget = Integer.decode(tmp[i].substring(4));
    					view.setOnTouchListener(this);
    				}
    				if (tmp[i].startsWith("show")){
    					this.showTarget = Integer.decode(tmp[i].substring(4));
    					view.setOnTouchListener(this);
    				}
    				if (tmp[i].startsWith("ledMask")) {
    					this.ledMask = (int) Long.decode(tmp[i].substring(7)).longValue();
    					MainActivityBase.this.ledViews.add(view);
    				}
    				if (tmp[i].startsWith("statusMask")){
    					this.statusMask = Integer.decode(tmp[i].substring(10));
    					MainActivityBase.this.statusViews.add(view);
    				}
    				if (tmp[i].startsWith("noResize")){
    					this.noResize = true;
    				}
    				if (tmp[i].startsWith("other")) {
    					this.otherButton = tmp[i].substring(5);
    					view.setOnTouchListener(this);
    				}
    				//slider;upThreshold;upKeycode;downThreshold;downKeyCode
    				if (tmp[i].startsWith("slider")) {
                        // The slider values are read from fixed positions 1 to 4 of the split tag
                        // rather than relative to i, so "slider" must be the first token; the loop
                        // stops here.
                        this.upThreshold = Integer.decode(tmp[1]);
                        this.upKeyCode = (int) Long.decode(tmp[2]).longValue();
                        this.downThreshold = Integer.decode(tmp[3]);
                        this.downKeyCode = (int) Long.decode(tmp[4]).longValue();
                        ((VerticalSeekBar)view).setOnSeekBarChangeListener(this);
                        break;
    				}

                    if (tmp[i].startsWith("multiElementStatus"))
                    {
                        // A multiElementStatus tag must have exactly four tokens:
                        // multiElementStatus;groupKey;index;alternate. Any other count ends
                        // parsing without registering the view.
                        if(4 != tmp.length)
                        {
                            break;
                        }

                        String key = tmp[1];
                        int index = Integer.parseInt(tmp[2]);
                        boolean alternate = Boolean.parseBoolean(tmp[3]);

                        ArrayList entryList = multiElementStatusViews.get(key);

                        if(entryList == null)
                        {
                            entryList = new ArrayList();
                            multiElementStatusViews.put(key, entryList);
                        }

                        View[] entryArray;
                        // ArrayList.add(index, …) throws when index exceeds the current size, so a
                        // group's indexes must be registered in order 0, 1, 2, and so on;
                        // initViews catches and logs that exception.
                        if((index + 1) > entryList.size())
                        {
                            entryArray = new View[]{null, null};
                            entryList.add(index, entryArray);
                        }
                        else
                        {
                            entryArray = (View[])entryList.get(index);
                        }

                        // alternate=true fills slot 1, alternate=false fills slot 0, so one index
                        // pairs two views that setStatus swaps between.
                        if(alternate)
                        {
                            entryArray[1] = view;
                        }
                        else
                        {
                            entryArray[0] = view;
                        }
                    }
    			}
    		}
        }

		/**
		 * Returns false in every case so the touch still reaches the view's own handling; before
		 * the output thread exists it also skips the alpha change and vibration.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {
            int action = MotionEventCompat.getActionMasked(event);
			if (ioTask == null || ioTaskThread == null) {
				return false;
			}

			// Called for every action, down, move and up alike, before the key handling below.
			if(otherButton != null) {
				otherButtonTouched(otherButton, event);
			}
            
			if (action == MotionEvent.ACTION_DOWN) {
                view.setAlpha(BUTTON_DEPRESSED_ALPHA);
                view.invalidate();
                // Pressing the key with this code sets wavePressed, which setStatus consumes to
                // advance waveIdx; pressing the massage power key clears massageOn, which makes
                // setStatus reset every wave element.
                if (keyCode == 268435456) wavePressed = true;
                if (keyCode == FurniBusProtocol.FBP_KEYCODE_MASSAGE_POWER) massageOn = false;
                // The key goes into both the output thread's buffer and fActiveCommands, so a
                // slider move made while the button is held ORs it into the combined code.
                ioTask.addKey(keyCode);
                fActiveCommands.add(keyCode);

                Log.d("VerticalSeekBar", String.format("onTouch(down)         activeCommands.size: %d",   fActiveCommands.size()));

                // Each change to the key buffer in this class is followed by interrupting
                // ioTaskThread.
                ioTaskThread.interrupt();

                vibrate(30);
			}
			// Cancel is handled like up, so a gesture taken over by a parent view still removes
			// the key and restores the alpha.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
                view.setAlpha(BUTTON_UNDEPRESSED_ALPHA);
                view.invalidate();
                ioTask.removeKey(keyCode);
                fActiveCommands.remove(keyCode);

                Log.d("VerticalSeekBar", String.format("onTouch(up)         activeCommands.size: %d",   fActiveCommands.size()));

                ioTaskThread.interrupt();
			}

            return false;
		}

        /**
         * The progress picks one of three bands. For example, with upThreshold 30 and
         * downThreshold 70, progress 80 holds downKeyCode, progress 20 holds upKeyCode, and
         * progress 50 holds neither.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            boolean fUseSlider = true;

            Log.d("VerticalSeekBar", String.format("progress: %d downThreshold:%d  upThreshold:%d activeCommands.size: %d",   progress,  downThreshold, upThreshold, fActiveCommands.size() ));
            if (ioTask == null || ioTaskThread == null) {
                Log.d("VerticalSeekBar", "ioTask  || ioTaskThread  is NULL");

                return;
            }

            //  slider movement
            if (progress >= downThreshold) {
                fActiveCommands.add(downKeyCode);
                fActiveCommands.remove(upKeyCode);
                Log.d("VerticalSeekBar", String.format("onProgressChanged add %d remove %d", downKeyCode, upKeyCode));
            }
            else if (progress <= upThreshold) {
                fActiveCommands.add(upKeyCode);
                fActiveCommands.remove(downKeyCode);
                Log.d("VerticalSeekBar", String.format("onProgressChanged add %d remove %d ", upKeyCode, downKeyCode));
            }
            else {
                fActiveCommands.remove(downKeyCode);
                fActiveCommands.remove(upKeyCode);
                Log.d("VerticalSeekBar", String.format("onProgressChanged remove %d remove %d ", upKeyCode, downKeyCode));
            }

            // An empty set leaves code 0 and skips the packet reset below, so releasing everything
            // only clears the buffer.
            if (fActiveCommands.isEmpty()) {
                currentSliderKeyCode = 0;
                fUseSlider = false;
            } else {
                // combine all active commands into one key code
                int cumlativeKeyCode = 0;
                Iterator<Integer> iterator = fActiveCommands.iterator();
                // Key codes are bit flags, so OR combines them; for example, held codes 0x1 and
                // 0x4 give 0x5.
                while (iterator.hasNext()) {
                    int nextVal = iterator.next();

                    cumlativeKeyCode = cumlativeKeyCode | nextVal;
                }
                currentSliderKeyCode = cumlativeKeyCode;
            }

            Log.d("VerticalSeekBar", String.format("onProgressChanged  currentSliderKeyCode:%d   activeCommands.size: %d",   currentSliderKeyCode,  fActiveCommands.size()  ));

            // The buffer is rewritten only when the combined code differs from what the output
            // thread is sending, so repeated progress events within one band do not reset it.
            if (ioTask.getCurrentKeyCode() != currentSliderKeyCode) {
                if (fUseSlider == true) {
                    Log.d("VerticalSeekBar",  "RESETING  packsOnAir...." );
                    ioTask.resetPacketsOnAir();
                }
                ioTask.changeKeybuffer(currentSliderKeyCode);
                ioTaskThread.interrupt();
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d("VerticalSeekBar", String.format("tracking started..." ));

        }

        /**
         * On release the slider snaps back to 50; when 50 lies between the two thresholds, the
         * next progress evaluation falls in the middle band and removes both slider keys.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d("VerticalSeekBar", String.format("tracking stopped..." ));

            ((VerticalSeekBar)seekBar).setProgressAndThumb(50);
        }

        /**
         * Required by RadioGroup.OnCheckedChangeListener; radio changes have no effect here.
         */
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

        }
    }


    /**
	 * BT Activity Handler
	 */
    protected class HsBtCallback extends Communication.BtCallback{
        /**
         * Lookup table for bytesToHex, which writes each byte as two digits, so the bytes 0x1F
         * 0x02 become "1F02".
         */
        protected final char[] kHexArray = "0123456789ABCDEF".toCharArray();

        private String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = kHexArray[v >>> 4];
                hexChars[j * 2 + 1] = kHexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        /**
         * Connection events arrive off the UI thread, so enabling and disabling the controls is
         * posted with runOnUiThread.
         */
        @Override
        public void processConnected() {

			runOnUiThread(new Runnable(){
				@Override
				public void run() {
                    // Successfully connected via Bluetooth.  Now enable controls.
                    enableAllControls(true);
				}

			});
		}
        
        @Override
        public void processDisconnected() {
        	runOnUiThread(new Runnable(){                    
        		@Override
        		public void run() {
        			enableAllControls(false);
        		}
        	});
        }
        
        @Override
        public void toast(int messageId){
        	showMessage(messageId, 2000);
        }

		/**
		 * The low nibble of data[0] gives datasize, and the packet must hold at least datasize + 3
		 * bytes. Up to four bytes from data[2] onward build a base LED value; data[2] then also
		 * selects how the bytes from index 3 modify it. With datasize 6, data[2..5] form a 32-bit
		 * value and data[6] becomes the segment code.
		 */
		@Override
		public void setNewFeedback(byte[] data) {
			Log.d(LOG_TAG, String.format("*** setNewFeedback  data:%s", bytesToHex(data)  ));

	        byte newSegCode = (byte)0xFF;
			// Packets shorter than four bytes, and null, are ignored entirely, so no update is
			// made.
			if(data != null && data.length >= 4) {
				int datasize = 0xf&data[0];
				if (data.length < datasize + 3) {
					//looks like some error code - ignore it
					Log.d(LOG_TAG, "*** setNewFeedback  data.length < size + 3");
					return;
				}
				int newledCode = ledCode;
				int value = 0;
				
				for (int s = 0; s < 4; s++) {
					// Only datasize - 2 bytes are taken, capped at four; for example, datasize 5
					// reads data[2..4] into a 24-bit value.
					if(s < datasize - 2) value = ((value << 8) + (data[s+2]& 0xFF));
				}

                newledCode = value;
				// newSegCode is a byte, so 0xFF arrives in setStatus as -1; that value is also the
				// default when the packet carries no segment byte.
				if (datasize > 5) newSegCode = data[6];

				int tmp = 0;

				switch (data[2])
				{

					case 2:
					case 3:
							break;
				    // Each compound assignment narrows the long from getLongFromBytes back to int,
				    // so only its low 32 bits affect the LED code; reading datasize bytes from
				    // index 3 stays in bounds because of the length check above.
				    case 6: newledCode |= getLongFromBytes(data, 3, datasize); break ; // set bit
					case 7: newledCode &= (~(getLongFromBytes(data, 3, datasize))) ; break ; // clear bit
					case 9: newledCode &= (~(getLongFromBytes(data, 3, datasize))) ; break ; // clear bit
					case 8:
				              // With datasize 6 the toggle is skipped, and the plain value from
				              // the loop above stands.
				              if (datasize == 6) //leds have still only 4 bytes
				                  break ;
							  newledCode ^= getLongFromBytes(data, 3, datasize);
							  break ;
					// The operand area is split into two halves of len bytes that are ANDed
					// together; an odd datasize skips one leading byte. For example, datasize 9
					// gives len 4 and reads bytes 4..7 and 8..11.
					case 11: int len = (datasize >> 1) ; // exec new ( write 2 . read)
										tmp =  (int) (getLongFromBytes(data, 3 + (datasize & 1), len) & getLongFromBytes(data, 3 + (datasize & 1) + len, len) );
										// Every bit except the one cleared in m_nHsLEDcodeMask
										// comes from tmp; that one bit keeps its previous value in
										// newledCode.
										newledCode = (int) ((tmp & m_nHsLEDcodeMask) | (newledCode & (~m_nHsLEDcodeMask)));
										break ;

				}

				updateLEDandSegStatus(newledCode, newSegCode);

			}
		}

	}
    
    /* Enables / disables touch for all relevant buttons */
    protected void enableAllControls(boolean enable) {
        // Both tab fragments are looked up by tag, and one that is not attached is skipped.
        Prodigy2Fragment tabContent;
        FragmentManager fm = getSupportFragmentManager();
        tabContent = (Prodigy2Fragment) fm.findFragmentByTag(POSITION_TAG);
        if(tabContent != null) tabContent.enableControls(enable);
        tabContent = (Prodigy2Fragment) fm.findFragmentByTag(MASSAGE_TAG);
        if(tabContent != null) tabContent.enableControls(enable);
    }

	/*
	 * Activity around Android Framework
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// PACKAGE_NAME must be set before any dialog is shown, since dialog classes are resolved
    	// from it.
    	super.onCreate(savedInstanceState);

        PACKAGE_NAME = getApplicationContext().getPackageName();
        // Runs before isFirstRun, so an upgrade that clears the preferences also removes
        // FIRST_RUN_KEY, and the defaults are written again below.
        checkSharedPrefences();

    	if (fActiveCommands == null) {
    		fActiveCommands = new HashSet<Integer>();
    	}


    	if (btCallback == null) {
    		btCallback = new HsBtCallback();
    	}

        // A private bus used only for hardware key events in dispatchKeyEvent; position messages
        // use EventBus.getDefault() instead.
        fEventBus = EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build();

    	boolean isFirstRun = isFirstRun();
    	if (isFirstRun) {
    		setDefaultSettings();
    	}
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.i(LOG_TAG, String.format("Program version: %s (%s)",pinfo.versionName,pinfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // These lists must exist before initViews runs, because ViewSettings adds views to them.
        ledViews = new ArrayList<View>(4);
        statusViews = new ArrayList<View>(4);
        multiElementStatusViews = new Hashtable<String, ArrayList>();
		v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	}

    protected boolean isFirstRun() {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		return settings.getBoolean(FIRST_RUN_KEY, true);
	}
    
    protected boolean isChildLockEnabled() {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		// Defaults to true when the key is absent, but setDefaultSettings writes false on first
		// run.
		return settings.getBoolean(CHILD_LOCK_KEY, true);
	}

	protected void setDefaultSettings() {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		SharedPreferences.Editor prefsEd = settings.edit();
		prefsEd.putBoolean(FIRST_RUN_KEY, false);
		prefsEd.putString(SETTINGS_PASSCODE_KEY, getString(R.string.default_passcode));
        prefsEd.putString(UI_MODE_KEY, UI_MODE_PRESS_AND_HOLD);
        prefsEd.putBoolean(CHILD_LOCK_KEY, false);
		prefsEd.apply();
	}

    protected void checkSharedPrefences(){
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);

        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionNumber = pinfo.versionCode;
            Log.e(LOG_TAG, String.format("Program version: %s ",versionNumber));

            // A missing stored version counts as 1. If the installed versionCode is higher, for
            // example 4 against a stored 3, every preference, including beds and the passcode, is
            // erased and the new version is stored.
            int savedVersionNumber = prefs.getInt("current_version_code", 1);
            Log.e(LOG_TAG, String.format("Perference version: %s",savedVersionNumber));

            if(versionNumber > savedVersionNumber){
                prefs.edit().clear().apply();
                prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("current_version_code", versionNumber);
                editor.apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public RichCountDownTimer getPositionTimer() {
        return fPositionTimer;
    }

    public RichCountDownTimer getAlarmTimer() {
        return fAlarmTimer;
    }

    public void saveBed(Bed bedToSave, boolean makeSelectedBed) {
        // getKnownBeds returns the cached set itself, so the removal and addition below also
        // change fKnownBeds.
        Set<Bed> oldKnownBeds = getKnownBeds();
        // First, remove the old version of the bed, if there was one...
        Iterator<Bed> iterator = oldKnownBeds.iterator();
        while(iterator.hasNext()) {
            Bed bedChecked = iterator.next();
            // Ids are compared ignoring case, and only the first match is removed before the new
            // copy is added.
            if(bedChecked.getId().equalsIgnoreCase(bedToSave.getId())) {
                iterator.remove();
                break;
            }
        }
        // Then we can add the one we want to save.
        oldKnownBeds.add(bedToSave);
        if(makeSelectedBed) {
            // If we are selecting this bed as the current bed, then update SharedPreferences
            SharedPreferences settings = MainActivityBase.this.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
            SharedPreferences.Editor prefsEd = settings.edit();
            prefsEd.putString(SELECTED_BED_NAME, bedToSave.getId());
            prefsEd.putString(SELECTED_MAC_KEY, bedToSave.getMAC());
            prefsEd.apply();
        }
        saveKnownBeds(oldKnownBeds);
    }

    public Set<Bed> getKnownBeds() {
        if(fKnownBeds == null) fKnownBeds = new HashSet<>();
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        // A missing key yields an empty set. Entries that fail to parse are logged and skipped,
        // and because the cache is never cleared, beds removed from preferences stay in it until
        // the activity is recreated.
        Set<String> tempSet = settings.getStringSet(KNOWN_BEDS_KEY, new HashSet<String>() {
        });
        ObjectMapper objectMapper = new ObjectMapper();
        for(String bedAsJsonString : tempSet) {
            Bed bedFromJson;
            try {
                bedFromJson = objectMapper.readValue(bedAsJsonString, Bed.class);
                fKnownBeds.add(bedFromJson);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fKnownBeds;
    }

    /**
     * Writes the whole set, so the stored string set replaces the previous one; a bed that fails
     * to serialize is left out of it.
     */
    protected void saveKnownBeds(Set<Bed> bedsToSave) {
        Set<String> jsonSaved = new HashSet<>();
        ObjectMapper objectMapper = new ObjectMapper();
        for(Bed bed : bedsToSave) {
            String bedJsonString;
            try {
                bedJsonString = objectMapper.writeValueAsString(bed);
                jsonSaved.add(bedJsonString);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor prefsEd = settings.edit();
        prefsEd.putStringSet(KNOWN_BEDS_KEY, jsonSaved);
        prefsEd.apply();
        prefsEd.commit();
    }

    /**
     * Same as the overload above, but first merges the stored beds into the cache through
     * getKnownBeds and then writes that merged set.
     */
    protected void saveKnownBeds() {
        Set<String> jsonSaved = new HashSet<>();
        ObjectMapper objectMapper = new ObjectMapper();
        Set<Bed> beds = getKnownBeds();
        for (Bed bed : beds) {
            String bedJsonString;
            try {
                bedJsonString = objectMapper.writeValueAsString(bed);
                jsonSaved.add(bedJsonString);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor prefsEd = settings.edit();
        prefsEd.putStringSet(KNOWN_BEDS_KEY, jsonSaved);
        prefsEd.apply();
        prefsEd.commit();
    }
    /**
	 * Find all Views that are present in the current layout and assign them their key codes
	 * Do this once for each layout on initialization
	 * NOTE: this function is recursive!
	 * @param vg top level ViewGroup
	 */
	public void initViews(ViewGroup vg) {
    	// ViewGroups are only recursed into and get no settings themselves; leaf views keep an
    	// existing ViewSettings, so calling this again does not register a view twice in ledViews
    	// or statusViews. An exception from one child is logged and the loop moves on to the next.
    	if (vg == null) return;
    	DisplayMetrics displayMetrics = vg.getContext().getResources().getDisplayMetrics();
    	int screenWidth = displayMetrics.widthPixels;
    	int screenHeight = displayMetrics.heightPixels;
    	int childCount = vg.getChildCount();
    	
    	for (int i = 0; i < childCount; i++){
    		try{
    			View v = vg.getChildAt(i);
    			
    			if (ViewGroup.class.isInstance(v)){
    				initViews((ViewGroup)v);
    			}  
    			else {
		    		// Ensure we do not create the ViewSettings class twice!
		    		if (!ViewSettings.class.isInstance(v.getTag())){
		    		    //Link view to OnTouch if valid setting is provided
		    		    v.setTag(new ViewSettings(v));
		    		}   			
    			}

    		} catch(Exception e) {
    			Log.e(LOG_TAG, "initViews(): get settings", e);
    		}
    	}
	}
    
    @Override
    public void onResume() {
        super.onResume();
		// Registers this activity's @Subscribe methods with the default bus for as long as it is
		// resumed; onPause unregisters them.
		EventBus.getDefault().register(this);
        if(isChildLockEnabled()) {
            showPasscodeEntryDialog();
        }
    }
    
    @Override
    public void onPause(){
        // Leaving the foreground also closes the Bluetooth link, so the caller must reconnect
        // after onResume.
        EventBus.getDefault().unregister(this);
        stopBluetoothCommunications();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
    
    @Subscribe
    public void onPositionSelectedMessage(PositionSelectedMessage event) {
		FavoritePosition selectedPosition = event.getSelectedPosition();
		if (selectedPosition.isAssigned()) {
			// A selected favorite is sent as a special key with a repeat count of 10; an
			// unassigned slot sends nothing.
			sendSpecialKeyCode(selectedPosition.getCode(),10);
        }
    }
    
    /**
     * Set the position that is assigned to the designated button index
     * @param messageData
     */
    @Subscribe
    public void onPositionSetMessage(PositionSetMessage messageData) {
		// Storing a favorite is a timed key sequence: the first timer's first tick holds the store
		// key for about 5 seconds; the second timer then drops it and holds the position's code
		// for about 2 seconds, and its finish releases that code. Each fSetCommandSent flag makes
		// its timer send only once.
		final FavoritePosition fp = messageData.getPositionToSet();
		if ( fp.isAssigned()) {
            new CountDownTimer(5000, 200) {
                boolean fSetCommandSent = false;

                public void onTick(long millisUntilFinished) {
                    if(!fSetCommandSent) {
                        sendKeyCode(FurniBusProtocol.FBP_KEYCODE_MEMORY_POSITION_STORE);
                        fSetCommandSent = true;
                    }
                }

                public void onFinish() {
                    new CountDownTimer(2000, 200) {
                        boolean fSetCommandSent = false;
                        public void onTick(long millisUntilFinished) {
                            if(!fSetCommandSent) {
                                resetKeyCode();
                                sendKeyCode(fp.getCode());
                                fSetCommandSent = true;
                            }
                        }

                        public void onFinish() {
                            resetKeyCode();
                        }
                    }.start();
                }
            }.start();
		}
    }


    @Override
	public void onBackPressed() {
		stopBluetoothCommunications();
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor prefsEd = settings.edit();
        // toggleVibrate must have been assigned, by a subclass, before back is pressed, since its
        // state is saved here.
        prefsEd.putBoolean("vibrate", toggleVibrate.isChecked());
        prefsEd.apply();
		this.finish();
		return;
	}
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isKeySubscribedFor = false;
		// When anything subscribes to Prodigy2KeyEvent on the private bus, the event is posted
		// there and treated as consumed, so the framework never sees it.
		if(fEventBus.hasSubscriberForEvent(Prodigy2KeyEvent.class)) {
			isKeySubscribedFor = true;
			fEventBus.post(new Prodigy2KeyEvent(event));
		}
		return isKeySubscribedFor || super.dispatchKeyEvent(event);
	}

	public boolean isDeviceConnected() {
		return btCon != null && btCon.isConnected();
	}
	
    /**
     * Shut down the bluetooth connection
     */
    protected void stopBluetoothCommunications() {
    	// Controls are disabled and the output thread stopped first; the connection shutdown is
    	// posted to the UI thread, where btCon is cleared.
    	enableAllControls(false);
		if (ioTask != null) {
			ioTask.stopThread();
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (btCon != null) {
					btCon.shutdownBtConnection();
					btCon = null;
				}
			}
		});
    }
    
    /**
     * Start up bluetooth connection
     * @param peer
     */
	protected void startBluetoothCommunications(String peer) {
    	// Controls stay disabled until HsBtCallback.processConnected enables them. The stack is
    	// built in layers: Communication, then BluetoothIO over it, then FurniBusProtocol over
    	// that, and OutputThread drives both. btCallback must already exist, which onCreate
    	// ensures.
    	enableAllControls(false);
        btCallback.context = this;
        btCon = new Communication(btCallback);
        btCon.setPeer(peer);
		btCon.connect();

		//start output service
		BluetoothIO io = new BluetoothIO(btCon);
		FurniBusProtocol protocol = new FurniBusProtocol(io);
        ioTask = new OutputThread(io, protocol);
		ioTaskThread = new Thread(ioTask, "OutputThread - ioTask");
		ioTaskThread.start();
    }
	/**
	 * Process received led code
	 * * @return new re-arranged led code
	 */
    public int processLEDcode() {
        //No modification required
        // May rearrange order of LED Bits here
        return ledCode;
    }
    
    /**
     * Set the Button Levels according to LED levels
     */
    public void setLED(){
    	// For each LED view the level is its mask ANDed with the code. For example, mask 0x4 with
    	// code 0x6 gives level 4, and with code 0x2 gives 0.
    	int code = processLEDcode();
    	Log.d(LOG_TAG, String.format("*** LED code changed: ledCode = %d", code));
        // Cycle through all listed views
        for(int i = 0; i < ledViews.size(); i++){
            //get view to change
            View vLED = ledViews.get(i);

            //get settings with mask & level
			ViewSettings sLED = ((ViewSettings) vLED.getTag());

            //calculate required level for view
			int level = sLED.ledMask & code;

            //apply level to background
			Drawable led = vLED.getBackground();
            if(led != null){
            	led.setLevel(level);
            }

			// ImageButton is tested first because it extends ImageView, so the branch below only
			// handles plain image views.
			if(ImageButton.class.isInstance(vLED)) {
				Drawable d = ((ImageButton)vLED).getDrawable();
				// apply level to image, if listed as a level list drawable
				if (LevelListDrawable.class.isInstance(d)) {
					d.setLevel(level);
				}
				// also apply toggling, if listed as a state list drawable
				if (StateListDrawable.class.isInstance(d)) {
					boolean isChecked = false;
					int[] stateList = d.getState();
					for (int j = 0; j < stateList.length; j++) {
						if (stateList[j] == android.R.attr.state_checked) {
							isChecked = true;
							break;
						}
					}
					if (isChecked && level == 0) {
						int[] newStateList = new int[stateList.length - 1];
						int k = 0;
						for (int j = 0; j < stateList.length; j++) {
							if (stateList[j] != android.R.attr.state_checked) {
								newStateList[k] = stateList[j];
								k++;
							}
						}
						d.setState(newStateList);
					}
					if (!isChecked && level != 0) {
						int[] newStateList = new int[stateList.length + 1];
						for (int j = 0; j < stateList.length; j++) {
							newStateList[j] = stateList[j];
						}
						newStateList[stateList.length] = android.R.attr.state_checked;
						d.setState(newStateList);
					}
				}

			}
			else if(ImageView.class.isInstance(vLED)){
					Drawable d = ((ImageView)vLED).getDrawable();
				// apply level to image
				d.setLevel(level);
			}
        }
    }

	/**
     * Set the Button Levels according to MSGb level
	 * @param newStatus 
     */
	public void setStatus(boolean newStatus){
		// segCode is logged both signed and as an unsigned byte, so feedback 0xFF shows as -1 and
		// 255.
		Log.d(LOG_TAG, String.format("*** STATUS CHANGED: segCode = %d, level = %d, statusviews size = %d", segCode, segCode & 0xFF, statusViews.size()));

		// The wave group is used only when no status view had a drawable to set, so layouts with
		// ordinary status views never reach the wave logic.
		boolean updatedOne = false;

        // Cycle through all listed views
		for (int i = 0; i < statusViews.size(); i++){
            View view = statusViews.get(i);
            ViewSettings sSTATUS = ((ViewSettings)view.getTag());
            int level = sSTATUS.statusMask & segCode;

            Drawable stat = view.getBackground();
            if(stat != null){
                stat.setLevel(level);
                updatedOne = true;
            }

            if(ImageView.class.isInstance(view)){
                Drawable d = ((ImageView) view).getDrawable();
                if(d != null)
                {
                    d.setLevel(level);
                    updatedOne = true;
                }
            }
		}

        if(!updatedOne)
		{

            // get the wave
			ArrayList wave = multiElementStatusViews.get("wave");

            if(null == wave)
			{
				return;
			}

            // if it is not off and we don't want to refresh
			if (segCode >= 0  &&  segCode <= wave.size()  &&  newStatus == false)
			{
                // alternate between wave sets
				if (wavePressed) {
					waveIdx++;
					waveIdx %= 3;
					int i = waveIdx;

					for (int j = 0; j < wave.size(); j++) {
						View[] entry = (View[]) wave.get(j);
						if (j == i) {
							entry[1].setVisibility(View.VISIBLE);
							entry[0].setVisibility(View.GONE);    // switch off
						} else {
							entry[0].setVisibility(View.VISIBLE);    // switch on
							entry[1].setVisibility(View.GONE);
						}
					}
					wavePressed = false;
				}
				return;
			}



			// After a massage power press, every element returns to its normal view and waveIdx
			// goes back to -1, so the next wave press starts again at 0.
			if (massageOn == false) {               // case wave on/off
				for (int j = 0; j < wave.size(); j++) {
					View[] entry = (View[]) wave.get(j);
					Log.d(LOG_TAG, String.format("*** Wave Change: Turn off Wave #%d ***", j));

					entry[0].setVisibility(View.VISIBLE);    // switch on
					entry[1].setVisibility(View.GONE);
				}
				massageOn = true; // switch on the massage
				waveIdx = -1; // set wave to not setup
				return;
			}


			//Refresh
			if (newStatus) {    //Some additional status flags triggers update
				// A forced refresh redraws the current waveIdx without advancing it; with waveIdx
				// -1, every element shows its normal view.
				int i = waveIdx;

				for (int j = 0; j < wave.size(); j++) {
					View[] entry = (View[]) wave.get(j);
					if (j == i) {
						Log.d(LOG_TAG, String.format("*** Wave Change: Turn on Wave #%d ***", j));
						entry[1].setVisibility(View.VISIBLE);
						entry[0].setVisibility(View.GONE);
					} else {
						Log.d(LOG_TAG, String.format("*** Wave Change: Turn on Wave #%d ***", j));
						entry[0].setVisibility(View.VISIBLE);
						entry[1].setVisibility(View.GONE);
					}
				}
			}
        }
    }
    
	/**
	 * Set fetched Values LED and SEG
	 * Activity expects current thread for UI changes
	 * @param ledCode
	 * @param segCode
	 */
	@Override
	public void updateLEDandSegStatus(int ledCode, int segCode) {
		// Only codes that differ from the stored ones set their flag, and the redraw is handed to
		// runOnUiThread because feedback arrives from the Bluetooth side.
		if (this.ledCode != ledCode) {
			Log.d("updateLEDandSegStatus", String.format("New led code: %d", ledCode) );
			ledCodeChanged = true;
			this.ledCode = ledCode;
		}

		if (this.segCode != segCode) {
			Log.d("updateLEDandSegStatus", String.format("New seg code: %d", segCode) );
			segCodeChanged = true;
			this.segCode = segCode;
		}
		if (segCodeChanged || ledCodeChanged) {

			runOnUiThread(updateLEDandSEGrunnable);

		}


	}
	protected Runnable updateLEDandSEGrunnable = new Runnable() {

		@Override
		public void run() {
			// LEDs are redrawn before the status views, and status is drawn without a forced wave
			// refresh.
			if (ledCodeChanged)
				setLED();
			if (segCodeChanged)
				setStatus(false);

		}
	};


	/**
	 * Home control button is pressed
	 * Duration in ms
	 * @param duration
	 */
	public void vibrate(int duration){
	    // Does nothing when the vibrator service was not available in onCreate.
	    if(v != null) v.vibrate(duration);
	}

    /**
     * OutputThread: Add KeyCode to sending buffer
     */
    public void sendKeyCode(int code){
		// The key stays in the output buffer until removed, for example by resetKeyCode; with no
		// output thread the call is logged and dropped.
		Log.d("sendKeyCode", String.format("code to send via ioTask.addKey: %d", code));

        if(ioTask != null){
            ioTask.addKey(code);
        }
        if(ioTaskThread != null){
            ioTaskThread.interrupt();
        }
    }

	/**
	 * Unlike sendKeyCode, this passes a repeat count and does not interrupt the output thread.
	 */
	public void sendSpecialKeyCode(final int code, final int repeat) {

		Log.d("sendSpecialKeyCode", String.format("code to send via ioTask.setSpecialKey: %d", code));
		if(ioTask != null) {
            ioTask.setSpecialKey(code, repeat);
        }
	}

	public void sendSimulatedKeyCode(int [] keyCodes){

		Log.d("sendSimulatedKeyCode", "code to send via ioTask.simulateKeyCode:");
		// Unlike the two methods above, this requires ioTask to exist, so it may only be called
		// after startBluetoothCommunications.
		ioTask.simulateKeyCode(keyCodes);

	}

    /**
     * OutputThread: Set TimeOut Parameters
     * @param minutes timer duration in minutes
     */
    public void setPositionTimer(int position, short minutes){

		// Requires a running output thread. The local countdown runs in milliseconds: 30 minutes
		// gives 1,800,000 ms, and even the largest short stays below the int limit.
		ioTask.setTimerParameters(position, minutes, 10);
		fPositionTimer = new RichCountDownTimer(minutes * 60 * 1000, 1000);
        fPositionTimer.start();
		//Save Setting
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		SharedPreferences.Editor prefsEd = settings.edit();
        prefsEd.putLong(LAST_POSITION_TIMER_SETTING, minutes * 60 * 1000);
		prefsEd.apply();
    }

    public void clearPositionTimer() {
		if (fPositionTimer == null) {
			return;
		}
		fPositionTimer.cancel();
		fPositionTimer = null;

	}

    /**
     * OutputThread: Set TimeOut Parameters
     * @param timeOfDay expressed as time in minutes from midnight local time
     */
    public void setAlarmTimer(int timeOfDay){
        // The delay is counted in minutes from now. At 22:30 (1350) with an alarm at 420 (7:00),
        // the delay is 420 - 1350 + 1440 = 510 minutes; an alarm equal to the current minute waits
        // a full day.
        GregorianCalendar dateNow = new GregorianCalendar();
        int currentTimeOfDay = dateNow.get(Calendar.HOUR_OF_DAY) * 60 + dateNow.get(Calendar.MINUTE);
        int timeUntilAlarm = timeOfDay - currentTimeOfDay;
        if(timeUntilAlarm <= 0) timeUntilAlarm += 24 * 60;
		ioTask.setAlarmTimerParameters((short) timeUntilAlarm, 10);
		fAlarmTimer = new RichCountDownTimer(timeUntilAlarm * 60 * 1000, 1000);
		fAlarmTimer.start();
		//Save Settings
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		SharedPreferences.Editor prefsEd = settings.edit();
		// The time of day is saved, not the delay, so the dialog can show the chosen clock time
		// again.
		prefsEd.putInt(LAST_ALARM_TIMER_SETTING, timeOfDay);
		prefsEd.apply();
    }

    public void clearAlarmTimer() {
        // The cancel is sent to the controller even when no local countdown exists.
        sendSpecialKeyCode(FurniBusProtocol.ALARM_CANCEL,10);

		if (fAlarmTimer == null) {
			return;
		}
		fAlarmTimer.cancel();
		fAlarmTimer = null;
	}

	
	/**
	 * OutputThread: Send Quit-Command to Thread
	 */
	public void resetKeyCode(){
		// Removes whatever combined key the output thread is currently sending; requires both
		// ioTask and ioTaskThread.
		int currentCmd = ioTask.getCurrentKeyCode();
		ioTask.removeKey(currentCmd);
		ioTaskThread.interrupt();
	}
	public Bed getBedInContext() {
        return fBedInContext;
    }

	public void setBedInContext(Bed fBedInContext) {
        this.fBedInContext = fBedInContext;
    }

	public Bed getBedWithId(String idToSearch) {
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        // Reads the stored JSON directly instead of the cache and returns the first exact id
        // match; TextUtils.equals treats two nulls as equal, and the comparison here is
        // case-sensitive, unlike saveBed's.
        Set<String> tempSavedJson = settings.getStringSet(KNOWN_BEDS_KEY, new HashSet<String>());
        ObjectMapper objectMapper = new ObjectMapper();
        for(String jsonString : tempSavedJson) {
            try {
                Bed bedChecked = objectMapper.readValue(jsonString, Bed.class);
                if(TextUtils.equals(bedChecked.getId(),idToSearch)) return bedChecked;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

	public Bed getBedWithMAC(String MACtoSearch) {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

		Set<String> tempSavedJson = settings.getStringSet(KNOWN_BEDS_KEY, new HashSet<String>());
		ObjectMapper objectMapper = new ObjectMapper();
		for(String jsonString : tempSavedJson) {
			try {
				Bed bedChecked = objectMapper.readValue(jsonString, Bed.class);
				if(TextUtils.equals(bedChecked.getMAC(),MACtoSearch)) return bedChecked;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void showMessage(final int messageId, int duration) {
		final Context context = this;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The string is resolved and the toast shown on the UI thread, so callers on the
				// Bluetooth thread can use this.
				Toast.makeText(context, getResources().getString(messageId), Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void showAppSpecificDialog(final String className) {
        showAppSpecificDialogWithBundle(className, null);
    }

	protected void showAppSpecificDialogWithBundle(final String className, final Bundle bundleToPass) {
        FragmentManager fm = getSupportFragmentManager();
        // A dialog whose tag is already in the fragment manager is not created again. Otherwise
        // the class is loaded as PACKAGE_NAME + "." + className, so it must live in that package,
        // extend BaseDialogFragment and have a public no-argument constructor; reflection failures
        // are printed and no dialog appears.
        if (fm.findFragmentByTag(className) == null) {

            runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
                        BaseDialogFragment dialog = (BaseDialogFragment) Class.forName(PACKAGE_NAME + "." + className).newInstance();
                        if(bundleToPass != null) dialog.setArguments(bundleToPass);
                        dialog.show(getSupportFragmentManager(), className);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
            });

        }    	
    }

    @Override
    public void showDeviceConnectionDialog() {
        showAppSpecificDialog(CDDF_TAG);
    }
    
    public void showBedSelectorDialog() {
        showAppSpecificDialog(BSDF_TAG);
    }

	public void showPasscodeEntryDialog() {
		showAppSpecificDialog(PCEF_TAG);
	}

	public void showPasscodeChangeDialog() {
        showAppSpecificDialog(PCDF_TAG);
    }

    public void showSettingsDialog() {
        showAppSpecificDialog(SDF_TAG);
    }
    
    public void showSleepTimerDialog() {
        showAppSpecificDialog(TSDF_TAG);
    }

	public void showAlarmTimerDialog() {
		showAppSpecificDialog(ATSDF_TAG);
	}

    public void showFavoritePositionsDialog() {
        showAppSpecificDialog(FPDF_TAG);
    }

    public void showFavoritePositionEditDialog(Bundle bundle) {
        showAppSpecificDialogWithBundle(FPEDF_TAG, bundle);
    }

    /**
     * Other button touched.  Override this method in child class if you want to do anything.
     * @param otherValue -- value specified in xml
     * @param event -- touch event
     */
    protected void otherButtonTouched(String otherValue, MotionEvent event) {
    	// Override in child classes if you want functionality
    }

    public void showPdfDialog(final String pdfName, final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call creates a new fragment under PDF_TAG, with no check for one already
                // showing.
                Bundle bundle = new Bundle();
                bundle.putString(PdfDialogFragment.PDF_NAME_KEY, pdfName);
                bundle.putString(PdfDialogFragment.PDF_TITLE_KEY, title);
                DialogFragment newFragment = PdfDialogFragment.newInstance(bundle);
                newFragment.show(getSupportFragmentManager(), PDF_TAG);
            }
        });
    }

	/**
	 * Reads count bytes big-endian from start. For example, 0x01 0x02 gives 0x0102 = 258; beyond 8
	 * bytes the earliest ones shift out, and start + count must stay within the array.
	 */
	private long getLongFromBytes(byte[] bytes, int start, int count) {
		long value=0;
		for (int i = 0; i < count; i++) {
			value = (value << 8) | (0xFF & bytes[start+i] );
		}
		return value ;
	}


}
