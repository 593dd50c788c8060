package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.bluetooth.BluetoothManager as SystemBluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.renrivo.javaLogger.Log
import unnamed.Blescan

/** Collects the BLE devices around the phone for a short scan. */
class BleManager(private val activity: Activity) {
    /** Scans for [SCAN_MS] and hands each device seen (once, last signal) to [callback]; null when no scan can run. */
    fun scanAllBleDevices(callback: (List<Blescan.NearbyDevice?>?) -> Unit) {
        val scanner = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? SystemBluetoothManager)
            ?.adapter?.bluetoothLeScanner
        if (scanner == null) {
            callback(null)
            return
        }
        val seen = LinkedHashMap<String, Blescan.NearbyDevice>()
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                seen[result.device.address] = Blescan.NearbyDevice.newBuilder().setAddress(result.device.address)
                    .setName(result.scanRecord?.deviceName ?: "").setRssi(result.rssi).build()
            }
        }
        try {
            scanner.startScan(scanCallback)
        } catch (e: SecurityException) {
            Log.w(TAG, e, "BLE scan not allowed")
            callback(null)
            return
        }
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                scanner.stopScan(scanCallback)
            } catch (e: SecurityException) {
                Log.w(TAG, e, "BLE scan not stopped")
            }
            callback(ArrayList(seen.values))
        }, SCAN_MS)
    }

    companion object {
        private const val TAG = "BleManager"
        const val SCAN_MS = 3000L
    }
}
