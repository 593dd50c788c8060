package com.renrivo.documentscanner.data

/**
 * What OpenCVLoader.load reports: the natives are loaded, or they could not be.
 */
enum class OpenCvStatus {
    LOADED,
    ERROR
}
