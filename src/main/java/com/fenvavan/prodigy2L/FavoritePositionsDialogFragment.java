/*
 * Shows the bed's favorite positions in a grid dialog with close, save and edit buttons, and sends
 * a chosen position to the bed over the event bus. onCreate reads the bed from the hosting
 * MainActivityBase. onCreateView inflates the layout and wires the buttons through initializeView,
 * and onResume sizes the window from density-independent constants. While started, the fragment is
 * registered on the default EventBus. A PositionEditedMessage records which grid index the save
 * button will post, and a SimplePositionUpdatedMessage rebuilds the grid adapter while keeping the
 * current edit mode.
 */
package com.fenvavan.prodigy2L;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvavan.prodigy2L.adapters.FavoritePositionGridViewAdapter;
import com.fenvavan.prodigy2L.messages.PositionEditedMessage;
import com.fenvavan.prodigy2L.messages.PositionSetMessage;
import com.fenvavan.prodigy2L.messages.SimplePositionUpdatedMessage;
import com.fenvavan.prodigy2L.models.Bed;
import com.fenvavan.prodigy2L.models.FavoritePosition;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FavoritePositionsDialogFragment extends BaseDialogFragment {

    private static final String LOG_TAG = "FavoritePositionsDialog";
    private static final int MEMORY_TIMER_DURATION = 1000;
    private static final int MEMORY_TIMER_TICK_INTERVAL = 100;
    private static final int SET_DURATION = 11;
    /**
     * Dialog size in dp; onResume multiplies each value by the screen density to get pixels.
     */
    public static final float PREFERRED_HEIGHT = 280.f;
    public static final float PREFERRED_WIDTH = 250.f;
    private static final float WIDTH_SCALE = (float)0.8;

    private CountDownTimer fTimer;

    private RelativeLayout fFavoritePositionsView;
    private GridView fGridView;
    private ImageButton fCloseButton;
    private ImageButton fSaveButton;
    private ImageButton fEditButton;
    /**
     * Flipped by the edit button and copied into every new grid adapter, so a rebuilt grid keeps
     * the same mode.
     */
    private boolean fInEditMode = false;

    private Bed fBedInContext;

    /**
     * Grid index that the save button posts, set only by PositionEditedMessage; while it equals
     * MainActivityBase.POSITION_EDITING_CANCELED the save button posts nothing.
     */
    private int fPositionEdited = -1;

    /**
     * Create a new instance of FavoritePositionsDialogFragment.
     *
     * @param arguments - bundle of arguments to set
     * @return - the fragment created
     */
    public static FavoritePositionsDialogFragment newInstance(Bundle arguments) {
        FavoritePositionsDialogFragment fragment = new FavoritePositionsDialogFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the style applies to the dialog, so it is set before the dialog is created
        setStyle(STYLE_NO_FRAME, android.R.style.Theme);

        // The cast requires the host to be a MainActivityBase, otherwise it throws
        // ClassCastException; the bed is read once here and is then used by the adapter and the
        // save button.
        fBedInContext = ((MainActivityBase) getActivity()).getBedInContext();
    }

    // fragment lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fFavoritePositionsView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_favorite_positions, container);

        fCloseButton = (ImageButton) fFavoritePositionsView.findViewById(R.id.close_button);
        fGridView = (GridView) fFavoritePositionsView.findViewById(R.id.gridview);
        fSaveButton = (ImageButton) fFavoritePositionsView.findViewById(R.id.save_button);
        fEditButton = (ImageButton) fFavoritePositionsView.findViewById(R.id.edit_button);

        initializeView();

        // center the dialog
        getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;
        // Touches outside the window do not cancel the dialog, so on screen it is closed with the
        // close button.
        getDialog().setCanceledOnTouchOutside(false);

        return fFavoritePositionsView;
    }

    protected void initializeView() {
        // hook up the onClickListener events for the close button
        fCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide the soft keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden using this fragment's window token, which must exist
                // before the dialog goes away.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                // then dismiss the dialog
                getDialog().dismiss();
            }
        });
        addTouchDelegate(fCloseButton);
        fCloseButton.setOnTouchListener(buttonEffectTouchListener);

        // hook up the onClickListener events for the store button
        fSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: after a PositionEditedMessage with index 2, a tap posts a
                // PositionSetMessage for favoritePositions[2] and shows a long toast.
                if (fPositionEdited != MainActivityBase.POSITION_EDITING_CANCELED) {
                    FavoritePosition[] favoritePositions = fBedInContext.getFavoritePositions();

                    // call the bed controller and set the selected position from the grid
                    EventBus.getDefault().post(new PositionSetMessage(favoritePositions[fPositionEdited]));

                    String msg = "Please wait at least 5 seconds for the bed to save new position";
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
        fSaveButton.setOnTouchListener(buttonEffectTouchListener);

        fEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode; the adapter is told and then invalidated so its cells
                // redraw, and the button alpha shows the new state.
                fInEditMode = !fInEditMode;

                ((FavoritePositionGridViewAdapter)fGridView.getAdapter()).setInEditMode(fInEditMode);

                ((FavoritePositionGridViewAdapter)fGridView.getAdapter()).notifyDataSetInvalidated();

                // indicate if edit mode is on or off
                if (fInEditMode) {
                    fEditButton.setAlpha(MainActivityBase.EDIT_MODE_ALPHA);
                } else {
                    fEditButton.setAlpha(MainActivityBase.NORMAL_MODE_ALPHA);
                }
            }
        });

        // The adapter is given the bed's current favorites array; onSimplePositionUpdatedMessage
        // replaces it when the positions change.
        fGridView.setAdapter(new FavoritePositionGridViewAdapter(getActivity(), fBedInContext.getFavoritePositions()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // remove the title and use a transparent background
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with unregister in onStop, so bus messages reach this fragment only between
        // onStart and onStop.
        EventBus.getDefault().register(this);

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims what lies behind the dialog to 0.9; FLAG_DIM_BEHIND must be set for dimAmount to
        // take effect.
        params.dimAmount = (float)0.9;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    @Override
    public void onResume() {
        super.onResume();

        // layout then scale the content view according to the display density of the device
        // and the desired number of pixels
        Resources resources = getActivity().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // calculate the size of view using the current screen density in pixels to create size in DP units
        float density = metrics.density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 0.75 the width
        // 187.5 becomes 188 and the height is 210.
        getDialog().getWindow().setLayout((int)(density * PREFERRED_WIDTH + 0.5f), (int)(density * PREFERRED_HEIGHT + 0.5f));
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe
    public void onPositionEditedMessage(PositionEditedMessage positionEditedMessage) {
        // Only records the index; nothing is sent until the save button is tapped.
        fPositionEdited = positionEditedMessage.getPositionIndex();

    }

    /**
     * A fresh adapter re-reads the bed's favorites, and the edit mode is then copied in because a
     * new adapter does not know it.
     */
    @Subscribe
    public void onSimplePositionUpdatedMessage(SimplePositionUpdatedMessage simplePositionUpdatedMessage) {
        // just invalidate the view so it gets re-populated, in the edit mode that is on
        fGridView.setAdapter(new FavoritePositionGridViewAdapter(getActivity(), fBedInContext.getFavoritePositions()));
        ((FavoritePositionGridViewAdapter)fGridView.getAdapter()).setInEditMode(fInEditMode);
    }
}
