package com.Renrivo.android.chayns.calls.action.general

import android.text.TextUtils
import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class ShowUnityModelCall : BaseChaynsCall() {
    /**
     * Defines which models should be rendered.
     */
    var models: List<Model>? = null
        private set

    /**
     * Defines where the product should be rendered.
     * For GPS coordinates this call has to contain a `gpsPosition`.
     */
    var positionType: Int? = null
        private set

    /**
     * Contains all information about the positioning of the model for the different position-types
     */
    var gpsPosition: GPSPosition? = null
        private set
    var imageTracking: ImageTracking? = null
        private set

    /**
     * Debug flag passed on to the chayns-app, `false` is the default.
     */
    var useDebug = false
        private set

    /**
     * Lets you configure how the chayns-endPoint should respond to user-interactions.
     */
    val gestureSettings = GestureSettings(
            enableRotation = false,
            enableDrag = false,
            enableSwipe = false,
            swipeSettings = null
    )

    /**
     * Validation runs even when the handler or its `callInterface` is null, so bad input still
     * throws while nothing gets called.
     */
    override fun call(_requestHandler: BaseCallsInterface?) {
        execute { modelUrl, positionType, positionValue, useDebug, gestureSettings ->
            _requestHandler?.callInterface?.showUnityModel(modelUrl, positionType, positionValue, useDebug, gestureSettings)
        }
    }

    /**
     * Use this to be able to test the conditions of this call without triggering any
     * interfaces.
     *
     * @throws IllegalArgumentException if any of the rules isn't passed
     */
    fun execute(action: (List<Model>, positionType: Int, positionValue: PositionValue, useDebug: Boolean, gestureSettings: GestureSettings) -> Unit) {
        // Copied to a local because a mutable property can't be smart-cast. `isNullOrEmpty` then
        // lets `safeModels` be used as non-null.
        val safeModels = models
        if (safeModels.isNullOrEmpty()) {
            throw IllegalArgumentException("models may not be null or empty")
        }

        // A single model with an empty `modelUrl` rejects the whole call.
        safeModels.forEach { model ->
            if (TextUtils.isEmpty(model.modelUrl)) {
                throw IllegalArgumentException("Every model has to contain a valid modelUrl")
            }
        }

        // Same local copy, so the `when` below works on a non-null Int.
        val safePositionType = positionType
                ?: throw IllegalArgumentException("PositionType may not be null")

        // Check for gps call to contain a position
        if (safePositionType == PositionType.STATIC_GPS && gpsPosition == null) {
            throw IllegalArgumentException("You need to pass a value for `gpsPosition`")
        }

        // Only the two PositionType constants are accepted. Any other Int throws here.
        val safePositionValue: PositionValue = when (safePositionType) {
            PositionType.STATIC_GPS -> gpsPosition!!
            PositionType.IMAGE_TRACKING -> imageTracking
                ?: throw IllegalArgumentException("You need to pass a value for `imageTracking`")
            else -> throw IllegalArgumentException("PositionType does not exist.")
        }

        action.invoke(safeModels, safePositionType, safePositionValue, useDebug, gestureSettings)
    }

    class PositionType {
        companion object {
            const val STATIC_GPS = 1
            const val IMAGE_TRACKING = 2
        }
    }

    data class Model(
            val modelUrl: String
    )

    data class GPSPosition(
            val latitude: Double,
            val longitude: Double,
            val rotation: Int
    ) : PositionValue() {
        init {
            // Both ranges are inclusive, so 90.0 passes and 90.5 throws. NaN is in neither range
            // and throws too.
            if (latitude !in -90.0..90.0) throw IllegalArgumentException("Latitude needs to be in -90..90")
            if (longitude !in -180.0..180.0) throw IllegalArgumentException("Longitude needs to be in -180..180")
        }
    }

    data class ImageTracking(
            val rotation: Int,
            val scale: Int = 0
    ) : PositionValue()

    /**
     * This class helps by filling up possible endpoint-related objects.
     * You should never implement this by hand.
     */
    open class PositionValue

    data class GestureSettings(
            val enableRotation: Boolean,
            val enableDrag: Boolean,
            val enableSwipe: Boolean,
            val swipeSettings: SwipeSettings?
    )

    data class SwipeSettings(
            val animationDuration: Float,
            val translateDistance: Float
    )
}
