/*
 * Shows ranked books with a cover, a rank badge for the top ten, the title, the author and the
 * publisher. Each row's purchase and sample buttons share one clickListener and carry the row
 * position as their tag. RankingViewHolder extends BookViewHolder, receives the listener and the
 * current date when it is created, and is filled by bind(item) on every getView. setDate changes
 * only the date handed to holders created after the call.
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
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

public class RankingAdapter extends ArrayAdapter<Store.Book> {
    private Picasso picasso;

    LayoutInflater inflater;
    View.OnClickListener clickListener;
    int layoutResId;
    /**
     * null until setDate is called; it is read only when a new holder is created.
     */
    Date date;

	public class RankingViewHolder extends BookViewHolder{

		public ImageView imageView;
		public TextView badgeView;
		public TextView titleView;
		public TextView authorView;
		public TextView magazineView;

		public RankingViewHolder(View.OnClickListener clickListener, Date date){
			super( clickListener, date );
		}
	}

	public RankingAdapter(Activity activity, int resource, List<Store.Book> objects, View.OnClickListener clickListener) {
		super(activity, resource, objects);
		picasso = Picasso.with(activity);

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResId = resource;
		this.clickListener = clickListener;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Store.Book item = this.getItem(position);
        RankingViewHolder holder;

        if (null == convertView ) {
            convertView = inflater.inflate(layoutResId, null);
            // The holder receives the date value current at inflation time; recycled holders keep
            // the date they were created with.
            holder = new RankingViewHolder(clickListener, this.date);
            holder.imageView = (ImageView) convertView.findViewById(R.id.row_ranking_booklist_image);
            holder.badgeView = (TextView) convertView.findViewById(R.id.row_ranking_booklist_badge);
            holder.titleView = (TextView) convertView.findViewById(R.id.row_ranking_booklist_title);
            holder.authorView = (TextView) convertView.findViewById(R.id.row_ranking_booklist_author);
            holder.magazineView = (TextView) convertView.findViewById(R.id.row_ranking_booklist_magazine);
            holder.sampleButton = (Button) convertView.findViewById( R.id.row_ranking_booklist_button_free );
            holder.actionButton = (Button) convertView.findViewById(R.id.row_ranking_booklist_button_purchase);
            convertView.setTag(holder);
        }
        else {
            holder = (RankingViewHolder)convertView.getTag();
        }

        picasso
				.load(item.image_url)
				.fit()
				.into(holder.imageView);

        holder.bind( item );

        // Positions 0 to 9 show badges 1 to 10; for example, position 0 shows "1". Both branches
        // set visibility because a recycled row may have shown a badge before.
        if( position < 10 ) {
            String stPosition = String.valueOf( position + 1 );
            holder.badgeView.setText( stPosition );
            holder.badgeView.setVisibility( View.VISIBLE );
        }
        else {
            holder.badgeView.setVisibility( View.GONE );
        }

        // Both buttons use the same listener and the same position tag, so the listener must tell
        // them apart by the view itself.
        holder.actionButton.setTag(Integer.valueOf(position));
        holder.actionButton.setOnClickListener(clickListener);
        holder.sampleButton.setTag(Integer.valueOf(position));
        holder.sampleButton.setOnClickListener(clickListener);
        holder.titleView.setText( item.full_name );
        holder.authorView.setText(item.author_name);
        holder.magazineView.setText(item.publisher_name);

        return convertView;
    }

    public void setDate( Date date ) {
        this.date = date;
    }
}
