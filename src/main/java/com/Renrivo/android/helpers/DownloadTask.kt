package com.Renrivo.android.helpers

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.util.ServerSetting
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Downloads one URL to a file on a background thread. The pre-download callback runs on the
 * caller's thread; progress (percent) and the result run on the main thread. The result is null
 * on success, else the error message.
 */
class DownloadTask(context: Context) {
    private var onInterceptDownload: (() -> Boolean)? = null
    private var onPreDownload: Callback<Any?>? = null
    private var onUpdateDownload: Callback<Int>? = null
    private var onPostDownload: Callback<String>? = null

    /** Returning true skips the download, and the result is reported as a success. */
    fun setOnInterceptDownload(intercept: () -> Boolean) { onInterceptDownload = intercept }

    fun setOnPreDownload(callback: Callback<Any?>) { onPreDownload = callback }

    fun setOnUpdateDownload(callback: Callback<Int>) { onUpdateDownload = callback }

    fun setOnPostDownload(callback: Callback<String>) { onPostDownload = callback }

    fun startDownload(url: String, destination: String) {
        val main = Handler(Looper.getMainLooper())
        if (onInterceptDownload?.invoke() == true) {
            main.post { onPostDownload?.callback(null) }
            return
        }
        onPreDownload?.callback(null)
        Thread {
            val error = try {
                client.newCall(Request.Builder().url(ServerSetting.url(url)).build()).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) {
                        "HTTP ${response.code}"
                    } else {
                        val total = body.contentLength()
                        var done = 0L
                        File(destination).outputStream().use { out ->
                            body.byteStream().use { input ->
                                val buffer = ByteArray(8192)
                                var read = input.read(buffer)
                                while (read >= 0) {
                                    out.write(buffer, 0, read)
                                    done += read
                                    if (total > 0) {
                                        val percent = (done * 100 / total).toInt()
                                        main.post { onUpdateDownload?.callback(percent) }
                                    }
                                    read = input.read(buffer)
                                }
                            }
                        }
                        null
                    }
                }
            } catch (e: Exception) {
                File(destination).delete()
                e.toString()
            }
            main.post { onPostDownload?.callback(error) }
        }.start()
    }

    companion object {
        private val client = OkHttpClient()
    }
}
