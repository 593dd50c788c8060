/*
 * Holds the model files, placement, debug flag and gesture settings used to show a Unity AR model.
 */
package com.Renrivo.android.slitte.unity

import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall
import java.io.File
import java.util.UUID

/**
 * Because uniqueId defaults to a new random UUID, two instances built with the same other values
 * are not equal, while copy() keeps the existing id.
 */
data class UnityArDTO(var models: List<File>,
                      val positionType: Int,
                      val positionValue: ShowUnityModelCall.PositionValue,
                      val useDebug: Boolean = false,
                      val gestureSettings: ShowUnityModelCall.GestureSettings,
                      val uniqueId : UUID = UUID.randomUUID())
