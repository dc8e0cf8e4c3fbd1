package com.fenvavan.prodigy2L;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fenvavan.prodigy2L.messages.PositionEditedMessage;
import com.fenvavan.prodigy2L.messages.SimplePositionUpdatedMessage;
import com.fenvavan.prodigy2L.models.Bed;
import com.fenvavan.prodigy2L.models.FavoritePosition;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Dialog that renames the favorite position at fPositionIndex of the bed in context. Saving marks
 * it assigned, persists the bed and posts a SimplePositionUpdatedMessage.
 */
public class FavoritePositionEditDialogFragment extends BaseDialogFragment {

	// MISC
	private static final String LOG_TAG = "FavoritePositionEditDialog";
	/**
	 * Sizes are in dp and converted to pixels in onResume.
	 */
	public static final float PREFERRED_HEIGHT = 280F;
	public static final float PREFERRED_WIDTH = 300F;	 
	
	// Views
	private RelativeLayout fFavoritePositionEditView;
	private ImageButton fSaveButton;
	private ImageButton fCancelButton;
	private ImageButton fCloseButton;
	private EditText fPositionNameEdit;

	// Models
	private Map<String, Bed> fKnownBeds;

	// Working Variables 
	private Bed fBedInContext;
	private int fPositionInContext = 0;
	private int fPositionIndex = 0;
	/**
	 * This default is kept only when the fragment has no arguments.
	 */
	private String fPositionLabel = "Unknown";
		
    public static FavoritePositionEditDialogFragment newInstance(Bundle args) {

    	FavoritePositionEditDialogFragment fragment = new FavoritePositionEditDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the style applies to the dialog, so it is set before the dialog is created
		setStyle(STYLE_NO_FRAME, android.R.style.Theme);
	}

