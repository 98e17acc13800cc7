/*
 * Handles the download manager's completion broadcast: it looks up the finished download by its
 * id, records the result on the matching Bookfile row, then starts the next pending book download.
 * Downloads are chained: startNextDownload enqueues one PENDING Bookfile, saves the reference id
 * the download manager returns and marks the row RUNNING. When that download finishes, its
 * broadcast arrives here, getBookfileByReferenceId finds the row by that id, and the cycle repeats
 * until no enqueued row is PENDING.
 */
package com.talvoro.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.talvoro.models.Bookfile;
import com.talvoro.utils.Constants;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.ExStorageUtils;
import com.talvoro.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = "DownloadCompleteReceive";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log(TAG, "DownloadCompleteReceiver#onReceive()");
        String action = intent.getAction();

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            LogUtils.log(TAG, "ACTION_DOWNLOAD_COMPLETE");

            // Starts as the app's NOTYET value and becomes a DownloadManager STATUS_* value only
            // when the query finds the download, so the switch below compares against
            // DownloadManager's constants, not the app's DownloadStatus values.
            int status = Constants.DownloadStatus.NOTYET.getValue();

            DBHelper dbHelper;
            Long downloadReferenceId;
            File file = null;
            Uri localUri;
            Bookfile bookfile;

            // Falls back to 0 when the broadcast carries no id; the query and the Bookfile lookup
            // then both use id 0.
            downloadReferenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);

            DownloadManager downloadManager =
                    (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();

            // Download ids are unique, so the cursor holds at most this one download's row.
            query.setFilterById(downloadReferenceId);

            Cursor cursor = downloadManager.query(query);
            // With no row for the id, status keeps the NOTYET value and file stays null.
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                String sUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                // COLUMN_LOCAL_URI can be null when no local file was assigned. file then stays
                // null, and only a FAILED status is recorded.
                if (sUri != null) {
                    localUri = null;
                    try {
                        localUri = Uri.parse(sUri);
                    } catch (Exception e) {
                        LogUtils.logException(TAG, e);
                    }

                    if (localUri != null) {
                        file = new File(localUri.getPath());
                    }
                }
            }


            dbHelper = new DBHelper();

            // Rows are matched by the reference id saved when startNextDownload enqueued them; an
            // id with no row skips the update but still starts the next download.
            bookfile = dbHelper.getBookfileByReferenceId(downloadReferenceId.longValue());
            if (bookfile != null) {
                // A download that failed before a local file was assigned is still recorded as
                // FAILED; any other status without a local file leaves the row's status untouched.
                if (file != null || status == DownloadManager.STATUS_FAILED) {
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            String fullPath;
                            long filesize;

                            // file is non-null here: a successful status only passes the check
                            // above when a local file was found.
                            fullPath = file.getAbsolutePath();
                            // File.length() is 0 if nothing exists at that path.
                            filesize = file.length();

                            bookfile.file_fullpath = fullPath;
                            bookfile.downloaded_filesize = filesize;
                            bookfile.downloaded_status = Constants.DownloadStatus.SUCCESSFUL.getValue();
                            bookfile.enqueued_at = "";

                            break;

                        case DownloadManager.STATUS_FAILED:
                            bookfile.downloaded_status = Constants.DownloadStatus.FAILED.getValue();
                            break;

                        // Running, paused and pending statuses fall through and leave the row's
                        // status as it was.
                        default:
                            break;
                    }
                }

                // Written back even when nothing above changed it.
                dbHelper.updateBookfile(bookfile);
            }

            // Closed before startNextDownload opens its own helper.
            dbHelper.close();


            // Runs for every completion broadcast, whatever the outcome and whether or not a row
            // was found.
            startNextDownload(context);


        }
    }

    /**
     * Picks the first PENDING row in the order getEnqueuedBookfiles returns, enqueues it with the
     * download manager and marks it RUNNING; with no PENDING row it does nothing.
     */
    private void startNextDownload(Context context) {
        LogUtils.log(TAG, "startNextDownload()");

        DBHelper dbHelper;
        ArrayList<Bookfile> bookfiles;
        Bookfile nextBookfile;

        dbHelper = new DBHelper();

        bookfiles = dbHelper.getEnqueuedBookfiles();
        LogUtils.log(TAG, "---- bookfile size: " + bookfiles.size());

        nextBookfile = null;
        for (Bookfile bookfile : bookfiles) {
            LogUtils.log(TAG, "---- download status: " + bookfile.downloaded_status);
            if (bookfile.downloaded_status.intValue() == Constants.DownloadStatus.PENDING.getValue()) {
                nextBookfile = bookfile;
                break;
            }
        }

        if (nextBookfile != null) {
            DownloadManager downloadManager;
            DownloadManager.Request request;
            Uri uri;
            File file;

            downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            uri = Uri.parse(nextBookfile.download_url);

            String dirType = context.getPackageName();
            // mddc_id becomes the downloaded file's name under the app storage directory.
            String path = nextBookfile.mddc_id;
            LogUtils.log(TAG, "Fullpath FileName == " + dirType + File.separator + path);

            String bookTitle = nextBookfile.title_name;

            request = new DownloadManager.Request(uri);
            file = new File(dirType + File.separator + path);
            // Keeps the download out of the system Downloads app.
            request.setVisibleInDownloadsUi(false);
            // The same file as setDestinationInExternalPublicDir(dirType, path), which apps
            // targeting Android 10 and later may only use with a standard directory.
            request.setDestinationUri(Uri.fromFile(new File(ExStorageUtils.getAppStorageDir(), path)));
            request.setTitle(bookTitle);
            // The download may run over mobile data or Wi-Fi.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            // enqueue returns at once; completion arrives later as ACTION_DOWNLOAD_COMPLETE
            // carrying this id.
            long referenceId = downloadManager.enqueue(request);

            // onReceive later finds the row by this id, and RUNNING keeps the loop above from
            // picking the row again.
            nextBookfile.downloadmanager_reference_id = new Long(referenceId);
            nextBookfile.downloaded_status = Constants.DownloadStatus.RUNNING.getValue();
            dbHelper.updateBookfile(nextBookfile);

            LogUtils.log(TAG, "--- leaving download()");
        }
    }
}
