/*
 * Translates a web call for controlling smart plugs into a device-control command and streams its
 * progress back to the caller. mokoPlugControl validates the booking, the booking URL and the
 * requested options, then builds a DeviceBooking through getModuleBooking and an action list
 * through getDeviceActions. It hands both to the shared device control instance. Each progress
 * event is mapped to a result type, filled with per-device readings from parseDeviceData and
 * passed to the same callback, so one call can produce several callbacks. Every validation failure
 * or exception is reported through returnErrorCallback as a result that carries only an exception.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall.MokoPlugBooking
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall.MokoPlugControlResult
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall.MokoPlugControlResult.CountdownInformation
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall.MokoPlugControlResult.MokoPlugException
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall.MokoPlugControlResult.MokoPlugInfo
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.manager.LoginManager
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.mokoplug.MokoPlugState.MokoplugData

class ChaynsMokoPlugFactory(private val bleDevicesFactory: ChaynsBleDevicesFactory) {
	companion object {
		/**
		 * Calling javaClass on the companion reference gives the companion object's class, so the
		 * tag is that class's name.
		 */
		val TAG: String = ChaynsMokoPlugFactory.javaClass.name
		val moduleType = ModuleType.MokoPlug
		/**
		 * This one settings object is shared by every command built in mokoPlugControl.
		 */
		val moduleCommandSettings = DeviceCommandSettings(15000, 10000, 10000, 15000, 5, BleScanMode.LOW_LATENCY, BleMatchMode.AGGRESSIVE, 5, false)
		val defaultAuthUrl = ""
	}

	/**
	 * Does nothing without a callback. The checks run in order: mac/name conflict, control
	 * instance, booking URL, booking, then actions. The first failure reports an error and returns
	 * before any command runs; after that, the callback fires once per mapped progress event.
	 */
	fun mokoPlugControl(callback: Callback<MokoPlugControlResult>?, booking: MokoPlugBooking?, validateBookingUrl: String?, setSwitchState: Boolean?, setSwitchStateAfterBoot: Int?, countdownTime: Int?, getPowerConsumption: Boolean, disconnect: Boolean) {
		if(callback == null)
			return
		try {
			// Setting both is rejected; setting neither selects a multi-device search later on.
			if(!StaticMethods.isNullOrEmpty(booking?.deviceMac) && !StaticMethods.isNullOrEmpty(booking?.deviceName)) {
				returnErrorCallback(callback, ProgressErrorType.INVALID_PARAMETER, "either 'deviceMac' or 'deviceName' must be set, NOT both.")
				return
			}
			// Without a device control instance an error is reported and the call returns.
			val deviceControlApp = bleDevicesFactory.deviceControlAppInstance ?: run {
				returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION, "device control instance is not available.")
				return
			}
			var authUrl = defaultAuthUrl
			if(validateBookingUrl != null && validateBookingUrl.isNotEmpty()) {
				val regex = "^https:\\/\\/[^\\/?#@]+\\.booking\\.example\\/.+"
				if(!Regex(regex).matches(validateBookingUrl)) {
					returnErrorCallback(callback, ProgressErrorType.INVALID_PARAMETER, "'validateBookingUrl' is invalid")
					return
				}
				authUrl = validateBookingUrl
			}
			// This is written on every call, so the module never keeps the URL from an earlier
			// call.
			deviceControlApp.getModule(ModuleType.MokoPlug).settings.validateBookingUrl = authUrl

			val multiDeviceSearch = isMultiDeviceSearch(booking?.deviceMac, booking?.deviceName)
			val deviceBooking = getModuleBooking(multiDeviceSearch, booking)
			if(deviceBooking == null) {
				returnErrorCallback(callback, ProgressErrorType.INVALID_PARAMETER, "invalid booking parameter.")
				return
			}
			val deviceActions = getDeviceActions(multiDeviceSearch, setSwitchState, setSwitchStateAfterBoot, countdownTime, getPowerConsumption, disconnect)
			if(deviceActions.isEmpty()) {
				returnErrorCallback(callback, ProgressErrorType.INVALID_PARAMETER, "no valid action.")
				return
			}
			val deviceCommand = DeviceCommand(moduleType, deviceBooking, moduleCommandSettings, deviceActions)
			// Progress arrives through this lambda; exceptions thrown in it are caught by the
			// inner handler, not the outer one.
			deviceControlApp.executeCommand(deviceCommand) { progress: DeviceProgress? ->
				if(progress == null)
					// A null progress is ignored without any callback.
					return@executeCommand
				try {
					Log.d(TAG, "executeCommand, progressType: ${progress.progressType}")
					// Progress types not listed here end the lambda silently, so the caller only
					// sees these six stages.
					val progressType = when (progress.progressType) {
						ProgressType.ON_SCAN_STARTED -> MokoPlugControlResult.ProgressType.SEARCHING
						ProgressType.ON_DEVICE_FOUND -> MokoPlugControlResult.ProgressType.FOUND
						ProgressType.ON_CONNECTING -> MokoPlugControlResult.ProgressType.CONNECTING
						ProgressType.ON_CONNECTION_READY -> MokoPlugControlResult.ProgressType.CONNECTED
						ProgressType.ON_COMMAND_FINISHED -> MokoPlugControlResult.ProgressType.COMMAND_FINISHED
						ProgressType.ON_COMMAND_ERROR -> MokoPlugControlResult.ProgressType.ERROR
						else -> return@executeCommand
					}
					val result = MokoPlugControlResult()
					// A multi-device search reports every scan result. A single-device command
					// reports only the progress device, which may be null and is then skipped
					// below.
					val devices: MutableList<Device?> = if(multiDeviceSearch) progress.scanResult else ArrayList(listOf(progress.device))
					val mokoPlugInfos = ArrayList<MokoPlugInfo>()

					for(device in devices) {
						device?.let { foundDevice ->
							val deviceData = parseDeviceData(foundDevice)
							deviceData?.let { parsedDeviceData ->
								parsedDeviceData.bleConnected = (foundDevice.connectionState != null && foundDevice.connectionState == DeviceConnectionState.CONNECTION_READY)
								mokoPlugInfos.add(parsedDeviceData)
							}
						}
					}
					if(progressType == MokoPlugControlResult.ProgressType.ERROR) {
						val deviceException = progress.deviceException
						if(deviceException != null) {
							// Without a message, the exception type's name is used as the text.
							val exception = MokoPlugException(deviceException.exceptionType.numVal, deviceException.message ?: deviceException.exceptionType.toString())
							result.exception = exception
						}
					}
					result.mokoPlugInfos = mokoPlugInfos
					result.progressType = progressType
					// Devices and progress type are set on every mapped event, including ERROR
					// events that have no device exception.
					callback.callback(result)
				} catch(e: Exception) {
					returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION, "exception in chaynsCall progress update: ${e.message}")
				}
			}
		} catch(e: Exception) {
			returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION, "exception in chaynsCall: ${e.message}")
		}
	}

	/**
	 * With no booking, only a multi-device search goes ahead, using a placeholder booking with id
	 * "1" and timestamps 1 and 2. Both branches read the current login token and throw if
	 * LoginManager has no instance; mokoPlugControl's outer catch reports that as
	 * UNHANDLED_EXCEPTION.
	 */
	private fun getModuleBooking(isMultiSearch: Boolean, booking: MokoPlugBooking?): DeviceBooking? {
		return if(booking == null) {
			if(isMultiSearch) DeviceBooking("1", null, null, LoginManager.instance!!.currentToken, 1, 2) else return null
		} else {
			DeviceBooking(booking.id, booking.deviceMac, booking.deviceName, LoginManager.instance!!.currentToken, booking.beginTimestampMs, booking.endTimestampMs)
		}
	}

	/**
	 * A multi-device search gets a single action: 0, or 2 with disconnect. Otherwise actions are
	 * appended in a fixed order. For example, setSwitchState=true, countdownTime=60,
	 * disconnect=true and the rest null/false gives 100/1, 301/60, 100/-1, 203/-1, 2/1.
	 */
	private fun getDeviceActions(isMultiSearch: Boolean, setSwitchState: Boolean?, setSwitchStateAfterBoot: Int?, countdownTime: Int?, getPowerConsumption: Boolean, disconnect: Boolean): Array<DeviceAction> {
		if(isMultiSearch) {
			return if(!disconnect) {
				arrayOf(DeviceAction(0, null as String?))
			} else {
				arrayOf(DeviceAction(2, null as String?))
			}
		}
		val deviceActions = ArrayList<DeviceAction>()

		// action 100 with value 1/0 switches the plug on/off, with -1 it reads the switch state
		if(setSwitchState != null) deviceActions.add(DeviceAction(100, if(setSwitchState == true) 1 else 0))
		// Negative countdown times are dropped rather than rejected.
		if(countdownTime != null && countdownTime >= 0) deviceActions.add(DeviceAction(301, countdownTime))
		if(setSwitchStateAfterBoot != null) deviceActions.add(DeviceAction(103, setSwitchStateAfterBoot))
		if(getPowerConsumption) deviceActions.add(DeviceAction(200, -1))
		// These two reads are added to every single-device command, whatever options were passed.
		deviceActions.add(DeviceAction(100, -1))
		deviceActions.add(DeviceAction(203, -1))
		if(disconnect) deviceActions.add(DeviceAction(2, 1))
		if(deviceActions.isEmpty()) deviceActions.add(DeviceAction(1, 1))
		return deviceActions.toTypedArray()
	}

	private fun isMultiDeviceSearch(mac: String?, name: String?) = StaticMethods.isNullOrEmpty(mac) && StaticMethods.isNullOrEmpty(name)

	/**
	 * The result carries only the exception; no progress type or device list is set.
	 */
	private fun returnErrorCallback(callback: Callback<MokoPlugControlResult>, exception: MokoPlugException) {
		val result = MokoPlugControlResult()
		result.exception = exception
		callback.callback(result)
	}

	private fun returnErrorCallback(callback: Callback<MokoPlugControlResult>, type: ProgressErrorType, message: String) {
		returnErrorCallback(callback, MokoPlugException(type.numVal, message))
	}

	private fun parseDeviceData(device: Device?): MokoPlugInfo? {
		if(device == null) return null
		return MokoPlugInfo().apply {
			name = device.name
			mac = device.mac
			// Assumes plug data; any other data type throws ClassCastException, which the progress
			// lambda's catch turns into an UNHANDLED_EXCEPTION callback.
			val data = device.data as MokoplugData
			consumption = data.power
			current = data.current
			voltage = data.voltage
			overloadState = data.overloadState
			switchState = data.switchState
			countdown = CountdownInformation()
			countdown.enabled = data.countdownActivated
			countdown.value = data.countdownValueSet
			countdown.remaining = data.countdownRemainingTimeS
			// Left unset when the device reports no power-on state.
			data.powerOnSwitchState?.let { value -> switchStateAfterBoot = value.toInt() }
		}
	}
}
