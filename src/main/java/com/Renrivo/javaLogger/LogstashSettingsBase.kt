/*
 * Holds the settings for a logger that ships to a server, plus an abstract fluent builder that
 * checks and assembles them. Callers subclass Builder<T> with T as that subclass and chain
 * setters, each of which stores one value and returns the builder as T. They then call build().
 * build() checks the required names and, when file buffering is on, verifies the buffer directory
 * by writing a file. It then composes the user agent and a Basic authorization header, using the
 * subclass's toBase64, and passes every value to the constructor. Fields marked @JsonIgnore are
 * skipped by Jackson, which picks up the string getters below as properties instead.
 */
package com.renrivo.javaLogger

import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID

class LogstashSettingsBase constructor(
        @JsonIgnore val serverUri: URI,
        authHeader: String,
        val appName: String,
        val appVersion: String?,
        val sysVersion: String?,
        val teamName: String,
        val machineName: String?,
        val identifier: String?,
        val locationId: Int?,
        val defaultTag: String,
        val minLogLevel: Int,
        val maxBufferTime: Int,
        val maxBufferSize: Int,
        val maxQueueSize: Int,
        val compression: Boolean,
        val chatty: Boolean,
        val disableInitLog: Boolean,
        val fileBuffer: Boolean,
        @JsonIgnore val fileBufferLocation: File?,
        @JsonIgnore val contextUid: UUID?,
        val logApiVersionName: String?,
        val logApiVersionCode: Int?,
        val logApiUid: String?,
        val userAgent: String?,
        val setUserAgentField: Boolean
) {
    /**
     * Holds the complete "Basic ..." header produced by Builder.build(), and is kept out of
     * Jackson output.
     */
    @JsonIgnore
    val authorizationHeader: String = authHeader

    /**
     * Returns null when no context UUID was set on the builder.
     */
    fun getCtxGuid(): String?
    {
        return contextUid?.toString()
    }

    fun getServerUrl():String
    {
        return serverUri.toString()
    }

    fun getFileBufferDir():String?
    {
        // absolutePath resolves a relative location against the process working directory, so the
        // result depends on where the program was started.
        return fileBufferLocation?.absolutePath
    }

    /**
     * T must be the concrete subclass, because getChildInstance casts this to T without a check.
     * The constructor declares URISyntaxException only because the default serverUri is parsed
     * from a literal.
     */
    abstract class Builder<T> @Throws(URISyntaxException::class) constructor() {
        private var contextUid: UUID? = null
        private var disableInitLog: Boolean = false
        private var chatty: Boolean = false
        private var serverUri: URI = URI("https://logs.example")
        /**
         * These placeholder credentials go into the authorization header unchanged unless setUser
         * and setPassword overwrite them.
         */
        private var user: String = "YOUR_LOG_USER"
        private var password: String = "YOUR_LOG_PASSWORD"
        protected var appVersion: String? = null
        protected var identifier: String? = null
        private var locationId: Int? = null
        /**
         * appName and teamName are lateinit, so calling build() before their setters throws
         * UninitializedPropertyAccessException instead of the IllegalStateException for an empty
         * value.
         */
        protected lateinit var appName: String
        private lateinit var teamName: String
        private var defaultTag: String = "App"
        protected var machineName: String? = null
        /**
         * Null means the level was never set, and build() turns it into -1.
         */
        private var minLogLevel: Int? = null
        private var maxBufferTime: Int = 300
        private var maxBufferSize: Int = 1024 * 1024
        private var maxQueueSize: Int = 2500
        private var compression: Boolean = true
        protected var fileBuffer: Boolean = true
        private var fileBufferLocation: File? = null
        private var logApiVersionName: String? = null
        private var logApiVersionCode: Int? = null
        private var logApiUid: String? = null
        private var userAgent: String? = null
        private var appendUserAgentField: Boolean = false
        protected var sysVersion: String? = null

        open fun setContextUid(contextUid: UUID): T {
            this.contextUid = contextUid
            return getChildInstance()
        }

        fun setDisableInitLog(disableInitLog: Boolean): T {
            this.disableInitLog = disableInitLog
            return getChildInstance()
        }
        fun setChatty(chatty: Boolean): T {
            this.chatty = chatty
            return getChildInstance()
        }

        /**
         * Parsing happens before anything is stored, so a malformed string throws and leaves the
         * current serverUri unchanged.
         */
        @Throws(URISyntaxException::class)
        fun setServerUri(serverUri: String): T {
            return this.setServerUri(URI(serverUri))
        }

        fun setServerUri(serverUri: URI): T {
            this.serverUri = serverUri
            return getChildInstance()
        }

        fun setUser(user: String): T {
            this.user = user
            return getChildInstance()
        }

        fun setPassword(password: String): T {
            this.password = password
            return getChildInstance()
        }

        fun setAppVersion(appVersion: String): T {
            this.appVersion = appVersion
            return getChildInstance()
        }

        fun setSysVersion(sysVersion: String): T {
            this.sysVersion = sysVersion
            return getChildInstance()
        }

        fun setIdentifier(identifier: String): T {
            this.identifier = identifier
            return getChildInstance()
        }

        fun setLocationId(locationId: Int): T {
            this.locationId = locationId
            return getChildInstance()
        }

        fun setAppName(appName: String): T {
            this.appName = appName
            return getChildInstance()
        }

        fun setTeamName(teamName: String): T {
            this.teamName = teamName
            return getChildInstance()
        }

        fun setDefaultTag(defaultTag: String): T {
            this.defaultTag = defaultTag
            return getChildInstance()
        }

        fun setMachineName(machineName: String): T {
            this.machineName = machineName
            return getChildInstance()
        }

        fun setMinLogLevel(minLogLevel: Int): T {
            this.minLogLevel = rangeLogLevel(minLogLevel)
            return getChildInstance()
        }

        /**
         * The bounds given to range are 10 and 1024 * 225 = 230400, while the field defaults to
         * 300.
         */
        fun setMaxBufferTime(maxBufferTime: Int): T {
            this.maxBufferTime = range(
                    maxBufferTime,
                    10,
                    1024 * 225
            )
            return getChildInstance()
        }

        /**
         * The bounds are 1024 and 1024 * 1024 * 10 = 10485760, while the field defaults to 1024 *
         * 1024 = 1048576.
         */
        fun setMaxBufferSize(maxBufferSize: Int): T {
            this.maxBufferSize = range(
                    maxBufferSize,
                    1024,
                    1024 * 1024 * 10
            )
            return getChildInstance()
        }

        /**
         * The bounds are 1000 and 10000, while the field defaults to 2500.
         */
        fun setMaxQueueSize(maxQueueSize: Int): T {
            this.maxQueueSize = range(
                    maxQueueSize,
                    1000,
                    10000
            )
            return getChildInstance()
        }

        fun setCompression(compression: Boolean): T {
            this.compression = compression
            return getChildInstance()
        }

        fun setFileBuffer(fileBuffer: Boolean): T {
            this.fileBuffer = fileBuffer
            return getChildInstance()
        }

        fun setFileBufferLocation(fileBufferLocation: File): T {
            this.fileBufferLocation = fileBufferLocation
            return getChildInstance()
        }

        /**
         * This setter and the three after it are protected, so only subclasses can fill in the log
         * API identity and the caller-supplied user agent.
         */
        protected fun setLogApiVersionName(versionName: String): T {
            this.logApiVersionName = versionName
            return getChildInstance()
        }

        protected fun setLogApiVersionCode(versionCode: Int): T {
            this.logApiVersionCode = versionCode
            return getChildInstance()
        }

        protected fun setLogApiUid(logApiUid: String): T {
            this.logApiUid = logApiUid
            return getChildInstance()
        }

        protected fun setUserAgent(userAgent: String): T {
            this.userAgent = userAgent
            return getChildInstance()
        }

        /**
         * This value reaches the settings as setUserAgentField.
         */
        fun appendUserAgentField(append: Boolean): T {
            this.appendUserAgentField = append
            return getChildInstance()
        }

        /**
         * Builds the HTTP Basic form. For example, user "a" and password "b" give "a:b", which a
         * standard Base64 toBase64 turns into "Basic YTpi".
         */
        private fun getBasicAuthBase64(user: String, pw: String): String {
            val userColonPassword = "$user:$pw"

            return "Basic ${toBase64(userColonPassword)}"
        }

        @Throws(IOException::class)
        open fun build(): LogstashSettingsBase {
            // Only an empty string is caught here, and whitespace-only names pass.
            if (appName.isEmpty()) {
                throw IllegalStateException("Field `appName` has to be set.")
            }

            if (teamName.isEmpty()) {
                throw IllegalStateException("Field `teamName` has to be set.")
            }

            // fileBuffer defaults to true, so fileBufferLocation is required unless buffering is
            // switched off.
            if (fileBuffer) {
                val directory = fileBufferLocation
                        ?: throw IllegalStateException("Field `fileBufferLocation` has to be set.")

                // mkdirs also creates missing parent directories. It returns false on any failure,
                // which is reported here as a FileSystemException.
                if (!directory.exists()) {
                    if (!directory.mkdirs()) {
                        throw FileSystemException(directory,
                                null,
                                "Can't create missing directory, write access granted?")
                    }
                }

                // This check runs after the existence step, so a path that already exists as a
                // regular file skips mkdirs and is rejected here.
                if (directory.isFile) {
                    throw IllegalArgumentException("Field `fileBufferLocation` has to be a directory.")
                }

                // Write and remove a temporary file to verify write access to the buffer directory
                val timeStamp = System.currentTimeMillis()
                // The name carries the current millisecond. If a file with that name already
                // exists, it is reused and then overwritten and deleted below.
                val file = File(directory, "test-$timeStamp")

                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        throw FileSystemException(directory,
                                null,
                                "Can't create test file, write access granted?")
                    }
                }

                // When appVersion is null, string templating writes "null". The text only serves
                // to test writing.
                val content = "$appName - $appVersion\n"
                file.writeText(content)
                // The result of delete() is ignored, so a leftover test file does not make build()
                // fail.
                file.delete()
            }

            // implementationVersion comes from the jar manifest and is null when that entry is
            // absent, which yields "JavaLogger/null".
            val libraryUserAgent =
                    "JavaLogger/" + javaClass.getPackage().implementationVersion
            // The caller's agent is appended only when it is non-null and non-empty. For example,
            // "MyApp/1.0" becomes "JavaLogger/<version>; MyApp/1.0".
            val userAgent = if (this.userAgent?.isEmpty() == false) {
                "$libraryUserAgent; ${this.userAgent}"
            } else {
                libraryUserAgent
            }

            val base64 = getBasicAuthBase64(user, password)

            // Passes the builder's current values, so later setter calls do not change a settings
            // object that was already built. An unset minLogLevel arrives as -1.
            return LogstashSettingsBase(
                    serverUri,
                    base64,
                    appName,
                    appVersion,
                    sysVersion,
                    teamName,
                    machineName,
                    identifier,
                    locationId,
                    defaultTag,
                    minLogLevel ?: -1,
                    maxBufferTime,
                    maxBufferSize,
                    maxQueueSize,
                    compression,
                    chatty,
                    disableInitLog,
                    fileBuffer,
                    fileBufferLocation,
                    contextUid,
                    logApiVersionName,
                    logApiVersionCode,
                    logApiUid,
                    userAgent,
                    appendUserAgentField
            )
        }

        /**
         * The cast is unchecked. If T is not the real subclass, the ClassCastException appears
         * where the caller uses the returned value.
         */
        @Suppress("UNCHECKED_CAST")
        private fun getChildInstance(): T {
            return this as T
        }

        /**
         * Subclasses supply the encoding, and the only caller is getBasicAuthBase64 when it builds
         * the authorization header.
         */
        abstract fun toBase64(data: String): String
    }
}
