/*
 * Lists purchased BookItem entries in cell_purchase_history, showing each one's date, title and
 * coin price.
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

public class PurchaseHistoryAdapter extends ArrayAdapter<BookItem> {
    private LayoutInflater inflater;

    public PurchaseHistoryAdapter(Context context, List<BookItem> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        }
        else {
            view = inflater.inflate(R.layout.cell_purchase_history, null);
        }

        BookItem item = getItem(position);
        // A null item leaves a recycled cell showing the previous row's values.
        if (item != null) {
            TextView cellDate = view.findViewById(R.id.cellDate);
            TextView cellTitle = view.findViewById(R.id.cellTitle);
            TextView cellCoin = view.findViewById(R.id.cellCoin);

            cellDate.setText(item.date);
            cellTitle.setText(item.title);
            // The price becomes text by concatenation, because TextView.setText(int) would treat a
            // bare int as a string resource id.
            cellCoin.setText(item.price + "");
        }
        return view;
    }
}
