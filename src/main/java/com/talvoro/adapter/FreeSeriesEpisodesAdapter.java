/*
 * Renders free serial episodes; each row has a cover, titles, a new icon, a free-until or coin
 * price line and a read background. Every time check compares against the adapter's date, which
 * must be set with setDate before rows are drawn or enabled, because getView and isEnabled call
 * compareTo on it. getView parses free_from and free_to to pick the icon and the price line.
 * isEnabled parses opens_at and closes_at, so only episodes open at that date can be tapped.
 */
package com.talvoro.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.models.Serial;
import com.talvoro.view.FsRoundImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FreeSeriesEpisodesAdapter extends ArrayAdapter<Serial.BookTitle.Episode> {
    private Picasso picasso;
    private LayoutInflater inflater;
    private int layoutResId;
    private Date date;
    /**
     * When true, the new icon stays hidden whatever the free_from date.
     */
    private boolean newIconHidden;

    public FreeSeriesEpisodesAdapter(Activity context, int resource, List<Serial.BookTitle.Episode> objects, boolean newIconHidden) {
        super(context, resource, objects);
        picasso = Picasso.with(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = resource;
        this.newIconHidden = newIconHidden;
    }

    @SuppressLint({"SimpleDateFormat", "DefaultLocale", "SetTextI18n"})
    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Serial.BookTitle.Episode episode = getItem(position);
        FreeSeriesStoryHolder holder;
        View view;

        if (null == convertView) {
            view = inflater.inflate(layoutResId, null);
            holder = new FreeSeriesStoryHolder(date);
            holder.coverView = (FsRoundImageView) view.findViewById(R.id.row_freeseries_image);
            holder.titleView = (TextView) view.findViewById(R.id.row_freeseries_title);
            holder.shortTitleView = (TextView) view.findViewById(R.id.row_freeseries_short_title);
            holder.freeUntilView = (TextView) view.findViewById(R.id.row_freeseries_free_until);
            holder.newIconView = (ImageView) view.findViewById(R.id.row_freeseries_new_icon);
            holder.coinView = (ImageView) view.findViewById(R.id.row_freeseries_coin);
            view.setTag(holder);
        } else {
            view   = convertView;
            holder = (FreeSeriesStoryHolder) convertView.getTag();
        }
        assert episode != null;
        picasso.load(episode.cover_url).fit().into(holder.coverView);
        holder.titleView.setText(episode.title);
        holder.shortTitleView.setText(episode.short_title);

        // The same pattern serves free_from and free_to; if free_from fails to parse, the icon,
        // free-until text and coin keep whatever the recycled row last showed.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        Date d;
        try {
            d = sdf.parse(episode.free_from);
            // The "new" icon is shown for a week from the start of the free period
            Calendar newTime = Calendar.getInstance();
            newTime.setTime(d);
            // Example: an episode that is free from noon on one day shows the icon until noon
            // seven days later; at that moment compareTo returns 0 and the icon is hidden.
            newTime.add(Calendar.DATE, 7);
            if (date.compareTo(newTime.getTime()) >= 0 || newIconHidden) {
                holder.newIconView.setVisibility(View.GONE);
            } else {
                holder.newIconView.setVisibility(View.VISIBLE);
            }

            // A recycled row starts with no free-until text, no coin and the layout's text colour,
            // which is what a row with no free_to keeps.
            holder.freeUntilView.setText("");
            holder.freeUntilView.setTextColor(getContext().getResources().getColor(R.color.serial_accent));
            holder.coinView.setVisibility(View.GONE);
            if (episode.free_to != null) {
                try {
                    Date freeTo = sdf.parse(episode.free_to);

                    // 取得日が無料期間内
                    if (date.compareTo(d) >= 0 && date.compareTo(freeTo) <= 0) {
                        // This formatter uses the device's default time zone, so the shown month
                        // and day follow local time.
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat f = new SimpleDateFormat("M/d");
                        holder.freeUntilView.setText(f.format(freeTo) + "まで無料公開");

                        // 取得日が無料期間外
                    } else {
                        holder.coinView.setVisibility(View.VISIBLE);
                        holder.freeUntilView.setTextColor(Color.BLACK);
                        // Outside the window, the line shows the coin count in black beside the
                        // coin icon; %d requires coin_count to be an integer type.
                        holder.freeUntilView.setText(String.format("%dで読む", episode.coin_count));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The read flag picks the row background whether or not any date parsed.
        if (episode.read) {
            view.setBackgroundResource(R.drawable.freeseries_list_radius_read);
        } else {
            view.setBackgroundResource(R.drawable.freeseries_list_radius);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        Serial.BookTitle.Episode episode = getItem(position);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        Date opensAt;
        Date closesAt;

        try {
            assert episode != null;
            opensAt = sdf.parse(episode.opens_at);
            closesAt = sdf.parse(episode.closes_at);

            // Both bounds are strict: a row is disabled at exactly opens_at or closes_at, and any
            // parse failure also returns false.
            if (opensAt.compareTo(date) < 0 && closesAt.compareTo(date) > 0) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    private class FreeSeriesStoryHolder {
        FsRoundImageView coverView;
        TextView titleView, shortTitleView, freeUntilView;
        ImageView newIconView, coinView;

        FreeSeriesStoryHolder(Date date) {
            FreeSeriesEpisodesAdapter.this.date = date;
        }
    }
}
