/*
 * Shows a grid of BookItem objects passed in the arguments, with a header banner for the given
 * key, and reports taps to the hosting context through GridViewListener. onCreate builds an
 * ArrayAdapter whose getView inflates cells, tags them with a ViewHolder, and hands them to
 * bindCell. Each onResume reloads every item's status from the database and redraws the grid.
 * bindCell reloads the cover and title only when a cell shows a different item, but it resets the
 * indicators on every bind. The host must implement GridViewListener, or attaching throws.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.item.BookItem;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.Utility;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class BookGridViewFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Set in onAttach and cleared in onDetach; the null checks drop any tap that arrives after
     * detaching.
     */
    private GridViewListener listener;
    private String key;
    /**
     * The same list backs the adapter and is what onAllBooksRequested receives.
     */
    private ArrayList<BookItem> books;
    private ArrayAdapter<BookItem> adapter;
    /**
     * Together with expirationDate, this decides whether the "all books" view is made visible.
     */
    private boolean underSuspension;
    private String expirationDate;

    /**
     * Stored as the cell's tag. boundItem records the last item drawn, so a recycled cell showing
     * the same item skips reloading its cover.
     */
    class ViewHolder {
        ImageView coverImage;
        TextView titleText;
        ImageView readIndicator;
        ImageView purchaseIndicator;
        ImageView downloadIndicator;
        ProgressBar progressBar;
        BookItem boundItem;
    }

    public interface GridViewListener {
        void onBookClicked(BookItem book);
        void onAllBooksRequested(ArrayList<BookItem> books);
    }

    public BookGridViewFragment() {}

    public static BookGridViewFragment newInstance(String key, ArrayList<BookItem> books, boolean underSuspension, String expirationDate) {
        BookGridViewFragment fragment = new BookGridViewFragment();

        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        bundle.putParcelableArrayList("books", books);
        bundle.putBoolean("under_suspension", underSuspension);
        bundle.putString("expiration_date", expirationDate);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            key = bundle.getString("key");
            books = bundle.getParcelableArrayList("books");
            underSuspension = bundle.getBoolean("under_suspension");
            expirationDate = bundle.getString("expiration_date");

            // Resource id 0 is passed because getView is overridden and inflates the cell layout
            // itself.
            adapter = new ArrayAdapter<BookItem>(getActivity(), 0, books){
                @SuppressLint("InflateParams")
                @NonNull
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    BookItem item = getItem(position);
                    // A new cell is inflated when there is no view to reuse or the view carries no
                    // holder; a tagged recycled view is reused as is.
                    if(convertView == null || convertView.getTag() == null) {
                        convertView  = getActivity().getLayoutInflater().inflate(R.layout.cell_bookgrid, null);
                        assert convertView != null;
                        ViewHolder viewHolder = new ViewHolder();
                        viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.cellImage);
                        viewHolder.titleText = (TextView) convertView.findViewById(R.id.cellTitle);
                        viewHolder.readIndicator = (ImageView) convertView.findViewById(R.id.cellReadIndicator);
                        viewHolder.purchaseIndicator = (ImageView) convertView.findViewById(R.id.cellPurchaseIndicator);
                        viewHolder.downloadIndicator = (ImageView) convertView.findViewById(R.id.cellDownloadIndicator);
                        viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                        convertView.setTag(viewHolder);
                    }
                    bindCell(convertView, item);
                    return convertView;
                }
            };
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView headerView = (ImageView) view.findViewById(R.id.bookshelfTopBanner);
        GridView gridView = (GridView) view.findViewById(R.id.bookshelfGrid);
        if (adapter != null) {
            gridView.setAdapter(adapter);
        }
        gridView.setOnItemClickListener(this);

        // This view is only ever made visible here; when the account is suspended or the
        // expiration date has passed, it keeps its layout visibility.
        ImageView matomegaiView = (ImageView) view.findViewById(R.id.bookshelfMatomegai);
        matomegaiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAllBooksRequested(books);
                }
            }
        });

        if (!underSuspension && !Utility.isPastDateTime(expirationDate)) {
            matomegaiView.setVisibility(View.VISIBLE);
        }
        // The key replaces the ":key" placeholder; for example, key "abc" gives
        // .../titles/abc/bn_header.png.
        String assetUrl = "https://assets.bookstore.example/titles/:key/bn_header.png";
        String url = assetUrl.replace(":key", key);

        // Read on the main thread: the transformation runs on Picasso's thread, maybe after the
        // screen has left.
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Scales the banner while keeping its aspect ratio; for example, a desired width of 1080
        // and a 540x120 source give a height of 1080*120/540 = 240.
        Transformation headerImageTransformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {

                Point outSize = new Point();
                display.getSize(outSize);
                int desiredWidth = (outSize.y != 0) ? outSize.y : 0;
                int desiredHeight = (int) (desiredWidth * ((double) source.getHeight() / (double) source.getWidth()));

                Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, false);
                // The source is recycled only when a new bitmap was made; when the size is
                // unchanged, createScaledBitmap can return the source itself, which must stay
                // usable.
                if (result != source) {
                    source.recycle();
                }

                return result;
            }

            @Override
            public String key() {
                // Picasso adds this key to its cache key, so images scaled by this transformation
                // are cached apart from unscaled ones.
                return "transformation desiredWidth";
            }
        };

        Picasso.with(getActivity()).load(url).transform(headerImageTransformation).into(headerView);
        headerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Statuses are reloaded each time the screen resumes, so changes made elsewhere show up.
        // One database handle serves all items and is closed in finally even if loadStatus throws.
        if (adapter.getCount() > 0) {
            DBHelper dbHelper = new DBHelper(getActivity());

            SQLiteDatabase db = null;
            try {
                db = dbHelper.openDatabase();

                for (int i = 0; i < adapter.getCount(); i++) {
                    BookItem item = adapter.getItem(i);
                    item.loadStatus(db);
                }
                adapter.notifyDataSetChanged();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    private void bindCell(View convertView, BookItem item) {
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Skips the cover reload when the same item is bound again, as after notifyDataSetChanged
        // in onResume, which avoids flicker while still refreshing the indicators below.
        if (viewHolder.boundItem != item) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            Transformation transformation = new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    int desiredWidth = viewHolder.coverImage.getWidth();
                    // A cell that GridView only measured has no width yet; its cover is kept as loaded.
                    if (desiredWidth == 0) {
                        return source;
                    }

                    // Covers are scaled to a square of the image view's width on each side.
                    Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, desiredWidth, false);
                    if (result != source) {
                        source.recycle();
                    }

                    return result;
                }

                @Override
                public String key() {
                    return "transformationDistanceWidth";
                }
            };

            Picasso.with(getActivity()).load(item.getCoverUrl()).transform(transformation).into(viewHolder.coverImage, new Callback() {
                @Override
                public void onSuccess() {
                    // The spinner is hidden only when Picasso calls onSuccess(); onError() leaves it showing.
                    viewHolder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                }
            });

            viewHolder.titleText.setText(item.author);
        }

        // The checks run in order: a past date in description shows expired before hidden, read or
        // unread, so an item that is both hidden and expired shows the expired icon.
        if (Utility.isPastDateTime(item.description)) {
            viewHolder.readIndicator.setImageResource(R.drawable.grid_expired);
        } else if (item.hidden) {
            viewHolder.readIndicator.setImageResource(R.drawable.grid_suspension);
        } else if (item.read) {
            viewHolder.readIndicator.setImageResource(R.drawable.grid_read);
        } else {
            viewHolder.readIndicator.setImageResource(R.drawable.grid_unread);
        }
        if (item.purchased) {
            viewHolder.purchaseIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.purchaseIndicator.setVisibility(View.GONE);
        }
        if (item.downloaded) {
            viewHolder.downloadIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.downloadIndicator.setVisibility(View.GONE);
        }

        // Recorded only after all binding is done, so the next bind can compare against it.
        viewHolder.boundItem = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_grid_view, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement GridViewListener fails at attach time with a
        // RuntimeException rather than later on a tap.
        if (context instanceof GridViewListener) {
            listener = (GridViewListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement GridViewListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The grid position maps directly onto the adapter's item at the same index.
        BookItem item = adapter.getItem(i);
        if (listener != null) {
            listener.onBookClicked(item);
        }
    }
}
