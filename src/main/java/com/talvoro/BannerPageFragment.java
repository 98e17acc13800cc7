/*
 * Shows one banner image and reports its link to the hosting activity when tapped. newInstance
 * stores both URLs in the arguments bundle, onCreate copies them into fields, and onViewCreated
 * loads the image with Picasso and wires the click. onAttach demands a host that implements
 * OnBannerClickListener, and onDetach drops that reference again.
 */
package com.talvoro;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class BannerPageFragment extends Fragment {
    private String bannerUrl;
    private String linkUrl;
    private OnBannerClickListener clickListener;

    public interface OnBannerClickListener {
        void onBannerClick(String linkUrl);
    }

    /**
     * The URLs go into the arguments bundle so the system can rebuild the fragment with them; the
     * keys must match those read in onCreate.
     */
    public static BannerPageFragment newInstance(String bannerUrl, String linkUrl) {
        BannerPageFragment fragment = new BannerPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("BANNER_URL", bannerUrl);
        bundle.putString("LINK_URL", linkUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so it has to stay
     * public and empty.
     */
    public BannerPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both bannerUrl and linkUrl stay null.
        if (getArguments() != null) {
            bannerUrl = getArguments().getString("BANNER_URL");
            linkUrl = getArguments().getString("LINK_URL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_banner_page, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // fit() scales the image to the ImageView's measured size.
        Picasso.with(getActivity())
                .load(bannerUrl)
                .fit().into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null after onDetach, so a tap that arrives then does nothing.
                if (clickListener != null) {
                    clickListener.onBannerClick(linkUrl);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that doesn't implement the callback fails at attach time instead of on the
        // first tap.
        if (context instanceof OnBannerClickListener) {
            clickListener = (OnBannerClickListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnBannerClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clickListener = null;
    }

}
