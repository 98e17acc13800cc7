/*
 * Builds the rows of a book list from Store.Book items, each row showing a cover, title, author,
 * publisher and two buttons. getView inflates or recycles a row and keeps its views in a
 * BookListViewHolder stored as the row's tag. It then hands the book to the holder's bind, which
 * sets the button states from the purchase record and the adapter's date. Both buttons share one
 * click listener and carry the row position as their tag.
 */
package com.talvoro.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.models.Store;
import com.talvoro.utils.LogUtils;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

public class BookListAdapter extends ArrayAdapter<Store.Book> {
    private Picasso picasso;
    LayoutInflater inflater;
    int layoutResId;
    View.OnClickListener clickListener;
    /**
     * Reference date for the permit and rental checks; each holder gets the value this field has
     * at the moment the holder is created.
     */
    Date date;

    public BookListAdapter(Activity context, int resource, List<Store.Book> objects, View.OnClickListener clickListener) {
        super(context, resource, objects);
        picasso = Picasso.with(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = resource;
        this.clickListener = clickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookListViewHolder holder;
        View view = null;
        Store.Book item = getItem(position);

        if (convertView == null) {
            // A new row gets a holder that caches its view lookups; the holder is kept as the
            // row's tag so a recycled row skips findViewById.
            view = inflater.inflate(layoutResId, null);
            holder = new BookListViewHolder(clickListener, date);
            holder.imageView = (ImageView) view.findViewById(R.id.row_booklist_image);
            holder.titleView = (TextView) view.findViewById(R.id.row_booklist_title);
            holder.authorView = (TextView) view.findViewById(R.id.row_booklist_author);
            holder.magazineView = (TextView) view.findViewById(R.id.row_booklist_magazine);
            holder.sampleButton = (Button) view.findViewById(R.id.row_booklist_button_free);
            holder.actionButton = (Button) view.findViewById(R.id.row_booklist_button_purchase);
            view.setTag(holder);
        } else {
            holder = (BookListViewHolder) convertView.getTag();
            view = convertView;
        }
        assert item != null;
        picasso.load(item.image_url).fit().into(holder.imageView);

        LogUtils.log("BookListAdapter", "position==" + String.valueOf(position));
        LogUtils.log("BookListAdapter", "item.permit_end==" + item.permit_end);
        LogUtils.log("BookListAdapter", "item.name==" + item.name);

        holder.bind(item);
        // The shared click listener can read this tag to tell which row's button was tapped.
        holder.actionButton.setTag(position);
        holder.sampleButton.setTag(position);

        holder.titleView.setText(item.full_name);
        holder.authorView.setText(item.author_name);
        holder.magazineView.setText(item.publisher_name);

        return view;
    }

    /**
     * Only holders created after this call receive the new date; holders that already exist keep
     * the one they were built with.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public class BookListViewHolder extends BookViewHolder {
        public ImageView imageView;
        public TextView titleView;
        public TextView authorView;
        public TextView magazineView;

        public BookListViewHolder(View.OnClickListener clickListener, Date date) {
            super(clickListener, date);
        }
    }
}
