/*
 * Fills a logging-settings builder with Android device, OS and app details, then hands off to the
 * base builder. The no-argument constructor sets fixed values: the device model as machine name,
 * plus the API uid, version name and version code. The Context constructor runs it first, then
 * adds the OS version, app version, device identifier and a cache-directory file buffer. build()
 * assembles the user agent from the current values before calling the base build.
 */
package com.renrivo.utilities.logger

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.renrivo.javaLogger.LogstashSettingsBase
import com.renrivo.utilities.helper.getAndroidVersionCode
import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import java.util.Base64

class LogstashSettings {

    class Builder : LogstashSettingsBase.Builder<Builder> {
        @Throws(URISyntaxException::class)
        constructor() : super() {
            setMachineName(Build.MODEL)
            setLogApiUid("LOG_API_UID_PLACEHOLDER")
            setLogApiVersionName("2.5.0")
            // The string is parsed with toInt, so it must stay a valid integer or construction
            // throws NumberFormatException.
            setLogApiVersionCode("253".toInt())
        }

        @SuppressLint("HardwareIds")
        @Throws(URISyntaxException::class)
        constructor(context: Context) : this() {
            setOperatingSystemVersion()
            setAppVersion(context)
            setIdentifier(context)
            setFileBufferInCacheDir(context)
        }

        fun setAppVersion(context: Context): Builder {
            try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)

                // longVersionCode exists only from API 28; older devices use the deprecated int
                // versionCode, giving e.g. "1.4 (12)".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setAppVersion("${info.versionName} (${info.longVersionCode})")
                } else {
                    @Suppress("DEPRECATION")
                    setAppVersion("${info.versionName} (${info.versionCode})")
                }
            } catch (e: PackageManager.NameNotFoundException) {
                System.err.println(e.message)
                setAppVersion("not found (0)")
            }
            return this
        }

        fun setOperatingSystemVersion(): Builder {
            setSysVersion("Android ${Build.VERSION.RELEASE} (${getAndroidVersionCode()}) | sdk: ${Build.VERSION.SDK_INT}")
            return this
        }

        // The hardware serial needs READ_PHONE_STATE; without it ANDROID_ID is used instead.
        @SuppressLint("HardwareIds")
        fun setIdentifier(context: Context): Builder {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        setIdentifier(Build.getSerial())
                    } catch (e: SecurityException) {
                        setIdentifier(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                    }
                } else {
                    setIdentifier(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                }
            } else {
                setIdentifier(Build.SERIAL)
            }
            return this
        }

        fun setFileBufferInExternalStorage(directory: String): Builder {
            return setFileBufferLocation(File(Environment.getExternalStorageDirectory(), directory))
        }

        fun setFileBufferInCacheDir(context: Context): Builder {
            // The buffer sits in a fixed "log_cache" folder under the app cache, which the system
            // may clear.
            return setFileBufferLocation(File(context.cacheDir, "log_cache"))
        }

        override fun toBase64(data: String): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Base64.getEncoder().encode(data.toByteArray()).toString(Charsets.UTF_8)
            } else {
                // NO_WRAP keeps this encoder from inserting line breaks, so both branches give
                // single-line output.
                android.util.Base64.encodeToString(data.toByteArray(), android.util.Base64.NO_WRAP)
            }
        }

        @Throws(IOException::class)
        override fun build(): LogstashSettingsBase {
            // With identifier "abc", appName "MyApp" and SDK 33 in release state, the agent
            // becomes "AndroidLogger/2.5.0 (REL; 33) MyApp|abc". A null or empty identifier drops
            // the "|" part.
            val identifierString = if (identifier.isNullOrEmpty()) "" else "|${identifier}"
            setUserAgent("AndroidLogger/2.5.0 (${Build.VERSION.CODENAME}; ${Build.VERSION.SDK_INT}) ${appName}$identifierString")

            return super.build()
        }
    }
}
