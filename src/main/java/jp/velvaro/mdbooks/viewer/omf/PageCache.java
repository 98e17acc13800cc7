/*
 * Keeps decoded page images of an OMF book in memory and loads missing ones in the background with
 * AsyncTask. Raw page bytes and reduced bitmaps sit in two size-bounded LRU caches, while
 * full-size bitmaps are held only through weak references keyed by page index. A load first checks
 * the caches; otherwise a BitmapLoadTask reads the page stream into a ByteBuffer, decodes it and
 * stores the result. It then hands the image, on the UI thread, to a LoadListener and, for reduced
 * images, to the CacheListener. preloadPages builds one task per page, ordered outward from the
 * current page, and starts only those below the checked-page count.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import jp.velvaro.mdbooks.viewer.parser.OmfParser;

import org.apache.commons.io.IOUtils;

class PageCache {
    private OmfParser omfParser;
    /**
     * Preload tasks, created once by preloadPages and removed as each one delivers; null until the
     * first preload, which cancelTasks treats as nothing to cancel.
     */
    private ArrayList<AsyncTask> loadTasks;
    private LruCache<Integer, ByteBuffer> byteBufferCache;
    private LruCache<Integer, Bitmap> bitmapCache;
    /**
     * Full-size images are only weakly held, so the garbage collector can reclaim them, after
     * which getCachedBitmap returns null for that page.
     */
    private HashMap<Integer, WeakReference<Bitmap>> weakBitmapCache;
    /**
     * Lowest and highest page indexes delivered by any task, seeded with the first preload's
     * current page; moveToPage clamps its target to this range.
     */
    private int minIndex, maxIndex;

    /**
     * キャッシュリスナーが設定されている場合は、
     * 縮小画像のデコード完了時にコールバックされる
     */
    interface CacheListener {
        void onPageDecoded(int pageIndex, Bitmap bitmap, int width, int height);
    }

    private CacheListener cacheListener;

    PageCache(OmfParser parser) {
        omfParser = parser;
        // Heapサイズの60%をキャッシュに割り当て
        long heapSize = Runtime.getRuntime().maxMemory();
        // byte buffer
        byteBufferCache = new LruCache<Integer, ByteBuffer>((int) (heapSize * 0.2)) {
            @Override protected int sizeOf(Integer key, ByteBuffer buffer) {
                return buffer.capacity();
            }
        };
        // bitmap
        bitmapCache = new LruCache<Integer, Bitmap>((int) (heapSize * 0.4)) {
            @Override protected int sizeOf(Integer key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        weakBitmapCache = new HashMap<>();
    }

    /**
     * キャッシュ済みのページ画像を取得する
     * @param pageIndex ページ番号
     * @param downsample ダウンサンプリング済みの画像を取得する場合はtrue
     * @return キャッシュにない場合はnull
     */
    synchronized Bitmap getCachedBitmap(int pageIndex, boolean downsample) {
        Bitmap bitmap = null;
        // Reduced images come from the LRU cache; full-size ones come from the weak map and are
        // null both when never cached and when already collected.
        if (downsample) {
            bitmap = bitmapCache.get(pageIndex);
        } else {
            // 弱参照ページバッファよりBitmap取得を試みる
            WeakReference<Bitmap> ref = weakBitmapCache.get(pageIndex);
            if (ref != null) {
                bitmap = ref.get();
            }
        }
        return bitmap;
    }

    /**
     * キャッシングのタスクをキャンセル
     */
    void cancelTasks() {
        if (loadTasks != null) {
            for (AsyncTask task : loadTasks) {
                // cancel(false) does not interrupt a running task; doInBackground and readPageData
                // poll isCancelled between steps and stop early. The list is kept, so later
                // preloadPages calls do not rebuild it.
                task.cancel(false);
            }
        }
    }

    /**
     * 指定ページの周辺ページの画像を先読み
     * @param currentPageIndex 指定ページ番号
     * @param pageCount チェック済みのページ数
     */
    void preloadPages(int currentPageIndex, int pageCount) {
        // The task list is built only on the first call; later calls only start more of the same
        // tasks as the checked-page count grows.
        if (loadTasks == null) {
            int totalPages = omfParser.getPageCount();
            loadTasks = new ArrayList<>(totalPages);
            // 指定ページの前後のキャッシュをタスクに登録
            // ここでタスクのexecuteは行わない
            maxIndex = currentPageIndex;
            minIndex = currentPageIndex;
            // Pages are added alternately at and behind, then ahead of, the current one, so the
            // nearest come first: for currentPageIndex 2 and 5 pages the order is 2, 3, 1, 4, 0.
            // The loop ends once every page has exactly one task.
            for (int i = 0; loadTasks.size() < totalPages; i++) {
                if (currentPageIndex - i >= 0) {
                    BitmapLoadTask task = new BitmapLoadTask(this,
                            currentPageIndex - i, true, null);
                    loadTasks.add(task);
                }
                if (currentPageIndex + i + 1 < totalPages) {
                    BitmapLoadTask task = new BitmapLoadTask(this,
                            currentPageIndex + i + 1, true, null);
                    loadTasks.add(task);
                }
            }
        }
        // 未実行のタスクのうち、チェック済みのページのみ実行
        for (int index = 0; index < loadTasks.size(); index++) {
            BitmapLoadTask task = (BitmapLoadTask) loadTasks.get(index);
            if (task.getStatus() != AsyncTask.Status.PENDING) {
                // 実行済み
            } else if (task.pageIndex >= pageCount) {
                // 未チェックのページ
            } else {
                // Plain execute() uses AsyncTask's default serial executor, so preload tasks run
                // one after another in list order.
                task.execute();
            }
        }
    }

    /**
     * 指定ページの画像を読み込み、リスナーに渡す
     * @param pageIndex ページ番号
     * @param downsample ダウンサンプリング済みの画像を取得する場合はtrue
     * @param listener ロード完了時のコールバック
     */
    void loadPage(int pageIndex, boolean downsample, LoadListener listener) {
        Bitmap bitmap = getCachedBitmap(pageIndex, downsample);
        // A cache hit calls the listener synchronously with width and height 0, since original
        // dimensions come only from a fresh reduced decode.
        if (bitmap != null) {
            // キャッシュ済みの画像はすぐに返す
            listener.onBitmapReady(bitmap, 0, 0);
        } else {
            // デコードを待つ非同期処理
            try {
                // Direct loads use the thread pool so they are not queued behind the serial
                // preload tasks; if the pool rejects the task, the listener is never called.
                new BitmapLoadTask(this, pageIndex, downsample, listener)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * デコード済みの画像をキャッシュに設定する
     * @param bitmap デコード済みの画像
     * @param pageIndex ページ番号
     * @param downsample ダウンサンプリング済みの画像の場合はtrue
     */
    synchronized void cacheBitmap(Bitmap bitmap, int pageIndex, boolean downsample) {
        // A null result from a failed or skipped decode is not cached, so a later load tries
        // again; reduced images go to the LRU cache, full-size ones only into the weak map.
        if (bitmap != null) {
            if (downsample) {
                bitmapCache.put(pageIndex, bitmap);
            } else {
                WeakReference<Bitmap> ref = new WeakReference<>(bitmap);
                weakBitmapCache.put(pageIndex, ref);
            }
        }
    }

    void setCacheListener(CacheListener listener) {
        cacheListener = listener;
    }

    int getMinIndex() {
        return minIndex;
    }

    int getMaxIndex() {
        return maxIndex;
    }

    interface LoadListener {
        void onBitmapReady(Bitmap bitmap, int width, int height);
    }

    /**
     * ページ画像の読み込みタスク
     */
    private static class BitmapLoadTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * Held weakly so a queued or running task does not keep the PageCache reachable.
         */
        WeakReference<PageCache> cacheRef;
        int pageIndex;
        boolean downsample;
        LoadListener listener;
        /**
         * Original pixel size, filled only by a reduced decode; stays 0 otherwise.
         */
        int width;
        int height;

        BitmapLoadTask(PageCache cache, int pageIndex, boolean downsample, LoadListener listener) {
            cacheRef = new WeakReference<>(cache);
            this.pageIndex = pageIndex;
            this.downsample = downsample;
            this.listener = listener;
        }

        /**
         * ページのデータを読み込み、画像をデコードする
         * @param params 未使用
         * @return デコードした画像
         */
        @Override
        protected Bitmap doInBackground(Integer... params) {
            Bitmap bitmap = null;
            PageCache cache = cacheRef.get();
            // Each of these stages ends with a null result: no PageCache, cancellation, unreadable
            // page data, or cancellation after reading.
            if (cache == null) {
                // PageCacheが破棄された
            } else if (isCancelled()) {
                // タスクがキャンセルされた
            } else {
                ByteBuffer buffer = readPageData();
                if (buffer == null) {
                    // 取得に失敗した場合はnull
                } else if (isCancelled()) {
                    // 処理終了
                } else {
                    // キャッシュ済みの画像があればそれを返す
                    bitmap = cache.getCachedBitmap(pageIndex, downsample);
                    // Checked again here because another task for the same page and mode may have
                    // finished since loadPage looked.
                    if (bitmap == null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        if (downsample) {
                            // オリジナルのサイズを取得
                            options.inJustDecodeBounds = true;
                            // The bounds-only pass decodes no pixels; it records the full-size
                            // dimensions that are later reported with the reduced image.
                            BitmapFactory.decodeByteArray(
                                    buffer.array(), 0, buffer.capacity(), options);
                            width = options.outWidth;
                            height = options.outHeight;
                            options.inJustDecodeBounds = false;
                        }
                        // A sample size of 4 scales each side to a quarter, about 1/16 of the
                        // pixels; RGB_565 stores 2 bytes per pixel instead of 4.
                        options.inSampleSize = downsample ? 4 : 1;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        // メモリ不足時はGC後に一度だけリトライ
                        boolean retry = false;
                        // An OutOfMemoryError leads to one System.gc() and one more attempt; a
                        // second error leaves bitmap null. The loop also stops without retrying
                        // once the task is cancelled.
                        do {
                            try {
                                bitmap = BitmapFactory.decodeByteArray(
                                        buffer.array(), 0, buffer.capacity(), options);
                                retry = false;
                            } catch (OutOfMemoryError e) {
                                if (retry) break;
                                retry = true;
                                System.gc();
                            }
                        } while (retry && !isCancelled());
                        // デコード後の画像をキャッシュ
                        cache.cacheBitmap(bitmap, pageIndex, downsample);
                    }
                }
            }
            return bitmap;
        }

        /**
         * Returns the whole page as one buffer, or null on failure or cancellation. The buffer is
         * sized from stream.available(), so the stream must report the full page length. The
         * stream is closed on every path.
         */
        ByteBuffer readPageData() {
            ByteBuffer buffer = null;
            PageCache cache = cacheRef.get();
            InputStream stream = cache.omfParser.getPageStream(pageIndex);
            if (stream == null) {
                // ページの読み込みに失敗している
            } else try {
                // A cached buffer may have been filled only partly by an earlier read that
                // returned early; its position marks how many bytes are already in it.
                buffer = cache.byteBufferCache.get(pageIndex);
                if (buffer == null) {
                    // ByteBufferを初期化
                    boolean retry = false;
                    // Same single retry on OutOfMemoryError as the decode; an IOException from
                    // available() ends the read at once.
                    do {
                        try {
                            buffer = ByteBuffer.allocate(stream.available());
                            retry = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        } catch (OutOfMemoryError e) {
                            if (retry) return null;
                            retry = true;
                            System.gc();
                        }
                    } while (retry && !isCancelled());
                    // Cancelled before the retry: there is no buffer to cache.
                    if (buffer == null) {
                        return null;
                    }
                    // キャッシュに設定
                    cache.byteBufferCache.put(pageIndex, buffer);
                }
                if (isCancelled()) {
                    buffer = null;
                } else {
                    // Locking on the shared buffer keeps two tasks for the same page from filling
                    // it at the same time; the second one waits, then finds fewer or no bytes
                    // remaining.
                    synchronized (buffer) {
                        // 読み込み済みの部分はスキップ
                        try {
                            // Skipping by the position lines the fresh stream up with the bytes
                            // already stored; for a full buffer the loop below is not entered and
                            // the buffer is returned as is.
                            stream.skip(buffer.position());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // 未完了のByteBufferの読み込み以降の処理
                        while (buffer.hasRemaining()) {
                            int readSize, length;
                            try {
                                // Reads at most 8192 bytes per call and treats a short read as
                                // failure: a 20000-byte page reads 8192, 8192, then 3616, and any
                                // call returning fewer than asked yields null while the buffer
                                // keeps its progress.
                                readSize = Math.min(8192, buffer.remaining());
                                length = stream.read(buffer.array(), buffer.position(), readSize);
                                buffer.position(buffer.position() + length);
                            } catch (IOException e) {
                                return null;
                            }
                            if (length < readSize) {
                                // 読み切れなかった場合
                                return null;
                            } else if (isCancelled()) {
                                return null;
                            }
                        }
                    }
                }
            } finally {
                // Runs on every return, including the early null returns inside the try.
                IOUtils.closeQuietly(stream);
            }
            return buffer;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Called on the UI thread after doInBackground, with null when loading or decoding
            // failed.
            deliverBitmap(bitmap);
        }

        protected void deliverBitmap(Bitmap bitmap) {
            // If the PageCache is gone, nothing is delivered and no listener is called.
            PageCache cache = cacheRef.get();
            if (cache != null) {
                // 読み込み済みの範囲を更新し、コールバックを実行する
                cache.minIndex = Math.min(pageIndex, cache.minIndex);
                cache.maxIndex = Math.max(pageIndex, cache.maxIndex);
                // Only reduced decodes reach the CacheListener, together with the original size
                // measured before decoding.
                if (downsample && cache.cacheListener != null) {
                    cache.cacheListener.onPageDecoded(pageIndex, bitmap, width, height);
                }
                if (listener != null) listener.onBitmapReady(bitmap, width, height);
                // リストから削除
                if (cache.loadTasks != null) {
                    // Finished tasks leave the list so cancelTasks skips them; loadPage tasks are
                    // never in it, so remove does nothing for them.
                    cache.loadTasks.remove(this);
                }
            }
        }
    }
}
