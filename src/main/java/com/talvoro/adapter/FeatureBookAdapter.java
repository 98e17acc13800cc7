/*
 * Shows featured StoreHome.Book entries in a RecyclerView as a title over a thumbnail. Rows are
 * inflated from row_feature_book and filled in onBindViewHolder. A tap on a row passes that book's
 * url to the link listener given at construction.
 */
package com.talvoro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.fragments.RecommendPagerFragment;
import com.talvoro.models.StoreHome;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FeatureBookAdapter extends RecyclerView.Adapter<FeatureBookAdapter.ViewHolder> {

    private Picasso picasso;
    private ArrayList<StoreHome.Book> items;
    private LayoutInflater inflater;
    private RecommendPagerFragment.OnLinkClickListener linkListener;

    /**
     * Caches the title and thumbnail lookups so that each bind only sets data.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView thumbnailView;

        ViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.featureBookTitle);
            thumbnailView = (ImageView) view.findViewById(R.id.featureBookThumbnail);
        }
    }

    public FeatureBookAdapter(Context context, ArrayList<StoreHome.Book> items, RecommendPagerFragment.OnLinkClickListener linkListener) {
        inflater = LayoutInflater.from(context);
        picasso = Picasso.with(context);
        this.items = items;
        this.linkListener = linkListener;
    }

    @Override
    public FeatureBookAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row its layout parameters from the
        // RecyclerView without adding it; RecyclerView adds the row itself.
        return new FeatureBookAdapter.ViewHolder(inflater.inflate(R.layout.row_feature_book, parent, false));
    }

    @Override
    public void onBindViewHolder(FeatureBookAdapter.ViewHolder holder, int position) {
        final StoreHome.Book book = items.get(position);
        holder.titleView.setText(book.name);
        picasso.load(book.thumbnail_url).fit().into(holder.thumbnailView);
        // A new listener is set on each bind and captures that position's book, so a reused row
        // never opens the previous book's link; linkListener must be non-null because it is called
        // without a check.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkListener.onLinkClicked(book.url);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
