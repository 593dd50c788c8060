package com.Renrivo.android.extensions

/** A data URL carrying base64 content, e.g. "data:image/png;base64,iVBOR…". */
fun String?.isBase64Url(): Boolean = this != null && startsWith("data:") && contains(";base64,")
