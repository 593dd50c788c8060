/*
 * Loads the OpenCV native library and reports LOADED or ERROR to a callback. load first tries the
 * bundled library with initDebug; if that fails it falls back to asynchronous loading, whose
 * result arrives in mLoaderCallback.
 */
package com.renrivo.documentscanner.data

import android.content.Context
import com.renrivo.documentscanner.data.OpenCvStatus.ERROR
import com.renrivo.documentscanner.data.OpenCvStatus.LOADED
import java.lang.ref.WeakReference
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface

class OpenCVLoader(context: Context) {

    /**
     * Held weakly so the loader does not keep the context alive; once it is gone, load does
     * nothing and returns null.
     */
    private val reference = WeakReference(context)
    private var onLoad: ((OpenCvStatus) -> Unit)? = null

    private val mLoaderCallback: BaseLoaderCallback =
        object : BaseLoaderCallback(context.applicationContext) {
            override fun onManagerConnected(status: Int) {
                when (status) {
                    LoaderCallbackInterface.SUCCESS -> onLoad?.invoke(LOADED)
                    else -> {
                        super.onManagerConnected(status)
                        onLoad?.invoke(ERROR)
                    }
                }
            }
        }

    fun load(callback: (OpenCvStatus) -> Unit): Any? {
        val context = reference.get() ?: return null

        // Must be set before either branch, because the success path invokes the callback
        // synchronously.
        onLoad = callback
        return when {
            !org.opencv.android.OpenCVLoader.initDebug() ->
                org.opencv.android.OpenCVLoader.initAsync(
                    "4.3.0",
                    context.applicationContext,
                    mLoaderCallback
                )
            else -> mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

}
