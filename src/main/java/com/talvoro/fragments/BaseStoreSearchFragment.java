/*
 * Base for paged store search lists. Subclasses supply loadNextPage, and searchBooks fetches one
 * page from the search API with Retrofit and appends it to the adapter. Paging state is kept in
 * nextPage, isLoading and isSearched. Once attached to the list, the scroll listener asks for
 * another page when the last row is visible, no request is running and nextPage is positive. That
 * state is saved and restored on recreation, so a completed search is not started again. Tapping a
 * row opens BookListFragment for that title.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvoro.models.Store;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseStoreSearchFragment extends BaseFragment {

    protected ListView listView;
    protected ArrayAdapter<Store.BookTitle> adapter;
    /**
     * The scroll listener only loads when this is above 0. It starts at 0 and is replaced by the
     * server's next_page after each successful response.
     */
    protected Integer nextPage = 0;
    protected boolean isLoading = false;
    protected boolean isSearched = false;

    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Store.BookTitle bookTitle = (Store.BookTitle) parent.getItemAtPosition(position);
            // The row's item is a Store.BookTitle, and its mddc_id picks the book list to show.
            navigateForward(BookListFragment.newInstance(bookTitle.mddc_id));
        }
    };

    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Example: with 20 rows, the first visible at 12 and 8 visible, 12 + 8 = 20, so the
            // last row is on screen. The totalItemCount 0 check keeps an empty list from counting
            // as scrolled to the end.
            if (totalItemCount != 0 && totalItemCount == firstVisibleItem + visibleItemCount &&
                    !isLoading && nextPage > 0) {
                loadNextPage();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Restores the paging state written by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            this.isSearched = savedInstanceState.getBoolean("IS_SEARCHED");
            this.nextPage = savedInstanceState.getInt("NEXT_PAGE", 0);
        }

        // The first load runs only if no search has succeeded yet, so a recreated fragment whose
        // search already finished does not start a load here.
        if (!isSearched) {
            this.loadNextPage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IS_SEARCHED", isSearched);
        outState.putInt("NEXT_PAGE", nextPage);
    }

    protected void restoreScrollPosition() {
        // スクロール位置を復元.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        if (v != null) {
            int top = v.getTop();
            listView.setSelectionFromTop(index, top);
        }
    }

    protected abstract void loadNextPage();

    protected void searchBooks(String query, String type, final Integer nextPage) {
        // Set before the request so that the scroll listener does not start a second request while
        // this one is pending.
        this.isLoading = true;

        /* HTTPClient Builder. */
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("https://static.example")
                .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        /* Retrofit2 Annotation Model. */
        StaticApiService service = retrofit.create(StaticApiService.class);

        // The tracking parameters are sent with the query, type and requested page.
        Call<Store> call = service.searchStore(
                Utility.getTrackingParams(getActivity()),
                query,
                type,
                nextPage);

        call.enqueue(new Callback<Store>() {
            @Override
            public void onResponse(Call<Store> call, Response<Store> response) {
                // Only a 200 response appends rows and advances paging. Every answer clears
                // isLoading, so a later scroll can load the next page or try again.
                if (response.code() == 200) {
                    /* get response. */
                    ArrayList<Store.BookTitle> books = response.body().book_titles;
                    // New rows are appended after the existing ones, so each page extends the list
                    // rather than replacing it.
                    adapter.addAll(books);
                    adapter.notifyDataSetChanged();
                    restoreScrollPosition();

                    // A next_page of 0 or less stops further loads from scrolling.
                    BaseStoreSearchFragment.this.nextPage = response.body().next_page;
                    BaseStoreSearchFragment.this.isSearched = true;
                    BaseStoreSearchFragment.this.isLoading = false;

                } else {
                    BaseStoreSearchFragment.this.isLoading = false;
                }
            }

            @Override
            public void onFailure(Call<Store> call, Throwable t) {
                BaseStoreSearchFragment.this.isLoading = false;
            }
        });
    }
}
