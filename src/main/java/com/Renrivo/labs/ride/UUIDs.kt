/*
 * Holds the fixed UUIDs for the ride BLE advertisements, services and characteristics, plus the
 * unlock characteristic on the ride server service. Some are parsed from literal strings. The rest
 * are derived by Generate.generateUUID from one fixed namespace UUID and a dotted name string. All
 * are computed once, when the object is first accessed.
 */
package com.renrivo.labs.ride

import com.renrivo.utilities.helper.Generate

import java.util.UUID

object UUIDs {
    private const val nameSpace = "414A9DAE-B033-11E8-AAEE-14B31F0E3D75"
    /**
     * Must stay declared above every Generate.generateUUID property. Kotlin runs object
     * initializers in declaration order, so moving it lower would pass an uninitialized value to
     * those calls.
     */
    private val nameSpaceUuid: UUID = UUID.fromString(nameSpace)

    private const val bleClientCharacteristicConfig = "00002902-0000-1000-8000-00805f9b34fb"
    val BleClientCharacteristicConfigUUID: UUID = UUID.fromString(bleClientCharacteristicConfig)

    val BleRideAdvMelex378: UUID = Generate.generateUUID(nameSpaceUuid, "com.renrivo.ride.adv.melex_378")
    val BleRideAdvMelex378Bat: UUID = Generate.generateUUID(nameSpaceUuid, "com.renrivo.ride.adv.melex_378_bat")

    val BleRideSvcTelemetry: UUID = Generate.generateUUID(nameSpaceUuid, "com.renrivo.ride.svc.telemetry")
    val BleRideChrSpeed: UUID = Generate.generateUUID(nameSpaceUuid, "com.renrivo.ride.chr.speed")
    val BleRideChrOdo: UUID = Generate.generateUUID(nameSpaceUuid, "com.renrivo.ride.chr.odo")
    val BleRideChrIndicators: UUID = Generate.generateUUID(nameSpaceUuid, "com.renrivo.ride.chr.indicators")
    val BleRideChrPower: UUID = Generate.generateUUID(nameSpaceUuid, "com.renrivo.ride.chr.pwr_ctrl")
    val BleRideChrDrive: UUID = Generate.generateUUID(nameSpaceUuid, "com.renrivo.ride.chr.drv_ctrl")
    val BleRideChrAux: UUID = Generate.generateUUID(nameSpaceUuid, "com.renrivo.ride.chr.aux_ctrl")
    val BleRideChrBatVoltage: UUID = Generate.generateUUID(nameSpaceUuid, "com.renrivo.ride.chr.bat_volt")

    /**
     * Parsed directly from the standard full-length form, so unlike the generated values they do
     * not depend on the namespace.
     */
    val BleBatteryService: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    val BleBatteryChrPercentage: UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb")

    /**
     * A literal value rather than a generated one, while its unlock characteristic is generated
     * from the namespace.
     */
    val BleRideServerService: UUID = UUID.fromString("d98e645c-da38-43cd-a4dc-606e0536d185")
    val BleRideChrUnlock: UUID = Generate.generateUUID(nameSpaceUuid, "com.renrivo.ride.chr.unlock")
}
