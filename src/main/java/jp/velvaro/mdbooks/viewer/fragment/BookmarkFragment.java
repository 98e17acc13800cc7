/*
 * Shows the bookmarks passed in its arguments as a grid of page thumbnails and reports a tapped
 * bookmark to its target fragment. newInstance stores the list under "bookmarks" and the adapter
 * reads it back. onAttach must find the page viewer before getView asks it for thumbnails. A
 * selection goes out as an Intent whose "pageLocator" extra is the bookmark, delivered directly to
 * the target fragment's onActivityResult with result code 0.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.Bookmark;

public class BookmarkFragment extends Fragment {

    private PageViewer pageViewer;

    /**
     * Constructs a new instance of bookmark fragment.
     *
     * @param bookmarks bookmark
     * @return created fragment
     */
    static Fragment newInstance(ArrayList<? extends Bookmark> bookmarks) {
        Bundle args = new Bundle();
        args.putSerializable("bookmarks", bookmarks);
        Fragment f = new BookmarkFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Looks up the page viewer in the parent fragment's fragment manager. This fragment must
        // be nested in another fragment, or getParentFragment returns null, and the fragment with
        // id mdb_page_viewer must implement PageViewer.
        FragmentManager fm = getParentFragment().getFragmentManager();
        pageViewer = (PageViewer) fm.findFragmentById(R.id.mdb_page_viewer);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        GridView gridView = (GridView) inflater.inflate(R.layout.mdb_viewer_bookmark, container, false);
        gridView.setAdapter(new BookmarkAdapter());
        gridView.setOnItemClickListener(new BookmarkSelector());

        return gridView;
    }

    private class BookmarkSelector implements GridView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
            // The adapter's getItem returns the bookmark itself, so the grid position maps
            // directly to its list entry.
            Bookmark item = (Bookmark) adapterView.getItemAtPosition(position);
            Intent i = new Intent();
            i.putExtra("pageLocator", item);
            getTargetFragment().onActivityResult(getTargetRequestCode(), 0, i);
        }
    }

    private class BookmarkAdapter extends BaseAdapter {

        private List<? extends Bookmark> bookmarks;

        BookmarkAdapter() {
            // Reads back the same list newInstance stored; the adapter is built in onCreateView,
            // after the arguments are set.
            bookmarks = (List<? extends Bookmark>) getArguments().getSerializable("bookmarks");
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(final int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup container) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.mdb_viewer_bookmark_item, container, false);
            }

            // The view id holds the position it was last bound to
            if (view.getId() != position) {
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                Bookmark bookmark = (Bookmark) getItem(position);
                boolean loaded = pageViewer.loadImage(imageView, bookmark);
                // When the viewer cannot supply a thumbnail, a 1-based number is shown instead;
                // for example, position 0 shows "1".
                if (!loaded) {
                    TextView textView = (TextView) view.findViewById(R.id.text);
                    textView.setText(String.valueOf(position + 1));
                }
                // Recording the position lets a later call for the same position on this view skip
                // loading the image again.
                view.setId(position);
            }

            return view;
        }
    }
}
