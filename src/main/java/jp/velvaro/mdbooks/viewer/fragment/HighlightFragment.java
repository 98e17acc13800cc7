/*
 * Lists the text of each highlight passed in its arguments. When one is tapped, it sends that
 * highlight's locator to the target fragment's onActivityResult as the "pageLocator" extra with
 * result code 0.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.model.PageLocator;

public class HighlightFragment extends ListFragment {

    private List<? extends PageLocator> highlights;

    /**
     * Constructs a new instance of highlight fragment.
     *
     * @param highlights highlights
     * @return created fragment
     */
    static Fragment newInstance(ArrayList<? extends PageLocator> highlights) {
        Bundle args = new Bundle();
        args.putSerializable("highlights", highlights);
        Fragment f = new HighlightFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The locators are kept in the field so onListItemClick can map a row back to its locator;
        // rows are added in list order, so row n is highlights.get(n).
        highlights = getHighlights();
        List<String> list = new ArrayList<>();
        for (PageLocator pal : highlights) {
            list.add(pal.getText());
        }
        ListAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, list);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        PageLocator pal = highlights.get(position);
        Intent i = new Intent();
        i.putExtra("pageLocator", pal);
        // Needs a target fragment; NavigationFragment sets one when it creates this tab.
        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, i);
    }

    List<PageLocator> getHighlights() {
        return (List<PageLocator>) getArguments().getSerializable("highlights");
    }
}
