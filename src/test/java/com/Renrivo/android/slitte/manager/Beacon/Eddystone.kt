package com.Renrivo.android.slitte.manager.Beacon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult

/** An Eddystone-UID advertisement of namespace 00..09 and the given instance byte. */
internal fun beacon(instance: Int): ScanResult {
    val frame = byteArrayOf(0, -18) + ByteArray(15) { it.toByte() } + instance.toByte()
    val record = byteArrayOf(2, 1, 6, 3, 3, 0xAA.toByte(), 0xFE.toByte(), (frame.size + 3).toByte(), 0x16,
        0xAA.toByte(), 0xFE.toByte()) + frame
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:%02X".format(instance))
    return ScanResult(device, ScanRecord.parseFromBytes(record), -59, 0)
}

/** The beacon id of that advertisement: namespace and instance in hex. */
internal fun beaconId(instance: Int) = (0 until 15).joinToString("") { "%02x".format(it) } + "%02x".format(instance)
