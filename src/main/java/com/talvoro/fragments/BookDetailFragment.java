/*
 * Shows the store detail page for one book, identified by the id passed to newInstance. When the
 * activity is ready, the page is filled from an already loaded detail or fetched from the static
 * API, and the local purchase history for the id is read from the database. populateViews fills
 * the cover, up to three series thumbnails, the text fields and the redownload frame, then asks
 * for the server time. When that time arrives, the expiry text is set and the free and purchase
 * buttons are bound through BookViewHolder. Thumbnail and "more" taps navigate forward, while
 * purchases go through the base class, whose success callback repopulates the page when the bought
 * book is the one shown.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoro.R;
import com.talvoro.adapter.BookViewHolder;
import com.talvoro.dialog.DownloadProgressBarFragment;
import com.talvoro.models.Store;
import com.talvoro.models.User;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.LogUtils;
import com.talvoro.utils.ServerTimeManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BookDetailFragment extends BaseStoreFragment implements View.OnClickListener {

	/**
	 * Read from the MDDC_ID argument in onCreate; it is used both for the API request and for the
	 * purchase history lookup, and a blank id skips the lookup.
	 */
	private String bookId;
	/**
	 * Null until the API answers with 200. When the view is built again while this instance still
	 * holds a detail, onActivityCreated repopulates from it instead of fetching again.
	 */
	private Store.BookDetailOthers detail;
	private TextView expirationDateView;
	/**
	 * Comes from the local database or from onPurchaseSucceeded; while it is null, the server-time
	 * callback leaves the expiry text untouched.
	 */
	private User.PurchaseHistory purchaseHistory;
	private Button freeButton;
	private Button purchaseButton;
	private Button moreButton;
	/**
	 * Kept because populateViews runs later, from the network callback, and looks up every view
	 * through this root.
	 */
	private View rootView;

	public BookDetailFragment() {}

	/**
	 * The id is stored under MDDC_ID, the same key onCreate reads back, so it survives the
	 * fragment being recreated from its arguments.
	 */
	public static BookDetailFragment newInstance(String mddcId) {
		BookDetailFragment fragment = new BookDetailFragment();

		Bundle bundle = new Bundle();
		bundle.putString("MDDC_ID", mddcId);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			bookId = getArguments().getString("MDDC_ID");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_bookdetail, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The back button pops this fragment off the back stack, returning to whatever screen
		// pushed it.
		view.findViewById(R.id.activity_store_backbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		// These two buttons are not given this fragment's listener here; bindButtons hands them to
		// BookViewHolder once the server time is known.
		freeButton = (Button) view.findViewById(R.id.fragment_bookdetail_button_free);
		purchaseButton = (Button) view.findViewById(R.id.fragment_bookdetail_button_purchase);
		
		moreButton = (Button) view.findViewById(R.id.fragment_bookdetail_more_button);
		moreButton.setOnClickListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(detail != null){
			populateViews();
		}else{
			fetchDetail();
		}
		
		// The history lookup opens the database on the calling thread.
		if(!Utility.isBlank(bookId))
			purchaseHistory = loadPurchaseHistory(bookId);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Starts the sample download dialog for the detail's sample_book_id; the listener
			// given to the dialog re-enables both buttons.
			case R.id.fragment_bookdetail_button_free:
                Button button = (Button) v;
                button.setEnabled(false);
                // setControlsEnabled(false) disables both buttons until the dialog's listener passes true
                // again.
                setControlsEnabled(false);

                DownloadProgressBarFragment fragment = DownloadProgressBarFragment.newInstance(
                        detail.sample_book_id, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setControlsEnabled(true);
                        button.setEnabled(true);
                    }
                });

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                fragment.show(fragmentManager, "BookDetailFragment");
                transaction.commit();

                setControlsEnabled(true);
                button.setEnabled(true);

				break;
			// Both buttons are disabled before the base class handles the purchase, and nothing in
			// this branch enables them again.
			case R.id.fragment_bookdetail_button_purchase:
				Button btn = (Button) v;
				btn.setEnabled(false);
				setControlsEnabled(false);

				handleBookButtonClick(btn, detail);

				break;
			// Opens the list for the whole title using the detail's book_title_id.
			case R.id.fragment_bookdetail_more_button:
				navigateForward(BookListFragment.newInstance(detail.book_title_id));
				break;
			// The series thumbnails carry the Store.Book set as their tag in populateViews, and
			// each opens a new detail page for that book's id.
			case R.id.fragment_bookdetail_series_1:
			case R.id.fragment_bookdetail_series_2:
			case R.id.fragment_bookdetail_series_3:
				Store.Book book = (Store.Book) v.getTag();
				navigateForward(BookDetailFragment.newInstance(book.mddc_id));
				break;
		}
	}
	
	@SuppressLint("SetTextI18n")
	private void populateViews(){
		// Records the shown detail through DBHelper before any view is touched.
		DBHelper.logBook(detail);

		View view = rootView;

		ImageView imageView = (ImageView) view.findViewById(R.id.fragment_bookdetail_image);
		ImageView seriesOneImage = (ImageView) view.findViewById(R.id.fragment_bookdetail_series_1);
		ImageView seriesTwoImage = (ImageView) view.findViewById(R.id.fragment_bookdetail_series_2);
		ImageView seriesThreeImage = (ImageView) view.findViewById(R.id.fragment_bookdetail_series_3);

		TextView seriesOneTitle = (TextView) view.findViewById(R.id.fragment_bookdetail_series_1_title);
		TextView seriesTwoTitle = (TextView) view.findViewById(R.id.fragment_bookdetail_series_2_title);
		TextView seriesThreeTitle = (TextView) view.findViewById(R.id.fragment_bookdetail_series_3_title);

		Picasso.with(getActivity()).load(detail.image_url).fit().into(imageView);

		// A null series list counts as zero books.
		int bookCount = (detail.books != null) ? detail.books.size() : 0;

		// All six series views are hidden first, so a repopulate with fewer books leaves no stale
		// slots; for example, going from three books to one keeps slots two and three invisible
		// but still taking up space.
		seriesOneImage.setVisibility(View.INVISIBLE);
		seriesTwoImage.setVisibility(View.INVISIBLE);
		seriesThreeImage.setVisibility(View.INVISIBLE);
		seriesOneTitle.setVisibility(View.INVISIBLE);
		seriesTwoTitle.setVisibility(View.INVISIBLE);
		seriesThreeTitle.setVisibility(View.INVISIBLE);

		// With no series books, the series label and the "more" button are removed from the layout
		// entirely.
		if(bookCount == 0){
			view.findViewById(R.id.fragment_bookdetail_series_label).setVisibility(View.GONE);
			moreButton.setVisibility(View.GONE);
		}
		else{
			view.findViewById(R.id.fragment_bookdetail_series_label).setVisibility(View.VISIBLE);
			moreButton.setVisibility(View.VISIBLE);
		}

		// A slot fills only when the count exceeds its index, so a count of 2 fills slots one and
		// two and leaves three hidden; books past the third are not shown here.
		if( bookCount > 0)
		{
			seriesOneImage.setVisibility(View.VISIBLE);
			seriesOneImage.setTag(detail.books.get(0));
			seriesOneImage.setOnClickListener(this);
			seriesOneTitle.setVisibility(View.VISIBLE);
			seriesOneTitle.setText(detail.books.get(0).full_name);
			Picasso.with(getActivity()).load(detail.books.get(0).image_url).fit().into(seriesOneImage);
		}
		if( bookCount > 1)
		{
			seriesTwoImage.setVisibility(View.VISIBLE);
			seriesTwoImage.setTag(detail.books.get(1));
			seriesTwoImage.setOnClickListener(this);
			seriesTwoTitle.setVisibility(View.VISIBLE);
			seriesTwoTitle.setText(detail.books.get(1).full_name);
			Picasso.with(getActivity()).load(detail.books.get(1).image_url).fit().into(seriesTwoImage);
		}
		if( bookCount > 2)
		{
			seriesThreeImage.setVisibility(View.VISIBLE);
			seriesThreeImage.setTag(detail.books.get(2));
			seriesThreeImage.setOnClickListener(this);
			seriesThreeTitle.setVisibility(View.VISIBLE);
			seriesThreeTitle.setText(detail.books.get(2).full_name);
			Picasso.with(getActivity()).load(detail.books.get(2).image_url).fit().into(seriesThreeImage);
		}

		TextView titleView = (TextView) view.findViewById(R.id.fragment_bookdetail_title);
		TextView authorView = (TextView) view.findViewById(R.id.fragment_bookdetail_author);
		TextView magazineView = (TextView) view.findViewById(R.id.fragment_bookdetail_magazine);
		TextView publisherView = (TextView) view.findViewById(R.id.fragment_bookdetail_publisher);
		TextView descriptionView = (TextView) view.findViewById(R.id.fragment_bookdetail_description);
		TextView descriptionStaticLabel = (TextView) view.findViewById(R.id.fragment_bookdetail_description_label);
		LinearLayout redownloadableOuterFrame = (LinearLayout) view.findViewById(R.id.fragment_bookdetail_redownloadable_outer_frame);

		String title = detail.full_name;
		String author = detail.author_name;
		String magazine = detail.magazine_name;
		String publisher = detail.publisher_name;
		String description = detail.explanation;


		// The description heading is hidden when the description is blank, but the description
		// text is still set below.
		if(Utility.isBlank(description))
			descriptionStaticLabel.setVisibility(View.GONE);
		else
			descriptionStaticLabel.setVisibility(View.VISIBLE);

		// The redownload frame is hidden by default and shown only by the check below.
		redownloadableOuterFrame.setVisibility(View.GONE);

		TextView redownloadableTimesSpan = (TextView) view.findViewById(R.id.fragment_bookdetail_redownloadable_days);
		expirationDateView = (TextView) view.findViewById(R.id.fragment_bookdetail_redownload_expired_date);

		// The frame appears only when dl_limit is 0 or more and the price is positive; for
		// example, dl_limit 7 with price 300 shows "7" plus the day suffix, while dl_limit -1 or
		// price 0 keeps it hidden.
		if(detail.dl_limit > -1){
			if(detail.price > 0){

				redownloadableTimesSpan.setText(detail.dl_limit + "日");
				redownloadableOuterFrame.setVisibility(View.VISIBLE);
			}
		}
				
		titleView.setText(title);
		authorView.setText(author);
		magazineView.setText(magazine);
		publisherView.setText(publisher);
		descriptionView.setText(description);

		// Expiry and button state are decided from the server's time, not from the device clock.
		observeServerTime();
	}

	/**
	 * Opens a fresh DBHelper for a single lookup, closes it, and returns whatever
	 * getPurchaseHistory gave back, which may be null.
	 */
	private User.PurchaseHistory loadPurchaseHistory(String bookId){
		DBHelper db = new DBHelper();
		User.PurchaseHistory p = db.getPurchaseHistory(bookId);
		db.close();
		
		return p;
	}

	@SuppressLint("SimpleDateFormat")
	private void observeServerTime(){
		getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
			@Override
			public void onTimeReceived(Date serverTime) {
				// An expired download shows the expired string; otherwise a known expiry date is
				// shown formatted; with no expiry date, the text keeps its previous value.
				if(purchaseHistory != null){
					if(purchaseHistory.isDownloadExpired(serverTime)){
						expirationDateView.setText(getString(R.string.dl_expired));
					}
					else if(purchaseHistory.getDownloadExpireDate() != null){
						// Formats the date in the device's default time zone, for example 2-digit
						// month and day with 24-hour time.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						expirationDateView.setText(sdf.format(purchaseHistory.getDownloadExpireDate()));
					}
				}
				// Buttons are bound on every server-time answer, whether or not a purchase history
				// exists.
				bindButtons(detail, serverTime);
			}
		});
	}


	/**
	 * Builds a new BookViewHolder with this fragment and the server time, puts the two layout
	 * buttons in its slots, and lets it bind them to the detail.
	 */
	private void bindButtons(Store.BookDetailOthers detail, Date date){
		LogUtils.log("BookDetailFragment", "=== entering setButton");
		BookViewHolder viewHolder = new BookViewHolder(this, date);
		viewHolder.sampleButton = freeButton;
		viewHolder.actionButton = purchaseButton;
		viewHolder.bind(detail);
		LogUtils.log("BookDetailFragment", "--- leaving setButton");

	}


	/**
	 * Runs asynchronously. Only an HTTP 200 stores the body and populates the page; any other
	 * status leaves the page unfilled with no message, and a network failure shows a toast.
	 */
	private void fetchDetail(){
		
		Retrofit retrofit = new Retrofit.Builder().baseUrl("https://static.bookstore.example").addConverterFactory(GsonConverterFactory.create()).build();
		StaticApiService apiService = retrofit.create(StaticApiService.class);
		// The request carries the book id plus the tracking parameters that Utility builds from
		// the activity.
		Call<Store.BookDetailOthers> call = apiService.getStoreBookDetail(bookId, Utility.getTrackingParams(getActivity()));

		call.enqueue(new Callback<Store.BookDetailOthers>() {
			@Override
			public void onResponse(Call<Store.BookDetailOthers> call, Response<Store.BookDetailOthers> response) {

				if(response.code() == 200){
					detail = response.body();
					populateViews();
				}
			}

			@Override
			public void onFailure(Call<Store.BookDetailOthers> call, Throwable t) {
				Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/*
	* 動作連動するボタンの解放、宣言
	 */
	@Override
	protected void setControlsEnabled(boolean enabled){
		freeButton.setEnabled(enabled);
		purchaseButton.setEnabled(enabled);
	}

	/**
	 * Refreshes only when the purchased book's mddc_id matches the one shown, storing the new
	 * history first so the server-time callback can show its expiry, then lets the base class
	 * continue.
	 */
	@Override
	public void onPurchaseSucceeded(Store.Book book, User.PurchaseHistory purchaseHistory) {
		if (detail.mddc_id.equals(book.mddc_id)) {
			this.purchaseHistory = purchaseHistory;
			populateViews();
		}
		super.onPurchaseSucceeded(book, purchaseHistory);
	}
}
