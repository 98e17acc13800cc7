/*
 * Binds AppItem rows into an ArrayAdapter, giving each row a cell_app_list view whose icon and
 * label are filled from the item.
 */
package com.talvoro.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoro.R;

import java.util.List;

public class AppItemAdapter extends ArrayAdapter<AppItem> {
    private LayoutInflater inflater;

    public AppItemAdapter(Context context, List<AppItem> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view from the list is reused as is; a new cell is inflated only when none is
        // passed in.
        View view = null;
        if (convertView != null) {
            view = convertView;
        }
        else {
            view = inflater.inflate(R.layout.cell_app_list, null);
        }
        AppItem item = getItem(position);
        // A null item leaves the cell showing whatever it last held, including content from a
        // recycled row.
        if (item != null) {
            ImageView cellIcon = view.findViewById(R.id.cellIcon);
            TextView cellLabel = view.findViewById(R.id.cellLabel);
            cellIcon.setImageDrawable(item.icon);
            cellLabel.setText(item.label);
        }
        return view;
    }
}
