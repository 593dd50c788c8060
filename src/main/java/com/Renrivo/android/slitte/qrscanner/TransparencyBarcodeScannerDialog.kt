package com.Renrivo.android.slitte.qrscanner

import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteActivity
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

/**
 * The see-through barcode scanner behind the page: the camera preview lies under the screen's content and each
 * new code it reads goes to the page's callback; the sliding scanner stays closed while its camera runs. A
 * stashed preview (left for another view) starts again with the same settings. The camera is chosen by its facing
 * (front or back); the page's camera ids and inverted colours are not used.
 */
class TransparencyBarcodeScannerDialog {
    var isCameraStarted = false
        private set
    private var previewView: PreviewView? = null
    private var lastStart: (() -> Unit)? = null
    private var stashed: (() -> Unit)? = null
    private var scanner: BarcodeScanner? = null
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    fun startCameraPreview(activity: SlitteActivity, callback: Callback<TransparencyBarcodeScanResponse>,
                           filter: QRScanCall.CodeType?, cameraIds: IntArray?, invertColors: Boolean,
                           frontCamera: Boolean, restarted: Boolean) {
        lastStart = { startCameraPreview(activity, callback, filter, cameraIds, invertColors, frontCamera, true) }
        activity.closeSlidingQRScanner()
        val preview = PreviewView(activity)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(preview, 0)
        previewView = preview
        val scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder()
            .setBarcodeFormats(if (filter == QRScanCall.CodeType.QR) Barcode.FORMAT_QR_CODE else Barcode.FORMAT_ALL_FORMATS).build())
        this.scanner = scanner
        var lastCode: String? = null
        val analyzer = ImageAnalysis.Analyzer { image ->
            val frame = image.image?.let { InputImage.fromMediaImage(it, image.imageInfo.rotationDegrees) }
            if (frame == null) image.close()
            else scanner.process(frame).addOnSuccessListener { codes ->
                val code = codes.firstOrNull { !it.rawValue.isNullOrEmpty() } ?: return@addOnSuccessListener
                if (code.rawValue == lastCode) return@addOnSuccessListener
                lastCode = code.rawValue
                callback.callback(TransparencyBarcodeScanResponse(code.rawValue, if (code.format == Barcode.FORMAT_QR_CODE) "QR_CODE" else "BARCODE"))
            }.addOnCompleteListener { image.close() }
        }
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener({
            val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analysis.setAnalyzer(analysisExecutor, analyzer)
            val camera = if (frontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            val previewCase = Preview.Builder().build().apply { setSurfaceProvider(preview.surfaceProvider) }
            if (previewView === preview) future.get().bindToLifecycle(activity, camera, previewCase, analysis)
        }, ContextCompat.getMainExecutor(activity))
        isCameraStarted = true
    }

    fun stopCameraPreview() {
        if (!isCameraStarted) return
        isCameraStarted = false
        previewView?.let { preview ->
            (preview.parent as? ViewGroup)?.removeView(preview)
            ProcessCameraProvider.getInstance(preview.context).get().unbindAll()
        }
        previewView = null
        scanner?.close()
        scanner = null
    }

    /** true keeps the last preview's settings for [restartStashedPreview]; false forgets them. */
    fun stashCameraPreview(stash: Boolean) {
        stashed = if (stash) lastStart else null
    }

    fun restartStashedPreview() {
        val restart = stashed ?: return
        stashed = null
        restart()
    }

    companion object {
        @JvmStatic
        var instance: TransparencyBarcodeScannerDialog? = TransparencyBarcodeScannerDialog()
    }
}
