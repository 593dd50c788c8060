package com.Renrivo.android.slitte.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The site's radio: asked with ACTION_RADIO_INFO, it reads what the stream plays (its ICY
 * metadata: the stream title, else the station name) and hands it to the pages waiting for
 * RADIO_INFO_CHANGED (status 0; status 2 with the reason when the stream can't be read).
 */
class AudioStreamService : Service() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val streamUrl = Preferences.getPreference(this, PREF_STREAM_URL, null) ?: SettingsManager.getINSTANCE(this).streamURL
        if (intent?.action == ACTION_RADIO_INFO && streamUrl != null) {
            Thread {
                val value = try {
                    GetRadioInfoCall.GetRadioInfoRetValue(readInfo(streamUrl), 0, null)
                } catch (e: Exception) {
                    GetRadioInfoCall.GetRadioInfoRetValue(null, 2, e.toString())
                }
                handler.post {
                    SlitteActivity.instance?.fireWebViewCallback(ChaynsWebViewCallback.RADIO_INFO_CHANGED, value)
                    SingletonServiceManager.setAudioStreamService(false)
                    stopSelf(startId)
                }
            }.start()
        } else {
            SingletonServiceManager.setAudioStreamService(false)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_RADIO_INFO = "com.Renrivo.android.slitte.RADIO_INFO"
        const val PREF_STREAM_URL = "PREF_PLAYBACK_CONTROL_STREAMURL"

        /** The title in the stream's first metadata block, else the station's name. */
        fun readInfo(streamUrl: String): String? {
            val connection = URL(streamUrl).openConnection() as HttpURLConnection
            connection.setRequestProperty("Icy-MetaData", "1")
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            try {
                val name = connection.getHeaderField("icy-name")
                val metaInt = connection.getHeaderField("icy-metaint")?.toIntOrNull() ?: return name
                val input = connection.inputStream
                skipFully(input, metaInt.toLong())
                val length = input.read() * 16
                if (length <= 0) return name
                val meta = ByteArray(length)
                var read = 0
                while (read < length) {
                    val n = input.read(meta, read, length - read)
                    if (n < 0) break
                    read += n
                }
                val title = Regex("StreamTitle='(.*?)';").find(String(meta, 0, read, Charsets.UTF_8))?.groupValues?.get(1)
                return if (title.isNullOrEmpty()) name else title
            } finally {
                connection.disconnect()
            }
        }

        private fun skipFully(input: InputStream, count: Long) {
            var left = count
            while (left > 0) {
                val skipped = input.skip(left)
                if (skipped <= 0) {
                    if (input.read() < 0) return
                    left--
                } else {
                    left -= skipped
                }
            }
        }
    }
}
