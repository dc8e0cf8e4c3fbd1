/*
 * Supplies one push button per favorite position for a grid and turns taps on those buttons into
 * app events. getView inflates or reuses a cell and always re-tags its button with the current
 * FavoritePosition. The click listener is installed only when a cell is first inflated, so the tag
 * is how it reads whichever item the recycled button now shows. The edit-mode flag is shared
 * between binding and clicks. In edit mode a tap opens the edit dialog on the hosting activity and
 * posts a PositionEditedMessage; otherwise a tap on an assigned position posts a
 * PositionSelectedMessage through the default EventBus.
 */
package com.fenvavan.prodigy2L.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fenvavan.prodigy2L.MainActivityBase;
import com.fenvavan.prodigy2L.R;
import com.fenvavan.prodigy2L.messages.PositionEditedMessage;
import com.fenvavan.prodigy2L.messages.PositionSelectedMessage;
import com.fenvavan.prodigy2L.models.FavoritePosition;

import org.greenrobot.eventbus.EventBus;

public class FavoritePositionGridViewAdapter extends BaseAdapter
{
    private static final String LOG_TAG = "FPGridViewAdapter";

    private Context fContext;
    /**
     * Backing array: its length is the item count, and getView indexes it directly by adapter
     * position.
     */
    private FavoritePosition[] fPositionIdentifiers;
    /**
     * Holds the FavoritePosition's own index (from getIndex), not the grid position, of the last
     * button tapped in edit mode; it stays -1 until such a tap.
     */
    private int fSelectedIndex=-1;
    private Button fSelectedButton;
    private boolean fInEditMode = false;

    public FavoritePositionGridViewAdapter(Context context, FavoritePosition[] positionIdentifiers)
    {
        super();
        this.fContext = context;
        this.fPositionIdentifiers = positionIdentifiers;
        this.fSelectedButton = null;
    }

    public boolean isInEditMode()
    {
        return fInEditMode;
    }

    /**
     * Only stores the flag; enabled states are recomputed in getView, so buttons already on screen
     * reflect a change once the grid rebinds them.
     */
    public void setInEditMode(boolean inEditMode)
    {
        this.fInEditMode = inEditMode;
    }

    public FavoritePosition[] getPositionIdentifiers()
    {
        return fPositionIdentifiers;
    }

    /**
     * notifyDataSetChanged makes the grid rebind its cells against the new array.
     */
    public void setPositionIdentifiers(FavoritePosition[] positionIdentifiers)
    {
        this.fPositionIdentifiers = positionIdentifiers;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return fPositionIdentifiers.length;
    }

    /**
     * This returns null and getItemId returns 0, so callers needing item data read it through
     * getPositionIdentifiers instead.
     */
    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    public int getSelectedIndex()
    {
        return fSelectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Button button;

        LayoutInflater layoutInflater = (LayoutInflater) fContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView==null)
        {
            convertView = layoutInflater.inflate(R.layout.item_favorite_position, null);
            button = (Button)convertView.findViewById(R.id.position_button);

            button.setTag(fPositionIdentifiers[position]);
            // The context must be a MainActivityBase, since the click handler opens the edit
            // dialog on it; any other context fails this cast.
            final MainActivityBase mainActivity = (MainActivityBase)fContext;
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Button button = (Button)view;
                    FavoritePosition positionIdentifier = (FavoritePosition)button.getTag();
                    // In edit mode a tap records the index, passes index and label to the edit
                    // dialog in a Bundle, and also announces the edit on the bus.
                    if(fInEditMode)
                    {
                        fSelectedIndex = positionIdentifier.getIndex();
                        Bundle args = new Bundle();
                        args.putInt(MainActivityBase.BUNDLE_KEY_FAVORITE_INDEX, positionIdentifier.getIndex());
                        args.putString(MainActivityBase.BUNDLE_KEY_FAVORITE_LABEL, positionIdentifier.getLabel());
                        mainActivity.showFavoritePositionEditDialog(args);

                        EventBus.getDefault().post(new PositionEditedMessage(positionIdentifier.getIndex()));
                    }
                    else
                    {
                        // Outside edit mode, taps on unassigned positions are ignored.
                        if(positionIdentifier.isAssigned())
                            EventBus.getDefault().post(new PositionSelectedMessage(positionIdentifier));
                    }
                }
            });

            button.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    switch(MotionEventCompat.getActionMasked(motionEvent))
                    {
                        case MotionEvent.ACTION_DOWN:
                            view.setAlpha(MainActivityBase.BUTTON_DEPRESSED_ALPHA);
                            break;

                        case MotionEvent.ACTION_UP:
                            view.setAlpha(MainActivityBase.BUTTON_UNDEPRESSED_ALPHA);
                            break;

                        default:
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the button keeps its normal
                    // press handling and the click listener above still fires.
                    return false;
                }
            });
        }
        else
        {
            button = (Button)convertView.findViewById(R.id.position_button);
            // Re-tag the reused button so its existing click listener acts on the item now at this
            // position.
            button.setTag(fPositionIdentifiers[position]);
        }

        button.setText(fPositionIdentifiers[position].getLabel());

        // In edit mode only editable positions can be tapped; otherwise every button is enabled,
        // including unassigned ones, which the click handler then ignores.
        if(fInEditMode)
            button.setEnabled(fPositionIdentifiers[position].isEditable());
        else
            button.setEnabled(true);

        return convertView;
    }
}
