/*
 * Shows the user's stored books in a grid and moves each one through API-key lookup, download-URL
 * and license-key requests, a system DownloadManager download, and opening in the viewer. A tap
 * routes by status: a running or pending download is cancelled, a book not yet downloaded starts
 * the URL and key requests, and a downloaded book is launched. State lives in two places, the
 * adapter's Bookfile list and the DBHelper rows, and most steps update both through
 * replaceBookfileInList and updateBookfile. A Timer polls DownloadManager progress until nothing
 * is running or pending, and a receiver registered between onResume and onPause reacts to finished
 * downloads. Rental books are checked against server time on resume and before each launch.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talvoro.MangaBANGApplication;
import com.talvoro.R;
import com.talvoro.activity.MDViewerActivity;
import com.talvoro.adapter.StoreBookShelfAdapter;
import com.talvoro.models.Bookfile;
import com.talvoro.models.Store;
import com.talvoro.models.User;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.Constants;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.ExStorageUtils;
import com.talvoro.utils.LogUtils;
import com.talvoro.utils.MDViewingBookImpl;
import com.talvoro.utils.ServerTimeManager;
import com.talvoro.utils.Utility;
import com.talvoro.view.tabs.Tab;

import it.partytrack.sdk.Track;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the tab listener so that onSelected rebuilds the whole shelf from the database each
 * time this tab is shown.
 */
