/*
 * Lists the user's favorite series, each paired with its latest episode and given a status
 * measured against the server's clock. onStart records a screen view and asks for the server time,
 * and only once that time arrives does loadLastEpisodes request the latest episodes.
 * showFavoriteList then joins them with the favorites read from Realm, sorts them and shows them.
 * The Realm instance lives from onCreate to onDestroy, and each step after a network wait first
 * checks isAdded, so it never uses a closed Realm or a detached activity. Tapping a row opens that
 * series by its key.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talvoro.BaseActivity;
import com.talvoro.R;
import com.talvoro.adapter.FreeSeriesFavoriteAdapter;
import com.talvoro.item.FavoriteSerialItem;
import com.talvoro.item.FavoriteSerialMixedLastEpisode;
import com.talvoro.models.FavoriteSerial;
import com.talvoro.models.LastEpisode;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.ServerTimeManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FreeSeriesFavoriteFragment extends BaseFragment {
    private Realm realm;
    /**
     * Set by the server time callback before the episode request starts, so updateStatus in
     * showFavoriteList always has a value.
     */
    private Date serverTime;
    private StickyListHeadersListView seriesList;

    public static FreeSeriesFavoriteFragment newInstance() {
        FreeSeriesFavoriteFragment fragment = new FreeSeriesFavoriteFragment();
        // Gives the fragment an empty arguments bundle, so getArguments returns it rather than
        // null.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_series_favorite, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        seriesList = (StickyListHeadersListView) view.findViewById(R.id.fs_series_list);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The host must be a BaseActivity; any other activity fails this cast.
        BaseActivity baseActivity = (BaseActivity)getActivity();
        baseActivity.trackScreen("FavoriteList");
        getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date serverTime) {
                FreeSeriesFavoriteFragment.this.serverTime = serverTime;
                // The time is fetched first because each row's status is computed against it.
                loadLastEpisodes();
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

    private void loadLastEpisodes() {
        // The time may arrive after the screen was left.
        if (!isAdded()) return;
        NetworkManager networkManager = new NetworkManager();
        networkManager.runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://static.freecomics.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                StaticApiService service = retrofit.create(StaticApiService.class);
                Map<String, String> params = Utility.getTrackingParams(getActivity());
                Call<ArrayList<LastEpisode>> call = service.getLatestEpisodes(params);
                call.enqueue(new Callback<ArrayList<LastEpisode>>() {
                    @Override
                    public void onResponse(Call<ArrayList<LastEpisode>> call, Response<ArrayList<LastEpisode>> response) {
                        // A screen left before the answer has closed its Realm.
                        if (!isAdded()) return;
                        // An error status comes with no body and is told as a failure.
                        if (response.body() == null) {
                            onFailure(call, null);
                            return;
                        }
                        // Keyed by serial id so each favorite finds its episode in one lookup; if
                        // two episodes share an id, the later one in the response wins.
                        Map<Integer, LastEpisode> episodeMap = new HashMap<>();
                        for (LastEpisode episode : response.body()) {
                            episodeMap.put(episode.serial_id, episode);
                        }
                        showFavoriteList(episodeMap);
                    }

                    @Override
                    public void onFailure(Call<ArrayList<LastEpisode>> call, Throwable t) {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showFavoriteList(Map<Integer, LastEpisode> episodeMap) {
        FavoriteSerialItem item = new FavoriteSerialItem();
        // Favorites are read from this fragment's Realm, which is why the callbacks stop once the
        // fragment is no longer added.
        ArrayList<FavoriteSerial> favoriteSerials = item.loadFavorites(realm);

        final ArrayList<FavoriteSerialMixedLastEpisode> mixedEpisodes = new ArrayList<>();
        for (FavoriteSerial serial : favoriteSerials) {
            // A favorite with no latest episode has no status to show, so it is left out.
            LastEpisode ep = episodeMap.get(serial.realmGet$id());
            if (ep == null) {
                continue;
            }
            FavoriteSerialMixedLastEpisode mixedEpisode = new FavoriteSerialMixedLastEpisode(serial, ep);
            mixedEpisode.updateStatus(serverTime);
            mixedEpisodes.add(mixedEpisode);
        }
        // Orders rows by status from low to high, with the comparator returning only -1, 0 or 1.
        // Collections.sort is stable, so rows with equal status keep the order loadFavorites gave
        // them. For statuses 2, 0, 1 the result is 0, 1, 2.
        Collections.sort(mixedEpisodes, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEpisodes((FavoriteSerialMixedLastEpisode)o1, (FavoriteSerialMixedLastEpisode)o2);
            }

            public int compareEpisodes(FavoriteSerialMixedLastEpisode ep1, FavoriteSerialMixedLastEpisode ep2) {
                return (ep1.status == ep2.status) ? 0 : (ep1.status > ep2.status) ? 1 : -1;
            }
        });

        // The click handler reads the same list the adapter is built from, indexing it by the
        // clicked position.
        FreeSeriesFavoriteAdapter adapter = new FreeSeriesFavoriteAdapter(getActivity(), mixedEpisodes);
        adapter.notifyDataSetChanged();
        seriesList.setAdapter(adapter);
        seriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                FavoriteSerialMixedLastEpisode favorite = mixedEpisodes.get(position);
                // Opens the series screen using the key carried on the joined entry.
                navigateForward(FreeSeriesFragment.newInstance(favorite.key));
            }
        });
    }
}
