/*
 * Builds genre detail rows of Store.BookTitle entries showing a cover, name, author and magazine
 * name. There is no view holder, so getView looks up all four views on each call and writes them
 * into adapter fields. Those fields therefore always refer to the views of the most recently drawn
 * row.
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

public class GenreDetailListAdapter extends ArrayAdapter<Store.BookTitle> {
    LayoutInflater inflater;
    ImageView coverView;
    TextView titleView, authorView, magazineView;
    private Picasso picasso;
    int layoutResId;
    ArrayList<Store.BookTitle> titles;

    public GenreDetailListAdapter(BaseActivity context, int resource, List<Store.BookTitle> objects) {
        super(context, resource, objects);
        picasso = Picasso.with(context);
        layoutResId = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast needs the caller's list to be an ArrayList, or it throws ClassCastException.
        titles = (ArrayList<Store.BookTitle>) objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cell;
        if (convertView == null) {
            cell = inflater.inflate(layoutResId, null);
        } else {
            cell = convertView;
        }

        Store.BookTitle item = getItem(position);

        // findViewById runs on every call, recycled rows included, because no holder is stored in
        // the tag.
        coverView = (ImageView) cell.findViewById(R.id.row_genredetaillist_image);
        assert item != null;
        picasso.load(item.image_url).fit().into(coverView);

        titleView = (TextView) cell.findViewById(R.id.row_genredetaillist_title);
        titleView.setText(item.name);

        authorView = (TextView) cell.findViewById(R.id.row_genredetaillist_author);
        authorView.setText(item.author_name);

        magazineView = (TextView) cell.findViewById(R.id.row_genredetaillist_magazine);
        // The third line of this row shows magazine_name.
        magazineView.setText(item.magazine_name);

        return cell;
    }

}