public class StoreBookShelfFragment extends BaseFragment implements
		Tab.TabSelectionListener {

	/**
	 * Replaced with a new instance in onSelected, so every method reads this field at call time
	 * rather than keeping its own reference.
	 */
	private StoreBookShelfAdapter adapter;
	private GridView gridView;
	private Button deleteButton;
	/**
	 * Null until updateDeleteButton first runs. The edit button treats null the same as
	 * UNDELETABLE or DELETING and switches to DELETABLE.
	 */
	private Consts.Mode mode;
	/**
	 * Shared by the Retrofit services built in both key listeners, with 60-second read and connect
	 * timeouts. It is built in onCreate, so it exists before any request can start.
	 */
	private OkHttpClient httpClient;
	/**
	 * Set by launchViewer when a book has no decoded key. LicenseListener compares its mddc_id
	 * with the book whose key just arrived and launches that book.
	 */
	private Bookfile pendingBookfile;
	/**
	 * Set only through setPendingLaunch and only for downloaded books. onSelected launches it and
	 * then clears it.
	 */
	private Bookfile pendingLaunchBookfile;
	/**
	 * Read by populatePurchaseHistories, which does nothing while this is null.
	 */
	private User user;
	/**
	 * At most one timer is live: scheduleTimer cancels the old one before creating a new one, and
	 * purgeTimer sets this back to null.
	 */
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExStorageUtils.deleteNumberedFiles();
		httpClient = (new OkHttpClient.Builder())
				.readTimeout(60, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_store_book_shelf, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// deleteClickListener is a field initializer, so it already exists when the adapter
		// receives it here.
		adapter = new StoreBookShelfAdapter(getActivity(), loadBookfiles(),
				deleteClickListener);
		gridView = (GridView) view
				.findViewById(R.id.activity_storebookshelf_gridview);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				selectItem(position);
			}
		});

		gridView.setAdapter(adapter);

		deleteButton = (Button) view
				.findViewById(R.id.activity_storebookshelf_delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.log("StoreBookShelfFragment",
						"TITLE BAR DELETE BUTTON IS TAPPED...!");
				// DELETABLE switches to DELETING and marks every item deletable. Any other mode
				// returns to DELETABLE and clears every flag.
				if (StoreBookShelfFragment.this.mode == Consts.Mode.DELETABLE) {
					StoreBookShelfFragment.this.mode = Consts.Mode.DELETING;
					StoreBookShelfFragment.this.deleteButton
							.setText(getString(R.string.toolbar_menu_finished));
					setAllDeletable(true);
				} else {
					StoreBookShelfFragment.this.mode = Consts.Mode.DELETABLE;
					StoreBookShelfFragment.this.deleteButton
							.setText(getString(R.string.toolbar_menu_edit));
					setAllDeletable(false);
				}
			}
		});
	}

	/**
	 * Expects the tapped view's tag to hold its Bookfile, because the confirm action casts the tag
	 * back to find the book to delete. Cancel passes a null listener, so it only closes the
	 * dialog.
	 */
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					StoreBookShelfFragment.this.getActivity());
			builder.setMessage("この作品を本棚から削除します。あとで読む場合は購入履歴から再ダウンロードしてください");
			builder.setTitle("削除確認");
			builder.setNegativeButton(
					StoreBookShelfFragment.this
							.getString(R.string.dialog_button_cancel),
					null);
			builder.setPositiveButton(
					StoreBookShelfFragment.this
							.getString(R.string.dialog_button_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogUtils.log("StoreBookShelfFragment",
									"DeleteButton is tapped...");
							Bookfile selectedBookfile = (Bookfile) view
									.getTag();
							selectedBookfile.deleteFile();
							adapter.remove(selectedBookfile);
							adapter.notifyDataSetChanged();
							// After the last book is removed, updateDeleteButton hides the button,
							// because isDeletable needs at least one item.
							if (adapter.getCount() == 0) {
								StoreBookShelfFragment.this
										.updateDeleteButton();
							}
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Registered only while the fragment is resumed, so only downloads that finish during that
	 * time are handled here. Others are seen only through polling.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		@SuppressLint("DefaultLocale")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				Long downloadId;
				// A missing id falls back to 0. If the query then finds no row, the status stays
				// at the NOTYET value.
				downloadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
				DownloadManager dm = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = dm.query(query);
				int download_status = Constants.DownloadStatus.NOTYET
						.getValue();
				if (c.moveToFirst()) {
					int columnIndex = c
							.getColumnIndex(DownloadManager.COLUMN_STATUS);
					download_status = c.getInt(columnIndex);
				}
				// Only STATUS_SUCCESSFUL is handled. Failed, paused or unknown statuses leave the
				// list unchanged.
				switch (download_status) {
				case DownloadManager.STATUS_SUCCESSFUL:
					// The download id is matched against adapter items, so a download for a book
					// that is not in the current list is ignored.
					Bookfile bf = StoreBookShelfFragment.this
							.findBookfileByReference(downloadId);
					if (bf != null) {
						DBHelper dbHelper = new DBHelper();
						bf.downloaded_status = Constants.DownloadStatus.SUCCESSFUL
								.getValue();
						bf.enqueued_at = "";
						replaceBookfileInList(bf);
						notifyListChanged();
						// The viewer opens 1000 ms after the list refresh, through
						// launchViewerDelayed.
						final int launchDelayMillis = 1000;
						LogUtils.log("StoreBookShelfFragment",
								String.format("launchViewer after %d milsec",
										launchDelayMillis));
						launchViewerDelayed(bf, launchDelayMillis);
						dbHelper.close();
					}
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Registering here and unregistering in onPause keeps the two calls paired. Unregistering
		// a receiver that was never registered throws IllegalArgumentException.
		getActivity().registerReceiver(downloadReceiver, filter);

		// Runs on every resume, so rentals that expired while the app was in the background are
		// removed when the user returns.
		checkServerTime();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(downloadReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only onDestroy stops the polling timer, so a running poll continues while the fragment
		// is paused.
		purgeTimer();
	}

	private void checkServerTime() {
		ServerTimeManager manager = getServerTimeManager();
		manager.fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {

			@Override
			public void onTimeReceived(Date date) {
				removeExpiredBooks(date);
			}
		});
	}

	/**
	 * Expired books are collected first and removed afterwards. Removing inside the index loop
	 * would shift items: if items 0 and 1 both expired, removing 0 moves the old 1 to index 0
	 * while i moves on to 1, and that book would be skipped. One dialog is shown however many
	 * books were removed.
	 */
	private void removeExpiredBooks(Date date) {
		boolean expired = false;
		List<Bookfile> expiredBooks = new ArrayList<Bookfile>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Bookfile book = adapter.getItem(i);
			assert book != null;

			if (book.isRentalAndExpired(date)) {
				if (book.isRunningDownload()) {
					cancelDownload(book);
				}
				book.deleteFile();
				expiredBooks.add(book);
				expired = true;
			}
		}

		if (expired) {
			for (Bookfile book : expiredBooks) {
				adapter.remove(book);
			}
			adapter.notifyDataSetChanged();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle("期限");
			builder.setMessage("閲覧期限が過ぎた作品を本棚から削除しました。");
			builder.setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Both branches clear every item's deletable flag. Because notifyListChanged calls this
	 * method, any refresh also leaves DELETING mode.
	 */
	private void updateDeleteButton() {
		if (isDeletable()) {
			mode = Consts.Mode.DELETABLE;
			deleteButton.setText(getString(R.string.toolbar_menu_edit));
			deleteButton.setVisibility(View.VISIBLE);
			setAllDeletable(false);
		} else {
			mode = Consts.Mode.UNDELETABLE;
			deleteButton.setVisibility(View.GONE);
			setAllDeletable(false);
		}
	}

	private boolean isDeletable() {
		// For example, three books with one download counted in the database give false, and the
		// button is hidden.
		boolean deletable = !isDownloading() && adapter.getCount() > 0;
		LogUtils.log("StoreBookShelfFragment",
				"isDeletable==" + String.valueOf(deletable));

		return deletable;
	}

	private void setAllDeletable(boolean is_deletable) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Bookfile bookfile = adapter.getItem(i);
			assert bookfile != null;
			bookfile.is_deletable = is_deletable;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Counts downloading rows in the database rather than in the adapter, so books missing from
	 * the current list also count.
	 */
	private boolean isDownloading() {
		boolean downloading = false;
		DBHelper dbHelper = new DBHelper();
		int count = dbHelper.countDownloadingBookfiles();
		dbHelper.close();
		if (count > 0) {
			downloading = true;
		}
		LogUtils.log("StoreBookShelfFragment", "isDownloading=="
				+ String.valueOf(downloading));

		return downloading;
	}

	/**
	 * A tap on an active or queued download cancels it instead of opening it. The viewer is
	 * reached only for downloaded books.
	 */
	private void selectItem(int position) {
		Bookfile bookfile = adapter.getItem(position);
		assert bookfile != null;

		if (bookfile.isRunningDownload() || bookfile.isPendingDownload()) {
			cancelDownload(bookfile);
		} else if (!bookfile.isDownloaded()) {
			selectBookfile(bookfile);
		} else {
			launchViewer(bookfile);
		}
	}

	/**
	 * The URL request always runs, and the key request runs only when no key is stored. Each
	 * request fetches its own API key, so their callbacks can arrive in either order.
	 */
	private void selectBookfile(Bookfile bookfile) {

		requestDownloadUrl(bookfile);
		if (!bookfile.hasLicenseKey()) {
			requestLicenseKey(bookfile);
		} else {
			LogUtils.log("StoreBookShelfFragment", "--- leaving selectBookfile");
		}

	}

	/**
	 * Removes the DownloadManager job if one was recorded and deletes the file named by mddc_id in
	 * the app storage directory. It then stores PAUSED with an empty enqueued_at, so the book no
	 * longer counts as running or pending.
	 */
	private void cancelDownload(Bookfile bookfile) {
		DownloadManager downloadManager = (DownloadManager) getActivity()
				.getSystemService(Context.DOWNLOAD_SERVICE);
		if (bookfile.downloadmanager_reference_id != null) {
			downloadManager.remove(bookfile.downloadmanager_reference_id);
		}
		String storageDir = ExStorageUtils.getAppStorageDir();
		String fileName = storageDir + File.separator + bookfile.mddc_id;
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
		bookfile.downloaded_status = Constants.DownloadStatus.PAUSED.getValue();
		bookfile.enqueued_at = "";
		DBHelper dbHelper = new DBHelper();
		dbHelper.updateBookfile(bookfile);
		dbHelper.close();

		replaceBookfileInList(bookfile);
		notifyListChanged();
	}

	/**
	 * new Handler() binds to the calling thread's looper. The download receiver runs on the main
	 * thread, so the launch also runs there after the delay.
	 */
	private void launchViewerDelayed(final Bookfile bookfile, int delayMillis) {
		LogUtils.log("StoreBookShelfFragment", "=== entering launchViewer");
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LogUtils.log("StoreBookShelfFragment",
						"awaking launch MDViewer");
				launchViewer(bookfile);
			}
		}, delayMillis);
		LogUtils.log("StoreBookShelfFragment", "--- leaving launchViewer");
	}

	/**
	 * There are three outcomes. Without a decoded key, the book becomes pendingBookfile and a key
	 * is requested, and LicenseListener relaunches it later. With a key but no file,
	 * onDownloadFailed marks it FAILED and offers a re-download. Otherwise a rental goes through a
	 * server-time check and any other book opens directly.
	 */
	private void launchViewer(final Bookfile bookfile) {
		LogUtils.log("StoreBookShelfFragment", "=== entering launchViewer");
		final byte[] decKey = bookfile.getDecodedLicenseKey();
		if (decKey == null) {
			LogUtils.log("StoreBookShelfFragment", "decKey IS null!!!");
			requestLicenseKey(bookfile);
			pendingBookfile = bookfile;
		} else {
			LogUtils.log("StoreBookShelfFragment", "decKey is NOT null!!!");
			boolean m_isFileExisted = bookfile.doesFileExist();
			if (!m_isFileExisted) {
				onDownloadFailed(bookfile);
			} else {
				if (bookfile.rental) {
					MangaBANGApplication app = (MangaBANGApplication) getActivity()
							.getApplication();
					ServerTimeManager manager = app.getServerTimeManager();
					manager.fetchServerTime(getActivity(),
							new ServerTimeManager.OnTimeReceiveListener() {

								@Override
								public void onTimeReceived(Date date) {
									checkRentalAndLaunch(bookfile, decKey, date);
								}
							});
				} else {
					openViewer(decKey, bookfile.mddc_id);
				}
				LogUtils.log("StoreBookShelfFragment",
						"--- leaving launchViewer");
			}
		}
	}

	/**
	 * Takes the server time from the caller so that expiry is judged on that time.
	 */
	@SuppressLint("SimpleDateFormat")
	private void checkRentalAndLaunch(final Bookfile bookfile,
			final byte[] decKey, Date date) {
		// An expired book is removed from the list only when OK is pressed. A running download is
		// cancelled in the same handler.
		if (bookfile.isRentalAndExpired(date)) {
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (bookfile.isRunningDownload()) {
						cancelDownload(bookfile);
					}
					adapter.remove(bookfile);
					adapter.notifyDataSetChanged();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("期限");
			builder.setMessage(bookfile.title_name + "は閲覧期限が過ぎています。本棚から削除しました。");
			builder.setPositiveButton("OK", onClick);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// Reads rental_limit_date as yyyy-MM-dd and shows it as month/day. If parsing fails,
			// the message has an empty date, but OK still opens the viewer.
			SimpleDateFormat isoFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			String limitIso = "";
			try {
				limitIso = new SimpleDateFormat("MM/dd").format(isoFormat
						.parse(bookfile.rental_limit_date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					openViewer(decKey, bookfile.mddc_id);
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("期限");
			builder.setMessage(bookfile.title_name + "は" + limitIso + "まで閲覧できます。");
			builder.setPositiveButton("OK", onClick);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * The viewer receives the decoded key, the file path for mddc_id, and a Store.Book as JSON in
	 * which only mddc_id is set.
	 */
	private void openViewer(final byte[] decKey, final String mddc_id) {
		String path = Utility.getStoragePath(mddc_id);
		MDViewingBookImpl mDViewingBookImpl = new MDViewingBookImpl(mddc_id,
				decKey, path);
		Store store = new Store();
		Store.Book book = store.new Book();
		book.mddc_id = mddc_id;
		Gson gson = new Gson();
		String manga_json = gson.toJson(book,
				book.getClass());
		Intent intent = MDViewerActivity.createIntent(getActivity(),
				mDViewingBookImpl, false, manga_json);

		Track.a(44385);
		startActivity(intent);
	}

	/**
	 * Gets a fresh API key first. DownloadListener makes the actual URL request once the key
	 * arrives.
	 */
	private void requestDownloadUrl(Bookfile bookfile) {
		LogUtils.log("StoreBookShelfFragment", "=== entering getDownloadUrl");
		DownloadListener listener = new DownloadListener(bookfile);
		ApiKeyManager apiKeyManager = new ApiKeyManager();
		apiKeyManager.fetchApiKey(getActivity(), listener);
		LogUtils.log("StoreBookShelfFragment", "--- leaving getDownloadUrl");
	}

	/**
	 * Works like requestDownloadUrl, but LicenseListener requests the license key.
	 */
	private void requestLicenseKey(Bookfile bookfile) {
		LogUtils.log("StoreBookShelfFragment", "=== entering getLicenseKey");
		LicenseListener listener = new LicenseListener(bookfile);
		ApiKeyManager manager = new ApiKeyManager();
		manager.fetchApiKey(getActivity(), listener);
		LogUtils.log("StoreBookShelfFragment", "--- leaving getLicenseKey");

	}

	/**
	 * Keeps the tapped Bookfile across both asynchronous steps and changes that same object, so
	 * the adapter entry and later database writes see download_url.
	 */
	class DownloadListener implements ApiKeyManager.OnKeyListener {
		private Bookfile bookfile;

		DownloadListener(Bookfile bookfile) {
			this.bookfile = bookfile;
		}

		@Override
		public void onKeyReceived(final String apiKey) {
			String mddc_id = this.bookfile.mddc_id;

			// A new Retrofit instance is built for each request, but all of them share httpClient
			// and its timeouts.
			ApiService service = (new Retrofit.Builder()).client(httpClient)
					.baseUrl("https://api.shelf.example")
					.addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class);
			Call<User.DownloadBook> call = service.getBookDownload(apiKey, mddc_id);

			// Only a 200 response with a parseable download_url leads to a download. Every other
			// response marks the book FAILED. A transport failure only shows a toast and leaves
			// the stored status as it was. Once the fragment has left, an answer does nothing.
			call.enqueue(new Callback<User.DownloadBook>() {
				@Override
				public void onResponse(Call<User.DownloadBook> call,
						Response<User.DownloadBook> response) {
					if (!isAdded()) {
						return;
					}
					if (response.code() == 200) {
						if (response.body().download_url != null) {

							Uri l_uri = null;
							if (response.body().download_url != null) {
								try {
									l_uri = Uri
											.parse(response.body().download_url);
								} catch (Exception e) {
									LogUtils.logException(
											"StoreBookShelfFragment", e);
								}
							}
							// l_uri stays null only if Uri.parse threw. The book is then treated
							// like any other bad response.
							if (l_uri == null) {
								StoreBookShelfFragment.this
										.onDownloadFailed(DownloadListener.this.bookfile);
							} else {
								DownloadListener.this.bookfile.download_url = response
										.body().download_url;
								LogUtils.log("StoreBookShelfFragment",
										"downloadUrl == "
												+ response.body().download_url);
								// Purchase histories are written before startDownload runs, so
								// those database inserts finish before the download is queued or
								// marked pending.
								StoreBookShelfFragment.this
										.populatePurchaseHistories(
												StoreBookShelfFragment.this.user,
												response.body());
								StoreBookShelfFragment.this
										.startDownload(DownloadListener.this.bookfile);
							}
						} else {
							StoreBookShelfFragment.this
									.onDownloadFailed(DownloadListener.this.bookfile);
						}
					} else {
						StoreBookShelfFragment.this
								.onDownloadFailed(DownloadListener.this.bookfile);
					}
				}

				@Override
				public void onFailure(Call<User.DownloadBook> call,
						Throwable throwable) {
					if (isAdded()) {
						Toast.makeText(getActivity(), "エラーが発生しました。",
								Toast.LENGTH_SHORT).show();
					}
				}

			});
		}
	}

	/**
	 * Only a 200 response with a non-null body and a non-blank key changes anything. Other
	 * responses are dropped without a message, and a transport failure shows a toast.
	 */
	class LicenseListener implements ApiKeyManager.OnKeyListener {
		private Bookfile bookfile;

		LicenseListener(Bookfile bookfile) {
			this.bookfile = bookfile;
		}

		@Override
		public void onKeyReceived(String apiKey) {
			String mddc_id = this.bookfile.mddc_id;

			ApiService service = (new Retrofit.Builder()).client(httpClient)
					.baseUrl("https://api.shelf.example")
					.addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class);
			Call<User.LicenseKey> call = service.getLicenseKey(apiKey, mddc_id);
			call.enqueue(new Callback<User.LicenseKey>() {
				@Override
				public void onResponse(Call<User.LicenseKey> call,
						Response<User.LicenseKey> response) {
					if (response.code() == 200) {
						User.LicenseKey licenseKey = response.body();
						if ((licenseKey != null)
								&& (!Utility.isBlank(licenseKey.key))) {
							String key = licenseKey.key;
							String reading_limit = licenseKey.reading_limit;
							LicenseListener.this.bookfile.key = key;
							LicenseListener.this.bookfile.reading_limit = reading_limit;
							LogUtils.log("StoreBookShelfFragment",
									"key received");
							LogUtils.log("StoreBookShelfFragment",
									"reading_limit == " + reading_limit);
							// Matches by mddc_id rather than object identity, so a different
							// Bookfile instance for the same book still triggers the launch.
							if ((StoreBookShelfFragment.this.pendingBookfile != null)
									&& (StoreBookShelfFragment.this.pendingBookfile.mddc_id
											.equals(LicenseListener.this.bookfile.mddc_id))) {
								// The launch runs before the save, so launchViewer works from the
								// in-memory key that was just set.
								StoreBookShelfFragment.this
										.launchViewer(LicenseListener.this.bookfile);
							}
							StoreBookShelfFragment.this
									.saveBookfile(LicenseListener.this.bookfile);
						}
					}
				}

				@Override
				public void onFailure(Call<User.LicenseKey> call,
						Throwable throwable) {
					Toast.makeText(StoreBookShelfFragment.this.getActivity(),
							"エラーが発生しました。", Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	// Only one download runs at a time; further requests are stored as pending.
	private synchronized long startDownload(Bookfile bookfile) {
		LogUtils.log("StoreBookShelfFragment", "=== entering download()");
		String mddc_id = bookfile.mddc_id;
		Context context = MangaBANGApplication.getInstance();
		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		long downloadId = 0L;

		DBHelper dbHelper = new DBHelper();
		ArrayList<Bookfile> list = dbHelper.getEnqueuedBookfiles();

		// A new job is enqueued only when the database holds no enqueued book. Otherwise this book
		// is stored as PENDING with a timestamp and returns id 0.
		if ((list == null) || (list.size() <= 0)) {
			String download_url = bookfile.download_url;
			Uri l_uri = Uri.parse(download_url);
			LogUtils.log("StoreBookShelfFragment", "download_url=="
					+ download_url);
			String packageName = context.getPackageName();
			LogUtils.log("StoreBookShelfFragment", "Fullpath FileName == "
					+ packageName + File.separator + mddc_id);
			String title_name = bookfile.title_name;

			DownloadManager.Request l_request = new DownloadManager.Request(
					l_uri);
			// Any earlier file at the destination is deleted before enqueueing.
			File file = Utility.getStorageFile(mddc_id);
			if (file.exists()) {
				file.delete();
			}
			l_request.setVisibleInDownloadsUi(false);
			// The destination is the public external directory named after the package, with
			// mddc_id as the file name. The file is hidden from the Downloads UI and may use Wi-Fi
			// or mobile data.
			// The same file as setDestinationInExternalPublicDir(packageName, mddc_id), which
			// apps targeting Android 10 and later may only use with a standard directory.
			l_request.setDestinationUri(Uri.fromFile(file));
			l_request.setTitle(title_name);
			l_request.setAllowedNetworkTypes(
					DownloadManager.Request.NETWORK_WIFI
							| DownloadManager.Request.NETWORK_MOBILE);
			downloadId = downloadManager.enqueue(l_request);
			// The DownloadManager id is stored so that the receiver, cancelDownload and polling
			// can find this job again.
			bookfile.downloadmanager_reference_id = new Long(downloadId);
			bookfile.downloaded_status = Constants.DownloadStatus.RUNNING
					.getValue();
			// Every path that ends a download in this file sets enqueued_at back to empty: the
			// completion receiver, cancelDownload, onDownloadFailed and polling.
			bookfile.enqueued_at = Utility.getIsoTimestamp();
			replaceBookfileInList(bookfile);
			dbHelper.updateBookfile(bookfile);
			dbHelper.close();

			LogUtils.log("StoreBookShelfFragment", "--- leaving download()");
			// Polling starts after the database update, so its first tick, which has no delay,
			// already sees this row as enqueued.
			startPolling();
		} else {
			bookfile.downloaded_status = Constants.DownloadStatus.PENDING
					.getValue();
			bookfile.enqueued_at = Utility.getIsoTimestamp();
			dbHelper.updateBookfile(bookfile);
			dbHelper.close();

			replaceBookfileInList(bookfile);
			LogUtils.log("StoreBookShelfFragment", "--- pending download()");

		}

		return downloadId;
	}

	private ArrayList<Bookfile> loadBookfiles() {
		ArrayList<Bookfile> list = null;
		DBHelper dbHelper = new DBHelper();
		list = dbHelper.getAllBookfiles();
		dbHelper.close();

		return list;
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again, so a new Timer is created each time. A
	 * second startPolling call replaces the running poller instead of adding another.
	 */
	private void scheduleTimer(TimerTask timerTask, long delay, long interval) {
		if (timer != null) {
			purgeTimer();
		}
		timer = new Timer();
		timer.schedule(timerTask, delay, interval);

	}

	/**
	 * Setting the field to null makes repeated calls do nothing, and tells scheduleTimer that
	 * nothing is running.
	 */
	private void purgeTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			LogUtils.log("StoreBookShelfFragment", "--- purgeTimer()");
		}
	}

	/**
	 * Returns bytes downloaded and total bytes as ints, or (0, 0) when DownloadManager has no row
	 * for the id.
	 */
	private Pair<Integer, Integer> queryDownloadProgress(long downloadId) {
		DownloadManager downloadManager = (DownloadManager) MangaBANGApplication
				.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterById(downloadId);

		Cursor cursor = downloadManager.query(q);
		Pair<Integer, Integer> result = null;
		// DownloadManager reports total size as -1 until the size is known.
		if (cursor.moveToFirst() && (cursor.getCount() > 0)) {
			int bytesDownloaded = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			int bytesTotal = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			cursor.close();
			result = new Pair(Integer.valueOf(bytesDownloaded),
					Integer.valueOf(bytesTotal));
		} else {
			result = new Pair(Integer.valueOf(0), Integer.valueOf(0));
		}

		return result;
	}

	/**
	 * Returns what the database layer returns for the update. The only caller, LicenseListener,
	 * ignores it.
	 */
	private Bookfile saveBookfile(Bookfile bookfile) {
		DBHelper dbHelper = new DBHelper();
		Bookfile savedBookfile = dbHelper.updateBookfile(bookfile);
		dbHelper.close();

		return savedBookfile;
	}

	/**
	 * For each purchase history, inserts the history row and a bookfile row derived from it. Does
	 * nothing when user, its history list or downloadBook is null, or when the list is empty, and
	 * always returns null.
	 */
	private Bookfile populatePurchaseHistories(User user,
			User.DownloadBook downloadBook) {
		LogUtils.log("StoreBookShelfFragment", "=== entering populate()");
		if ((user == null) || (user.book_purchase_histories == null)
				|| (downloadBook == null)) {
			LogUtils.log("StoreBookShelfFragment", "--- leaving populate()");
		} else {
			ArrayList<User.PurchaseHistory> l = user.book_purchase_histories;
			if (l.size() < 1) {
				LogUtils.log("StoreBookShelfFragment", "l.size()=="
						+ String.valueOf(l.size()));
				LogUtils.log("StoreBookShelfFragment", "--- leaving populate()");
			} else {
				DBHelper dbHelper = new DBHelper();
				LogUtils.log("StoreBookShelfFragment", "l.size()=="
						+ String.valueOf(l.size()));
				for (User.PurchaseHistory ph : l) {
					dbHelper.insertPurchaseHistory(ph);
					dbHelper.insertBookfileFromPurchase(ph);
				}
				LogUtils.log("StoreBookShelfFragment", "--- leaving populate()");
				dbHelper.close();
			}
		}
		return null;
	}

	/**
	 * Swaps in the given object at the position of the first item with the same mddc_id, which
	 * keeps the grid order. If nothing matches, the list is left unchanged and not refreshed.
	 */
	private void replaceBookfileInList(Bookfile bookfile) {
		LogUtils.log("StoreBookShelfFragment",
				"=== entering updateListByMddcId");
		if ((bookfile == null) || (this.adapter.getCount() == 0)) {
			return;
		}

		int position = -1;
		for (int i = 0; i < this.adapter.getCount(); i++) {
			Bookfile item = this.adapter.getItem(i);
			assert item != null;
			if (item.mddc_id.equals(bookfile.mddc_id)) {
				position = i;
				break;
			}
		}

		if (position > -1) {
			this.adapter.remove(this.adapter.getItem(position));
			this.adapter.insert(bookfile, position);
			this.adapter.notifyDataSetChanged();
		}
		LogUtils.log("StoreBookShelfFragment",
				"--- leaving updateListByMddcId");
	}

	/**
	 * Reloads every row, starts the URL and key requests for each book still at NOTYET, and then
	 * installs a new adapter for the reloaded list.
	 */
	@Override
	public void onSelected() {
		ArrayList<Bookfile> list = loadBookfiles();
		for (Bookfile bookfile : list) {
			if (bookfile.downloaded_status.intValue() == Constants.DownloadStatus.NOTYET
					.getValue()) {

				selectBookfile(bookfile);
			}
		}
		this.adapter = new StoreBookShelfAdapter(getActivity(), list,
				this.deleteClickListener);
		this.gridView.setAdapter(this.adapter);
		notifyListChanged();

		// Polling resumes while the database still counts a downloading book. This picks up
		// downloads that finished while the receiver was unregistered.
		if (this.isDownloading()) {
			startPolling();
		} else {
			setAllDeletable(true);
		}
		updateDeleteButton();
		// The pending launch is checked only after the list has been rebuilt. It is then cleared
		// so the book does not open again on the next tab switch.
		if ((this.pendingLaunchBookfile != null)
				&& (this.pendingLaunchBookfile.isDownloaded())) {
			launchViewer(this.pendingLaunchBookfile);
			this.pendingLaunchBookfile = null;
		}
	}

	@Override
	public void onDeselected() {
	}

	/**
	 * A book that is not yet downloaded is ignored, and any previously stored pending launch
	 * stays.
	 */
	public void setPendingLaunch(Bookfile bookfile) {
		if (bookfile.isDownloaded()) {
			pendingLaunchBookfile = bookfile;
		}
	}

	/**
	 * Called both when the stored file is missing at launch and when the download URL response is
	 * unusable, so both cases show the same dialog. Re-download goes back through selectBookfile,
	 * which also asks again for a missing key.
	 */
	private void onDownloadFailed(final Bookfile bookfile) {
		bookfile.downloaded_status = Constants.DownloadStatus.FAILED.getValue();
		bookfile.downloaded_filesize = 0L;
		bookfile.enqueued_at = "";
		DBHelper dbHelper = new DBHelper();
		dbHelper.updateBookfile(bookfile);
		dbHelper.close();

		replaceBookfileInList(bookfile);
		notifyListChanged();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("ファイルが見つかりません");
		builder.setMessage("保存されたファイルが見つかりませんでした。お手数ですが、再ダウンロードしてください。");
		builder.setNegativeButton("あとで", null);
		builder.setPositiveButton("再ダウンロード",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StoreBookShelfFragment.this.selectBookfile(bookfile);
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns the first adapter item with this DownloadManager id, or null. equals is needed
	 * because the stored id is a boxed Long, and == would compare references.
	 */
	private Bookfile findBookfileByReference(long downloadId) {
		Bookfile result = null;
		for (int i = 0; i < this.adapter.getCount(); i++) {
			Bookfile item = this.adapter.getItem(i);
			assert item != null;
			if ((item.downloadmanager_reference_id != null)
					&& (item.downloadmanager_reference_id.equals(Long
							.valueOf(downloadId)))) {
				result = item;
				break;
			}
		}

		return result;
	}

	/**
	 * Posts to the UI thread so callers on other threads can use it. Because it also calls
	 * updateDeleteButton, every refresh resets the delete mode.
	 */
	private void notifyListChanged() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtils.log("StoreBookShelfFragment", "--- notifyDataSetChanged()");
				StoreBookShelfFragment.this.adapter.notifyDataSetChanged();
				StoreBookShelfFragment.this.updateDeleteButton();
			}
		});
	}

	/**
	 * The task runs every 660 ms with no initial delay, until the fragment is destroyed. The work
	 * is posted to the UI thread because it touches the adapter.
	 */
	private void startPolling() {
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A tick posted before the timer stopped may run after the fragment left.
						if (isAdded()) {
							StoreBookShelfFragment.this.pollDownloadProgress();
						}
					}
				});
			}
		};
		scheduleTimer(timerTask, 0L, 660L);
	}

	/**
	 * Called on the UI thread for each timer tick. When the database has no enqueued book, it
	 * refreshes once and stops the timer.
	 */
	private void pollDownloadProgress() {
		DBHelper dbHelper = new DBHelper();
		ArrayList<Bookfile> list = dbHelper.getEnqueuedBookfiles();
		if ((list == null) || (list.size() == 0)) {
			notifyListChanged();
			purgeTimer();
		} else {
			boolean hasRunning = false;
			for (Bookfile enqueued : list) {
				if (enqueued.isRunningDownload()) {
					hasRunning = true;

					// Only the first adapter item with the same mddc_id receives the progress, and
					// only for enqueued books that are running.
					for (int i = 0; i < this.adapter.getCount(); i++) {
						Bookfile item = this.adapter.getItem(i);
						assert item != null;
						if (item.mddc_id.equals(enqueued.mddc_id)) {
							item.downloadmanager_reference_id = enqueued.downloadmanager_reference_id;
							Pair<Integer, Integer> result = new Pair(
									Integer.valueOf(0), Integer.valueOf(0));

							if (item.downloadmanager_reference_id != null) {
								result = queryDownloadProgress(item.downloadmanager_reference_id
										.longValue());
							}
							LogUtils.log("StoreBookShelfFragment",
									"=== " + result.first + ", "
											+ result.second);
							// The sizes are read as int and widened to long for the Bookfile
							// fields.
							item.downloaded_filesize = (long) result.first
									.intValue();
							item.file_size = (long) result.second.intValue();
							// For example, 5000 of 5000 bytes gives SUCCESSFUL, while any smaller
							// count, or a total still at -1, stays RUNNING.
							if (item.downloaded_filesize.longValue() == item.file_size.longValue()) {
								item.downloaded_status = Constants.DownloadStatus.SUCCESSFUL
										.getValue();
							} else {
								item.downloaded_status = Constants.DownloadStatus.RUNNING
										.getValue();
							}
							dbHelper.updateBookfile(item);
							break;
						}
					}
				} else if (enqueued.isPendingDownload()) {
					// A pending book keeps the timer alive even though there is no progress to
					// read for it.
					hasRunning = true;
				} else {
					// A book that is neither running nor pending gets an empty enqueued_at in the
					// list only.
					enqueued.enqueued_at = "";
					replaceBookfileInList(enqueued);
				}
			}
			dbHelper.close();
			notifyListChanged();
			// The timer stops on the first tick where no enqueued book is running or pending.
			if (!hasRunning) {
				purgeTimer();
			}
		}
	}

	/**
	 * The three states of the edit button. Shown code compares them only by identity.
	 */
	public static final class Consts {
		enum Mode {

			DELETABLE(0), DELETING(1), UNDELETABLE(2);

			private int value = 0;

			private Mode(int value) {
				this.value = value;
			}
		}
	}
}
