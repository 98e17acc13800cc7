/*
 * Shows keyword search results for one search word in a paged list, reusing the store-search
 * behaviour of BaseStoreSearchFragment. The factory stores the word in the arguments bundle.
 * onCreate reads it back and creates an empty adapter, and onViewCreated binds that adapter and
 * the base class's click and scroll listeners to the list. loadNextPage sends the word as a
 * "keyword" search for nextPage, and navigateForward pushes a fragment through the parent
 * fragment's manager.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talvoro.BaseActivity;
import com.talvoro.R;
import com.talvoro.adapter.GenreDetailListAdapter;
import com.talvoro.models.Store;
import com.talvoro.utils.Utility;

import java.util.ArrayList;

public class SearchResultFragment extends BaseStoreSearchFragment {

    private String searchWord;

    /**
     * The word travels in the arguments bundle under "SEARCH_WORD" and is read back in onCreate,
     * since the fragment framework recreates fragments through the empty constructor.
     */
    public static SearchResultFragment newInstance(String searchWord) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString("SEARCH_WORD", searchWord);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchResultFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments, searchWord stays null and loadNextPage sends no search.
            searchWord = getArguments().getString("SEARCH_WORD");
        }

        // The adapter starts with an empty list and must exist before onViewCreated hands it to
        // the list view.
        adapter = new GenreDetailListAdapter((BaseActivity) getActivity(), R.layout.row_genredetaillist, new ArrayList<Store.BookTitle>() {
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.fragment_search_result);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
    }

    @Override
    protected void loadNextPage() {

        // A request is made only when Utility.isBlank rejects the word; otherwise no page is
        // loaded.
        if (!Utility.isBlank(searchWord)) {
            searchBooks(searchWord, "keyword", nextPage);
        }
    }

    @Override
    public void navigateForward(Fragment fragment) {
        // Uses the parent fragment's manager, so the new fragment replaces the whole
        // fragment_container content, and the back-stack entry lets Back return to these results.
        FragmentManager mgr = getParentFragment().getFragmentManager();

        FragmentTransaction ft = mgr.beginTransaction();
        ft.addToBackStack(null);
        ft.setCustomAnimations(R.anim.mbopen_slide_left,
                R.anim.mbclose_slide_left_half,
                R.anim.mbopen_slide_right_half,
                R.anim.mbclose_slide_right);
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }
}
