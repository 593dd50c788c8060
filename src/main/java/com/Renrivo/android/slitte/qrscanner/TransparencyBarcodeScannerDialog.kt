package com.Renrivo.android.slitte.qrscanner

/**
 * The see-through barcode scanner behind the page; the sliding scanner stays closed while its camera runs.
 */
class TransparencyBarcodeScannerDialog {
    var isCameraStarted = false

    /** Whether a stopped preview is to start again when the page that had it shows again. */
    private var stashed = false

    fun stopCameraPreview() {
        isCameraStarted = false
    }

    /** Remembers (true) or forgets (false) the stopped preview for [restartStashedPreview]. */
    fun stashCameraPreview(stash: Boolean) {
        stashed = stash
    }

    fun restartStashedPreview() {
        if (stashed) isCameraStarted = true
        stashed = false
    }

    companion object {
        @JvmStatic
        var instance: TransparencyBarcodeScannerDialog? = null
    }
}
