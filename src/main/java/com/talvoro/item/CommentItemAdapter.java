/*
 * Shows comment rows in cell_bookshelf_comment with a star rating, a message and a date.
 */
package com.talvoro.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvoro.R;

public class CommentItemAdapter extends ArrayAdapter<CommentItem> {
    private LayoutInflater inflater;

    /**
     * Starts with an empty list, so rows appear only after items are added through ArrayAdapter's
     * add methods.
     */
    public CommentItemAdapter(Context context) {
        super(context, 0);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        }
        else {
            view = inflater.inflate(R.layout.cell_bookshelf_comment, null);
        }
        CommentItem item = getItem(position);
        if (item != null) {
            RatingBar cellRating = view.findViewById(R.id.cellRating);
            TextView cellMessage = view.findViewById(R.id.cellMessage);
            TextView cellDate = view.findViewById(R.id.cellDate);

            // RatingBar.setRating takes a float number of stars, so the item's rating is shown as
            // a star count.
            cellRating.setRating(item.rating);
            cellMessage.setText(item.message);
            cellDate.setText(item.date);
        }
        return view;
    }
}
