/*
 * Lists favourite serials with their latest episode under sticky section headers grouped by series
 * status. getHeaderId returns the status, and getHeaderView uses it as an index into three header
 * titles, so status must be 0, 1 or 2. getView fills a cached row and shows the episode subtitle
 * and free-until date only for status 0.
 */
package com.talvoro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.item.FavoriteSerialMixedLastEpisode;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FreeSeriesFavoriteAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private ArrayList<FavoriteSerialMixedLastEpisode> episodes;
    private Picasso picasso;
    private LayoutInflater inflater;

    public FreeSeriesFavoriteAdapter(@NonNull Context context,
                                     @Nullable ArrayList<FavoriteSerialMixedLastEpisode> episodes) {
        picasso = Picasso.with(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.episodes = episodes;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView and getEpisode are never reached; getEpisode
        // itself does not guard against null.
        return episodes == null ? 0 : episodes.size();
    }

    @Override
    public Object getItem(int position) {
        return getEpisode(position);
    }

    public FavoriteSerialMixedLastEpisode getEpisode(int position) {
        return episodes.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are just positions, so they are not stable when the list changes.
        return i;
    }

    @SuppressLint({"SimpleDateFormat", "SetTextI18n", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FreeSeriesFavoriteHolder holder;
        FavoriteSerialMixedLastEpisode episode = getEpisode(position);
        View view;

        // A new row inflates the fixed favourite layout and caches its four views; a recycled row
        // takes them back from its tag.
        if (null == convertView) {
            view = inflater.inflate(R.layout.row_freeseries_favorite_list, null);
            holder = new FreeSeriesFavoriteHolder();
            holder.coverView = (ImageView) view.findViewById(R.id.row_freeseries_image);
            holder.titleView = (TextView) view.findViewById(R.id.row_freeseries_title);
            holder.shortTitleView = (TextView) view.findViewById(R.id.row_freeseries_short_title);
            holder.freeUntilView = (TextView) view.findViewById(R.id.row_freeseries_free_until);
            view.setTag(holder);
        } else {
            view   = convertView;
            holder = (FreeSeriesFavoriteHolder) convertView.getTag();
        }
        assert episode != null;
        picasso.load(episode.thumbnailPath).fit().into(holder.coverView);
        holder.titleView.setText(episode.title);
        // Only status 0 fills in the episode subtitle and the free-until text; a recycled row starts
        // with neither.
        holder.shortTitleView.setText("");
        holder.freeUntilView.setText("");
        if(episode.status == 0) {
            // The subtitle joins short_title and episode_title with a single space.
            holder.shortTitleView.setText(episode.short_title + " " + episode.episode_title);
            if (episode.free_to != null) {
                // M/d gives the month and day without zero padding.
                SimpleDateFormat f = new SimpleDateFormat("M/d");
                holder.freeUntilView.setText(f.format(episode.free_to) + "まで無料公開");
            }
        }
        return view;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        FreeSeriesFavoriteHeaderHolder holder;
        View view;

        // Header views are recycled the same way as rows, with their holder kept as the tag.
        if (null == convertView) {
            holder = new FreeSeriesFavoriteHeaderHolder();
            view = inflater.inflate(R.layout.row_freeseries_favorite_title, null);
            holder.titleView = (TextView) view.findViewById(R.id.row_freeseries_title);
            view.setTag(holder);
        } else {
            holder = (FreeSeriesFavoriteHeaderHolder) convertView.getTag();
            view = convertView;
        }

        // Header titles indexed by the series status
        final String[] titles = new String[] {"無料連載中", "連載終了", "公開停止中"};
        // A status outside 0 to 2 throws ArrayIndexOutOfBoundsException here.
        holder.titleView.setText(titles[episodes.get(position).status]);

        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with equal status share a header id, so the sticky-header list draws one header
        // over each run of them.
        return episodes.get(position).status;
    }

    private class FreeSeriesFavoriteHolder {
        ImageView coverView;
        TextView titleView, shortTitleView, freeUntilView;
    }

    private class FreeSeriesFavoriteHeaderHolder {
        TextView titleView;
    }
}
