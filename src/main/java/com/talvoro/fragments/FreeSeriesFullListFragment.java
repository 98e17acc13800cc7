/*
 * Shows the full episode list of one series under its title, with pull to refresh. It follows the
 * same steps as the series screen: the key comes from the arguments, and onCreate opens a Realm
 * that onDestroy closes. Each load fetches the server time, stores it, and then requests and binds
 * the series. The request goes through getSerialBookTitle with a third argument of "true", and
 * episodes keep the order of the response. Each start also reports the screen name through
 * BaseActivity.
 */
package com.talvoro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoro.BaseActivity;
import com.talvoro.R;
import com.talvoro.adapter.FreeSeriesEpisodesAdapter;
import com.talvoro.models.Serial;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.ServerTimeManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;
import com.talvoro.view.MaxHeightListView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FreeSeriesFullListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Argument name shared by newInstance and onCreate.
     */
    private static final String ARG_SERIES_KEY = "SERIES_KEY";

    private String seriesKey;
    private View rootView;
    /**
     * Open from onCreate to onDestroy; used only for episode read flags.
     */
    private Realm realm;
    private OnLinkClickListener linkListener;
    /**
     * Looked up once in onViewCreated; bindSeries writes the series title into it.
     */
    private TextView titleView;
    /**
     * Written by each server time answer before fetchSeries runs, then read by bindSeries.
     */
    private Date serverTime;
    private SwipeRefreshLayout swipeLayout;

    public FreeSeriesFullListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param seriesKey Series key.
     * @return A new instance of fragment FreeSeriesFullListFragment.
     */
    public static FreeSeriesFullListFragment newInstance(String seriesKey) {
        FreeSeriesFullListFragment fragment = new FreeSeriesFullListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SERIES_KEY, seriesKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            seriesKey = getArguments().getString(ARG_SERIES_KEY);
        }
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_free_series_full_list, container, false);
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
        swipeLayout.setOnRefreshListener(this);

        titleView = (TextView) view.findViewById(R.id.fragment_fs_full_list_title);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((BaseActivity) getActivity()).trackScreen("Serial/EpisodeList");
        // The series request waits for the server time, so serverTime is set before bindSeries
        // uses it.
        getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date date) {
                serverTime = date;
                fetchSeries();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting here makes a host without the interface fail at attach, with a message
            // naming the context.
            linkListener = (OnLinkClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLinkClickListener");
        }
    }

    @Override
    public void onDestroy() {
        if (realm != null) {
            realm.close();
        }
        super.onDestroy();
    }

    /**
     * A swipe repeats the start sequence of time, then series; the spinner shown by the swipe is
     * stopped by the fetch callbacks.
     */
    private void refreshData() {
        getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date date) {
                serverTime = date;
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
                // A new Retrofit client is built per fetch, with Gson mapping the JSON body to
                // Serial.BookTitle.
                Retrofit retrofit = new Retrofit.Builder().baseUrl("https://static.comicapp.example").addConverterFactory(GsonConverterFactory.create()).build();

                StaticApiService service = retrofit.create(StaticApiService.class);
                // Uses the same key and tracking parameters as the series screen, through
                // getSerialBookTitle with an extra "true" argument.
                Call<Serial.BookTitle> call = service.getSerialBookTitle(seriesKey, Utility.getTrackingParams(getActivity()), "true");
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

    private void bindSeries(Serial.BookTitle title) {
        titleView.setText(title.title);

        // Computed once for this server time. When it is false, or the series is not marked for
        // Android, the list is emptied and no rows appear.
        boolean periodSeries = title.checkPeriodSeries(serverTime);

        if (periodSeries && title.for_android) {
            // Each kept episode gets its read flag from the reading history stored in Realm.
            for (Serial.BookTitle.Episode episode : title.episodes) {
                episode.read = episode.readingHistoryExists(realm);
            }
        } else {
            title.episodes.clear();
        }

        MaxHeightListView seriesList = (MaxHeightListView) rootView.findViewById(R.id.fs_series_list);

        // Built on an empty list and filled with addAll; the last argument is true here and false
        // on the series screen.
        FreeSeriesEpisodesAdapter adapter = new FreeSeriesEpisodesAdapter(getActivity(), R.layout.row_freeseries_list, new ArrayList<Serial.BookTitle.Episode>(), true);
        adapter.addAll(title.episodes);
        adapter.setDate(serverTime);
        adapter.notifyDataSetChanged();

        seriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Serial.BookTitle.Episode episode = (Serial.BookTitle.Episode) parent.getItemAtPosition(position);
                // Rows report fromFullList true to the host.
                linkListener.openEpisode(episode, true);
            }
        });
        seriesList.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
        refreshData();
    }


    /**
     * Only episode taps are needed here; onAttach requires the host to implement this interface.
     */
    public static interface OnLinkClickListener  {
        public void openEpisode(Serial.BookTitle.Episode episode, boolean fromFullList);
    }
}
