/*
 * Shows one free series by key: header, ad banner, credits, episode list, an order button, a row
 * of store books and a favorite toggle. The key comes from the arguments written by newInstance,
 * and onCreate opens a Realm that onDestroy closes. Every Realm read or write happens in
 * bindSeries or the favorite toggle, between those two calls. Each load, on start or on a swipe,
 * first asks the server time manager for a date and stores it in serverTime. Only then does it run
 * fetchSeries, so bindSeries reads the date fetched just before its request. fetchSeries requests
 * the series over Retrofit when a connection exists and passes the body to bindSeries, which fills
 * the inflated rootView.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoro.BaseActivity;
import com.talvoro.R;
import com.talvoro.adapter.FreeSeriesEpisodesAdapter;
import com.talvoro.adapter.StoreBookRecyclerViewAdapter;
import com.talvoro.item.FavoriteSerialItem;
import com.talvoro.models.Serial;
import com.talvoro.models.Store;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.SerialComingSoonManager;
import com.talvoro.utils.ServerTimeManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;
import com.talvoro.view.MaxHeightListView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FreeSeriesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Series key read from the arguments in onCreate; used for the request and for the full-list
     * link on the order button.
     */
    private String seriesKey;
    private View rootView;
    /**
     * Open from onCreate to onDestroy; episode read flags and favorite state are read from it and
     * written to it.
     */
    private Realm realm;
    private OnLinkClickListener linkListener;
    /**
     * Set by each server time answer before fetchSeries runs; bindSeries passes it to the series
     * checks and to the episode adapter.
     */
    private Date serverTime;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Built from the last bound series; toggleFavorite depends on bindSeries having run first, and
     * the icon listener that calls it is set only there.
     */
    private FavoriteSerialItem favoriteItem;
    private ImageView favoriteIcon;

    public FreeSeriesFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the key under "SERIES_KEY", the same name onCreate reads, so the key survives the
     * fragment being recreated from its arguments.
     */
    public static FreeSeriesFragment newInstance(String seriesKey) {
        FreeSeriesFragment fragment = new FreeSeriesFragment();
        Bundle args = new Bundle();
        args.putString("SERIES_KEY", seriesKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            seriesKey = getArguments().getString("SERIES_KEY");
        }
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_free_series, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.fragment_fs_backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        // The fragment is its own refresh listener, so a swipe calls onRefresh and thus
        // refreshData.
        swipeLayout.setOnRefreshListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads, and the series is fetched only after the server time arrives, so
        // returning to this screen refreshes read marks and state.
        getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date date) {
                serverTime = date;
                fetchSeries();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (realm != null) {
            realm.close();
        }
        super.onDestroy();
    }

    /**
     * Same order as onStart: the spinner is switched on only once the time is in, and the fetch
     * callbacks switch it off on success or failure.
     */
    private void refreshData() {
        getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date date) {
                serverTime = date;
                swipeLayout.setRefreshing(true);
                fetchSeries();
            }
        });
    }

    private void fetchSeries() {
        // The time may arrive after the screen was left.
        if (!isAdded()) return;
        new NetworkManager().runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                // A new Retrofit client is built on each fetch, with Gson turning the JSON body
                // into Serial.BookTitle.
                Retrofit retrofit = new Retrofit.Builder().baseUrl("https://static.comicapp.example").addConverterFactory(GsonConverterFactory.create()).build();

                StaticApiService service = retrofit.create(StaticApiService.class);
                // The request carries the series key plus the tracking parameters from Utility.
                Call<Serial.BookTitle> call = service.getBookTitle(seriesKey, Utility.getTrackingParams(getActivity()));
                call.enqueue(new Callback<Serial.BookTitle>() {
                    @Override
                    public void onResponse(Call<Serial.BookTitle> call, Response<Serial.BookTitle> response) {
                        // A screen left before the answer has closed its Realm.
                        if (!isAdded()) return;
                        // An error status comes with no body and is told as a failure.
                        if (response.body() == null) {
                            // onFailure never reads the throwable, so passing null still shows the
                            // toast and stops the spinner.
                            onFailure(call, null);
                            return;
                        }
                        bindSeries(response.body());
                        swipeLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Call<Serial.BookTitle> call, Throwable t) {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                        swipeLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    @SuppressLint({"InflateParams", "DefaultLocale"})
    private void bindSeries(final Serial.BookTitle title) {
        // Reverses the episode list in place, so the adapter shows it in the opposite order to the
        // response; the full list screen keeps the response order.
        Collections.reverse(title.episodes);

        // The flag is computed once for this server time and reused for both the episode list and
        // the order button.
        final boolean periodSeries = title.checkPeriodSeries(serverTime);

        // Episodes are kept only when the flag holds and the series is marked for Android, and
        // each kept episode gets its read flag from the reading history in Realm. Otherwise the
        // list is emptied and the adapter shows no rows.
        if (periodSeries && title.for_android) {
            for (Serial.BookTitle.Episode episode : title.episodes) {
                episode.read = episode.readingHistoryExists(realm);
            }
        } else {
            title.episodes.clear();
        }

        ImageView headerImage = (ImageView) rootView.findViewById(R.id.fs_header_image);
        ImageView adView = (ImageView)rootView.findViewById(R.id.fs_ad_image);
        TextView seriesTitle = (TextView) rootView.findViewById(R.id.fs_series_title);
        TextView authorName = (TextView) rootView.findViewById(R.id.fs_author);
        TextView publisherName = (TextView) rootView.findViewById(R.id.fs_publisher);
        favoriteIcon = (ImageView) rootView.findViewById(R.id.fs_favorite);
        TextView description = (TextView) rootView.findViewById(R.id.fs_description);
        TextView state = (TextView) rootView.findViewById(R.id.fs_state);
        MaxHeightListView seriesList = (MaxHeightListView) rootView.findViewById(R.id.fs_series_list);
        Button orderButton = (Button) rootView.findViewById(R.id.fs_store_button);

        Picasso.with(getActivity()).load(title.header_url).into(headerImage);

        // With a banner, Picasso loads its image and a tap opens its link through the host;
        // without one the view is set to GONE and takes no space.
        if (title.has_detail_view_ad_banner) {
            Picasso.with(getActivity()).load(title.detail_view_ad_banner_url).into(adView);
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linkListener.openUrl(title.detail_view_ad_banner_link_url);
                }
            });
        } else {
            adView.setVisibility(View.GONE);
        }

        seriesTitle.setText(title.title);
        authorName.setText(title.author_name);
        publisherName.setText(title.publisher_name);
        description.setText(title.description);
        // The state text also takes the server time, so it is judged against the same date as the
        // episode list.
        state.setText(title.getStateText(serverTime));

        // The adapter starts on an empty list and is filled with addAll; the last argument is
        // false here and true on the full list screen.
        FreeSeriesEpisodesAdapter adapter = new FreeSeriesEpisodesAdapter(getActivity(), R.layout.row_freeseries_list, new ArrayList<Serial.BookTitle.Episode>(), false);

        adapter.addAll(title.episodes);
        adapter.setDate(serverTime);
        adapter.notifyDataSetChanged();

        // Each row hands its episode to the host with fromFullList false.
        seriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Serial.BookTitle.Episode episode = (Serial.BookTitle.Episode) parent.getItemAtPosition(position);
                linkListener.openEpisode(episode, false);
            }
        });
        seriesList.setAdapter(adapter);

        // There are three cases. A purchasable series, under the same conditions that keep the
        // episode list, links to the full list screen for this key. Otherwise a non-blank store
        // scheme opens the store. Otherwise the button is left as the layout defines it.
        if (title.purchasable && periodSeries && title.for_android) {
            orderButton.setVisibility(View.VISIBLE);
            // With total_episode_num 12, %d becomes 12 in the label.
            orderButton.setText(String.format("全%d話を読む", title.total_episode_num));
            orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linkListener.openUrl("comicapp://serial.comicapp.example/full_list/" + seriesKey);
                }
            });
        } else if (!Utility.isBlank(title.store_url_scheme)) {
            orderButton.setVisibility(View.VISIBLE);
            orderButton.setText(R.string.goto_store_to_purchase);
            orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The store URL opens before the tracking call, so an exception from
                    // trackEvent, caught below, does not stop the store from opening.
                    linkListener.openUrl(title.store_url_scheme);
                    try {
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).trackEvent("SerialEpisodeView", "gotoStore", title.key, 1L);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }

        if (title.store_books != null) {
            // Show only as many books as fit across the screen at 110dp each
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            // This is the width in dp divided by 110: a 1080 px screen at density 3.0 is 360 dp,
            // and 360 / 110 = 3.27, floored to 3.
            int maxNum = (int) Math.floor(metrics.widthPixels / metrics.density / 110.0f);
            // The count is capped at the books that exist: with 5 books the example shows 3, and
            // with 2 books it shows 2.
            int itemCount = Math.min(title.store_books.size(), maxNum);
            List<Store.Book> books = new ArrayList<Store.Book>();

            for (int i = 0; i < itemCount; i++) {
                books.add(title.store_books.get(i));
            }

            RecyclerView bookListView = (RecyclerView) rootView.findViewById(R.id.list);
            // The books form one horizontally scrolling row, and the host listener is passed to
            // their adapter.
            bookListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            bookListView.setAdapter(new StoreBookRecyclerViewAdapter(getActivity(), books, linkListener));
        }

        // The favorite helper is rebuilt from each bound series and replaces the one from a
        // previous load.
        favoriteItem = new FavoriteSerialItem(title);
        // Only the favorite case sets an icon here; for a non-favorite series the icon keeps the
        // drawable it already has.
        if (favoriteItem.isFavorite(realm)) {
            favoriteIcon.setImageResource(R.drawable.ic_favorite_black);
        }
        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
    }

    /**
     * Reads the current state from Realm on each tap, so the toggle follows what is stored. It
     * then writes the opposite state, swaps the icon and tracks Add or Remove.
     */
    private void toggleFavorite() {
        if (favoriteItem.isFavorite(realm)) {
            favoriteItem.removeFavorite(realm);
            favoriteIcon.setImageResource(R.drawable.ic_favorite_border_black);
            trackFavorite("Remove");
        } else {
            favoriteItem.saveFavorite(realm);
            favoriteIcon.setImageResource(R.drawable.ic_favorite_black);
            trackFavorite("Add");
        }
        // Runs after both adding and removing.
        SerialComingSoonManager.getInstance().checkAndNotify(getActivity());
    }

    /**
     * Sends a Favorite event whose action is Add or Remove and whose label is the favorite key; it
     * casts the host to BaseActivity.
     */
    private void trackFavorite(String action) {
        ((BaseActivity) getActivity()).trackEvent("Favorite", action, favoriteItem.getKey());
    }

    /**
     * Callbacks the host activity must implement, as onAttach enforces. Episode rows, the ad
     * banner and the order button call back through it, and the store book adapter receives it
     * too.
     */
    public static interface OnLinkClickListener  {
        public void openEpisode(Serial.BookTitle.Episode episode, boolean fromFullList);
        public void openUrl(String url);
        public void openStoreBook(Store.Book book);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here at attach, with a message
            // naming the context, instead of at the first tap.
            linkListener = (OnLinkClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLinkClickListener");
        }
    }

    @Override
    public void onRefresh() {
        refreshData();
    }
}
