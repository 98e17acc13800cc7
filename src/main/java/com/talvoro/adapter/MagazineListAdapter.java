/*
 * Shows one title string per row, inflating a row only when no recycled view is passed in.
 */
package com.talvoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvoro.BaseActivity;
import com.talvoro.R;

import java.util.ArrayList;
import java.util.List;

public class MagazineListAdapter extends ArrayAdapter<String> {

    TextView titleView;

    ArrayList<String> items;

    int layoutResId;
    LayoutInflater inflater;

    public MagazineListAdapter( BaseActivity activity, int resource, List<String> objects ) {
        super( activity, resource, objects );

        this.layoutResId = resource;
        this.inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The cast needs an ArrayList; getView reads rows through getItem, which uses the same
        // list object handed to super.
        this.items = (ArrayList)objects;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        if (null == convertView ) {
            convertView = inflater.inflate( this.layoutResId, null );
        }

        String item =  getItem( position );

        // The lookup runs on every bind, because the title view is not cached per row.
        titleView = (TextView) convertView.findViewById( R.id.row_magzinelist_title );
        titleView.setText( item );

        return convertView;
    }
}
