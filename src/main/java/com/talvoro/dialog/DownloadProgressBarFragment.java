/*
 * Runs a book download behind a modal progress dialog and opens the result in the viewer when it
 * finishes. onCreateDialog starts a chain of asynchronous steps. First an API key is fetched, then
 * DownloadListener asks the book API for a download URL, FileSizeCallBack receives the remote file
 * size, and startDownload clears the browsing directory and hands the transfer to AQuery. While
 * the transfer runs, a Timer polls a temporary file every 660 ms and turns its length into a
 * percentage of fileSize. The result callback stops the timer, tells the caller through the cancel
 * listener, then either launches the viewer or shows a failure toast, and dismisses.
 */
package com.talvoro.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talvoro.R;
import com.talvoro.activity.MDViewerActivity;
import com.talvoro.models.User;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.AsyncDownloadFileSizeTask;
import com.talvoro.utils.ExStorageUtils;
import com.talvoro.utils.LogUtils;
import com.talvoro.utils.MDViewingBookImpl;
import com.talvoro.utils.Utility;

import it.partytrack.sdk.Track;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DownloadProgressBarFragment extends BaseDialogFragment {
    /**
     * Kept in a field so the cancel button handler can dismiss this same dialog instance.
     */
    private Dialog dialog;
    private ProgressBar progressBar;
    public File downloadFile;
    public String fileName;
    private AQuery aQuery;
    private ImageButton cancelButton;
    private String bookId;
    /**
     * Remote size in bytes, set by FileSizeCallBack before startDownload starts the timer whose
     * updateProgress divides by it.
     */
    public long fileSize;
    public String downloadUrl;
    /**
     * Supplied by the caller and invoked both when the user cancels and when a download finishes,
     * each time with the cancel button as the view.
     */
    private View.OnClickListener cancelListener;
    private OkHttpClient httpClient;
    private Timer progressTimer;

    /**
     * Sets the book id and the caller's listener directly on the new instance before it is shown.
     */
    public static DownloadProgressBarFragment newInstance(String bookId, View.OnClickListener listener) {
        DownloadProgressBarFragment fragment = new DownloadProgressBarFragment();
        fragment.setBookId(bookId);
        fragment.setCancelListener(listener);
        return fragment;
    }

    private void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setBookId(String mddcId) {
        this.bookId = mddcId;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops progress polling whenever the fragment stops, so the timer thread no longer
        // updates the progress bar of a hidden dialog.
        cancelTimer();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.log("DownloadingDialogFragme", "=== entering onCreateDialog");
        // One client with 60-second connect and read timeouts, later shared by the Retrofit
        // instance built in DownloadListener.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        dialog = createLayoutDialog(R.layout.fragment_dialog_downloading);
        progressBar = (ProgressBar) dialog.findViewById(R.id.fragment_dialog_downloading_progressbar);
        cancelButton = (ImageButton) dialog.findViewById(R.id.fragment_dialog_downloading_cancel_button);
        // The caller is notified first, and then the dialog closes.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onClick(v);
                dialog.dismiss();
            }
        });

        // Starts the asynchronous chain. The dialog is returned before any network work completes.
        requestApiKey(bookId);
        LogUtils.log("DownloadingDialogFragme", "--- leaving onCreateDialog");
        return dialog;
    }

    private void launchViewer(String fullpathFilename) {
        LogUtils.log("DownloadingDialogFragme", "=== entering launchViewer");
        LogUtils.log("DownloadingDialogFragme", "mMddcId==" + bookId);
        LogUtils.log("DownloadingDialogFragme", "fullpathFilename==" + fullpathFilename);

        // Builds a viewing-book descriptor for the full, non-sample file and starts the viewer
        // activity from the hosting activity as a new launch.
        final boolean isSample = false;
        final boolean isNewLaunch = true;
        MDViewingBookImpl vb = new MDViewingBookImpl(bookId, null, fullpathFilename, isSample);
        Activity activity = getActivity();
        Intent intent = MDViewerActivity.createIntent(activity, vb, isNewLaunch, null);
        activity.startActivity(intent);

        Track.a(44384);

        LogUtils.log("DownloadingDialogFragme", "--- leaving launchViewer");
    }

    /**
     * ApiKeyManager delivers the key to a DownloadListener bound to this book id.
     */
    private void requestApiKey(String bookId) {
        final ApiKeyManager.OnKeyListener listener = new DownloadListener(bookId);
        FragmentActivity activity = getActivity();
        final ApiKeyManager apiKeyMgr = new ApiKeyManager();
        apiKeyMgr.fetchApiKey(activity, listener);
    }

    /**
     * Declared as an inner class so it can use the fragment's httpClient and write downloadUrl.
     */
    public class DownloadListener implements ApiKeyManager.OnKeyListener {
        private String bookId;

        public DownloadListener(String mddcId) {
            super();
            this.bookId = mddcId;
        }

        /**
         * Requests the book's download info with the key. Only a 200 response with a body, a
         * non-null download_url, and a URL that parses as a Uri moves on to the file-size step;
         * other outcomes do not continue the chain.
         */
        @Override
        public void onKeyReceived(String apikey) {
            final String baseUrl = "https://api.comics.example";
            Retrofit retrofit = new Retrofit.Builder()
                    .client(httpClient)
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            ApiService download = retrofit.create(ApiService.class);
            Call<User.DownloadBook> request = download.getSampleBook(apikey, bookId);
            request.enqueue(new Callback<User.DownloadBook>() {
                @Override
                public void onResponse(Call<User.DownloadBook> call, Response<User.DownloadBook> response) {
                    final int statusCode = response.code();
                    if (statusCode == 200) {
                        final User.DownloadBook downloadBook = response.body();
                        if (downloadBook != null) {
                            final String urlstr = downloadBook.download_url;
                            final Uri uri;
                            if (urlstr != null) {
                                // A parse exception is logged and ends the callback without
                                // starting a download.
                                try {
                                    uri = Uri.parse(urlstr);
                                } catch (Exception ex) {
                                    LogUtils.logException("DownloadingDialogFragme", ex);
                                    return;
                                }


                            } else {
                                uri = null;
                            }

                            if (uri != null) {
                                downloadUrl = urlstr;
                                LogUtils.log("DownloadingDialogFragme", "downloadUrl == " + downloadUrl);
                                // The id passed on is recovered from the URL actually requested,
                                // not taken from the bookId field.
                                final String initialRequestUrl = response.raw().request().url().toString();
                                String mddcId = null;
                                if (initialRequestUrl != null) {
                                    // Removing the pattern's %s leaves its fixed prefix, and
                                    // stripping that prefix from the request URL leaves the book
                                    // id.
                                    final String urlpattern = "https://api.comics.example/store_api/v1/user/download_book.json?book_id=%s";
                                    mddcId = stripUrlParam(initialRequestUrl, urlpattern);
                                }
                                startFileSizeTask(mddcId, downloadUrl);
                                LogUtils.log("DownloadingDialogFragme", "mddcId==" + mddcId);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<User.DownloadBook> call, Throwable t) {
                }

            });
        }

    }

    /**
     * The size lookup runs as an async task and reports back through FileSizeCallBack, which
     * carries the id along.
     */
    private void startFileSizeTask(String mddcId, final String downloadUrl) {
        final AsyncDownloadFileSizeTask.DownloadCallback cb = new FileSizeCallBack(mddcId);
        new AsyncDownloadFileSizeTask(downloadUrl, cb).execute();
    }

    public class FileSizeCallBack implements AsyncDownloadFileSizeTask.DownloadCallback {
        private String mddcId;

        public FileSizeCallBack(String mddcId) {
            super();
            this.mddcId = mddcId;
        }

        @Override
        public void onFileSize(Long filesize) {
            // The size is recorded first because startDownload immediately starts the polling that
            // reads it.
            fileSize = filesize.longValue();
            startDownload(mddcId);
        }
    }

    private void startDownloadTimer() {
        final TimerTask progressTask = new TimerTask() {

            @Override
            public void run() {
                LogUtils.log("DownloadingDialogFragme", "=== startDownloadFileTimer");
                updateProgress();
                LogUtils.log("DownloadingDialogFragme", "--- startDownloadFileTimer");
            }
        };

        // A zero delay polls once right away, then every 660 ms on the Timer's own thread.
        final int delay = 0;
        final int interval = 660;
        scheduleTimer(progressTask, delay, interval);

    }

    /**
     * Synchronized so that overlapping ticks cannot both create downloadFile. The file object is
     * built once, from the browsing directory and fileName plus .tmp, and its length is what gets
     * polled.
     */
    private synchronized void updateProgress() {
        LogUtils.log("DownloadingDialogFragme", "=== downloading");
        if (downloadFile == null) {
            final String path = ExStorageUtils.getBrowsingDir();
            LogUtils.log("DownloadingDialogFragme", String.format("downloadfile path==%s, mDownloadFileName==%s", path, fileName));
            downloadFile = new File(path, fileName + ".tmp");
        }

        final long downloadfilesize = downloadFile.length();
        // Multiplies before dividing in long arithmetic so small ratios are not truncated to zero.
        // For example, 512000 bytes of 2048000 gives 100*512000/2048000 = 25.
        final int progress = (int) (100L * downloadfilesize / fileSize);
        LogUtils.log(
                "DownloadingDialogFragme",
                String.format("%s(%d)/%d=%d", downloadFile.getName(),
                        downloadfilesize, fileSize, progress));
        progressBar.setProgress(progress);

        LogUtils.log("DownloadingDialogFragme", "--- downloading");
    }

    /**
     * Any earlier timer is cancelled first, so at most one polling timer is active.
     */
    private void scheduleTimer(TimerTask task, long delay, long period) {
        if (progressTimer != null) {
            cancelTimer();
        }
        progressTimer = new Timer();
        progressTimer.schedule(task, delay, period);
    }

    /**
     * cancel stops future runs and purge drops cancelled tasks from the queue. Nulling the field
     * makes repeated calls from onStop and from the result callback do nothing.
     */
    private void cancelTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
            LogUtils.log("DownloadingDialogFragme", "--- purgeTimer()");
        }
    }

    /**
     * Returns null when either string is blank. If the request URL does not contain the prefix,
     * replace leaves it unchanged and the whole URL is returned.
     */
    private String stripUrlParam(String initialRequestUrl, String urlpattern) {
        String mddcId = null;
        if (!Utility.isBlank(initialRequestUrl)
                && !Utility.isBlank(urlpattern)) {
            final String baseUrl = urlpattern.replace("%s", "");
            LogUtils.log("DownloadingDialogFragme", "urlWithoutParam==" + baseUrl);
            mddcId = initialRequestUrl.replace(baseUrl, "");
        }

        return mddcId;
    }

    /**
     * Empties the browsing directory before each download, so only the current book's files remain
     * there.
     */
    private void startDownload(String mddcId) {
        String path = ExStorageUtils.getBrowsingDir();
        ExStorageUtils.deleteRecursively(path);
        fileName = null;
        URL url = null;
        try {
            url = new URL(downloadUrl);
        } catch (MalformedURLException e) {
            LogUtils.logException("DownloadingDialogFragme", e);
        }

        if (url != null) {
            final String filepath = url.getFile();
            // The file name is the last path segment, so /books/abc.bin splits into "", books and
            // abc.bin and gives abc.bin. A malformed URL falls back to the book id as the name.
            final String[] pathSegments = filepath.split(File.separator);
            fileName = pathSegments[pathSegments.length - 1];
        } else {
            fileName = mddcId;
        }
        // Full path the download targets and the viewer later opens.
        final File downloadCacheDir = new File(path, fileName);
        final String fullPath = downloadCacheDir.getAbsolutePath();
        LogUtils.log("DownloadingDialogFragme", "path==" + path);
        LogUtils.log("DownloadingDialogFragme", "mDownloadFileName==" + fileName);
        final Activity activity = getActivity();
        aQuery = new AQuery(activity);
        final AjaxCallback<File> downloadCallback = new AjaxCallback<File>() {

            @Override
            public void callback(String url, File file, AjaxStatus status) {
                handleResult(url, file, status);
            }

            public void handleResult(String url, File file, AjaxStatus status) {
                cancelTimer();
                // After a cancel the dialog has already left its activity, and the caller was told.
                if (!isAdded()) {
                    return;
                }
                // The caller restores its buttons now that the dialog closes.
                cancelListener.onClick(cancelButton);
                // A null file means the transfer failed. On success the viewer is opened on
                // fullPath before the dialog dismisses; on failure a toast is shown on the
                // captured activity.
                if (file != null) {
                    launchViewer(fullPath);
                    dismiss();
                } else {
                    Toast.makeText(activity, "Download Failed",
                            Toast.LENGTH_LONG).show();
                    dismiss();
                }
            }
        };
        // The transfer starts before the timer, and both run until handleResult cancels the timer.
        aQuery.download(downloadUrl, downloadCacheDir, downloadCallback);
        startDownloadTimer();
    }

}
