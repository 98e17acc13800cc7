/*
 * Lists store books for one genre, page by page, through the search base class. newInstance stores
 * the genre code and name; the name becomes the screen title. The code is sent as a "category"
 * search each time loadNextPage runs with the current nextPage. The list, the adapter and the item
 * and scroll listeners come from the base class and are wired up in onViewCreated.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoro.BaseActivity;
import com.talvoro.R;
import com.talvoro.adapter.GenreDetailListAdapter;
import com.talvoro.models.Store;

import java.util.ArrayList;

public class GenreDetailListFragment extends BaseStoreSearchFragment {
    /**
     * The search value for every page request; null when the fragment has no arguments.
     */
    private String genreCode;
    private String genreName;

    public GenreDetailListFragment() {
        // Required empty public constructor
    }

    public static GenreDetailListFragment newInstance(String genreCode, String genreName) {
        GenreDetailListFragment fragment = new GenreDetailListFragment();
        Bundle args = new Bundle();
        args.putString("CODE", genreCode);
        args.putString("NAME", genreName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            genreCode = bundle.getString("CODE");
            genreName = bundle.getString("NAME");
        }
        // The adapter is made in onCreate rather than with the view, so the same instance is
        // reattached whenever the view is rebuilt.
        adapter = new GenreDetailListAdapter((BaseActivity) getActivity(),
                                             R.layout.row_genredetaillist,
                new ArrayList<Store.BookTitle>(){});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_genredetaillist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView)view.findViewById(R.id.store_activity_title)).setText(genreName);
        view.findViewById(R.id.activity_store_backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        // The inherited item and scroll listeners are attached to this screen's list.
        listView =
            (ListView)view.findViewById(R.id.fragment_genredetail_list_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
    }



    @SuppressLint("DefaultLocale")
    @Override
    protected void loadNextPage() {
        // Each call searches by genre code with type "category" for the page number held in
        // nextPage.
        searchBooks(genreCode, "category", nextPage);
    }
}
