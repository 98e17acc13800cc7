/*
 * Renders each purchase history row: the purchase date, the download-limit date when one applies,
 * the title, the coin count and an action button. The button reads "read" when the local database
 * has a downloaded bookfile for the item's mddc_id, and "download" otherwise. It is hidden when
 * the rental or download period has ended relative to the date given at construction. The button's
 * tag holds the row position, so the single shared clickListener can find which history was
 * tapped. ViewHolder caches the row's views per inflated layout.
 */
package com.talvoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvoro.BaseActivity;
import com.talvoro.R;
import com.talvoro.models.Bookfile;
import com.talvoro.models.User;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PurchaseHistoryListAdapter extends ArrayAdapter<User.PurchaseHistory> {

	BaseActivity activity;

	ArrayList<User.PurchaseHistory> histories;
	int layoutResId;
	LayoutInflater inflater;

	View.OnClickListener clickListener;
	/**
	 * The reference time for every expiry check; it is fixed at construction and does not advance
	 * while the list is shown.
	 */
	Date date;

	public PurchaseHistoryListAdapter( BaseActivity activity, int resource, List<User.PurchaseHistory> objects, Date date, View.OnClickListener listener ) {

		super( activity, resource, objects );

		this.activity = activity;
		this.layoutResId = resource;
		this.inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		this.histories = (ArrayList)objects;
		this.clickListener = listener;
		this.date = date;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {

		User.PurchaseHistory item;
		ViewHolder holder;

		if ( null == convertView ) {
			convertView = inflater.inflate( this.layoutResId, null );
			holder = new ViewHolder( convertView );
			convertView.setTag( holder );
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		item = getItem( position );

		// 購入日時のセット.
		String stBuyDate = "";
		// Parsing expects a date, a time with milliseconds and a zone offset. Text that does not
		// match leaves dtBuyDate null, and the date cell shows an empty string.
		SimpleDateFormat inputSdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ" );
		Date dtBuyDate = null;
		try {
			dtBuyDate = inputSdf.parse( item.created_at );
		}
		catch( ParseException pe ) {
		}
		if ( null != dtBuyDate ) {
			SimpleDateFormat showSdf = new SimpleDateFormat( "yyyy/MM/dd" );
			stBuyDate = showSdf.format( dtBuyDate );
		}

		holder.dateView.setText( stBuyDate );

        LogUtils.log("PurchaseHistoryListAdap","item.title=="+item.title);
        LogUtils.log("PurchaseHistoryListAdap","item.dl_limit=="+item.dl_limit);
        LogUtils.log("PurchaseHistoryListAdap","item.coin_count=="+item.coin_count);
		// The limit is shown only for items with a download limit and a positive coin count, so
		// free items hide it. The null check comes before the comparison because unboxing a null
		// coin_count would throw.
		if ( item.hasDownloadLimit() && item.coin_count!=null && item.coin_count > 0 ) {
				Date dt = item.getDownloadExpireDate();
				String stDlLimit = "";
				SimpleDateFormat dlLimitSdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
				// A null expiry date still leaves the frame visible, but with empty text.
				if ( null != dt ) {
					stDlLimit = dlLimitSdf.format( dt );
				}
				holder.limitFrame.setVisibility( View.VISIBLE );
				holder.limitDateView.setVisibility( View.VISIBLE );
				holder.limitDateView.setText( stDlLimit );
		}
		else {
			// INVISIBLE rather than GONE keeps the space reserved, so rows with and without a
			// limit line up.
			holder.limitFrame.setVisibility( View.INVISIBLE );
			holder.limitDateView.setVisibility( View.INVISIBLE );
		}

		// Each bind queries the local database for the bookfile with this mddc_id; a missing or
		// not-yet-downloaded bookfile falls through to the download branch.
		DBHelper helper = new DBHelper();
		Bookfile bookfile = helper.getBookfileByMddcId( item.mddc_id );

		if ( bookfile != null && bookfile.isDownloaded() ) {
			// A downloaded rental past its term gets no button. Clearing the listener stops a
			// recycled row from keeping the handler from a previous item.
			if ( item.isRental() && item.isRentalExpired( date ) ) {
				holder.actionButton.setVisibility( View.INVISIBLE );
				holder.actionButton.setOnClickListener( null );
			}
			else {
				holder.actionButton.setVisibility( View.VISIBLE );
				holder.actionButton.setTextSize( 18 );
				holder.actionButton.setText( R.string.title_purchase_history_list_button_read );
				holder.actionButton.setOnClickListener( clickListener );
			}
		}
		else {
            // Items not downloaded lose the button once their download period has expired relative
            // to date; otherwise the button offers download at a smaller text size than "read".
            if (item.isDownloadExpired(date)) {
                holder.actionButton.setVisibility(View.INVISIBLE);
                holder.actionButton.setOnClickListener(null);
            } else {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setTextSize(16);
                holder.actionButton.setText(R.string.title_purchase_history_list_button_download);
                holder.actionButton.setOnClickListener(clickListener);
            }
		}

		// Set on every bind, because a recycled button would otherwise carry the position of the
		// row it showed before.
		holder.actionButton.setTag( Integer.valueOf( position ) );

		holder.titleView.setText( item.title );

		Integer price = item.coin_count;
		String stPrice = "";
		// A null coin count shows an empty price cell instead of the text "null".
		if ( null != price ) {
			stPrice = String.valueOf( price );
		}
		holder.priceView.setText( String.valueOf( stPrice ) );

		return convertView;
	}

	/**
	 * Looks up the six row views once per inflated layout; getView stores the holder as the row's
	 * tag.
	 */
	private static class ViewHolder {

		TextView dateView;
		TextView titleView;
		TextView limitDateView;
		LinearLayout limitFrame;
		TextView priceView;
		Button actionButton;

		public ViewHolder( View view ) {

			dateView = (TextView) view.findViewById( R.id.row_purchase_history_list_purchasedate );
			titleView = (TextView) view.findViewById( R.id.row_purchase_history_list_title );
			limitDateView = (TextView) view.findViewById( R.id.row_purchase_history_list_redllimitdate );
			limitFrame = (LinearLayout) view.findViewById( R.id.row_purchase_history_list_redllimitdate_frame );
			priceView = (TextView) view.findViewById( R.id.row_purchase_history_list_price );
			actionButton = (Button) view.findViewById( R.id.row_purchase_history_list_button );
		}
	}
}
