package com.Renrivo.android.slitte.qrscanner

import okhttp3.Call
import okhttp3.Response
import java.io.IOException

/** An OkHttp callback whose reply handler needs only the response, which is closed after it. */
abstract class HttpCallback : okhttp3.Callback {
    abstract fun onResponse(response: Response)

    override fun onResponse(call: Call, response: Response) = response.use { onResponse(it) }
}

/** Hands a code lookup's outcome on to [cb]. */
class CheckCodeCallback(private val cb: HttpCallback) : HttpCallback() {
    override fun onResponse(response: Response) = cb.onResponse(response)

    override fun onFailure(call: Call, e: IOException) = cb.onFailure(call, e)
}
