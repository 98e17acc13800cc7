/*
 * Offers a search box and a list of recent queries, and reports a chosen query to the target
 * fragment as a page locator carrying only the text. onCreateView reads the queries from the
 * "SearchQuery" preference as a JSON array with Gson. New submissions go to the front of the list.
 * onDestroyView trims the list and writes it back, so the history outlives the view.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;

public class SearchFragment extends Fragment {

    private ArrayList<String> queries;

    private void selectQuery(String text) {
        // Submitting a new query and tapping a past one both end here, so the target receives the
        // same kind of locator either way.
        BasePageLocator l = BasePageLocator.builder()
                .text(text)
                .build();

        Intent i = new Intent();
        i.putExtra("pageLocator", l);
        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, i);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Context context = getActivity();
        String PREF_NAME = "MDBViewer";
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // With nothing stored, the default "[]" parses to an empty list, so a first run starts
        // with an empty list rather than null.
        String json = sp.getString("SearchQuery", "[]");
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        queries = gson.fromJson(json, type);

        View view = inflater.inflate(R.layout.mdb_viewer_search, container, false);
        SearchView search = (SearchView) view.findViewById(R.id.search);

        search.setOnQueryTextListener(new QueryTextListener());

        ListView list = (ListView) view.findViewById(R.id.list);
        // The ArrayAdapter wraps the queries list itself, so adding to queries and calling
        // notifyDataSetChanged refreshes the list view.
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, queries));
        list.setOnItemClickListener(new ItemClickListener());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Keep at most 20 recent queries
        while (queries.size() > 20) {
            queries.remove(20);
        }
        Context context = getActivity();
        String PREF_NAME = "MDBViewer";
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(queries);
        sp.edit().putString("SearchQuery", json).apply();
    }

    private class QueryTextListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(final String query) {
            // Duplicates are not filtered; repeating a query adds another entry at the top.
            queries.add(0, query);
            ((ArrayAdapter<?>) ((ListView) getView().findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();
            selectQuery(query);
            // Returning false lets the SearchView also carry out its default submit handling.
            return false;
        }
    }

    private class ItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String text = (String) parent.getAdapter().getItem(position);
            selectQuery(text);
        }
    }
}
