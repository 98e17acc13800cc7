/*
 * Shows BookItem rows in cell_matomegai, each with a cover thumbnail loaded through Picasso, a
 * title, and a checkbox that reflects the book's selected flag.
 */
package com.talvoro.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoro.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MatomegaiAdapter extends ArrayAdapter<BookItem> {
    private LayoutInflater inflater;
    private Context context;

    public MatomegaiAdapter(Context context, List<BookItem> objects) {
        super(context, 0, objects);
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        }
        else {
            view = inflater.inflate(R.layout.cell_matomegai, null);
        }

        BookItem item = getItem(position);
        if (item != null) {
            CheckBox cbox = view.findViewById(R.id.cellCheckBox);
            ImageView img = view.findViewById(R.id.cellImage);
            TextView title = view.findViewById(R.id.cellTitle);

            // The cover number comes from the row position, not item.volumeNumber: position 0
            // gives "01" and position 11 gives "12", so the cover shown depends on list order.
            String volumeString = position + 1 < 10 ? "0" + (position + 1) : (position + 1) +  "";
            String urlStr = "https://assets.comicreader.example/titles/:key/cover75/book_:num.png";
            urlStr = urlStr.replace(":key", item.titleKey).replace(":num", volumeString);

            // fit() scales the image to the ImageView's measured size, and Picasso cancels an
            // earlier request on a recycled ImageView when a new one targets it.
            Picasso.with(this.context).load(urlStr).fit().into(img);

            // Purchased books get a disabled checkbox whose checked state still follows selected;
            // this adapter never writes back to selected when the box is toggled.
            cbox.setEnabled(!item.purchased);
            cbox.setChecked(item.selected);
            title.setText(item.title);
        }
        return view;
    }
}