	/**
	 * Fragment life cycle override
	 * 
	 * @param inflater  LayoutInflater
	 * @param container ViewGroup
	 * @param savedInstanceState Bundle
	 * 
	 * @return View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// read the arguments for this fragment
		Bundle savedSettings = getArguments();
		this.fPositionInContext = 0;
		if(null != savedSettings) {
			this.fPositionInContext = savedSettings.getInt(MainActivityBase.SELECTED_POSITION_KEY);
			this.fPositionIndex = savedSettings.getInt(MainActivityBase.BUNDLE_KEY_FAVORITE_INDEX);
			this.fPositionLabel = savedSettings.getString(MainActivityBase.BUNDLE_KEY_FAVORITE_LABEL);
		}
		
		// Inflate the layout (XML).
		fFavoritePositionEditView = (RelativeLayout) inflater.inflate(R.layout.fragment_favorite_position_edit, container);
		
		// construct pointers to the views
		fPositionNameEdit = (EditText) fFavoritePositionEditView.findViewById(R.id.position_name_edit);
		fSaveButton = (ImageButton) fFavoritePositionEditView.findViewById(R.id.save_button);
		fCancelButton = (ImageButton) fFavoritePositionEditView.findViewById(R.id.cancel_button);
		fCloseButton = (ImageButton) fFavoritePositionEditView.findViewById(R.id.close_button);
		
		// cross link to other views, and register event listeners
		this.initializeView();
		
		// configure the dialog
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		// Only the buttons close this dialog, not a touch outside it.
		getDialog().setCanceledOnTouchOutside(false);
		
		return fFavoritePositionEditView;
	}

	/**
	 * initializeView()
	 * 
	 */
	protected void initializeView() {

		// get a reference to the bed
		fBedInContext = ((MainActivityBase) getActivity()).getBedInContext();
		// Without a bed in context, the method returns before any listener, label or keyboard is
		// set up, so the buttons do nothing.
		if(null == fBedInContext) {
			return;
		}
		
		// handle close button event...
		fCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// close the virtual keyboard
				InputMethodManager imm = (InputMethodManager) FavoritePositionEditDialogFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(FavoritePositionEditDialogFragment.this.getView().getWindowToken(), 0);
				
				// close the dialog
				FavoritePositionEditDialogFragment.this.getDialog().dismiss();
			}
		});
		fCloseButton.setOnTouchListener(buttonEffectTouchListener);
		
		// handle cancel button event...
		fCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// cancel the edit
				EventBus.getDefault().post( new PositionEditedMessage(MainActivityBase.POSITION_EDITING_CANCELED) );
				
				// close the virtual keyboard
				InputMethodManager imm = (InputMethodManager) FavoritePositionEditDialogFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(FavoritePositionEditDialogFragment.this.getView().getWindowToken(), 0);
				
				// close the dialog
				FavoritePositionEditDialogFragment.this.getDialog().dismiss();
			}
		});
		fCancelButton.setOnTouchListener(buttonEffectTouchListener);
		
		
		// handle save button event...
		fSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// get the selected favorite
				FavoritePosition favPos = fBedInContext.getFavoritePositions()[fPositionIndex];
				
				// get the text
				favPos.setLabel(fPositionNameEdit.getText().toString());
				
				// rename considered assigning a position
				favPos.setAssigned(true);
				
				// add the Favorite to the Bed
				fBedInContext.addFavoritePosition(favPos);
				
				// save the favorites, persist to database...
				((MainActivityBase) getActivity()).saveBed(fBedInContext, true);
				
				// post a message to let listeners know that this favorite position was renamed...
				SimplePositionUpdatedMessage positionChangedMsg = new SimplePositionUpdatedMessage(fPositionIndex, fPositionNameEdit.getText().toString());
				EventBus.getDefault().post(positionChangedMsg);
				
				// close the virtual keyboard
				InputMethodManager imm = (InputMethodManager) FavoritePositionEditDialogFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(FavoritePositionEditDialogFragment.this.getView().getWindowToken(), 0);

				// close the dialog
				FavoritePositionEditDialogFragment.this.getDialog().dismiss();
			}
		});
		fSaveButton.setOnTouchListener(buttonEffectTouchListener);
		// The watcher is added after setText, so filling in the current label does not fire it.
		// Save therefore stays disabled until the user edits, and is enabled only while the text
		// is non-empty.
		fSaveButton.setEnabled(false);
	
		// show the current label with the cursor at the end of the text
		fPositionNameEdit.setText(this.fPositionLabel);
		// Puts the cursor after the last character, e.g. a 7-character label gives selection 7,7.
		fPositionNameEdit.setSelection(fPositionLabel.length(), fPositionLabel.length());
		fPositionNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// enable the save button once non zero length text is typed...
				FavoritePositionEditDialogFragment.this.fSaveButton.setEnabled((s.length() > 0) ? true : false);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// force open the virtual keyboard...
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	
	/**
	 * Fragment life cycle override
	 * 
	 * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but before any saved state has been restored in to the view. 
	 * 
	 * @param view  View
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// remove the default title bar
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// making the background transparent
		Drawable d = new ColorDrawable(Color.TRANSPARENT);
		getDialog().getWindow().setBackgroundDrawable(d);

	}

	/**
	 * Fragment life cycle override
	 * 
	 * Make the fragment visible to the user (based on its containing activity being started)
	 */
	@Override
	public void onStart() {
		super.onStart();

		// dim the background behind the dialog
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.9f; //Dim level. 0.0 - no dim, 1.0 - completely opaque
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(params);
	}

	/**
	 * Fragment life cycle override
	 * 
	 * Set the fragment window size
	 */
	@Override
	public void onResume() {
		super.onResume();

		// set the fragment width and height
		float scale = this.getActivity().getResources().getDisplayMetrics().density;
		// dp to px, rounded to nearest. At density 1.5, 300 dp becomes 450.5, which gives 450 px,
		// and 280 dp becomes 420 px.
		int width = (int) (PREFERRED_WIDTH*scale + 0.5f);
		int height = (int) (PREFERRED_HEIGHT*scale + 0.5f);

		// Set the size of the dialog
		getDialog().getWindow().setLayout(width,height);
	}

	/**
	 * Fragment life cycle override
	 * 
	 * The fragment is no longer visible
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
	
}
