/*
 * Fetches a list of genres from the static API each time the screen starts and shows their titles
 * in a list, where tapping one opens a feature page for that genre. onViewCreated finds the list
 * and wires the back button, and onStart triggers loadGenres, whose request only goes out when
 * NetworkManager reports a connection. A response with a body reaches showGenres, which sets a new
 * adapter and click handler. Error statuses and transport failures end in a short error toast, and
 * answers that arrive after the screen has gone are dropped.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoro.R;
import com.talvoro.models.GenreItem;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FreeGenreFragment extends BaseFragment {
    /**
     * Found in onViewCreated and filled by showGenres; a later onStart replaces its adapter with a
     * fresh one.
     */
    private ListView genreListView;

    public static FreeGenreFragment newInstance() {
        return new FreeGenreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_genre, container, false);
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
        genreListView = (ListView) view.findViewById(R.id.titleListView);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to this screen from a genre page fetches the list
        // again.
        loadGenres();
    }

    // loadリクエスト
    private void loadGenres() {
        // Builds a new Retrofit client for each load; the request's tracking parameters come from
        // Utility for the current activity.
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
                Call<ArrayList<GenreItem>> call = service.getGenres(params);
                // enqueue runs the request off the main thread and delivers both callbacks on it,
                // so they may touch views directly.
                call.enqueue(new Callback<ArrayList<GenreItem>>() {
                    @Override
                    public void onResponse(Call<ArrayList<GenreItem>> call, Response<ArrayList<GenreItem>> response) {
                        // The screen may have been left before the answer came.
                        if (!isAdded()) return;
                        // Retrofit sends HTTP error statuses here, not to onFailure, and their
                        // body() is null; they are told as a failure.
                        if (response.body() == null) {
                            // Passes a null throwable; onFailure only shows the toast and never
                            // reads it.
                            onFailure(call, null);
                            return;
                        }
                        showGenres(response.body());
                    }

                    @Override
                    public void onFailure(Call<ArrayList<GenreItem>> call, Throwable t) {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // ジャンル一覧の表示
    private void showGenres(ArrayList<GenreItem> items) {
        // The cell layout's root is used as a TextView, which ArrayAdapter requires when no text
        // field id is given.
        genreListView.setAdapter(new ArrayAdapter<GenreItem>(getActivity(), R.layout.cell_genre_item, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                GenreItem item = getItem(position);
                // Shows the genre title instead of the item's toString; a null item leaves the
                // cell empty, because setText(null) shows no text.
                String title = (item != null) ? item.title : null;
                view.setText(title);
                return view;
            }
        });
        genreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GenreItem item = (GenreItem) parent.getItemAtPosition(position);
                // The genre's name, not its title, fills the :name slot in the page path, so a
                // name of action gives a path ending in action.html. Tracking parameters are then
                // appended before the feature screen opens.
                String link = "https://static.freecomics.example/api/v1/genres/:name.html".replace(":name", item.name);
                link = Utility.addTrackingParams(getActivity(), link);
                navigateForward(FreeFeatureFragment.newInstance(link));
            }
        });
    }
}
