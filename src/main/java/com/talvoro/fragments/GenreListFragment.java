/*
 * Lists store categories and opens a genre book list for the one tapped. The adapter starts from
 * categories loaded through CacheManager in onCreate. onActivityCreated, which runs after the view
 * is set up, requests categories from the server only when that list is empty. A successful answer
 * is saved back to the cache and added to the adapter, so a later onCreate can load it through
 * loadCategories.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talvoro.R;
import com.talvoro.adapter.GenreListAdapter;
import com.talvoro.models.Store;
import com.talvoro.utils.CacheManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GenreListFragment extends BaseFragment {
    /**
     * Created in onCreate so it exists before onViewCreated attaches it and onActivityCreated
     * checks its count.
     */
    private ArrayAdapter<Store.Category> adapter;

    public static
    GenreListFragment newInstance() {
        return new GenreListFragment();
    }

    public GenreListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new GenreListAdapter(getActivity(),
                                       R.layout.row_genrelist,
                                       CacheManager.loadCategories());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_genrelist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView =
            (ListView)view.findViewById(R.id.fragment_genre_list_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped category's code and name become the arguments of the detail screen.
                Store.Category category = adapter.getItem(position);
                assert category != null;
                navigateForward(GenreDetailListFragment.newInstance(category.code, category.name));
            }
        });

        view.findViewById(R.id.activity_store_backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With 20 cached categories the count is 20 and no request is made; with an empty cache
        // the count is 0 and the categories are fetched.
        if (adapter.getCount() == 0) {
            fetchCategories();
        }
    }

    private void fetchCategories() {
        // A one-off Retrofit client with Gson mapping the JSON array to Store.Category items.
        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl("https://static.comicapp.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

        StaticApiService service = retrofit.create(StaticApiService.class);
        Call<ArrayList<Store.Category>> call = service.searchCategories(Utility.getTrackingParams(getActivity()));
        call.enqueue(new Callback<ArrayList<Store.Category>>() {
            @Override
            public void onResponse(Call<ArrayList<Store.Category>> call, Response<ArrayList<Store.Category>> response) {
                if (response.body() == null) {
                    // A response without a body is passed on as an HttpException built from it, so
                    // both paths end in the same toast.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // The categories are saved to the cache before they are displayed.
                CacheManager.saveCategories(response.body());
                adapter.addAll(response.body());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<ArrayList<Store.Category>> call, Throwable t) {
                // A toast needs the activity, so nothing is shown once the fragment is no longer
                // added.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
