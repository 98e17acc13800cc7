/*
 * Displays a mixed ranking list with three cell layouts: section headers, ranked book rows that
 * show a rank number, and unranked book rows. Each book row loads the first volume's cover through
 * Picasso from its key. Headers are disabled so the list does not treat them as clickable.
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
import com.squareup.picasso.Picasso;

import java.util.List;

public class RankingItemAdapter extends ArrayAdapter<RankingItem> {
    private LayoutInflater inflater;

    public RankingItemAdapter(Context context, List<RankingItem> objects) {
        // getView inflates every cell itself rather than relying on the resource passed to super.
        super(context, R.layout.cell_ranking_header, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the item is null, the recycled view is returned unchanged, and it may be null.
        View view = convertView;
        RankingItem item = getItem(position);

        if (item != null) {
            if (item.isHeader()) {
                // A recycled view is reused only when its id equals the header layout id;
                // otherwise a new header cell is inflated, and the two book-row branches below
                // follow the same rule.
                if (convertView != null && convertView.getId() == R.layout.cell_ranking_header) {
                    view = convertView;
                }
                else {
                    view = inflater.inflate(R.layout.cell_ranking_header, null);
                }
                TextView headerTitle = view.findViewById(R.id.headerTitle);
                headerTitle.setText(item.getTitle());
            }
            else {
                if (item.isRanked()) {
                    if (convertView != null && convertView.getId() == R.layout.cell_ranking_item) {
                        view = convertView;
                    }
                    else {
                        view = inflater.inflate(R.layout.cell_ranking_item, null);
                    }
                    TextView cellRanking = view.findViewById(R.id.cellRanking);
                    // The rank number gets a fixed suffix, e.g. ranking 3 becomes "3位".
                    cellRanking.setText(item.getRanking() + "位");
                }
                else {
                    if (convertView != null && convertView.getId() == R.layout.cell_ranking_other_item) {
                        view = convertView;
                    }
                    else {
                        view = inflater.inflate(R.layout.cell_ranking_other_item, null);
                    }
                }

                // Both the ranked and the unranked layouts need cellTitle, cellAuthor and
                // iconImage, since these lookups run for either.
                TextView cellTitle = view.findViewById(R.id.cellTitle);
                TextView cellAuthor = view.findViewById(R.id.cellAuthor);
                ImageView iconImage = view.findViewById(R.id.iconImage);

                cellTitle.setText(item.getTitle());
                cellAuthor.setText(item.getAuthor());

                String urlStr = "https://assets.comicreader.example/titles/:key/cover75/book_:num.png";
                // Always the cover of volume 01, whatever the row.
                urlStr = urlStr.replace(":key", item.getKey()).replace(":num", "01");

                Picasso.with(this.getContext()).load(urlStr).fit().into(iconImage);
            }
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are not enabled, so tapping them triggers no item click; getItem(position) must
        // be non-null here.
        return !getItem(position).isHeader();
    }
}
