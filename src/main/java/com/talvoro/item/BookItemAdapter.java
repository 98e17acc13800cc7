/*
 * Shows BookItem rows in cell_file_manager with their date and title. A shared selection-mode flag
 * switches each row between a read indicator and a delete icon. Taps on the delete icon go back
 * through the enclosing ListView's item-click handling, so the list's listener decides what
 * happens.
 */
package com.talvoro.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoro.R;

import java.util.List;

public class BookItemAdapter extends ArrayAdapter<BookItem> {
    private LayoutInflater inflater;
    /**
     * Read at bind time; after setSelectionMode, visible rows change only once they are rebound,
     * for example through notifyDataSetChanged.
     */
    private boolean selectionMode = false;

    public BookItemAdapter(Context context, List<BookItem> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.cell_file_manager, null);
        }
        BookItem item = getItem(position);
        if (item != null) {
            ImageView cellDelete = convertView.findViewById(R.id.cellDelete);
            TextView cellDate = convertView.findViewById(R.id.cellDate);
            TextView cellTitle = convertView.findViewById(R.id.cellTitle);
            TextView cellRead = convertView.findViewById(R.id.cellRead);

            if (selectionMode) {
                cellDelete.setVisibility(View.VISIBLE);
                cellRead.setVisibility(View.GONE);
            }
            else {
                cellDelete.setVisibility(View.GONE);
                cellRead.setVisibility(View.VISIBLE);
            }

            cellDate.setText(item.date);
            cellTitle.setText(item.title);

            // The listener is replaced on every bind so a recycled cell reports its current
            // position; parent must be a ListView, and the click arrives with the icon as the view
            // and id -1.
            cellDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView)parent).performItemClick(v, position, -1);
                }
            });
        }
        return convertView;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }
}
