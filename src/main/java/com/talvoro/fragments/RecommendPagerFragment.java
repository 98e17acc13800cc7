/*
 * Shows the store home's recommendations: a list of features with a looping banner carousel as its
 * header. Each onStart and each pull-to-refresh runs loadHome, which checks connectivity and then
 * fetches the StoreHome. The features go into a new list adapter, and the banners go into the
 * header pager, which then auto-scrolls every 3 seconds through a Handler. The scroll loop is
 * stopped on refresh, view destruction and detach. The host activity must implement
 * OnLinkClickListener, which both adapters receive.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;
import com.talvoro.R;
import com.talvoro.adapter.RecommendCarouselAdapter;
import com.talvoro.adapter.StoreHomeAdapter;
import com.talvoro.models.StoreHome;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * ストアのホーム画面のおすすめを表示するフラグメントです。
 */
public class RecommendPagerFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Found through the activity, not this fragment's view, so the list must be in the activity's
     * view hierarchy.
     */
    private ListView listView;
    private LoopRecyclerViewPager bannerPager;
    /**
     * Null until startAutoScroll first runs, which is why stopAutoScroll checks it.
     */
    private Handler handler;
    /**
     * Set from the host context in onAttach and cleared in onDetach.
     */
    private OnLinkClickListener linkListener;
    private SwipeRefreshLayout refreshLayout;

    public static RecommendPagerFragment newInstance() {
        return new RecommendPagerFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_recommend, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);

        // If the id is not in the activity's hierarchy this is null, and showHome throws when it
        // uses the list.
        listView = (ListView) getActivity().findViewById(R.id.storeHomeList);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner is shown on every start, and loadHome's response and failure callbacks both
        // turn it off.
        refreshLayout.setRefreshing(true);
        loadHome();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails at attach time with a
            // ClassCastException.
            linkListener = (OnLinkClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TimeExpiredViewListener");
        }
    }

    private void loadHome() {
        new NetworkManager().runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://static.manga-bang.com")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                StaticApiService service = retrofit.create(StaticApiService.class);
                Call<StoreHome> recommendCall = service.getStoreHome(Utility.getTrackingParams(getActivity()));
                recommendCall.enqueue(new Callback<StoreHome>() {
                    @Override
                    public void onResponse(Call<StoreHome> call, Response<StoreHome> response) {
                        // The fragment's views and activity are not touched after it has been
                        // detached.
                        if (!isAdded()) return;
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        // The spinner is stopped only after the new content is in place.
                        showHome(response.body());
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Call<StoreHome> call, Throwable t) {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    @SuppressLint("InflateParams")
    private void showHome(final StoreHome home) {
        // A new adapter per load replaces the whole feature list instead of appending to the
        // previous one.
        StoreHomeAdapter adapter = new StoreHomeAdapter(getActivity(), R.layout.row_store_home, new ArrayList<>(), linkListener);
        // The date given to this adapter is the device clock at the moment the response arrives.
        adapter.setDate(new Date());
        adapter.addAll(home.features);
        adapter.notifyDataSetChanged();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Widths truncate to int. A screen 1080 px wide gives side padding 216 and banner width
        // 648, so the centred banner is 648 px wide and the pager is 648 px tall.
        int sidemargin = (int) (metrics.widthPixels * 0.2);
        int bannerWidth = (int) (metrics.widthPixels * 0.6);

        RecommendCarouselAdapter bannerAdapter =
                new RecommendCarouselAdapter(getActivity(), home.banners, linkListener, bannerWidth);

        // headerView; a reload reuses the one already in the list, so its pager shows the new
        // banners.
        View view = listView.getHeaderViewsCount() == 0
                ? getActivity().getLayoutInflater().inflate(R.layout.row_header_recommend, null)
                : (View) bannerPager.getParent();
        bannerPager = (LoopRecyclerViewPager) view.findViewById(R.id.headerReccomendView);
        // LinearLayout.LayoutParams assumes the header root is a LinearLayout. The height equals
        // the banner width, so each banner is as tall as it is wide.
        bannerPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerWidth));

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        bannerPager.setLayoutManager(layoutManager);
        bannerPager.setAdapter(bannerAdapter);
        bannerPager.setPadding(sidemargin, 0, sidemargin, 0);
        // The header is added only once and before setAdapter, since on older platform versions a
        // header cannot be added after the adapter is set.
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(view);
        }

        listView.setAdapter(adapter);

        // Called after every successful load, so a refresh resumes scrolling with the new banners.
        startAutoScroll();
    }

    @Override
    public void onDestroyView() {
        // Pending scrolls are removed before the view goes, so none runs against a destroyed
        // pager.
        stopAutoScroll();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopAutoScroll();
        linkListener = null;
    }

    @Override
    public void onRefresh() {
        // Stopped while reloading; showHome starts a new loop once the data arrives.
        stopAutoScroll();
        loadHome();
    }

    // バナーのオートスクロール用
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            scrollBannerNext();
            handler.postDelayed(this, 3 * 1000);
        }
    };

    private void scrollBannerNext() {
        // Scrolls to one position past the current one; the looping pager is what lets this keep
        // advancing past the last banner.
        int pos = bannerPager.getActualCurrentPosition();
        bannerPager.smoothScrollToPosition(pos + 1);
    }

    // 3秒間隔でスクロール
    private void startAutoScroll() {
        // A loop still running from an earlier load is removed first, so only one loop runs. A
        // Handler created on the main thread posts to its looper, so the scroll runs on the UI
        // thread.
        stopAutoScroll();
        handler = new Handler();
        handler.postDelayed(autoScrollTask, 3 * 1000);
    }

    private void stopAutoScroll() {
        // オートスクロール開始前は Handler が未作成
        if (handler != null) {
            // Passing null removes every pending post on this handler, including the
            // self-reposting scroll task.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Implemented by the host activity, which receives the link of a tapped feature or banner.
     */
    public interface OnLinkClickListener {
        void onLinkClicked(String url);
    }

}
