package com.Renrivo.android.slitte.ar

/**
 * Top-level and internal, so the whole module shares this tag.
 */
internal val TAG = ImageTrackingFragment::class.java.simpleName
private const val INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT"
private const val QR_SCANNING_FRAME_INTERVAL = 10
private const val GLB_EXTENSION = ".glb"
