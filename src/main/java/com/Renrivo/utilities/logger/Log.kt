package com.renrivo.utilities.logger

/** The app's log facade under the name CameraSourcePreview imports. */
typealias Log = com.renrivo.javaLogger.Log
