/*
 * Stacks a video player and a sound toggle in one view, both at the top-left corner with the
 * button drawn over the player, and links them in both directions. Toggling the button sets the
 * player's volume, and each time the player becomes active the button is set from whether other
 * audio is already playing. The view takes the player's aspect-fit size.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.widget.RelativeLayout;

final class VideoView extends RelativeLayout
{
    @SuppressWarnings("unused")
    private static final String logTag = VideoView.class.getSimpleName();

    private VideoPlayerView playerView;
    private SoundButton soundButton;

    private VideoPlayerView.OnPlayerViewStateChangeListener playerStateListener =
        new VideoPlayerView.OnPlayerViewStateChangeListener()
    {
        @Override
        public void onPlayerViewStateChanged(int state)
        {
            // アクティブになった時
            if (state == 1)
            {
                // 音もれ状態の判定
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // If other music is already playing, the button goes unchecked and the video is
                // muted; otherwise it goes checked, giving full volume. This reaches setMuted only
                // when the checked state actually changes.
                soundButton.setChecked(!am.isMusicActive());
            }
        }
    };
    
    private SoundButton.OnCheckedChangeListener soundListener = new SoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean checked)
        {
            playerView.setMuted(checked);
        }
    };
    
    VideoView(Context context)
    {
        super(context);
        setupViews(context);
    }
    
    private void setupViews(Context context)
    {
        playerView = new VideoPlayerView(context);
        playerView.setOnPlayerViewStateChangeListener(playerStateListener);
        addView(playerView);
        
        soundButton = new SoundButton(context);
        soundButton.setOnCheckedChangeListener(soundListener);
        // The listener is set first, so this call goes through soundListener; with no player yet,
        // setMuted does nothing.
        soundButton.setChecked(true);
        addView(soundButton);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        playerView.measure(widthMeasureSpec, heightMeasureSpec);
        // SoundButton ignores the specs and keeps its own size; only the player's measured size
        // sets this view's size.
        soundButton.measure(widthMeasureSpec, heightMeasureSpec);
        
        setMeasuredDimension(
                playerView.getMeasuredWidth(), 
                playerView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        playerView.layout(
                0, 0, 
                playerView.getMeasuredWidth(), 
                playerView.getMeasuredHeight());

        soundButton.layout(
                0, 0, 
                soundButton.getMeasuredWidth(), 
                soundButton.getMeasuredHeight());
    }
    
    public void getSoundButtonHitRect(Rect rect)
    {
        soundButton.getHitRect(rect);
    }
    
    public void setVideoSize(int width, int height)
    {
        playerView.setVideoSize(width, height);
        requestLayout();
    }
    
    public void playVideo(byte[] buffer, String videoExt)
    {
        playerView.playFromBytes(buffer, videoExt);
    }
}
