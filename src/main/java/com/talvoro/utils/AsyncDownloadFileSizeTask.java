/*
 * Learns a remote file's size with a HEAD request on a background thread and hands it to the
 * callback on the UI thread. The result is 0 when the URL was malformed or the request threw, and
 * -1 when the server sends no Content-Length the int accessor can hold.
 */
package com.talvoro.utils;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncDownloadFileSizeTask extends AsyncTask<Void, Integer, Long> {

    public interface DownloadCallback {
        void onFileSize(Long filesize);
    }

    private DownloadCallback callback;
    private URL url;

    public AsyncDownloadFileSizeTask(String downloadUrl, DownloadCallback callback) {
        super();
        this.callback = callback;
        try {
            // A malformed URL leaves url null, which doInBackground answers with 0.
            this.url = new URL(downloadUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Long doInBackground(Void... voids) {
        Long fileSize = 0L;
        if (url == null) {
            return fileSize;
        }

        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setRequestMethod("HEAD");
            httpUrlConnection.connect();
            // getContentLength returns an int and gives -1 when the header is missing or exceeds
            // Integer.MAX_VALUE, so files of 2 GB or more also report -1.
            fileSize = new Long(httpUrlConnection.getContentLength());
        } catch (Exception e) {
            LogUtils.logException("AsyncDownloadFileSizeTa", e);
        }
        return fileSize;
    }

    @Override
    protected void onPostExecute(Long fileSize) {
        super.onPostExecute(fileSize);
        // Runs on the UI thread after doInBackground returns.
        callback.onFileSize(fileSize);
    }

}
