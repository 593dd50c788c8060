/*
 * Downloads a QR image for a name, saves it to a fixed image path and stores the name in
 * preferences, so a later call for the same name can skip the download. savePseudoQRWithUserName
 * starts the download asynchronously and posts OnUserImageChanged when the request ends.
 * deletePseudoQR removes the file and clears the stored name. encodeURIComponent prepares the name
 * for the query string.
 */
package com.Renrivo.android.slitte.qrgenerator

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.network.events.OnUserImageChanged
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.events.EventBus
import com.renrivo.javaLogger.Log
import java.io.BufferedInputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * QRGeneratorHelper class
 * Provides a helping methods for QRGenerator funktions
 */
class QRGeneratorHelper {
    companion object {
        private val TAG = QRGeneratorHelper::class.java.simpleName
        private const val QR_GENERATOR_BASE_URL = "https://qrcode.api.example/qrCodeGenerator/png"
        /**
         * Preference key holding the name of the image last saved successfully.
         */
        private const val PREFERENCE_PSEUDO_QR_NAME = "PREFERENCE_PSEUDO_QR_NAME"

        /**
         * Downloads pseudo QR code image for given name and saves it to app path
         *
         * @param name name for QR code
         */
        fun savePseudoQRWithUserName(name: String) {
            try {
                // deletePseudoQR builds the same path, so the image type and file name must stay
                // in step there.
                val file = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png")

                // The download is skipped only when both the file and a matching stored name
                // exist. After deletePseudoQR stores null, this check fails and the image is
                // downloaded again.
                if (FileManager.existsFile(file) && Preferences.getPreference(SlitteApp.appContext, PREFERENCE_PSEUDO_QR_NAME, null) == name) {
                    return
                }

                val client = OkHttpClient.Builder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(1, TimeUnit.MINUTES)
                        .build()

                // For the name "Ann Lee", the query ends with text=Ann%20Lee.
                var url = "$QR_GENERATOR_BASE_URL?color=005EB8&pseudo=1&width=120&height=120&text=${encodeURIComponent(name)}"
                val request = Request.Builder()
                        .url(ServerSetting.url(url))
                        .build()

                // enqueue returns at once, so this method returns before the file is written. The
                // callbacks run later, off the caller's thread.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, ex: IOException) {
                        try {
                            // A failed request posts the same event as a finished one, so
                            // listeners hear about every request that reaches either callback.
                            EventBus.getInstance().post(OnUserImageChanged(true, true))
                        } catch (e: Exception) {
                            ex.printStackTrace()
                            Log.e(TAG, e, "onFailure exception")
                        }
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // With no body, this returns before closing the response or posting
                            // the event.
                            val downloadInputStream = response.body?.byteStream() ?: return

                            // The name is stored only after a successful status and save. A failed
                            // save leaves the old name in place, so the next call retries.
                            if (response.isSuccessful && FileManager.saveFile(file, BufferedInputStream(downloadInputStream))) {
                                Preferences.setPreference(SlitteApp.appContext, PREFERENCE_PSEUDO_QR_NAME, name)
                            }
                            response.close()
                            EventBus.getInstance().post(OnUserImageChanged(true, true))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e(TAG, e, "onResponse exception")
                        }

                    }
                })
            } catch (e: Exception) {
                // This catches errors thrown while the request is being set up. Errors inside the
                // callbacks are caught in those callbacks.
                e.printStackTrace()
                Log.e(TAG, e, "savePseudoQRWithUserName exception")
            }

        }

        fun deletePseudoQR() {
            val file = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png") ?: return

            FileManager.deleteFile(file)
            Preferences.setPreference(SlitteApp.appContext, PREFERENCE_PSEUDO_QR_NAME, null)
        }

        /**
         * Encodes string uri component
         *
         * @param value value to encode
         *
         * @return encoded value
         */
        fun encodeURIComponent(value: String?): String {
            // A null or empty value yields "" and skips encoding.
            if (value.isNullOrEmpty()) {
                return ""
            }

            var encoded: String
            try {
                // URLEncoder uses form encoding. For example, "it's (a) test!" becomes
                // "it%27s+%28a%29+test%21", and the replacements below turn it into
                // "it's%20(a)%20test!".
                encoded = URLEncoder.encode(value, "UTF-8")
                // A literal plus sign in the input is already %2B, so only plus signs that stand
                // for spaces are changed here.
                encoded = encoded.replace(Regex("\\+"), "%20")
                encoded = encoded.replace(Regex("%21"), "!")
                encoded = encoded.replace(Regex("%27"), "'")
                encoded = encoded.replace(Regex("%28"), "(")
                encoded = encoded.replace(Regex("%29"), ")")
                encoded = encoded.replace(Regex("%7E"), "~")
            } catch (e: UnsupportedEncodingException) {
                // If UTF-8 is unsupported, the raw value is returned unencoded.
                encoded = value
            }

            return encoded
        }
    }
}
