/*
 * Plays one video held in memory by writing it to a cache file and feeding that file to a
 * MediaPlayer that draws on this surface. Two state codes drive playback: the view state says
 * whether playback is wanted (active) or not (passive) and is reported to a listener on each
 * change, while the playback state tracks the player from preparing to finished. Playback starts
 * only when the player is prepared, the screen is on and the surface exists. The prepare callback,
 * surface creation and screen unlock each retry resumePlayback, while screen off and surface loss
 * pause it.
 */
package com.amoad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoPlayerView extends SurfaceView
{
    private static final String logTag = VideoPlayerView.class.getSimpleName();

    public interface OnPlayerViewStateChangeListener
    {
        /**
         * プレイヤーの状態が変化した時のリスナー
         *
         * @param state 状態コード
         */
        void onPlayerViewStateChanged(int state);
    }

    // プレイヤーの状態 (0: 未設定, 1: アクティブ, 2: パッシブ)
    private int playerViewState = 0;
    // 再生状態 (-1: エラー, 0: 未設定, 1: 準備中, 2: 準備完了, 3: 再生中, 4: 一時停止, 5: 再生完了)
    private int playbackState = 0;

    private OnPlayerViewStateChangeListener stateChangeListener;

    // MediaPlayer
    private MediaPlayer mediaPlayer;

    private FileInputStream dataStream;

    // ビデオサイズ
    private int videoWidth;
    private int videoHeight;

    // サーフェスが準備されたか？
    private boolean surfaceReady;

    // スクリーンが点灯しているかどうか
    private boolean screenOn;

    // the screen receiver
    private BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // アンロック時
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
            {
                // screenOn must be set before resumePlayback, whose check would otherwise refuse
                // to start.
                screenOn = true;

                // 再生を開始する
                resumePlayback();
            }
            // スクリーンオフした場合は
            else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            {
                // 再生を停止する
                pausePlayback();
                screenOn = false;
            }
        }
    };

    // the surface callback
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // サーフェスの準備をした
            if (mediaPlayer != null)
                mediaPlayer.setDisplay(holder);
            surfaceReady = true;

            // 再生できるか試してみる
            resumePlayback();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            pausePlayback();
            // Playback is paused while the display is still attached, and only then is the player
            // detached from the surface being destroyed.
            surfaceReady = false;
            if (mediaPlayer != null)
                mediaPlayer.setDisplay(null);
        }
    };

    // the player prepare listener
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // ビデオサイズの取得
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // A zero width or height means the player reported no video size, so the surface keeps
            // its current buffer size.
            if (videoWidth != 0 && videoHeight != 0)
                getHolder().setFixedSize(videoWidth, videoHeight);

            // プレイヤーの準備ができた
            playbackState = 2;

            // アクティブなら再生を開始する
            if (playerViewState == 1)
                resumePlayback();
        }
    };

    // the player completion listener
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // 再生完了
            setPlayerViewState(2);
            // State 5 still counts as playable, so a later resumePlayback restarts the clip from
            // the beginning through seekTo(0).
            playbackState = 5;
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            playbackState = -1;
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener; state -1 keeps resume and pause from touching the player.
            return true;
        }
    };

    // constructors
    public VideoPlayerView(Context context)
    {
        super(context);
        initSurface();
    }

    /**
     * サーフェスの初期化
     */
    private void initSurface()
    {
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void finalize() throws Throwable
    {
        // プレイヤーリソースの解放
        releasePlayer();

        super.finalize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // 全体領域のビデオを描画
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // AspectFit
        if (videoWidth > 0 && videoHeight > 0)
        {
            // 指定されたサイズの方が縦に長い場合は横幅を合わせ、横長の場合は縦幅を合わせる
            if (videoWidth * height < videoHeight * width)
            {
                width = videoWidth * height / videoHeight;
            }
            else
            {
                height = videoHeight * width / videoWidth;
            }
        }

        // 取得したサイズをセット
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // スクリーンの状態監視用イベントフィルタ
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // スクリーンのON/OFFレシーバをセット
        getContext().registerReceiver(screenReceiver, filter);

        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // KITKAT_WATCH is API 20, where isInteractive replaced isScreenOn; the value read here
        // seeds screenOn because later only the broadcasts update it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
            // 現在のスクリーンの状態
            screenOn = powerManager.isScreenOn();
        else
            // 現在のスクリーンの状態
            screenOn = powerManager.isInteractive();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(screenReceiver);
    }

    /**
     * ビデオサイズの設定
     *
     * @param width  幅
     * @param height 高さ
     */
    public void setVideoSize(int width, int height)
    {
        // Only sets the size that onMeasure uses; it does not request layout, and onPrepared later
        // overwrites it with the decoded size.
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * ビデオバイナリを再生
     *
     * @param buffer   ビデオバイナリ
     * @param videoExt ビデオの拡張子
     */
    public void playFromBytes(byte[] buffer, String videoExt)
    {
        // Any earlier player and file stream are released first, so one player exists at a time;
        // each call with the same extension rewrites the same file.
        releasePlayer();

        // ビデオのバイナリをテンポラリ領域に書き出す
        try
        {
            final File cacheDir = new File(getContext().getCacheDir(), "com.amoad.videoad");
            final File tempFile = new File(cacheDir, "ad." + videoExt);

            // If the directory is missing and cannot be made, no player is created and the failure
            // is only logged.
            if (!cacheDir.exists() && !cacheDir.mkdir())
            {
                Logger.logMessage(logTag, "make cache directory failed.");
            }
            else
            {
                // ファイルを開く
                final FileOutputStream os = new FileOutputStream(tempFile);
                os.write(buffer);
                os.getFD().sync();
                os.flush();
                os.close();

                // The input stream stays open in dataStream because the player reads through its
                // descriptor until releasePlayer closes it.
                dataStream = new FileInputStream(tempFile);

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnErrorListener(errorListener);
                // A surface that already exists is not created again, so it is handed on here.
                if (surfaceReady)
                    mediaPlayer.setDisplay(getHolder());
                mediaPlayer.setDataSource(dataStream.getFD());
                mediaPlayer.prepareAsync();

                // 準備中
                playbackState = 1;
            }
        }
        // ファイルエラーは即座に解放
        catch (IOException e)
        {
            // An I/O failure at any step, including setDataSource, releases a partly built player
            // and closes the stream.
            releasePlayer();
        }
    }

    /**
     * ビデオを再生
     */
    public void resumePlayback()
    {
        // The view becomes active even when playback cannot start yet, which is what lets
        // onPrepared or surfaceCreated start it later.
        setPlayerViewState(1);

        if (isPlayable() && screenOn && surfaceReady)
        {
            playbackState = 3;
            // Every resume restarts from position 0 rather than continuing where pause left off.
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    /**
     * ビデオ再生の一時停止
     */
    public void pausePlayback()
    {
        // The view becomes passive even if nothing was playing, so a pending onPrepared will not
        // start playback.
        setPlayerViewState(2);

        if (isPlaying())
        {
            playbackState = 4;
            mediaPlayer.pause();
        }
    }

    /**
     * ビデオ再生リソースを破棄する
     */
    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            setPlayerViewState(0);
            playbackState = 0;
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (dataStream != null)
        {
            try
            {
                dataStream.close();
            }
            catch (IOException e)
            {
            }
            dataStream = null;
        }
    }

    public boolean isPlaying()
    {
        return isPlayable() && mediaPlayer.isPlaying();
    }

    private boolean isPlayable()
    {
        // Playable means prepared, playing, paused or completed (states 2 to 5); unset, preparing
        // and error are excluded, so start, pause and isPlaying are called only on a prepared
        // player.
        return mediaPlayer != null
                && playbackState != -1
                && playbackState != 0
                && playbackState != 1;
    }

    /**
     * ビデオの音量を設定する
     *
     * @param soundOn true で音量を最大、false で無音にする
     */
    public void setMuted(boolean soundOn)
    {
        // true gives full volume (1.0) on both channels and false silences them; with no player
        // yet, the call has no effect and is not kept for later.
        if (mediaPlayer != null)
            mediaPlayer.setVolume(soundOn ? 1 : 0, soundOn ? 1 : 0);
    }

    public void setOnPlayerViewStateChangeListener(OnPlayerViewStateChangeListener listener)
    {
        stateChangeListener = listener;
    }

    private void setPlayerViewState(int state)
    {
        // The listener hears only real changes; repeated calls with the same state are dropped.
        if (playerViewState == state)
            return;

        playerViewState = state;

        if (stateChangeListener != null)
            stateChangeListener.onPlayerViewStateChanged(playerViewState);
    }
}
