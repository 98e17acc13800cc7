/*
 * Renders CoinItem history rows in cell_coin_history with title, date and coin count, plus an
 * expiry line for every entry that is not a UsedCoinItem.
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

public class CoinItemAdapter extends ArrayAdapter<CoinItem> {
    private LayoutInflater inflater;

    public CoinItemAdapter(Context context, List<CoinItem> objects) {
        super(context, 0, objects);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        }
        else {
            view = inflater.inflate(R.layout.cell_coin_history, null);
        }

        CoinItem item = getItem(position);
        if (item != null) {
            TextView cellTitle = view.findViewById(R.id.cellTitle);
            TextView cellDate = view.findViewById(R.id.cellDate);
            TextView cellExpire = view.findViewById(R.id.cellExpire);
            TextView cellCoin = view.findViewById(R.id.cellCoin);

            cellTitle.setText(item.title);
            cellDate.setText(item.date);

            // Visibility is set in both branches because cells are recycled; otherwise a cell last
            // used for a purchase would keep its expiry line when bound to a used entry.
            if (!(item instanceof CoinItem.UsedCoinItem)) {
                // The raw expiry string is appended to a fixed label with no formatting.
                cellExpire.setText("有効期限：" + item.expiry);
                cellExpire.setVisibility(View.VISIBLE);
            }
            else {
                cellExpire.setVisibility(View.GONE);
            }

            // String.valueOf is needed because setText(int) would read a bare int as a resource
            // id; the count appears with no sign or grouping.
            cellCoin.setText(String.valueOf(item.coins));
        }

        return view;
    }
}
