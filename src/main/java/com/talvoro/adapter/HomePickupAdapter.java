/*
 * Shows pickup banner images and hides each row whose open window does not contain the date given
 * to the constructor. Picasso loads each image and scales it through an inline Transformation to
 * the row's ImageView width, keeping the aspect ratio. currentDate is shared: the constructor sets
 * it, and each new holder's constructor writes it again with the value getView passes in, which is
 * the same field.
 */
package com.talvoro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talvoro.R;
import com.talvoro.models.Pickup;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Date;
import java.util.List;

public class HomePickupAdapter extends ArrayAdapter<Pickup.PickupItem> {

    private Date currentDate;

    /**
     * Caches the row's ImageView so a recycled row skips findViewById; its constructor writes the
     * adapter's currentDate rather than a field of its own.
     */
    private class PickupListViewHolder {
        ImageView imageView;
        PickupListViewHolder(Date date) {
            currentDate = date;
        }
    }

    private LayoutInflater inflater;
    private Picasso picasso;
    private int layoutResId;

    public HomePickupAdapter( Activity activity, int resource, List<Pickup.PickupItem> objects, Date date) {
        super(activity, resource, objects);
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        picasso = Picasso.with(activity);
        layoutResId = resource;
        currentDate = date;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final Pickup.PickupItem item = this.getItem(position);

        PickupListViewHolder holder;

        if (null == convertView ) {
            convertView = inflater.inflate( layoutResId, null );
            holder = new PickupListViewHolder(currentDate);
            holder.imageView = (ImageView) convertView.findViewById(R.id.pickupImage);
            convertView.setTag(holder);
        }
        else {
            holder = (PickupListViewHolder)convertView.getTag();
        }

        // The anonymous Transformation below needs a final reference to read the row's ImageView
        // width when Picasso runs it.
        final PickupListViewHolder pickupHolder = holder;

        assert item != null;

        Transformation transformation = new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {
                int desiredWidth =  pickupHolder.imageView.getWidth();
                // Picasso calls this on its own thread as soon as the image is there, which can be
                // before the row is laid out: a row without a width yet keeps the image unscaled.
                if (desiredWidth == 0) {
                    return source;
                }
                // Example: a 400x600 source in an 800-pixel-wide row gives aspectRatio 1.5 and
                // targetHeight 1200, so the image fills the width without distortion.
                double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                int targetHeight = (int) (desiredWidth * aspectRatio);
                Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, targetHeight, false);
                if (result != source) {
                    // Same bitmap is returned if sizes are the same
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                // Picasso puts this key into its memory-cache key, and a constant string does not
                // tell different target widths apart.
                return "transformation desiredWidth";
            }
        };

        // into() on a recycled ImageView replaces whatever request that view had before, so a fast
        // scroll does not show a stale image; tag(holder) groups the request by row.
        picasso
                .load( item.image_url )
                .tag( holder )
                .transform( transformation )
                .into(holder.imageView);

        // A row is visible only when opens_at < currentDate <= closes_at. Example: with opens
        // 10:00 and closes 12:00, a current time of 10:00 is hidden (compareTo is 0), 12:00 is
        // shown, and 12:01 is hidden. Hidden rows still take a position in the list.
        if( currentDate.compareTo( item.opens_at ) <= 0 || currentDate.compareTo( item.closes_at ) > 0 ) {
            convertView.setVisibility( View.GONE );
        }
        else {
            convertView.setVisibility( View.VISIBLE );
        }

        return convertView;
    }
}
