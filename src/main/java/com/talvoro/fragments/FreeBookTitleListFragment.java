/*
 * Lists the free titles in two sections, those still available and those that have ended, and
 * opens a title's shelf when its row is tapped. On each onStart, if a connection is present, the
 * title list is fetched, turned into RankingItem rows and handed to a new adapter. The key of a
 * tapped row becomes the feature URL of FreeBookShelfFragment.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.talvoro.R;
import com.talvoro.item.RankingItem;
import com.talvoro.item.RankingItemAdapter;
import com.talvoro.models.FreeBookTitleList;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FreeBookTitleListFragment extends BaseFragment {

    private ListView titleListView;

    public static FreeBookTitleListFragment newInstance() {
        return new FreeBookTitleListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_book_title_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // The list is looked up in the activity's layout, not in this fragment's view.
        titleListView = (ListView) getActivity().findViewById(R.id.titleListView);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including a return from the back stack, so the list is fetched
        // again and replaced each time.
        loadTitles();
    }

    private void loadTitles() {
        final NetworkManager nm = new NetworkManager();
        nm.runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                Retrofit titleListRetrofit = new Retrofit.Builder()
                        .baseUrl("https://static.comic-reader.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                StaticApiService titleListService = titleListRetrofit.create(StaticApiService.class);
                Call<FreeBookTitleList> call = titleListService.getFreeBookTitles(Utility.getTrackingParams(getActivity()));
                call.enqueue(new Callback<FreeBookTitleList>() {
                    @Override
                    public void onResponse(Call<FreeBookTitleList> call, Response<FreeBookTitleList> response) {
                        // The screen may have been left before the answer came.
                        if (!isAdded()) return;
                        // An error status comes with no body and is told as a failure.
                        if (response.body() == null) {
                            onFailure(call, null);
                            return;
                        }
                        // Rows are a heading, the open titles, a second heading, then the closed
                        // titles. For example, two open titles and one closed title give five
                        // rows, with the closed title at position 4.
                        ArrayList<RankingItem> titles = new ArrayList<>();
                        // A heading row is a RankingItem built from a single string.
                        titles.add(new RankingItem("配信中作品"));
                        for (FreeBookTitleList.Item title: response.body().titles) {
                            titles.add(new RankingItem(title.title, title.author_name, title.key));
                        }
                        titles.add(new RankingItem("配信終了作品"));
                        for (FreeBookTitleList.Item title: response.body().closed_titles) {
                            titles.add(new RankingItem(title.title, title.author_name, title.key));
                        }
                        showTitles(titles);
                    }

                    @Override
                    public void onFailure(Call<FreeBookTitleList> call, Throwable t) {
                        // If the screen was already left, no toast is shown, because getActivity
                        // can return null once the fragment is detached.
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showTitles(ArrayList<RankingItem> titles) {
        // Each load replaces the adapter and the click listener rather than updating the old ones.
        RankingItemAdapter adapter = new RankingItemAdapter(getActivity(), titles);
        titleListView.setAdapter(adapter);
        titleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RankingItem title = (RankingItem)parent.getItemAtPosition(position);
                // The title's key is passed as the shelf's feature URL.
                navigateForward(FreeBookShelfFragment.newInstance(title.getKey()));
            }
        });
    }
}
