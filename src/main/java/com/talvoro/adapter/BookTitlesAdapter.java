/*
 * Builds rows for a list of Store.BookTitle entries, each with a cover, name, author and
 * publisher. getView inflates a row once and keeps its four views in a BookListViewHolder set as
 * the row's tag. When a row is reused, getView fetches them back before filling in the item's
 * data.
 */
package com.talvoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoro.BaseActivity;
import com.talvoro.R;
import com.talvoro.models.Store;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BookTitlesAdapter extends ArrayAdapter<Store.BookTitle> {
    private Picasso picasso;
    int layoutResId;
    LayoutInflater inflater;
    ArrayList<Store.BookTitle> titles;

    public BookTitlesAdapter(BaseActivity context, int resource, List<Store.BookTitle> objects) {
        super(context, resource, objects);
        picasso = Picasso.with(context);
        layoutResId = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        titles = (ArrayList<Store.BookTitle>) objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookListViewHolder holder = null;
        View view = null;
        Store.BookTitle item = getItem(position);

        if (convertView == null) {
            view = inflater.inflate(layoutResId, null);
            holder = new BookListViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.row_magazinetitles_image);
            holder.titleView = (TextView) view.findViewById(R.id.row_magazinetitles_title);
            holder.authorView = (TextView) view.findViewById(R.id.row_magazinetitles_author);
            holder.magazineView = (TextView) view.findViewById(R.id.row_magazinetitles_magazine);
            view.setTag(holder);

        } else {
            // A recycled row already carries its holder, so none of the view lookups are repeated.
            holder = (BookListViewHolder) convertView.getTag();
            view = convertView;
        }
        assert item != null;
        // fit() resizes the loaded cover to the ImageView's measured bounds.
        picasso.load(item.image_url).fit().into(holder.imageView);

        holder.titleView.setText(item.name);
        holder.authorView.setText(item.author_name);
        holder.magazineView.setText(item.publisher_name);

        return view;
    }

    /**
     * Plain holder for the four looked-up views; unlike the book list's holder it carries no
     * buttons and no purchase logic.
     */
    public class BookListViewHolder {
        public ImageView imageView;
        public TextView titleView, authorView, magazineView;
    }

}
