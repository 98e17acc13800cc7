/*
 * Fills a list with one row per Store.Category, showing the category name. The constructor keeps
 * the passed list as an ArrayList, and getCount, getItem and getView all read that field, so the
 * row count and the row contents come from the same list.
 */
package com.talvoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.models.Store;

import java.util.ArrayList;
import java.util.List;

public class GenreListAdapter extends ArrayAdapter{

    TextView textView;

    ArrayList<Store.Category> categories;

    int layoutResId;
    LayoutInflater inflater;

    @Override
    public Object getItem( int position ) {
        return getCategory( position );
    }

    public GenreListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);

        this.layoutResId = resource;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // objects must be an ArrayList or null; any other List implementation makes this cast
        // throw ClassCastException.
        this.categories = (ArrayList)objects;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is never asked for a position in that case.
        return null != categories ? categories.size() : 0;
    }

    public Store.Category getCategory(int position) {
        // A position outside the list makes get throw IndexOutOfBoundsException; the null check
        // only covers a missing list.
        return null != categories ? categories.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (null == convertView ) {
            convertView = inflater.inflate( this.layoutResId, null );
        }

        Store.Category item = this.getCategory( position );

        if (null != item) {
            textView = (TextView) convertView.findViewById(R.id.row_genrelist_contents);
            textView.setText(item.name);
        }

        return convertView;
    }
}
