/*
 * Adapts a list or array of FavoritePosition objects for a dropdown selector. Every constructor
 * passes straight to ArrayAdapter, so item storage, counting and the closed-state view come from
 * the base class. Only the open dropdown rows are built here, each showing its item's label.
 */
package com.fenvavan.prodigy2L.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvavan.prodigy2L.R;
import com.fenvavan.prodigy2L.models.FavoritePosition;

import java.util.List;

/**
 * Extends ArrayAdapter to display the favorite position text in the dropdown selector.
 */
public class FavoritePositionSpinnerAdapter extends ArrayAdapter<FavoritePosition>
{
    public FavoritePositionSpinnerAdapter(Context context, int resource)
    {
        super(context, resource);
    }

    public FavoritePositionSpinnerAdapter(Context context, int resource, int textViewResourceId)
    {
        super(context, resource, textViewResourceId);
    }

    public FavoritePositionSpinnerAdapter(Context context, int resource, FavoritePosition[] objects)
    {
        super(context, resource, objects);
    }

    public FavoritePositionSpinnerAdapter(Context context, int resource, int textViewResourceId, FavoritePosition[] objects)
    {
        super(context, resource, textViewResourceId, objects);
    }

    public FavoritePositionSpinnerAdapter(Context context, int resource, List<FavoritePosition> objects)
    {
        super(context, resource, objects);
    }

    public FavoritePositionSpinnerAdapter(Context context, int resource, int textViewResourceId, List<FavoritePosition> objects)
    {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Reuses convertView when given and inflates item_spinner_dropdown otherwise; that layout must
     * contain a TextView with id android.R.id.text1, or the cast or setText fails. Passing parent
     * with attachToRoot false gives the row the list's layout params without adding it, since the
     * list adds the row itself.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            convertView = inflater.inflate(R.layout.item_spinner_dropdown, parent, false);
        }

        TextView tempView;
        FavoritePosition item = getItem(position);

        //Get text field and set value
        tempView = (TextView) convertView.findViewById(android.R.id.text1);
        tempView.setText(item.getLabel());

        return convertView;
    }
}
