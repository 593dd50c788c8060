package com.Renrivo.android.slitte.qrscanner.camerasource

import android.hardware.Camera
import android.util.Size
import com.Renrivo.android.slitte.qrscanner.views.AutoFitTextureView
import java.io.IOException

/**
 * Opens a camera and shows its preview on a texture view. The preview size is the largest the camera offers
 * up to [maxSize]; [bestPicSize] and [previewSize] tell it once started.
 */
@Suppress("DEPRECATION")
class CameraSource @JvmOverloads constructor(
    private val facing: Int = Camera.CameraInfo.CAMERA_FACING_BACK,
    private val maxSize: Size = Size(1920, 1080)
) {
    private var camera: Camera? = null

    var bestPicSize: Size? = null
        private set
    var previewSize: Size? = null
        private set

    @Throws(IOException::class)
    fun start(textureView: AutoFitTextureView) {
        if (camera != null) return
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.CameraInfo().apply { Camera.getCameraInfo(it, this) }.facing == facing
        } ?: throw IOException("no camera facing $facing")
        val cam = Camera.open(id) ?: throw IOException("camera $id did not open")
        try {
            val params = cam.parameters
            val best = params.supportedPreviewSizes
                ?.filter { it.width <= maxSize.width && it.height <= maxSize.height }
                ?.maxByOrNull { it.width * it.height }
            if (best != null) {
                params.setPreviewSize(best.width, best.height)
                cam.parameters = params
                bestPicSize = Size(best.width, best.height)
                previewSize = bestPicSize
            }
            cam.setPreviewTexture(textureView.surfaceTexture)
            cam.startPreview()
            camera = cam
        } catch (e: RuntimeException) {
            cam.release()
            throw IOException("camera $id did not start", e)
        } catch (e: IOException) {
            cam.release()
            throw e
        }
    }

    fun stop() {
        camera?.let {
            it.stopPreview()
            it.release()
        }
        camera = null
    }
}
