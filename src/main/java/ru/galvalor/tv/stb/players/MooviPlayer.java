/*
 * Wraps one MediaPlayer that draws onto the activity's videoSurface view. play resets it and
 * prepares the new url asynchronously. onPrepared then starts it, and onVideoSizeChanged records
 * the video's size and resizes the surface. After release the MediaPlayer is finished for good, so
 * a new MooviPlayer is needed.
 */
package ru.galvalor.tv.stb.players;

import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import ru.galvalor.tv.stb.MainActivity;
import ru.galvalor.tv.stb.R;

// Plays a stream with android.media.MediaPlayer on the SurfaceView behind the web UI
public class MooviPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
    public MediaPlayer mMediaPlayer = new MediaPlayer();
    private MainActivity mActivity;
    private SurfaceView mSurface;
    private int videoWidth;
    private int videoHeight;

    public MooviPlayer(MainActivity activity) {
        mActivity = activity;
        mSurface = activity.findViewById(R.id.videoSurface);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
    }

    public String getId() {
        return "Android MediaPlayer";
    }

    public void play(String url) {
        try {
            // reset brings the player back to idle from any earlier stream, which setDataSource
            // requires.
            mMediaPlayer.reset();
            mMediaPlayer.setDisplay(mSurface.getHolder());
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stops playing and forgets the stream
    public void stop() {
        mMediaPlayer.reset();
    }

    public void release() {
        mMediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        updateSize();
    }

    // Sizes the surface by MainActivity.currentAspect once the video's size is known
    public void updateSize() {
        // Both values stay 0 until the first size report, so an aspect change before then leaves
        // the surface as it was laid out.
        if (videoWidth == 0 || videoHeight == 0) return;
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // huge falls through both branches and keeps the full screen size.
        String aspect = MainActivity.currentAspect;
        if (aspect.equals(MainActivity.ASPECT_ORIGINAL)) {
            width = videoWidth;
            height = videoHeight;
        } else if (!aspect.equals(MainActivity.ASPECT_HUGE)) {
            // auto keeps the video's ratio, wide 16:9, inside the screen
            float ratio = aspect.equals(MainActivity.ASPECT_WIDE) ? 16f / 9 : (float) videoWidth / videoHeight;
            // For a 1000x1000 screen and a 640x480 video, auto uses 640/480, about 1.333. Since
            // 1000 / 1.333 = 750 fits within 1000, the result is 1000x750. wide gives 1000 /
            // 1.778, rounded to 563. A ratio too narrow for the width keeps the full height and
            // sets the width to height * ratio.
            if (width / ratio <= height) height = Math.round(width / ratio);
            else width = Math.round(height * ratio);
        }
        mSurface.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }
}
