/*
 * Feeds a RecyclerView carousel of store banners. Each row's image is sized to a square of
 * itemSize by itemSize when its holder is created, and Picasso fills it on bind. A tap on a row
 * passes that banner's url to linkClickListener.
 */
package com.talvoro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvoro.R;
import com.talvoro.fragments.RecommendPagerFragment;
import com.talvoro.models.StoreHome;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecommendCarouselAdapter extends RecyclerView.Adapter<RecommendCarouselAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private Picasso picasso;
    /**
     * Width and height in pixels, applied once to every holder's image at creation.
     */
    private int itemSize;

    private ArrayList<StoreHome.Banner> banners;
    private RecommendPagerFragment.OnLinkClickListener linkClickListener;

    // data is passed into the constructor
    public RecommendCarouselAdapter(Context context, ArrayList<StoreHome.Banner> banners, RecommendPagerFragment.OnLinkClickListener linkClickListener, int itemSize) {
        this.inflater = LayoutInflater.from(context);
        this.picasso = Picasso.with( context );
        this.banners = banners;
        this.linkClickListener = linkClickListener;
        this.itemSize = itemSize;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout params from the XML apply.
        View view = inflater.inflate(R.layout.row_carousel, parent, false);
        return new ViewHolder(view);
    }

    // binds the banner image and its link to each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final StoreHome.Banner banner = banners.get(position);
        picasso
                .load( banner.image_url )
                .fit()
                .into(holder.imageView);
        // A new listener on every bind captures this position's banner, so a recycled row opens
        // the link of the banner it currently shows.
        holder.itemView.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View view ) {
                RecommendCarouselAdapter.this.linkClickListener.onLinkClicked( banner.url );
            }
        } );
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return banners.size();
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.recommendCarouselItem);
            // The size is set at creation only, since itemSize does not change over the adapter's
            // lifetime.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
        }
    }
}
