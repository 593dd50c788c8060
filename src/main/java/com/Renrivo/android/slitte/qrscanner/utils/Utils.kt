package com.Renrivo.android.slitte.qrscanner.utils

import android.content.Context
import android.view.WindowManager

/** Screen facts the scanner views size themselves by. */
object Utils {
    @JvmStatic
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** One of Surface.ROTATION_0/90/180/270. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getScreenRotation(context: Context): Int =
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
}
