package com.Renrivo.android.slitte.qrscanner

/**
 * A code as the code API describes it (read with Gson); [responseCode] and [description] are set by the app.
 */
class ChaynsCode {
    var type: Int = 0
    var code: String? = null
    var siteId: String? = null
    /** The tapp a tapp code opens. */
    var tappId: Int = 0
    var personId: String? = null
    var locationInfo: LocationInfo? = null
    var dialogIframeConfig: String? = null
    var dialogIframeUrl: String? = null
    var unityModel: String? = null
    val messageBefore: String? = null
    var description: String? = null
    var forceWeb: Boolean = false
    var requestUrl: String? = null
    var requestBody: String? = null
    var responseCode: Int = 0
    var messageSuccess: String? = null
    var messageFailure: String? = null
    private var name: String? = null

    fun getName(): String? = name

    class LocationInfo {
        var locationName: String? = null
        var siteId: String? = null
    }
}

/** The reply of a code's POST request: what the app does next. */
class ChaynsCCActionResponse {
    var chaynsccAction: Action? = null

    class Action {
        var locationInfo: LocationInfo? = null
        var tappId: Int = 0
        var urlParameter: String? = null
        var dialogIFrameConfig: String? = null
        var dialog: String? = null
        var url: String? = null
    }

    class LocationInfo {
        var siteId: String? = null
        var locationName: String? = null
        var color: String? = null
        var colorMode: Int = 0
    }
}
