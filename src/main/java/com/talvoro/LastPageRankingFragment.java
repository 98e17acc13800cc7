/*
 * The last page with a popularity ranking: the same message and buttons as LastPageFragment in its
 * own layout, plus up to five ranked titles fetched from the static API every time the fragment
 * starts.
 */
package com.talvoro;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvoro.item.BookItem;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 人気ランキング付きの最終ページです。
 */
public class LastPageRankingFragment extends LastPageFragment {

    public static LastPageRankingFragment newInstance(BookItem book) {
        return withBook(new LastPageRankingFragment(), book);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_last_page_ranking;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so the ranking is fetched again whenever the page comes back.
        StaticApiService staticApi = new Retrofit.Builder()
                .baseUrl("https://static.comic-app.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(StaticApiService.class);
        staticApi.getRanking(Utility.getTrackingParams(getActivity())).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The answer can arrive after the view is gone, and without a view there is
                // nothing to fill.
                if (getView() == null || response.code() != 200) return;
                LinearLayout list = (LinearLayout) getView().findViewById(R.id.rankingList);
                // Clearing first keeps a repeated fetch from appending a second list.
                list.removeAllViews();
                int rank = 0;
                for (JsonElement title : response.body().getAsJsonArray("titles")) {
                    // rank is raised before the check, so titles are numbered 1 to 5 and the sixth
                    // stops the loop. Fewer titles simply give fewer rows.
                    if (++rank > 5) break;
                    TextView row = new TextView(getActivity());
                    row.setText(getString(R.string.ranking_row, rank, title.getAsJsonObject().get("title").getAsString()));
                    list.addView(row);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }
}
