/*
 * Shows the screen for a book whose reading time has run out: cover, title, coin price, an ad,
 * buttons, and an optional promo banner fetched from a static API. The host context must implement
 * TimeExpiredViewListener, which onAttach checks. Each button tap, including purchase, reaches the
 * listener through handleButtonClick, and a banner tap passes the banner's link URL. onViewCreated
 * wires the views and keeps the banner view that the asynchronous response fills later. Each
 * onStart tracks the screen, requests the banner again and scrolls to the top.
 */
package com.talvoro;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.JsonObject;
import com.talvoro.item.BookItem;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;
import com.squareup.picasso.Picasso;

import it.partytrack.sdk.Track;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 時間を使い果たしたときに表示されるプロモーションviewです。
 */
public class TimeExpiredViewFragment extends Fragment implements View.OnClickListener {

    /**
     * Set only while attached and cleared in onDetach, so each call through it first checks for
     * null.
     */
    private TimeExpiredViewListener listener;
    protected BookItem book;

    /**
     * Filled by showSpotBanner when the banner request answers; stays empty if the response is not
     * 200 or its image URL is blank.
     */
    private ImageView spotBanner;

    public static TimeExpiredViewFragment newInstance(BookItem book) {
        TimeExpiredViewFragment fragment = new TimeExpiredViewFragment();
        Bundle args = new Bundle();
        args.putParcelable("BookItem", book);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            book = getArguments().getParcelable("BookItem");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_expired_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView bookTitleText = (TextView) view.findViewById(R.id.bookTitleText);
        ImageView closeButton = (ImageView) view.findViewById(R.id.popupClose);
        ImageView coverImage = (ImageView) view.findViewById(R.id.coverImage);
        TextView coinCount = (TextView) view.findViewById(R.id.coinCount);
        ImageView purchaseButton = (ImageView) view.findViewById(R.id.purchaseButton);

        PublisherAdView adView = (PublisherAdView) view.findViewById(R.id.timeExpiredAdView);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Pads volumes below 10 to two digits: volume 3 gives "03", and volume 12 stays "12". The
        // template's ":key" and ":num" are then replaced with the title key and the padded number.
        String volumeNumber = book.volumeNumber < 10 ? "0" + book.volumeNumber : "" + book.volumeNumber;
        String imageUrl = "https://assets.comic-app.example/titles/:key/cover130/book_:num.png"
                .replace(":key", book.titleKey)
                .replace(":num", volumeNumber);

        Picasso.with(getActivity()).load(imageUrl).into(coverImage);
        bookTitleText.setText(book.title);
        closeButton.setOnClickListener(this);
        coinCount.setText(book.price + "");
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                // The button is disabled and re-enabled 2000 ms later through a Handler, so a
                // second tap within two seconds is not delivered.
                button.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {button.setEnabled(true);
                    }
                }, 2000);
                // Purchase goes through the same path as the other buttons, so the listener tells
                // them apart by the view it receives.
                handleButtonClick(button);
            }
        });
        view.findViewById(R.id.buttonRewardRecovery).setOnClickListener(this);
        view.findViewById(R.id.buttonOpenPresentbox).setOnClickListener(this);
        spotBanner = (ImageView) view.findViewById(R.id.spotBanner);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((BaseActivity) getActivity()).trackScreen("Expire/" + book.titleKey + "/" + book.volumeNumber);
        Track.a(25770);
        fetchStoreBanner();
        // Scrolls back to the top on every start, so the screen opens at its header each time it
        // is shown.
        ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView1);
        scrollView.smoothScrollTo(0, 0);
    }

    private void fetchStoreBanner() {
        NetworkManager networkManager = new NetworkManager();
        // The banner request is built and sent inside the callback given to runIfConnected.
        networkManager.runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                StaticApiService staticApi = new Retrofit.Builder()
                        .baseUrl("https://static.comic-app.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(StaticApiService.class);
                staticApi.getSpotBanners("expire_view_to_store", Utility.getTrackingParams(getActivity()))
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // Only a 200 response fills the banner; other codes leave it
                                // unchanged, and a failed call shows an error toast instead.
                                if (response.code() == 200) {
                                    // A blank image_url skips the banner entirely, even when a
                                    // link url is present.
                                    if (Utility.isBlank(response.body().get("image_url").getAsString())) return;
                                    showSpotBanner(response.body().get("image_url").getAsString(),
                                            response.body().get("url").getAsString());
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    private void showSpotBanner(String imagUrl, final String url) {
        Picasso.with(getActivity()).load(imagUrl).into(spotBanner);
        // With a blank link the image still shows, but no click handler is attached, so taps do
        // nothing.
        if (!Utility.isBlank(url)) {
            spotBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSpotBannerClick(url);
                    }
                    // Any exception from tracking is swallowed here, so it cannot escape the click
                    // handler after the listener has already been told.
                    try {
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).trackEvent("ExpiredView", "gotoStore", book.titleKey, 1);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * クリックされたviewをリスナーに通知します。
     *
     * @param view クリックしたview
     */
    public void handleButtonClick(View view) {
        if (listener != null) {
            listener.onButtonClick(view);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive the callbacks.
        if (context instanceof TimeExpiredViewListener) {
            listener = (TimeExpiredViewListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement TimeExpiredViewListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        handleButtonClick(view);
    }

    /**
     * The host receives either a banner's link URL or the view of any tapped button, whose id
     * identifies it.
     */
    public interface TimeExpiredViewListener {
        void onSpotBannerClick(String bannerUrl);
        void onButtonClick(View view);
    }
}
