/*
 * Plays a single gallery video in a VideoView and shows or hides a play icon based on two LiveData
 * flags in VideoViewModel: whether playback is running and whether the MediaController is on
 * screen. onCreateView inflates the layout, wires the observers and listeners, and only then sets
 * the video URI from mMediaInfo, which is read only there. Once prepared, the video starts, and
 * its first rendered frame pauses it, rewinds it to 0 and creates the controller. While the
 * fragment is resumed, IsRunningRunnable polls playback on the main-looper handler. onPause stops
 * that polling, hides the controller and pauses the video.
 */
package com.Renrivo.android.slitte.components.scrollgalleryview

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.IconTextView
import android.widget.MediaController
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.Renrivo.android.icons.IconManager
import com.Renrivo.android.slitte.R

class VideoFragment : Fragment() {

    private var mMediaInfo: MediaInfo? = null
    private var onVideoClickListener: ScrollGalleryView.OnVideoClickListener? = null
    internal lateinit var videoView: VideoView
    internal lateinit var viewModel: VideoViewModel
    /**
     * Tied to the main looper so the polling runnable can read the VideoView on the UI thread;
     * onPause clears every callback on it by passing a null token.
     */
    internal val isRunningTester = Handler(Looper.getMainLooper())
    /**
     * Lazy, so the same instance is posted on each resume and re-posts itself, giving one polling
     * chain per resume.
     */
    private val isRunningRunnable by lazy { IsRunningRunnable(this) }
    private lateinit var mediaController: MediaController

    // Polls the playback state every 500 ms and publishes it to the view model
    internal class IsRunningRunnable(private val videoFragment: VideoFragment) : Runnable {
        override fun run() {
            val isPlaying = videoFragment.videoView.isPlaying
            videoFragment.viewModel.isPlaying().value = isPlaying
            videoFragment.isRunningTester.postDelayed(this, 500)
        }
    }

    /**
     * Uses the controller view's attach and detach as its show and hide signal and writes that to
     * areControlsVisible.
     */
    internal class ControllerAttachListener(
        private val videoFragment: VideoFragment
    ) : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View?) {
            videoFragment.viewModel.areControlsVisible().value = true
        }

        override fun onViewDetachedFromWindow(v: View?) {
            videoFragment.viewModel.areControlsVisible().value = false
        }
    }

    fun setVideoClickListener(onVideoClickListener: ScrollGalleryView.OnVideoClickListener) {
        this.onVideoClickListener = onVideoClickListener
    }

    fun setMediaInfo(mediaInfo: MediaInfo?) {
        mMediaInfo = mediaInfo
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(VideoViewModel::class.java)
        val view = inflater.inflate(R.layout.scrollgalleryview_video_fragment, container, false)
        videoView = view.findViewById(R.id.videoView)
        val ivPlayBtn = view.findViewById<IconTextView>(R.id.ivPlayBtn)
        ivPlayBtn.text = IconManager.getINSTANCE().getFontAwesomeIcon("fa-play")
        ivPlayBtn.setOnClickListener {
            videoView.start()
        }
        // The button is shown only when both flags are false. A null flag is not equal to false,
        // so before the controller has ever attached, a stop does not bring the button back.
        viewModel.isPlaying().observe(viewLifecycleOwner) {
            if (it == true) {
                onVideoClickListener?.onControlsVisible()
                ivPlayBtn.visibility = View.GONE
            } else {
                if (viewModel.areControlsVisible().value == false) {
                    ivPlayBtn.visibility = View.VISIBLE
                    onVideoClickListener?.onControlsHidden()
                }
            }
        }
        viewModel.areControlsVisible().observe(viewLifecycleOwner) {
            if (it == true) {
                onVideoClickListener?.onControlsVisible()
                ivPlayBtn.visibility = View.GONE
            } else {
                if (viewModel.isPlaying().value == false) {
                    ivPlayBtn.visibility = View.VISIBLE
                    onVideoClickListener?.onControlsHidden()
                }
            }
        }
        // After prepare starts playback, the first frame pauses it and seeks to 0, so the video
        // waits on its opening frame behind the play button. The controller is created only at
        // this point.
        videoView.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                videoView.pause()
                videoView.seekTo(0)
                mediaController = MediaController(videoView.context)
                mediaController.setAnchorView(videoView)
                mediaController.addOnAttachStateChangeListener(
                    ControllerAttachListener(
                        this
                    )
                )
                videoView.setMediaController(mediaController)
            }
            // Set again on every info event. It consumes all touches, and an ACTION_UP toggles the
            // controller only once that controller exists.
            videoView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP && ::mediaController.isInitialized) {
                    if (mediaController.isShowing) {
                        mediaController.hide()
                    } else {
                        mediaController.show()
                    }
                }
                true
            }
            // Returning false reports the info event as not handled.
            false
        }
        videoView.setOnPreparedListener {
            videoView.start()
        }
        videoView.setVideoURI(mMediaInfo?.getLoader()?.getUri())
        return view
    }

    override fun onResume() {
        super.onResume()
        // The first poll runs 500 ms after resume, so isPlaying stays at its previous value until
        // then.
        isRunningTester.postDelayed(isRunningRunnable, 500)
    }

    override fun onPause() {
        super.onPause()
        isRunningTester.removeCallbacksAndMessages(null)
        // The controller only exists once the first frame has been rendered
        if (::mediaController.isInitialized) {
            mediaController.hide()
        }
        videoView.pause()
    }
}
