package com.Renrivo.android.slitte.qrscanner

import android.app.Activity
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.slitte.SlitteActivity
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.renrivo.javaLogger.Log

/**
 * Reads the codes in each camera frame (and in a picked photo) and hands the first one to the sliding
 * scanner's barcodeScannerCallback, which de-duplicates and handles it. A code that fills less than a quarter
 * of the frame's width asks once for a zoom ratio that would bring it to that size.
 */
class QrCodeAnalyzer(
    private val zoomCallback: (Float) -> Unit,
    codeType: QRScanCall.CodeType?,
    codeFormats: IntArray?
) : ImageAnalysis.Analyzer {

    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().run {
            when {
                codeFormats != null && codeFormats.isNotEmpty() ->
                    setBarcodeFormats(codeFormats[0], *codeFormats.copyOfRange(1, codeFormats.size))
                codeType == QRScanCall.CodeType.QR -> setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                else -> setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            }
        }.build()
    )

    private var zoomSuggested = false

    override fun analyze(image: ImageProxy) {
        val mediaImage = image.image
        if (mediaImage == null) {
            image.close()
            return
        }
        val frame = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
        handle(frame, scanner.process(frame), null).addOnCompleteListener { image.close() }
    }

    fun processImageFile(imageFile: InputImage, activity: Activity) {
        handle(imageFile, scanner.process(imageFile), activity)
    }

    private fun handle(image: InputImage, task: Task<List<Barcode>>, activity: Activity?): Task<List<Barcode>> {
        val onSuccess = { barcodes: List<Barcode> ->
            barcodes.firstOrNull { !it.rawValue.isNullOrEmpty() }?.let { barcode ->
                suggestZoom(image, barcode)
                SlitteActivity.instance?.slidingQRScannerLayout?.qrScannerDialog
                    ?.barcodeScannerCallback?.callback(barcode.rawValue)
            }
            Unit
        }
        val onFailure = { e: Exception -> Log.e(TAG, e, "Barcode scan failed") }
        if (activity != null) {
            task.addOnSuccessListener(activity) { onSuccess(it) }.addOnFailureListener(activity) { onFailure(it) }
        } else {
            task.addOnSuccessListener { onSuccess(it) }.addOnFailureListener { onFailure(it) }
        }
        return task
    }

    private fun suggestZoom(image: InputImage, barcode: Barcode) {
        val box = barcode.boundingBox ?: return
        if (zoomSuggested || box.width() <= 0 || box.width() * 4 >= image.width) return
        zoomSuggested = true
        zoomCallback((image.width / 4f / box.width()).coerceIn(MIN_ZOOM, MAX_ZOOM))
    }

    companion object {
        private const val TAG = "QrCodeAnalyzer"
        private const val MIN_ZOOM = 1.5f
        private const val MAX_ZOOM = 10f
    }
}
