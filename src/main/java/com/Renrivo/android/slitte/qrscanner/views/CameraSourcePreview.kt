/*
 * Hosts a camera preview in an AutoFitTextureView child and starts a CameraSource once a start
 * request and a surface both exist, then sizes the children to the camera's chosen picture size.
 * start() stores the source and the request, adds the texture view once, and calls startIfReady.
 * The surface listeners and onLayout also call startIfReady, so whichever of request and surface
 * comes last triggers the start. Camera start and stop run in submission order on one
 * single-thread executor. When a start task finishes, updateTextureViewSize posts the child layout
 * and the aspect-ratio callback to the main thread, and onLayout stops sizing children from then
 * on.
 */
package com.Renrivo.android.slitte.qrscanner.views

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.qrscanner.camerasource.CameraSource
import com.Renrivo.android.slitte.qrscanner.utils.Utils
import com.renrivo.utilities.logger.Log
import java.io.IOException
import java.util.concurrent.Executors

class CameraSourcePreview : ViewGroup {
    /**
     * Set by start() and cleared by stop() or as soon as startIfReady submits a start, so each
     * request submits at most one camera start.
     */
    private var mStartRequested: Boolean = false
    /**
     * True from a surface-created callback until the matching destroyed callback.
     */
    private var mSurfaceAvailable: Boolean = false
    private var mCameraSource: CameraSource? = null

    private lateinit var mPreviewView: SurfaceView
    private lateinit var mAutoFitTextureView: AutoFitTextureView

    private var cameraStartedCallback: Callback<Float>? = null

    /**
     * Null until the first start task finishes; once set, onLayout returns at once and sizing is
     * left to updateTextureViewSize.
     */
    private var bestPreviewSize: Size? = null

    private var screenRotation = 0
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Keeps the texture view from being added again when start is called repeatedly.
     */
    private var viewAdded: Boolean = false
    private val executor = Executors.newSingleThreadExecutor()

    constructor(context: Context) : super(context) {
        screenHeight = Utils.getScreenHeight(context)
        screenWidth = Utils.getScreenWidth(context)
        screenRotation = Utils.getScreenRotation(context)
        mStartRequested = false
        mSurfaceAvailable = false
        mPreviewView = SurfaceView(context)
        mPreviewView.holder.addCallback(mSurfaceViewListener)
        mAutoFitTextureView = AutoFitTextureView(context)
        mAutoFitTextureView.surfaceTextureListener = mSurfaceTextureListener
    }

    /**
     * Rotation 0 or 180 on a non-tablet whose screen is taller than wide keeps the given size;
     * otherwise, e.g. a 1080 screen height, both dimensions become 2160.
     */
    constructor(context: Context, width: Int, height: Int) : super(context) {
        screenRotation = Utils.getScreenRotation(context)
        if ((screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180)
            && !SlitteApp.isTablet && Utils.getScreenHeight(context) > Utils.getScreenWidth(context)
        ) {
            /** Use the given size when a phone is in portrait mode */
            screenHeight = height
            screenWidth = width
        } else {
            /** Otherwise use twice the screen height for both dimensions */
            screenHeight = Utils.getScreenHeight(context) * 2
            screenWidth = Utils.getScreenHeight(context) * 2
        }
        mStartRequested = false
        mSurfaceAvailable = false
        mPreviewView = SurfaceView(context)
        mPreviewView.holder.addCallback(mSurfaceViewListener)
        mAutoFitTextureView = AutoFitTextureView(context)
        mAutoFitTextureView.surfaceTextureListener = mSurfaceTextureListener
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        screenHeight = Utils.getScreenHeight(context)
        screenWidth = Utils.getScreenWidth(context)
        screenRotation = Utils.getScreenRotation(context)
        mStartRequested = false
        mSurfaceAvailable = false
        mPreviewView = SurfaceView(context)
        mPreviewView.holder.addCallback(mSurfaceViewListener)
        mAutoFitTextureView = AutoFitTextureView(context)
        mAutoFitTextureView.surfaceTextureListener = mSurfaceTextureListener
    }


    /**
     * A different source, including null, stops the previous one first; the same source again
     * skips stop and only renews the request and callback.
     */
    fun start(cameraSource: CameraSource?, callback: Callback<Float>?, hiddenCamera: Boolean) {
        try {
            if (cameraSource !== mCameraSource) {
                stop()
            }
            mCameraSource = cameraSource

            if (mCameraSource == null) {
                return
            }
            mStartRequested = true

            if (!viewAdded) {
                addView(mAutoFitTextureView)
                viewAdded = true
            }

            cameraStartedCallback = callback
            startIfReady()
        } catch (e: IOException) {
            Log.e(TAG, e, "Could not start camera source.")
        }
    }

    fun stop() {
        // Clearing the request keeps a later surface or layout callback from starting the camera
        // again.
        mStartRequested = false
        // Stopped on the start executor, so a start still queued there is stopped after it runs.
        mCameraSource?.let { cameraSource -> executor.execute { cameraSource.stop() } }
    }

