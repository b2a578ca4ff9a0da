/*
 * Full-screen Activity that plays one video and reports through a callback whether it was skipped.
 * Show stores the URI, the skip label and the callback in static fields and starts the activity,
 * which reads them in onCreate. A second Show before then replaces them. Playback resumes from a
 * saved position. Tapping the cover or pressing back reveals the skip button for a while, and
 * completing or skipping calls the callback and closes.
 */
package com.dream.gameservices;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

public class VideoPlaybackService extends Activity {

    /**
     * Playback position in milliseconds, restored from saved state and used by onResume to seek.
     */
    private int mStopPosition;
    private VideoView mVideoView;
    private TextView mSkipButton;
    /**
     * Counter that lets only the latest ShowSkipButton call hide the button.
     */
    private int mLastHideCallId = 0;

    private static String mFileName;
    private static String mSkipText;
    /**
     * Static so it outlives the Show call; CloseVideo calls it, so it must be set before the
     * activity starts.
     */
    private static VideoCallback mCallback;

    public static void Show(Activity activity, String fileName, String skipText, VideoCallback callback) {
        mFileName = fileName;
        mSkipText = skipText;
        mCallback = callback;

        Intent intent = new Intent(activity, VideoPlaybackService.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_video);

        // Older releases use the window fullscreen flag; newer ones hide the navigation and status
        // bars through system UI visibility.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        try {

            mSkipButton = findViewById(R.id.video_skip);
            mSkipButton.setText(mSkipText);
            // Hidden until the screen is tapped or back is pressed.
            mSkipButton.setVisibility(View.INVISIBLE);
            mSkipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CloseVideo(true);
                }
            });

            mVideoView = findViewById(R.id.video_view);
            mVideoView.setVideoURI(Uri.parse(mFileName));

            // After recreation, the position saved in onSaveInstanceState is restored; a fresh
            // start plays from 0.
            mStopPosition = (icicle != null) ? icicle.getInt("position") : 0;

            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    CloseVideo(false);
                }
            });

            findViewById(R.id.fullscreen_cover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowSkipButton();
                }
            });

        } catch (Exception e) {
            Log.e("unity", "[DreamRain.AndroidGameServices.VideoPlaybackService] Exception: " + e);
            // Any setup failure reports the video as skipped and closes at once.
            CloseVideo(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are applied again each time the window regains focus, so full-screen
        // mode comes back after focus is lost.
        if (!hasFocus) {
            return;
        }

        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Back never closes the video; it only reveals the skip button.
     */
    @Override
    public void onBackPressed() {
        ShowSkipButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Seeks before starting so playback resumes from mStopPosition, which is 0 on a first
            // launch.
            mVideoView.seekTo(mStopPosition);
            mVideoView.start();
        } catch (Exception e) {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Pauses and records the position before saving, so a recreated activity resumes at the
        // same point.
        mStopPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();

        savedInstanceState.putInt("position", mStopPosition);
    }

    private void CloseVideo(boolean isSkipped) {
        mCallback.OnVideoShown(isSkipped);

        VideoPlaybackService.this.finish();
    }

    /**
     * Each call bumps the counter and schedules a hide 2500 ms later, which runs only if no later
     * call came. Example: calls at 0 and 1000 ms schedule hides with ids 1 and 2. At 2500 ms id 1
     * is stale and skipped, and at 3500 ms id 2 hides the button.
     */
    private void ShowSkipButton() {
        mLastHideCallId++;
        final int callId = mLastHideCallId;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callId == mLastHideCallId) {
                    HideSkipButton();
                }
            }
        }, 2500);

        // When the button is already visible, only the hide timer is extended and the fade-in is
        // not restarted.
        if (mSkipButton.getVisibility() == View.VISIBLE) {
            return;
        }

        mSkipButton.setVisibility(View.VISIBLE);
        mSkipButton.setAlpha(0.0f);
        mSkipButton.animate().alpha(1.0f).setDuration(1000);

    }

    /**
     * Fades out over one second, and from KitKat on also marks the view INVISIBLE when the fade
     * ends, so the next ShowSkipButton fades it in again.
     */
    private void HideSkipButton() {
        ViewPropertyAnimator animator = mSkipButton.animate().alpha(0.0f).setDuration(1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            animator.withEndAction(new Runnable() {
                @Override
                public void run() {
                    mSkipButton.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
