package com.Renrivo.android.slitte.qrscanner

/**
 * The see-through barcode scanner behind the page; the sliding scanner stays closed while its camera runs.
 */
class TransparencyBarcodeScannerDialog {
    var isCameraStarted = false

    companion object {
        @JvmStatic
        var instance: TransparencyBarcodeScannerDialog? = null
    }
}
