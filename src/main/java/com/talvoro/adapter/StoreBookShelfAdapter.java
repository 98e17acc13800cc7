/*
 * Fills a grid with the user's bookfiles. getView reuses a StoreBookViewHolder per cell, tags the
 * delete button with its Bookfile and hands the cell to bind. bind sets the title and download
 * progress, shows or hides the dimming filter, progress bar and status label according to the
 * download state, and shows the delete button only when the cell is deletable. Every delete button
 * shares one clickListener, which finds its book through the button's tag.
 */
package com.talvoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.models.Bookfile;
import com.talvoro.utils.Constants;
import com.talvoro.utils.LogUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * ユーザーがインストールしストアから購入した書籍を並べる棚のアダプター。
 */
public class StoreBookShelfAdapter extends ArrayAdapter<Bookfile> {

    /**
     * The same list is handed to super; getView reads this field directly by position.
     */
    private ArrayList<Bookfile> bookfiles;

    private Picasso picasso;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param bookfiles 書籍リスト
     * @param clickListener クリック処理
     */
    public StoreBookShelfAdapter( Context context, ArrayList<Bookfile> bookfiles, View.OnClickListener clickListener ) {
        // The resource id is 0 because getView always inflates storebookshelf_grid itself and
        // never relies on the base class layout.
        super( context, 0, bookfiles );

        this.picasso = Picasso.with( context );
        this.bookfiles = bookfiles;
        this.inflater = LayoutInflater.from( context );
        this.clickListener = clickListener;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        Bookfile bookfile = this.bookfiles.get(position);
        StoreBookViewHolder holder;

        if ( null == convertView ) {
            convertView = this.inflater.inflate( R.layout.storebookshelf_grid, null );
            holder = new StoreBookViewHolder();
            holder.coverView = (ImageView) convertView.findViewById( R.id.storebookshelf_grid_image );
            holder.filterView = (ImageView) convertView.findViewById( R.id.storebookshelf_grid_image_filter );
            holder.progressBar = (ProgressBar) convertView.findViewById( R.id.storebookshelf_grid_progressbar );
            holder.titleView = (TextView) convertView.findViewById( R.id.storebookshelf_grid_title );
            holder.statusView = (TextView) convertView.findViewById( R.id.storebookshelf_grid_status );
            holder.deleteButton = (ImageButton) convertView.findViewById( R.id.storebookshelf_grid_deletebutton );
            // With a max of 100, the progress value reads as a percentage.
            holder.progressBar.setMax( 100 );
            convertView.setTag( holder );
        }
        else {
            holder = (StoreBookViewHolder)convertView.getTag();
        }
        // Must be set before bind, because bind reads deletable to decide whether the delete
        // button is shown.
        holder.deletable = bookfile.is_deletable;
        holder.deleteButton.setOnClickListener( clickListener );
        // The Bookfile itself is the tag, so the shared listener knows which book's delete was
        // tapped.
        holder.deleteButton.setTag( bookfile );
        holder.bind( bookfile );

        String image_url = bookfile.image_url;
        picasso
                .load( image_url )
                .fit()
                .into( holder.coverView );

        return convertView;
    }

    /**
     * 書籍を並べるセルのViewHolder
     */
    public static class StoreBookViewHolder {
        public ImageView coverView;
        public ImageView filterView;
        public ProgressBar progressBar;
        public TextView titleView;
        public ImageButton deleteButton;
        public TextView statusView;
        /**
         * Records which bookfile the cell currently shows; it is updated on every bind.
         */
        public String mddcId;
        public boolean deletable;

        public void bind( Bookfile bookfile ) {
            titleView.setText( bookfile.title_name );

            mddcId = bookfile.mddc_id;

            progressBar.setProgress( bookfile.getDownloadProgress() );

            // A missing status is written back into the bookfile as NOTYET, so the comparisons
            // below and any later reader never see null.
            if ( bookfile.downloaded_status == null ){
                bookfile.downloaded_status = Constants.DownloadStatus.NOTYET.getValue();
            }

            // A finished download hides the filter, the progress bar and the status label.
            if ( bookfile.downloaded_status == Constants.DownloadStatus.SUCCESSFUL.getValue() ) {
                filterView.setVisibility( View.GONE );
                progressBar.setVisibility( View.GONE );
                statusView.setVisibility( View.GONE );
            }
            else{
                LogUtils.log("StoreBookShelfAdapter", String.format("file_size==%d,  downloaded==%d", bookfile.file_size, bookfile.downloaded_filesize));

                // Objects.equals also treats two null sizes as equal. Matching sizes count as
                // finished even when the status says otherwise; for example, 5000 of 5000 bytes
                // hides the overlay.
                if ( java.util.Objects.equals( bookfile.file_size, bookfile.downloaded_filesize ) ) {
                    filterView.setVisibility( View.GONE );
                    progressBar.setVisibility( View.GONE );
                    statusView.setVisibility( View.GONE );
                }
                else {
                    filterView.setVisibility( View.VISIBLE );
                    progressBar.setVisibility( View.VISIBLE );

                    // While incomplete, the filter and bar stay visible; the label appears only
                    // for paused or failed, and any other status, such as NOTYET, hides it.
                    if ( bookfile.downloaded_status == Constants.DownloadStatus.PAUSED.getValue() ) {
                        statusView.setText( "[DL一時停止]" );
                        statusView.setVisibility( View.VISIBLE );
                    }
                    else if ( bookfile.downloaded_status == Constants.DownloadStatus.FAILED.getValue() ) {
                        statusView.setText( "[DLエラー]" );
                        statusView.setVisibility( View.VISIBLE );
                    }
                    else{
                        statusView.setText( "" );
                        statusView.setVisibility( View.GONE );
                    }
                }
            }

            // Both branches set visibility, because a recycled cell may have shown the button for
            // a previous book.
            if( !deletable ) {
                deleteButton.setVisibility( View.GONE );
            }
            else {
                deleteButton.setVisibility( View.VISIBLE );
            }
        }
    }
}
