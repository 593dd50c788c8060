package com.renrivo.android.utilities.ble

/** The outcome of a [BleManager] request: [onSuccess], or [onError] with a message and its cause. */
interface BleMangerResult {
    fun onSuccess()
    fun onError(message: String, throwable: Throwable)
}
