/*
 * Draws a square toggle image whose two bitmaps are downloaded once in the background and kept in
 * a static array shared by every instance. The constructor scales the image matrix and starts the
 * download, and touches flip the checked flag, which swaps the shown bitmap and tells the
 * listener. Until the download finishes, updateImage sets a null bitmap, so the button shows
 * nothing; the completion handler then redraws it with the current state.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

final class SoundButton extends ImageView
{
    private static final String logTag = SoundButton.class.getSimpleName();
    private static final String[] imageUrls = new String[] {
            "https://i.amoad.com/creatives/shared/movie/sound_on.png" ,
            "https://i.amoad.com/creatives/shared/movie/sound_off.png",
    };

    /**
     * Index 0 is shown when checked and index 1 when not; slots left null by a failed download
     * make the next loadBitmaps call download both images again.
     */
    private static Bitmap[] bitmaps = new Bitmap[imageUrls.length];

    public static interface OnCheckedChangeListener
    {
        void onCheckedChanged(boolean checked);
    }

    private final float scale;
    
    private boolean checked;
    
    /**
     * Guards against re-entry: if the listener calls setChecked, the state and image still change
     * but no nested notification is sent.
     */
    private boolean notifying;

    private OnCheckedChangeListener checkedChangeListener;
    
    public SoundButton(Context context)
    {
        super(context);
        // Half the display scale, applied both to the image matrix and to the 80-unit box in
        // onMeasure; with a display scale of 3 the image is drawn at 1.5 times and the button
        // measures 120 by 120 pixels.
        this.scale = AMoAdUtils.getDisplayScale(context) / 2f;
        
        final Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
        loadBitmaps();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs are ignored, so a parent cannot shrink or stretch the button.
        setMeasuredDimension((int) (80 * scale), (int) (80 * scale));
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
    {
        checkedChangeListener = listener;
    }

    public void setChecked(boolean flag)
    {
        // Setting the value it already has does nothing, so the listener is not called.
        if (checked == flag)
            return;
        
        checked = flag;
        updateImage(checked);
        
        if (!notifying)
        {
            notifying = true;
            if (checkedChangeListener != null)
                checkedChangeListener.onCheckedChanged(checked);
            notifying = false;
        }
    }
    
    private void updateImage(boolean isOn)
    {
        setImageBitmap(bitmaps[isOn ? 0 : 1]);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch event is consumed, but only ACTION_DOWN toggles, so one tap flips the state
        // once.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            setChecked(!checked);
        }
        return true;
    }

    public boolean areBitmapsLoaded()
    {
        for (Bitmap bm : bitmaps)
        {
            if (bm == null)
                return false;
        }
        
        return true;
    }

    public void loadBitmaps()
    {
        if (areBitmapsLoaded())
            return;
        
        BitmapDownloadTask task = new BitmapDownloadTask(new BitmapDownloadTask.CompletionHandler()
        {
            @Override
            public void onBitmapsLoaded(Bitmap[] bitmaps)
            {
                // Runs on the UI thread through onPostExecute, so the shared array and the image
                // are updated on the same thread that draws; null entries from failed downloads
                // are copied too.
                System.arraycopy(bitmaps, 0, SoundButton.bitmaps, 0, bitmaps.length);
                updateImage(checked);
            }
        });
        
        task.execute(imageUrls);
    }
    
    private static class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap[]>
    {
        private static final String logTag = BitmapDownloadTask.class.getSimpleName();
        private static final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(5);
        
        interface CompletionHandler
        {
            void onBitmapsLoaded(Bitmap[] bitmaps);
        }
        
        private final CompletionHandler handler;
        
        @Override
        protected Bitmap[] doInBackground(String... params)
        {
            return downloadBitmaps(params);
        }
        
        @Override
        protected void onPostExecute(Bitmap[] result)
        {
            deliverResult(result);
        }

        public BitmapDownloadTask(CompletionHandler handler)
        {
            this.handler = handler;
        }

        protected Bitmap[] downloadBitmaps(String... params)
        {
            Bitmap[] bitmaps = new Bitmap[params.length];
            
            // Stops early if the task is cancelled, leaving the remaining slots null.
            for (int i = 0; i < params.length && !isCancelled(); i++)
            {
                InputStream stream = null;
                try
                {
                    URLConnection conn = new URL(params[i]).openConnection();
                    conn.setConnectTimeout(timeoutMillis);
                    // Connect and read each time out after five seconds, so a stalled server ends
                    // in an IOException that is logged, and only that slot stays null.
                    conn.setReadTimeout(timeoutMillis);
                    stream = conn.getInputStream();
                    bitmaps[i] = BitmapFactory.decodeStream(stream);
                }
                catch (IOException e)
                {
                    Logger.logThrowable(logTag, e);
                }
                catch (OutOfMemoryError e)
                {
                    Logger.logThrowable(logTag, e);
                    // メモリ不足の場合は残りの取得をやめる
                    return bitmaps;
                }
                finally
                {
                    try
                    {
                        if (stream != null)
                            stream.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            
            return bitmaps;
        }

        protected void deliverResult(Bitmap[] bitmaps)
        {
            handler.onBitmapsLoaded(bitmaps);
        }
    }
}
