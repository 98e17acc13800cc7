/*
 * Plays a short byte array through VideoView under Robolectric and checks three things. The bytes
 * must be written to a cache file, and the player must be attached to the view's own surface
 * holder. Two taps on the sound button must switch the volume off and back on.
 */
package com.amoad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    @Test
    public void playsVideoFromBytesAndSoundButtonTogglesVolume() throws Exception {
        // Every source reports a 5000 ms duration and no preparation delay, so the shadow player
        // prepares without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The one-element array lets the lambda hand out the player that the view creates.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

        VideoView view = new VideoView(activity);
        activity.setContentView(view);
        VideoPlayerView playerView = (VideoPlayerView) view.getChildAt(0);
        ShadowSurfaceView surface = Shadow.extract(playerView);
        for (SurfaceHolder.Callback callback : surface.getFakeSurfaceHolder().getCallbacks()) {
            // Made, destroyed and made again before any video: no player exists yet.
            callback.surfaceCreated(surface.getFakeSurfaceHolder());
            callback.surfaceDestroyed(surface.getFakeSurfaceHolder());
            callback.surfaceCreated(surface.getFakeSurfaceHolder());
        }
        view.playVideo(video, "mp4");
        // Runs the main-looper work that playVideo posted.
        shadowOf(Looper.getMainLooper()).idle();

        File written = new File(activity.getCacheDir(), "com.amoad.videoad/ad.mp4");
        assertArrayEquals(video, Files.readAllBytes(written.toPath()));
        assertTrue(playerView.isPlaying());
        // The surface holder set on the player is read from its field by reflection and must be
        // the view's fake holder.
        assertSame(surface.getFakeSurfaceHolder(), ReflectionHelpers.getField(player[0], "mSurfaceHolder"));

        SoundButton sound = (SoundButton) view.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // Each DOWN toggles the sound: the first sets the left volume to 0, the second sets it
        // back to 1.
        sound.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0f, shadowOf(player[0]).getLeftVolume(), 0f);
        sound.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(1f, shadowOf(player[0]).getLeftVolume(), 0f);
    }
}
