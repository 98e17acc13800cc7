/*
 * Shows one tab per ranking category, each tab being a RankingFragment. Categories come first from
 * the CacheManager cache in onCreate, then from the server in onActivityCreated. A successful
 * response is cached, replaces the list and makes the adapter rebuild every page. The selected tab
 * index is saved with the instance state and restored when it is still in range.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.talvoro.R;
import com.talvoro.models.User;
import com.talvoro.utils.CacheManager;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * RankingFragmentのタブページを管理するフラグメントです。
 */
public class RankingPagerFragment extends BaseFragment {
    /**
     * Each inner list is one category: index 0 is the ranking name handed to RankingFragment, and
     * index 1 is the tab title. It must be non-null whenever the adapter is asked for its count.
     */
    ArrayList<ArrayList<String>> rankings;

    ViewPager pager;
    RankingPagerAdapter pagerAdapter;
    List<User.PurchaseHistory> purchaseHistories;

    public static RankingPagerFragment newInstance() {
        return new RankingPagerFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is closed as soon as the histories are read.
        DBHelper helper = new DBHelper();
        purchaseHistories = helper.getAllPurchaseHistories();
        helper.close();

        rankings = CacheManager.loadRankingCategories();
        // The pages go into the same fragment manager that holds this fragment, not a child
        // manager.
        pagerAdapter = new RankingPagerAdapter(getFragmentManager());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (ViewPager) view.findViewById(R.id.fragment_ranking_pager);
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadRankings();

        // The request started by loadRankings has not answered yet, so the bounds check uses the
        // cached category count. For example, a saved position of 4 with 3 cached categories is
        // ignored, and the pager stays on the first tab.
        if (savedInstanceState != null) {
            int position = savedInstanceState.getInt("RANKING_POSITION");
            if (position >= 0 && position < pagerAdapter.getCount()) {
                pager.setCurrentItem(position);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index saved here is what onActivityCreated reads back under the same key.
        outState.putInt("RANKING_POSITION", pager.getCurrentItem());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void loadRankings() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://static.manga-bang.com")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        StaticApiService service = retrofit.create(StaticApiService.class);
        Call<ArrayList<ArrayList<String>>> rankingCalls = service.getRankingCategories(Utility.getTrackingParams(getActivity()));
        rankingCalls.enqueue(new Callback<ArrayList<ArrayList<String>>>() {
            @Override
            public void onResponse(Call<ArrayList<ArrayList<String>>> call, Response<ArrayList<ArrayList<String>>> response) {
                // Once the fragment is detached the response is dropped, and neither the cache nor
                // the pager is touched.
                if (!isAdded()) return;
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // The response is cached first, so the next onCreate starts with these categories
                // even if the next request fails.
                CacheManager.saveRankingCategories(response.body());
                rankings = response.body();
                // With getItemPosition returning POSITION_NONE, this notify discards every
                // existing page and builds new ones from the replaced list.
                pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<ArrayList<ArrayList<String>>> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * RankingPagerFragmentのタブサブページを作成するアダプタです。
     */
    class RankingPagerAdapter extends FragmentStatePagerAdapter {

        RankingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A category ["a", "b"] yields a RankingFragment for ranking "a" in a tab titled "b".
            return RankingFragment.newInstance(rankings.get(position).get(0));
        }

        @Override
        public int getCount() {
            return rankings.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt from the current categories when they are replaced, so no tab keeps
            // another category's list.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return rankings.get(position).get(1);
        }

    }
}