    @Throws(IOException::class)
    private fun startIfReady() {
        // The request flag is cleared before submitting, so further layout or surface callbacks do
        // not queue a second start.
        if (mStartRequested && mSurfaceAvailable) {
            try {
                mCameraSource?.let { cameraSource ->
                    mStartRequested = false
                    executor.execute {
                        try {
                            cameraSource.start(mAutoFitTextureView)
                        } catch (e: IOException) {
                            Log.e(TAG, e)
                        } catch (e: SecurityException) {
                            Log.d(TAG, e, "SECURITY EXCEPTION: ")
                        }
                        // Read even after a caught start exception, so sizing and the callback run
                        // either way, on the executor thread.
                        bestPreviewSize = cameraSource.bestPicSize
                        updateTextureViewSize()
                    }

                }
            } catch (e: SecurityException) {
                Log.d(TAG, e, "SECURITY EXCEPTION: ")
            }

        }
    }

    /**
     * Kalkuliert die Größe der TextureView des Scanners basierend
     * auf den bestPreviewSize Einmessungen.
     */
    private fun updateTextureViewSize() {


        var width = 0
        var height = 0

        // Phone example: a 1920x1080 size gives ratio 1.7778; with screenWidth 1080 the height is
        // 607 in landscape, but portrait overwrites it with 1080 × 1.7778 = 1920.
        bestPreviewSize?.let { size ->
            val ratio: Float = size.width.toFloat() / size.height.toFloat()

            if (SlitteApp.isTablet) {
                width = context.resources.getDimension(R.dimen.qrscanner_width_tablet).toInt()
                height = (width.toFloat() * ratio).toInt()

                // Tablet landscape widens to twice the height minus the width: a 600 dimen with
                // ratio 1.5 gives height 900 and width 1200.
                if (screenRotation != Surface.ROTATION_0 && screenRotation != Surface.ROTATION_180) {
                    width = height - width + height
                }
            } else {
                // Bei Smartphones nutzt der Scanner immer die gesamte Bildschirmbreite
                width = screenWidth
                height = (width.toFloat() / ratio).toInt()
                if (screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180) {
                    height = (screenWidth.toFloat() * ratio).toInt()
                }
            }

            val finalWidth = width
            val finalHeight = height

            // Child layout must run on the main thread because this method is called from the
            // executor task.
            Handler(Looper.getMainLooper()).post {
                val childCount = childCount
                if (childCount > 0) {
                    for (i in 0 until childCount) {
                        val child = getChildAt(i)
                        child.layout(0, 0, finalWidth, finalHeight)
                    }
                }
            }
            // The callback gets width divided by height of the picture size, on the main thread.
            cameraStartedCallback?.let { callback ->
                Handler(Looper.getMainLooper()).post {
                    callback.callback(ratio)
                }
            }
        }
    }

    /**
     * Until a start task has set bestPreviewSize, children are fitted into a box scaled by the
     * screen aspect ratio and the camera preview width, defaulting to 720.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (bestPreviewSize != null) return
        var previewWidth = 720 // width

        mCameraSource?.let { cameraSource ->
            cameraSource.previewSize?.let { size ->
                previewWidth = size.width
            }
        }

        // Scale the preview width to the screen's aspect ratio
        val scaledWidth = screenWidth * previewWidth / screenHeight
        val width: Int
        val height: Int
        width = right - left
        height = bottom - top
        // With a 1080x1920 view and the numbers above this is 1920, which fits, so the box is
        // 1080x1920.
        val possibleHeight = (width.toFloat() / scaledWidth * previewWidth).toInt()

        val boxWidth: Int
        val boxHeight: Int
        // With a 1600-high view instead, 1920 is too tall, so the box becomes 900x1600.
        if (possibleHeight > height) {
            boxWidth = (height.toFloat() / previewWidth * scaledWidth).toInt()
            boxHeight = height
        } else {
            boxWidth = width
            boxHeight = possibleHeight
        }
        val childCount = childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                child.layout(0, 0, boxWidth, boxHeight)
            }
        }
        // Each layout pass retries the start, so a request made before layout proceeds here once a
        // surface exists.
        try {
            startIfReady()

        } catch (e: IOException) {
            Log.e(TAG, e, "Could not start camera source.")
        }
    }

    private val mSurfaceViewListener: SurfaceHolder.Callback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(surface: SurfaceHolder) {
            Log.d(TAG, "surfaceCreated")
            mSurfaceAvailable = true
            try {
                startIfReady()
            } catch (e: IOException) {
                Log.e(TAG, e, "Could not start camera source.")
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        // Clearing the flag makes startIfReady wait for a new surface before starting again.
        override fun surfaceDestroyed(surface: SurfaceHolder) {
            mSurfaceAvailable = false
        }
    }

    private val mSurfaceTextureListener: TextureView.SurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        // This listener belongs to the child that start() adds, so its texture becoming available
        // is what lets startIfReady proceed.
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            mSurfaceAvailable = true
            try {
                startIfReady()
            } catch (e: IOException) {
                Log.e(TAG, e, "Could not start camera source.")
            }
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            mSurfaceAvailable = false
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    companion object {
        private const val TAG = "CameraSourcePreview"
    }


}
