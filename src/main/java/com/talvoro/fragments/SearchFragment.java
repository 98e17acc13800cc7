/*
 * Lets the user search magazines. An empty list of suggested keywords is filled from the server.
 * Tapping a keyword opens MagazineBookListFragment through navigateForward. Submitting a query
 * puts a SearchResultFragment into a child frame and sets isSearched, which is kept across
 * instance state saves. setupSearchView hides the keyboard, styles the platform SearchView through
 * its internal ids and installs the query listener.
 */
package com.talvoro.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.talvoro.BaseActivity;
import com.talvoro.R;
import com.talvoro.adapter.MagazineListAdapter;
import com.talvoro.utils.LogUtils;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * マガジンを検索するフラグメントです。
 */
public class SearchFragment extends BaseFragment {
    /**
     * Set when a query is submitted and carried through instance state under "IS_SEARCHED".
     */
    private boolean isSearched = false;

    private ArrayAdapter<String> listAdapter;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            isSearched = savedInstanceState.getBoolean("IS_SEARCHED");
        }

        // The host activity must be a BaseActivity, or this cast throws in onCreate.
        listAdapter = new MagazineListAdapter(
                (BaseActivity) getActivity(),
                R.layout.row_magazinelist,
                new ArrayList<String>());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets the root view take focus in touch mode.
        view.setFocusableInTouchMode(true);

        ListView listView =
                (ListView) view.findViewById(R.id.fragment_search_listview);

        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(itemClickListener);

        view.findViewById(R.id.activity_store_search_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getFragmentManager().popBackStack();
            }
        });

        setupSearchView(view);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Suggestions load only while the list is empty. A failed load leaves it empty, so the
        // next onActivityCreated tries again.
        if (listAdapter.getCount() == 0) {
            loadSuggestions();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IS_SEARCHED", isSearched);
    }

    public void loadSuggestions() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://static.manga-bang.com")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        StaticApiService service = retrofit.create(StaticApiService.class);
        Call<ArrayList<String>> suggestionCall = service.searchMagazines(Utility.getTrackingParams(getActivity()));
        suggestionCall.enqueue(new Callback<ArrayList<String>>() {
            @Override
            public void onResponse(Call<ArrayList<String>> call, Response<ArrayList<String>> response) {
                // A null body is treated as a failure, so the user gets the error toast.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Results are appended; the empty check in onActivityCreated keeps this to one
                // load.
                listAdapter.addAll(response.body());
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<ArrayList<String>> call, Throwable t) {
                // getActivity() can be null once detached, so the toast is shown only while the
                // fragment is added.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            LogUtils.log("SearchFragment", "=== entering onQueryTextSubmit");
            FragmentTransaction ft =
                    getChildFragmentManager().beginTransaction();
            // replace swaps out any earlier result in the frame, and with no back-stack entry,
            // back does not step through previous searches.
            ft.replace(R.id.fragment_search_listview_frame, SearchResultFragment.newInstance(s));
            ft.commit();
            isSearched = true;
            LogUtils.log("SearchFragment", "--- leaving onQueryTextSubmit");

            // Returning true marks the submit as handled, so the SearchView does not run its
            // default action.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Returning false leaves typing to the SearchView's default handling; nothing is
            // searched per keystroke.
            return false;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's items are the keyword strings, so the tapped item is the keyword
            // itself.
            String keyword = (String) parent.getItemAtPosition(position);
            navigateForward(MagazineBookListFragment.newInstance(keyword));
        }
    };

    private void setupSearchView(View view) {
        // Asks the window to keep the soft keyboard hidden when this screen gets focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        android.widget.SearchView searchView = (android.widget.SearchView)
                view.findViewById(R.id.activity_store_search_searchview);

        // getIdentifier looks the framework view id up by name. If the lookup finds nothing, the
        // view is null and this styling is skipped.
        View searchEditFrame = searchView.findViewById(getResources().getIdentifier("android:id/search_plate", null, null));
        if (searchEditFrame != null) {
            searchEditFrame.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        EditText searchEditText = (EditText) searchView.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
        if (searchEditText != null) {
            // Converts 10 dp to pixels. At density 3.0 the text gets 30 px of top padding.
            int padding = (int)(10 * getActivity().getResources().getDisplayMetrics().density);
            searchEditText.setPadding(0, padding, 0, 0);
        }

        // Keeps the field expanded instead of collapsing it to a search icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(queryListener);
        // With the submit button hidden, a search is started from the keyboard action, which
        // reaches onQueryTextSubmit.
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint("検索文字を入力して下さい。");
    }

}
