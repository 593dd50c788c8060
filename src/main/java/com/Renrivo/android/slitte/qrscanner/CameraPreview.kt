package com.Renrivo.android.slitte.qrscanner

import android.app.Activity
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.renrivo.javaLogger.Log

/** The surface a legacy camera draws its preview on, started once the surface exists. */
@Suppress("DEPRECATION")
class CameraPreview(activity: Activity, private val camera: android.hardware.Camera?) : SurfaceView(activity),
    SurfaceHolder.Callback {

    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            camera?.setPreviewDisplay(holder)
            camera?.startPreview()
        } catch (e: Exception) {
            Log.e(TAG, e, "Could not start the camera preview")
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    companion object {
        private const val TAG = "CameraPreview"
    }
}
