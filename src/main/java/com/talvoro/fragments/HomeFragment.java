/*
 * Shows the home tab: a pull-to-refresh list of pickup banners under a header with three shortcut
 * buttons, plus a share button at the top. On every start it asks the server time manager for the
 * current server time, stores it, and only then loads the pickup list, which goes to the adapter
 * together with that time. Header buttons and banner taps hand a URL to the hosting activity,
 * which must implement OnLinkClickListener and is held only between attach and detach.
 * Pull-to-refresh reloads the pickups but keeps the last server time.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.talvoro.BaseActivity;
import com.talvoro.R;
import com.talvoro.adapter.HomePickupAdapter;
import com.talvoro.models.Pickup;
import com.talvoro.models.ShareText;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.ServerTimeManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView bannerList;
    private OnLinkClickListener linkClickListener;
    private StaticApiService staticApiService;
    /**
     * Server time from the last fetch in onStart, passed into every new adapter; it stays null
     * until the first answer, so a refresh before then builds the adapter with null.
     */
    private Date serverTime;
    private SwipeRefreshLayout swipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is built once per fragment instance and shared by the pickup load and the
        // share button.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://static.comicreader.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        staticApiService = retrofit.create(StaticApiService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        // Inflated with no parent because ListView.addHeaderView attaches it later; the lint
        // warning about a null root is suppressed for this reason.
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.row_pickup_header, null);
        ImageView freeButton = (ImageView) headerView.findViewById(R.id.btnZenkanFree);
        freeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each header button only passes a fixed deep link to the host activity, which
                // decides how to open it.
                linkClickListener.openLink("comicreader://freetime.comicreader.example/home");
            }
        });
        ImageView seriesButton = (ImageView) headerView.findViewById(R.id.btnSeries);
        seriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkClickListener.openLink("comicreader://serial.comicreader.example/home");
            }
        });
        ImageView storeButton = (ImageView) headerView.findViewById(R.id.btnStore);
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkClickListener.openLink("comicreader://store.comicreader.example/home");
            }
        });

        bannerList = (ListView) getActivity().findViewById(R.id.homeBannerList);
        // Added here, before showPickups calls setAdapter; on older platform versions a header can
        // only be added before an adapter is set. A header added this way carries null data, which
        // matters in the item click listener.
        bannerList.addHeaderView(headerView);

        ImageView shareButton = (ImageView) view.findViewById(R.id.topShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share texts are fetched anew on every tap, with "global" as the first argument
                // and the tracking params.
                Call<ArrayList<ShareText>> call = staticApiService.getShareTexts("global", Utility.getTrackingParams(getActivity()));
                call.enqueue(new Callback<ArrayList<ShareText>>() {
                    @Override
                    public void onResponse(Call<ArrayList<ShareText>> call, Response<ArrayList<ShareText>> response) {
                        // Only a 200 answer opens the dialog; any other status is dropped with no
                        // message.
                        if (response.code() == 200) {
                            // Only the first share text is used, so the list in the body must hold
                            // at least one entry.
                            String shareText = response.body().get(0).share_text;
                            // Fixed store links are appended to the text, while the hashtag goes
                            // to the dialog as its own argument.
                            Utility.showShareDialog(getActivity(), shareText + " AppStore http://bit.ly/1wJ4xXH GooglePlay http://bit.ly/1BWGxot", "#ComicReader");
                            ((BaseActivity) getActivity()).trackEvent("Share", "Will post", shareText);
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<ShareText>> call, Throwable t) {
                        // A transport failure shows a short error toast.
                        Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the server time and the pickup list are refreshed each time the
        // tab becomes visible.
        getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date time) {
                // Answers that come after the home tab was left are dropped.
                if (!isAdded()) return;
                // Stored before loading so that showPickups hands the new time to the adapter.
                serverTime = time;
                loadPickups();
            }
        });
    }

    private void loadPickups() {
        new NetworkManager().runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                // The request is made inside the callback given to NetworkManager.runIfConnected,
                // with the tracking params of the current activity.
                Call<Pickup> call = staticApiService.getPickup(Utility.getTrackingParams(getActivity()));
                call.enqueue(new Callback<Pickup>() {
                    @Override
                    public void onResponse(Call<Pickup> call, Response<Pickup> response) {
                        if (!isAdded()) return;
                        // An error status comes with no body and is told as a failure.
                        if (response.body() == null) {
                            onFailure(call, null);
                            return;
                        }
                        showPickups(response.body());
                    }

                    @Override
                    public void onFailure(Call<Pickup> call, Throwable t) {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });

                // Stops the refresh spinner as soon as the request is queued; the answer arrives
                // later through the callback.
                swipeLayout.setRefreshing(false);
            }
        });
    }

    private void showPickups(Pickup pickup) {
        // Each load builds a fresh adapter, so earlier banners are replaced rather than appended
        // to.
        HomePickupAdapter adapter = new HomePickupAdapter(getActivity(), R.layout.row_pickup_item,
                new ArrayList<Pickup.PickupItem>(), serverTime);
        adapter.addAll(pickup.pickups);
        adapter.notifyDataSetChanged();
        bannerList.setAdapter(adapter);

        bannerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row sits at position 0 and its data is null, so a tap on it yields
                // null and the check below ignores it.
                Pickup.PickupItem item = (Pickup.PickupItem) parent.getItemAtPosition(position);
                if (item != null) {
                    linkClickListener.openLink(item.url);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast checks the listener contract at attach time, so a host without
            // OnLinkClickListener fails at once instead of on the first tap.
            linkClickListener = (OnLinkClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TimeExpiredViewListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the old activity.
        linkClickListener = null;
    }

    @Override
    public void onRefresh() {
        // Reloads the pickups only; the server time is not fetched again until the next onStart.
        loadPickups();
    }

    public interface OnLinkClickListener {
        void openLink(String url);
    }
}
