/*
 * Lists the books of one magazine using the store search paging of BaseStoreSearchFragment, with
 * the magazine title as the query. The title arrives in the arguments from newInstance, is read in
 * onCreate, shown in the header and used for every page load. The adapter is made in onCreate and
 * bound in onViewCreated together with the base class's click and scroll listeners.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoro.BaseActivity;
import com.talvoro.R;
import com.talvoro.adapter.BookTitlesAdapter;
import com.talvoro.models.Store;

import java.util.ArrayList;

public class MagazineBookListFragment extends BaseStoreSearchFragment {

    private String magazineTitle;

    /**
     * The title goes into the arguments bundle so it is read back in onCreate under the same key.
     */
    public static MagazineBookListFragment newInstance(String title) {
        MagazineBookListFragment fragment = new MagazineBookListFragment();
        Bundle args = new Bundle();
        args.putString("MAGAZINE_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            magazineTitle = getArguments().getString("MAGAZINE_TITLE");;
        }

        // Made in onCreate, which runs once per fragment instance, so loaded titles outlive a
        // recreated view.
        adapter = new BookTitlesAdapter((BaseActivity) getActivity(), R.layout.row_magazinetitles, new ArrayList<Store.BookTitle>(){});

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_magazinebooklist, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.fragment_magazinebooklist_listview);
        listView.setAdapter(adapter);
        // Click and scroll listeners come from the base class.
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);

        TextView title = (TextView) view.findViewById(R.id.store_activity_title);
        title.setText(magazineTitle);

        View backButton = view.findViewById(R.id.activity_store_backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment off the back stack.
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    protected void loadNextPage() {
        // Each page searches with the magazine title as the query and "magazine" as the second
        // argument, at the page held in nextPage.
        searchBooks(magazineTitle, "magazine", nextPage);
    }
}
