package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

/**
 * Plays the video at INTENT_EXTRA_URL full screen. System bars are hidden 2 s after playback
 * starts and 5 s after each touch.
 */
public class FullScreenVideoActivity extends BaseActivity implements MediaPlayer.OnPreparedListener
{
    public static final String      TAG                         = FullScreenVideoActivity.class.getName();

    /**
     * Delay in milliseconds before the system bars are hidden after a touch: 5000 ms = 5 s.
     */
    private static final int TIME_OUT = 5000;

    public static final String      INTENT_EXTRA_URL            = "INTENT_EXTRA_URL";

    //<editor-fold desc="Variables">

    private MediaController             m_mediaController;

    private VideoView                   m_videoView;

    private ProgressBar                 m_pbLoading;

    private RelativeLayout              m_rlContainer;

    //</editor-fold>

    //<editor-fold desc="Lifecycle">

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreate");

        // action bar overlays the content
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_video);

        // Loading Bar
        m_pbLoading = findViewById(R.id.pbLoading);
        Drawable drawable = m_pbLoading.getIndeterminateDrawable();
        drawable.setColorFilter(ColorManager.getINSTANCE().getWaitcursor(), PorterDuff.Mode.SRC_ATOP);

        // Without a URL the activity closes before any player is created.
        if (getIntent() == null || !getIntent().hasExtra(INTENT_EXTRA_URL))
        {
            finish();
            return;
        }

        m_mediaController = new MediaController(this);

        m_rlContainer = findViewById(R.id.rlFullScreenVideoContainer);
        m_rlContainer.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Every touch posts another task and earlier ones stay queued, so the bars can
                // hide less than 5 s after the latest touch. Returning false lets the touch reach
                // the media controller.
                v.postDelayed(new HideTask(), TIME_OUT);
                return false;
            }
        });

        m_videoView = findViewById(R.id.vvFullscreenVideo);
        m_videoView.setMediaController(m_mediaController);
        m_videoView.setOnPreparedListener(this);
        m_videoView.setKeepScreenOn(true);
        m_videoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                v.postDelayed(new HideTask(), TIME_OUT);
                return false;
            }
        });
        // Setting the URI starts loading; playback begins in onPrepared.
        m_videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(INTENT_EXTRA_URL)));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.v(TAG, "onActivtyResult", new LogData()
                .add("requestCode", requestCode)
                .add("resultCode", resultCode)
        );

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onResume()
    {
        Log.v(TAG, "onResume");
        super.onResume();
        // The notification bus is left again in onPause, the main bus only in onStop.
        EventBus.getInstance().register(this);
        EventBus.getNotificationInstance().register(this);
    }

    @Override
    protected void onStart()
    {
        Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Log.v(TAG, "onStop");
        super.onStop();

        try
        {
            EventBus.getInstance().unregister(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause()
    {
        Log.v(TAG, "onPause");
        super.onPause();
        try
        {
            EventBus.getNotificationInstance().unregister(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.v(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.v(TAG, "onOptionItemSelected");
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Home acts as back, then falls through to the super call.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        Log.v(TAG, "onPrepared");
        // Starts only if not already playing, so a second prepare does not restart playback. It
        // also removes the spinner and hides the bars 2 s later.
        if (mp != null && !mp.isPlaying())
        {
            m_pbLoading.setVisibility(View.GONE);
            mp.start();
            m_videoView.postDelayed(new HideTask(), 2000);
        }
    }

    private class HideTask implements Runnable
    {
        @Override
        public void run()
        {
            // From API 16 the layout and immersive flags keep the bars hidden until the user
            // swipes from an edge. API 11 to 15 only hides them, and below API 11 nothing changes.
            if (Build.VERSION.SDK_INT >= 16)
            {
                // Hide the status bar.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            } else if (Build.VERSION.SDK_INT >= 11)
            {
                // Hide the status bar.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

    }

    //</editor-fold>

}
