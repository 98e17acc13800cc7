/*
 * Downloads a URL to a file path on a background thread with resume support: a HEAD request gives
 * the full size, bytes already in the file are kept, and a ranged GET appends the rest. Progress
 * is pushed to a ProgressBar, and a bar that is missing or no longer shown makes the copy loop
 * stop. The callback gets true only when the byte count ends at exactly the HEAD-reported size.
 */
package com.talvoro.utils;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncDownloadTask extends AsyncTask<Void, Integer, Boolean> {

    public interface DownloadCallback {
        void onDownloadResult(boolean success);
    }

    private URL url;
    private ProgressBar progressBar;
    /**
     * Set on the UI thread by onProgressUpdate and checked by the copy loop before each chunk is
     * written.
     */
    private boolean cancelled;
    private String destinationPath;
    private DownloadCallback callback;

    public AsyncDownloadTask(ProgressBar _progressBar, String _url, String _destinationPath, DownloadCallback _callback) {
        super();
        progressBar = _progressBar;
        cancelled = false;
        destinationPath = _destinationPath;
        callback = _callback;

        try {
            url = new URL(_url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean result;
        // A malformed URL fails at once without touching the file.
        if (url == null) {
            result = false;
            return result;
        }

        int fileSizeTotal, fileSizeDownloaded, bufferSize;
        String range;
        byte data[];

        try {
            File file = new File(destinationPath);

            // ディレクトリがなければ作成
            File parentFile = file.getParentFile();
            // mkdirs creates every missing parent directory and leaves an existing one alone.
            parentFile.mkdirs();

            HttpURLConnection urlConnectionHead = (HttpURLConnection) url.openConnection();
            urlConnectionHead.setRequestMethod("HEAD");
            urlConnectionHead.connect();
            // Full size from Content-Length, -1 when the server doesn't send it.
            fileSizeTotal = urlConnectionHead.getContentLength();

            fileSizeDownloaded  = 0;
            // Resume example with a total of 5000: a 2000-byte file sends Range bytes=2000-5000
            // and appends, a 5000-byte file returns true with no GET, and a 6000-byte file is
            // deleted and restarted from 0.
            if (file.exists()) {
                fileSizeDownloaded = (int)file.length();
                if (fileSizeTotal == fileSizeDownloaded) {
                    return true;
                
                } else if (fileSizeDownloaded > fileSizeTotal) {
                    // おかしいのでDLをリセット
                    file.delete();
                    fileSizeDownloaded = 0;
                }
            }

            HttpURLConnection urlConnectionGet = (HttpURLConnection) url.openConnection();
            urlConnectionGet.setRequestMethod("GET");
            urlConnectionGet.setRequestProperty("Range", String.format("bytes=%d-%d", fileSizeDownloaded, fileSizeTotal));

            InputStream input = new BufferedInputStream(urlConnectionGet.getInputStream());
            // Append mode keeps the bytes already on disk, so the ranged reply continues the file.
            OutputStream output = new FileOutputStream(destinationPath, true);

            data = new byte[1024];
            while( (bufferSize  = input.read(data)) != -1 ) {
                // A chunk read after cancellation is neither counted nor written, so the counter
                // falls short of the total and the result is false; the partial file stays on disk
                // for a later resume.
                if(cancelled)
                    break;
                fileSizeDownloaded += bufferSize;
                // Reports cumulative and total bytes; the values reach onProgressUpdate on the UI
                // thread.
                publishProgress(fileSizeDownloaded, fileSizeTotal );
                output.write(data, 0, bufferSize);
            }

            output.flush();
            output.close();
            input.close();

            if (fileSizeDownloaded == fileSizeTotal) {
                result = true;
            } else {
                // DL失敗
                result = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int fileSizeDownloaded = values[0];
        int fileSizeTotal = values[1];

        if(progressBar != null && progressBar.isShown()) {
            // Progress is in bytes, with the bar's max set to the total.
            progressBar.setProgress(fileSizeDownloaded);
            progressBar.setMax(fileSizeTotal);

        } else {
            // A null or hidden bar stops the download at the next chunk.
            cancelled = true;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread with the value doInBackground returned.
        callback.onDownloadResult(result);
    }

}
