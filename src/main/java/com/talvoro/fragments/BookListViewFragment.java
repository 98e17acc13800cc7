/*
 * Shows one title's bookshelf: a header banner scaled to the display, counters for free medals, SP
 * medals and credits, and a RecyclerView over the BookItem list passed in the arguments. On each
 * resume it reloads every book's status from the local database and refreshes the counters once
 * ApiKeyManager calls back. A local broadcast announcing a given free medal also refreshes the
 * counters. The host activity must implement ListViewFragmentListener, and that listener is handed
 * to the adapter.
 */
package com.talvoro.fragments;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.adapter.BookRecyclerViewAdapter;
import com.talvoro.item.BookItem;
import com.talvoro.receiver.GiftMedalReceiver;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.MedalManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Locale;

public class BookListViewFragment extends Fragment implements GiftMedalReceiver.GiftMedalReceiverListener {
    private static final String ARG_KEY = "key";
    private static final String ARG_BOOKS = "books";
    private static final String ARG_UNDER_SUSPENSION = "under_suspension";
    private static final String ARG_EXPIRATION_DATE = "expiration_date";

    private String bookKey;
    /**
     * This is the list passed to the adapter; onResume updates its items in place and then
     * notifies the adapter.
     */
    private ArrayList<BookItem> books;
    private boolean underSuspension;
    private String expirationDate;

    /**
     * Fixed at 1, so onCreateView picks a LinearLayoutManager; a value above 1 selects a grid with
     * that many columns.
     */
    private int columnCount = 1;
    private BookRecyclerViewAdapter adapter;
    private TextView freeMedalView;
    private TextView spMedalView;
    private TextView creditView;
    private GiftMedalReceiver receiver;
    /**
     * Set in onAttach and cleared in onDetach; onCreateView passes it to the adapter, which is
     * therefore built while the fragment is attached.
     */
    private ListViewFragmentListener listener;

    public static BookListViewFragment newInstance(String bookKey, ArrayList<BookItem> books, boolean underSuspension, String expirationDate) {
        BookListViewFragment fragment = new BookListViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, bookKey);
        args.putParcelableArrayList(ARG_BOOKS, books);
        args.putBoolean(ARG_UNDER_SUSPENSION, underSuspension);
        args.putString(ARG_EXPIRATION_DATE, expirationDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            bookKey = args.getString(ARG_KEY);
            books = args.getParcelableArrayList(ARG_BOOKS);
            underSuspension = args.getBoolean(ARG_UNDER_SUSPENSION);
            expirationDate = args.getString(ARG_EXPIRATION_DATE);
        }

        receiver = new GiftMedalReceiver();
        receiver.setListener(this);
        // Registered in onCreate and unregistered in onDestroy, so gift-medal broadcasts reach
        // onGiftMedalReceived for the whole span between the two.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.talvoro.receiver.GiftMedalReceiver.FREE_MEDAL_GIVEN_ACTION"));
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads every book's status using one readable database opened for the loop, and finally
        // closes it even if a loadStatus call throws. The adapter already exists here because
        // onCreateView runs before onResume.
        if (books != null && books.size() > 0) {
            DBHelper dbHelper = new DBHelper(getActivity());
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getReadableDatabase();
                for (int i = 0; i < books.size(); i++) {
                    books.get(i).loadStatus(db);
                }
                adapter.notifyDataSetChanged();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        // The counters refresh only when the key callback fires; the key value itself is not used
        // here.
        new ApiKeyManager().fetchApiKey(getContext(), new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String apiKey) {
                updateCounts();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_book_list, container, false);
        ImageView bannerView = (ImageView)rootView.findViewById(R.id.bookshelfTopBanner);
        final String templateUrl = "https://assets.comicreader.example/titles/:key/bn_header.png";
        // bookKey must be non-null, because String.replace throws NullPointerException on a null
        // replacement.
        String url = templateUrl.replace(":key", bookKey);

        // Read on the main thread: the transformation runs on Picasso's thread, maybe after the
        // screen has left.
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        Transformation transformation = new Transformation() {
            @Override
            public String key() {
                return "transformation" + " desiredWidth";
            }

            @Override
            public Bitmap transform(Bitmap source) {
                Point size = new Point();
                display.getSize(size);
                int targetWidth = size.y != 0 ? size.y : 0;

                double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                // Height keeps the source's aspect ratio: a 640×160 source gives a ratio of 0.25,
                // so a target width of 1080 yields a height of 270.
                int targetHeight = (int) (targetWidth * aspectRatio);
                Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                // A Picasso transformation must recycle the source when it returns a different
                // bitmap. createScaledBitmap can return the source itself when the size is
                // unchanged, and that bitmap must not be recycled.
                if (result != source) {
                    source.recycle();
                }
                return result;
            }
        };

        Picasso.with(getActivity()).load(url).transform(transformation).into(bannerView);

        freeMedalView = (TextView)rootView.findViewById(R.id.menuFreeMedal);
        spMedalView = (TextView)rootView.findViewById(R.id.menuSpMedal);
        creditView = (TextView)rootView.findViewById(R.id.menuCredit);

        // Set the adapter
        Context context = rootView.getContext();
        RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.list);
        // A columnCount of 1 or less lays the books out as a vertical list; any larger value makes
        // a grid.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        adapter = new BookRecyclerViewAdapter(getActivity(), books, listener);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    private void updateCounts() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Credit shows the sum of paid and bonus coins from the default preferences, each 0 when
        // unset; for example 30 and 5 show 35.
        int coinCount = pref.getInt("coinCount", 0);
        int bonusCoinCount = pref.getInt("bonusCoinCount", 0);
        creditView.setText(String.format(Locale.getDefault(), "%d", bonusCoinCount+coinCount));

        // The medal counts come from MedalManager and are formatted as plain integers in the
        // default locale.
        freeMedalView.setText(String.format(Locale.getDefault(), "%d", MedalManager.getFreeMedalCount(getContext())));
        spMedalView.setText(String.format(Locale.getDefault(), "%d", MedalManager.getSpMedalCount(getContext())));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks the callback interface, before onCreateView can
        // pass a listener to the adapter.
        if (!(context instanceof ListViewFragmentListener)) {
            throw new RuntimeException(context.toString() + " must implement ListViewFragmentListener");
        }
        listener = (ListViewFragmentListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onGiftMedalReceived() {
        // Called by the gift medal receiver; it recomputes all three counters from storage.
        updateCounts();
    }

    public interface ListViewFragmentListener {
        void onBookSelected(BookItem book);
    }
}
