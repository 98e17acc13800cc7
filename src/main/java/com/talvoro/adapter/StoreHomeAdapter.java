/*
 * Renders each feature as a list row with its title, a "more" link and a horizontal strip of the
 * feature's books, and hides rows whose open period does not include a reference time. The
 * reference time is kept in a field set by setDate, and getView reads it on each bind. Clicks on
 * the link and the books both go to the same OnLinkClickListener, passed in at construction, which
 * receives a url. Views are recycled through a holder stored as the view's tag.
 */
package com.talvoro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.fragments.RecommendPagerFragment;
import com.talvoro.models.StoreHome;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StoreHomeAdapter extends ArrayAdapter<StoreHome.Feature> {
    private Context context;
    private LayoutInflater inflater;
    private int layoutResId;
    private RecommendPagerFragment.OnLinkClickListener linkClickListener;
    /**
     * Reference time for the open-period check. It is null until setDate is called, and getView
     * dereferences it whenever both dates parse, so setDate must run before rows are rendered.
     */
    private Date date;

    public StoreHomeAdapter(Context context, int layoutResId, List<StoreHome.Feature> objects,
                            RecommendPagerFragment.OnLinkClickListener linkClickListener) {
        super(context, layoutResId, objects);
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.linkClickListener = linkClickListener;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StoreHome.Feature feature = getItem(position);
        StoreHomeListHolder holder;

        // Only a new view is inflated and has its children looked up. The holder kept as the tag
        // lets a recycled view skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, null);
            holder = new StoreHomeListHolder(date);
            holder.titleView = (TextView) convertView.findViewById(R.id.featureTitle);
            holder.moreView = (TextView) convertView.findViewById(R.id.featureMore);
            holder.bookListView = (RecyclerView) convertView.findViewById(R.id.featureBookListView);
            convertView.setTag(holder);

        } else {
            holder = (StoreHomeListHolder) convertView.getTag();
        }

        holder.titleView.setText(feature.title);

        // The listener is replaced on every bind, so a recycled row reports the url of the feature
        // it now shows rather than an earlier one.
        holder.moreView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                linkClickListener.onLinkClicked(feature.url);
            }
        });

        // A new book adapter is built on each bind, so a recycled row's RecyclerView is given this
        // feature's books.
        FeatureBookAdapter adapter= new FeatureBookAdapter(context, feature.books, linkClickListener);
        adapter.notifyDataSetChanged();
        // One span in horizontal orientation lays the books out as a single scrolling row.
        holder.bookListView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        holder.bookListView.setHasFixedSize(true);
        holder.bookListView.setAdapter(adapter);

        // A recycled row may have been hidden for an earlier feature
        convertView.setVisibility(View.VISIBLE);

        // Hide features outside their open period
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
            Date opensAt = sdf.parse(feature.opens_at);
            Date closesAt = sdf.parse(feature.closes_at);

            // The row stays visible only when opensAt < date <= closesAt. For example, with an
            // opening at 10:00 and a closing at 18:00, a date of exactly 10:00 gives compareTo 0
            // and hides the row, while exactly 18:00 also gives 0 and keeps it.
            if(date.compareTo(opensAt) <= 0 || date.compareTo(closesAt) > 0){
                convertView.setVisibility(View.GONE);
            }

        } catch (ParseException e) {
            // If either string fails to parse, the trace is printed and the row is left visible.
            e.printStackTrace();
        }

        return convertView;
    }

    class StoreHomeListHolder {
        public TextView titleView;
        public TextView moreView;
        public RecyclerView bookListView;
        public StoreHomeListHolder(Date date){
            StoreHomeAdapter.this.date = date;
        }
    }

    /**
     * Rows already drawn keep their visibility until the list binds them again.
     */
    public void setDate(Date date){
        this.date = date;
    }
}
