/*
 * Lists store books in a RecyclerView, each row showing the title and a cover loaded by Picasso. A
 * tap on a row passes that row's current book to linkClickListener, if one was given. The holder
 * keeps the bound book, so the click handler reads whatever book was bound last.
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
import com.talvoro.fragments.FreeSeriesFragment;
import com.talvoro.models.Store;
import com.squareup.picasso.Picasso;

import java.util.List;

public class StoreBookRecyclerViewAdapter extends RecyclerView.Adapter<StoreBookRecyclerViewAdapter.ViewHolder> {

    private Picasso picasso;

    private final List<Store.Book> books;
    /**
     * May be null; the click handler checks for that and ignores taps when no listener is set.
     */
    private final FreeSeriesFragment.OnLinkClickListener linkClickListener;

    public StoreBookRecyclerViewAdapter( Context context, List<Store.Book> books, FreeSeriesFragment.OnLinkClickListener linkClickListener ) {
        this.books = books;
        this.linkClickListener = linkClickListener;
        this.picasso = Picasso.with( context );
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View view = LayoutInflater.from( parent.getContext() )
                .inflate( R.layout.fragment_store_book, parent, false );
        return new ViewHolder( view );
    }

    @Override
    public void onBindViewHolder( final ViewHolder holder, int position ) {
        // Stored on the holder so the click handler reads the book at tap time, which is always
        // the one bound most recently.
        holder.book = books.get( position );
        holder.titleView.setText( holder.book.full_name );
        picasso
                .load( holder.book.image_url )
                .fit()
                .into( holder.coverView );

        holder.rootView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // With no listener, a tap does nothing.
                if( null != StoreBookRecyclerViewAdapter.this.linkClickListener ) {
                    StoreBookRecyclerViewAdapter.this.linkClickListener.openStoreBook( holder.book );
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.books.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final TextView titleView;
        public final ImageView coverView;
        public Store.Book book;

        public ViewHolder( View view ) {
            super( view );
            rootView = view;
            titleView = (TextView) view.findViewById( R.id.storeBookTitle );
            coverView = (ImageView) view.findViewById( R.id.storeCoverImage );
        }

        @Override
        public String toString() {
            // Appends the shown title to the default text, which helps identify a holder in logs.
            return super.toString() + " '" + this.titleView.getText() + "'";
        }
    }
}
