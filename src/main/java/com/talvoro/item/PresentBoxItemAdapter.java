/*
 * Renders present-box entries in cell_present_box_item, each with title, note, date, an icon
 * chosen by type and an action button. The button's click goes to the parent ListView's item-click
 * handling, so the list's listener acts on the entry at that position.
 */
package com.talvoro.item;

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

public class PresentBoxItemAdapter extends ArrayAdapter<PresentBoxItem> {
    private LayoutInflater inflater;

    public PresentBoxItemAdapter(Context context, List<PresentBoxItem> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.cell_present_box_item, null);
        }
        PresentBoxItem item = getItem(position);
        if (item != null) {
            TextView title = convertView.findViewById(R.id.cellTitle);
            TextView note = convertView.findViewById(R.id.cellNote);
            TextView date = convertView.findViewById(R.id.cellDate);
            TextView button = convertView.findViewById(R.id.cellButton);
            ImageView icon = convertView.findViewById(R.id.iconImage);

            title.setText(item.title);
            note.setText(item.note);
            date.setText(item.date);

            // type must be non-null, since equals is called on it; "recovery", "coin", "book" and
            // "all_books" get their own icons, with the last two sharing the book icon, and any
            // other value gets the generic item icon.
            if (item.type.equals("recovery")) {
                icon.setImageResource(R.drawable.ic_box_time);
            }
            else if (item.type.equals("coin")) {
                icon.setImageResource(R.drawable.ic_box_coin);
            }
            else if (item.type.equals("book")) {
                icon.setImageResource(R.drawable.ic_box_book);
            }
            else if (item.type.equals("all_books")) {
                icon.setImageResource(R.drawable.ic_box_book);
            }
            else {
                icon.setImageResource(R.drawable.ic_box_item);
            }

            // hidden removes the button from the layout; both branches set visibility so a
            // recycled cell does not keep the previous row's state.
            if (item.hidden) {
                convertView.findViewById(R.id.cellButton).setVisibility(View.GONE);
            }
            else {
                convertView.findViewById(R.id.cellButton).setVisibility(View.VISIBLE);
            }

            // Set on every bind so the captured position matches the current row; parent must be a
            // ListView, and the click arrives with the button as the view and id 0.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView)parent).performItemClick(v, position, 0);
                }
            });
        }
        return convertView;
    }
}
