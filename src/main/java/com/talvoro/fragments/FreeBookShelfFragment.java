/*
 * Shows one free title as a three-tab pager holding the book shelf, the title's description and
 * its comments, switched through a radio group rather than by swiping. When the view is created
 * and a connection is present, the title's data is fetched by its feature URL. The callback stores
 * the hash tag, suspension, expiration and one-shot values in fields and turns the items into
 * BookItem objects. Only then does it build the pager adapter, whose pages read those fields. For
 * a one-shot title it may also show an explanation dialog, and it reopens the last book read
 * through the host activity, which must implement OnClickedComicListener.
 */
package com.talvoro.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talvoro.R;
import com.talvoro.dialog.DescribeOneShotDialogFragment;
import com.talvoro.item.BookItem;
import com.talvoro.models.FreeBookData;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;
import com.talvoro.view.ViewPagerWithoutSwipe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FreeBookShelfFragment extends BaseFragment {

    private RadioButton tabShelf;
    private RadioButton tabIntro;
    private RadioButton tabComment;
    private String featureUrl;
    private String hashTagText;
    private ViewPagerWithoutSwipe viewPager;
    private ArrayList<BookItem> books;
    /**
     * Null until the first successful response; switchTab checks for that.
     */
    private FragmentStatePagerAdapter pagerAdapter;
    private int selectedColor;
    private int deselectedColor;
    private OnClickedComicListener listener;
    /**
     * These three fields and oneShot are filled from the response and read by the pager when it
     * creates a page.
     */
    private String expirationDate;
    private boolean underSuspension;
    private boolean oneShot = false;

    public static FreeBookShelfFragment newInstance(String featureUrl) {
        FreeBookShelfFragment fragment = new FreeBookShelfFragment();
        Bundle args = new Bundle();
        args.putString("FEATURE_URL", featureUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            featureUrl = getArguments().getString("FEATURE_URL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_bookshelf, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        RadioGroup freeBookshelfTab = (RadioGroup)view.findViewById(R.id.freeBookshelfRadioGroup);
        tabShelf = (RadioButton)view.findViewById(R.id.freeBookshelfTabShelf);
        tabIntro = (RadioButton)view.findViewById(R.id.freeBookshelfTabIntro);
        tabComment = (RadioButton)view.findViewById(R.id.freeBookshelfTabComment);

        selectedColor = ContextCompat.getColor(getActivity(), R.color.segColorSelected);
        deselectedColor = ContextCompat.getColor(getActivity(), R.color.segColorDeselected);
        freeBookshelfTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switchTab(checkedId);
            }
        });
        viewPager = (ViewPagerWithoutSwipe) view.findViewById(R.id.bookshelfViewPager);
        final NetworkManager nm = new NetworkManager();
        // The fetch starts only through this connection check; until a response arrives the pager
        // has no adapter.
        nm.runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                loadBooks();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement the listener; any other host fails here with a
            // message naming the interface.
            listener = (OnClickedComicListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnClickedComicListener");
        }
    }

    /**
     * Maps each radio button to a pager page and restyles the three tabs. For example, checking
     * the intro tab shows page 1, gives that tab the selected text color and a white background,
     * and gives the other two tabs the deselected color and drawable backgrounds.
     */
    private void switchTab(int tabId) {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        switch (tabId) {
            case R.id.freeBookshelfTabShelf:
                viewPager.setCurrentItem(0);
                tabShelf.setTextColor(selectedColor);
                tabIntro.setTextColor(deselectedColor);
                tabComment.setTextColor(deselectedColor);

                tabShelf.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                tabIntro.setBackgroundResource(R.drawable.bg_red_tab_middle);
                tabComment.setBackgroundResource(R.drawable.bg_red_tab_terminal);
                break;
            case R.id.freeBookshelfTabIntro:
                viewPager.setCurrentItem(1);
                tabShelf.setTextColor(deselectedColor);
                tabIntro.setTextColor(selectedColor);
                tabComment.setTextColor(deselectedColor);

                tabShelf.setBackgroundResource(R.drawable.bg_red_tab_terminal);
                tabIntro.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                tabComment.setBackgroundResource(R.drawable.bg_red_tab_terminal);
                break;
            case R.id.freeBookshelfTabComment:
                viewPager.setCurrentItem(2);
                tabShelf.setTextColor(deselectedColor);
                tabIntro.setTextColor(deselectedColor);
                tabComment.setTextColor(selectedColor);

                tabShelf.setBackgroundResource(R.drawable.bg_red_tab_terminal);
                tabIntro.setBackgroundResource(R.drawable.bg_red_tab_middle);
                tabComment.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                break;
        }

    }

    private void loadBooks() {
        Retrofit freeBookRetrofit = new Retrofit.Builder()
                .baseUrl("https://static.comic-reader.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        StaticApiService freeFeatureService = freeBookRetrofit.create(StaticApiService.class);
        Call<FreeBookData> call = freeFeatureService.getFreeBooks(featureUrl, Utility.getTrackingParams(getActivity()));
        // The callback holds the activity rather than this fragment's views, so a late response
        // can check whether the screen is still there.
        call.enqueue(new FreeBookDataCallback(getActivity()));
    }


    /**
     * Holds the activity weakly, so a response that arrives after the activity is gone, or after
     * this fragment left it, is dropped instead of touching its views.
     */
    class FreeBookDataCallback implements Callback<FreeBookData> {
        /**
         * Cleared by the garbage collector once nothing else holds the activity; both callbacks
         * check it before use.
         */
        WeakReference<Activity> activityRef;

        FreeBookDataCallback(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onResponse(Call<FreeBookData> call, Response<FreeBookData> response) {
            final Activity activity = activityRef.get();
            // An error status comes with no body and is told as a failure.
            if (response.body() == null) {
                // A missing body is routed to onFailure, which shows the error toast if the
                // activity is still alive.
                onFailure(call, null);
                return;
            }
            // Both checks are needed, because the activity can still exist after this fragment has
            // been removed from it.
            if (activity != null && isAdded()) {
                hashTagText = response.body().hash_tag;
                // A non-empty tag gets a leading space and a '#', so 'abc' becomes ' #abc'; an
                // empty tag stays empty and is passed to onShareRequested as it is.
                if (hashTagText.length() > 0) {
                    hashTagText = " #" + hashTagText;
                }
                underSuspension = response.body().under_suspension;  // 休載
                expirationDate = response.body().expiration_date;
                oneShot = response.body().one_shot;

                ArrayList<BookItem> bookItems = new ArrayList<>();
                // Each response item becomes one BookItem in the same order, its fields copied one
                // to one.
                for (FreeBookData.Item item: response.body().books) {
                    BookItem book = new BookItem();
                    book.bookId = item.id;
                    book.titleKey = item.key;
                    book.title = item.title;
                    book.author = item.short_title;
                    book.note = item.episode_title;
                    book.volumeNumber = item.volume;
                    book.price = item.coin_count;
                    book.description  = item.expiration_date;
                    book.hidden = item.under_suspension;
                    book.pageCount = item.total_page_num;
                    bookItems.add(book);
                }

                // oneshot の場合の説明
                if (oneShot && !DescribeOneShotDialogFragment.isDescriptionShown(activity)) {
                    DescribeOneShotDialogFragment describeDialog = DescribeOneShotDialogFragment.newInstance();
                    describeDialog.show(getChildFragmentManager(), "describeDialog");
                }

                // Stored before the adapter is built, because getItem reads this field when the
                // pager asks for a page.
                books = bookItems;

                // The pages are child fragments of this fragment; getCount fixes them at three, so
                // the pager never asks for a position that reaches the final null in getItem.
                pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
                    public int getCount() {
                        return 3;
                    }

                    @Override
                    public Fragment getItem(int position) {
                        // Page 0 shows the books as a list for a one-shot title and as a grid
                        // otherwise.
                        if (position == 0 && oneShot) {
                            return BookListViewFragment.newInstance(featureUrl, books, underSuspension, expirationDate);
                        } else if (position == 0) {
                            return BookGridViewFragment.newInstance(featureUrl, books, underSuspension, expirationDate);
                        } else if (position == 1) {
                            // The description page is built from the first book in the list.
                            return BookTitleDescriptionFragment.newInstance(featureUrl, books.get(0));
                        } else if (position == 2) {
                            return BookTitleCommentFragment.newInstance(featureUrl);
                        }
                        return null;
                    }
                };
                viewPager.setAdapter(pagerAdapter);

                // OneShot の場合は自動で最後に読んだ巻を開く
                if (oneShot) {
                    // When a last-read key is stored, the first book whose reading URI equals it
                    // is passed to the host; if none matches, nothing is opened.
                    String lastReadingKey = BookItem.getCurrentlyReadingKey(activity);
                    if (lastReadingKey != null) {
                        for (BookItem book: books) {
                            if (book.getReadingUri().equals(lastReadingKey)) {
                                listener.onBookSelected(book, oneShot);
                                break;
                            }
                        }
                    }
                }
                // The share button is looked up in the activity's layout, and it is wired only
                // after a successful response, using the hash tag prepared above.
                activity.findViewById(R.id.bookshelfShare).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onShareRequested(featureUrl, hashTagText);
                    }
                });
            }
        }


        @Override
        public void onFailure(Call<FreeBookData> call, Throwable t) {
            Activity activity = activityRef.get();
            if (activity != null) {
                // Both a failed call and a response without a body end here; in the latter case t
                // is null, and it is not used.
                Toast.makeText(activity, "エラーが発生しました。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public interface OnClickedComicListener {
        void onBookSelected(BookItem book, boolean oneShot);
        void onShareRequested(String featureUrl, String hashTagText);
    }
}
