/*
 * Lists BookItem titles in cell_book_item, with one title text per row.
 */
package com.talvoro.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvoro.R;

import java.util.List;

public class BookSelectionAdapter extends ArrayAdapter<BookItem> {
    private LayoutInflater inflater;

    public BookSelectionAdapter(Context context, List<BookItem> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when there is one and otherwise inflates a new one.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.cell_book_item, null);

        BookItem item = getItem(position);
        if (item != null) {
            TextView cellTitle = view.findViewById(R.id.cellTitle);
            // A purchased book gets a fixed purchased marker appended after its title and a space;
            // other books show the bare title, which also clears the marker from a recycled cell.
            if (item.purchased) {
                cellTitle.setText(item.title + " 購入済み");
            }
            else {
                cellTitle.setText(item.title);
            }
        }
        return view;
    }
}
