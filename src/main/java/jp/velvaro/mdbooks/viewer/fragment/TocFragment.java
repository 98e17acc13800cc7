/*
 * Lists table-of-contents entries from its arguments, each with its title and, when known, a
 * 1-based page number. It sends the tapped entry's locator to the target fragment as the
 * "pageLocator" extra with result code 0.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.model.PageLocator;

public class TocFragment extends ListFragment {

    private List<? extends PageLocator> entries;

    /**
     * Constructs a new instance of TOC fragment.
     *
     * @param entries table of contents
     * @return created fragment
     */
    static Fragment newInstance(ArrayList<? extends PageLocator> entries) {
        Bundle args = new Bundle();
        args.putSerializable("toc", entries);
        Fragment f = new TocFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The entries are kept in the field so a clicked row index maps back to its locator; rows
        // are built in the same order.
        entries = getEntries();
        List<Map<String, String>> list = new ArrayList<>();
        for (PageLocator pal : entries) {
            Map<String, String> map = new HashMap<>();
            map.put("Title", pal.getText());
            // getPageIndex returns a Long that may be null; then no "Page" key is set and
            // SimpleAdapter shows an empty second line.
            Long page = pal.getPageIndex();
            if (page != null) {
                // Page indexes start at 0, so index 4 is shown as "Page 5".
                map.put("Page", "Page " + (page + 1));
            }
            list.add(map);
        }
        ListAdapter adapter = new SimpleAdapter(getActivity(),
                list,
                android.R.layout.simple_list_item_2,
                new String[]{"Title", "Page"},
                new int[]{android.R.id.text1, android.R.id.text2});
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        PageLocator pal = entries.get(position);
        Intent i = new Intent();
        i.putExtra("pageLocator", pal);
        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, i);
    }

    List<PageLocator> getEntries() {
        return (List<PageLocator>) getArguments().getSerializable("toc");
    }
}
