/*
 * Feeds a RecyclerView with BookItem rows showing author, note, cover, a free mark and a read
 * state. The constructor resolves the two background colours once. Holders are reused across
 * positions, so onBindViewHolder sets every visual state on each bind. It then starts a Picasso
 * cover load with a progress bar and wires a row click that reports the bound item to the fragment
 * listener, if one was given.
 */
package com.talvoro.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.fragments.BookListViewFragment;
import com.talvoro.item.BookItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BookRecyclerViewAdapter extends RecyclerView.Adapter<BookRecyclerViewAdapter.ViewHolder> {
    private final List<BookItem> items;
    private final BookListViewFragment.ListViewFragmentListener listener;
    private Picasso picasso;
    /**
     * Background for rows whose item is marked read; backgroundColor is used for all other rows.
     */
    private int readBackgroundColor;
    private int backgroundColor;

    class ViewHolder extends RecyclerView.ViewHolder  {
        BookItem item;
        final View rootView;
        final TextView titleView;
        final TextView subTitleView;
        final ImageView coverView;
        final ImageView readIndicatorView;
        final ImageView freeMarkView;
        final ProgressBar progressBar;

        ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            titleView = (TextView) rootView.findViewById(R.id.title);
            subTitleView = (TextView) rootView.findViewById(R.id.subTitle);
            coverView = (ImageView) rootView.findViewById(R.id.coverView);
            readIndicatorView = (ImageView) rootView.findViewById(R.id.readIndicator);
            freeMarkView = (ImageView) rootView.findViewById(R.id.markFree);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }

        @Override
        public String toString() {
            // Appends the subtitle's current text to the default holder description.
            return super.toString() + " '" + subTitleView.getText() + "'";
        }
    }

    public BookRecyclerViewAdapter(Context context, List<BookItem> items,
                                   BookListViewFragment.ListViewFragmentListener listener) {
        this.items = items;
        this.listener = listener;
        this.picasso = Picasso.with(context);
        this.readBackgroundColor = ContextCompat.getColor(context, R.color.one_shot_list_background_read);
        this.backgroundColor = ContextCompat.getColor(context, R.color.one_shot_list_background);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_book, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is stored on the holder, so the click listener below reads whichever item the
        // holder is bound to at click time rather than one captured now.
        holder.item = items.get(position);
        // The title line shows the author and the subtitle line shows the note.
        holder.titleView.setText(holder.item.author);
        holder.subTitleView.setText(holder.item.note);
        // Both branches set visibility so a recycled holder never keeps the free mark of an
        // earlier item; a price of exactly 0 counts as free.
        if (0 == holder.item.price) {
            holder.freeMarkView.setVisibility(View.VISIBLE);
        } else {
            holder.freeMarkView.setVisibility(View.GONE);
        }
        // Background and indicator are set together in each branch, for the same recycling reason.
        if (holder.item.read) {
            holder.rootView.setBackgroundColor(readBackgroundColor);
            holder.readIndicatorView.setVisibility(View.VISIBLE);
        } else {
            holder.rootView.setBackgroundColor(backgroundColor);
            holder.readIndicatorView.setVisibility(View.GONE);
        }
        // Shown before each load. Only the onSuccess() callback hides it; onError() leaves it visible.
        holder.progressBar.setVisibility(View.VISIBLE);
        // getCoverUrl supplies the image address; the callback runs after Picasso has finished
        // with coverView.
        picasso.load(holder.item.getCoverUrl()).into(holder.coverView, new Callback() {
            @Override
            public void onSuccess() {
                holder.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {}
        });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener, row taps do nothing.
                if (null != listener) {
                    listener.onBookSelected(holder.item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
