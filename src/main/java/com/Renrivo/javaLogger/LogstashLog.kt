/*
 * Turns each log bundle into one JSON object string on its own short-lived thread, queues the
 * bytes, and lets a single-thread scheduler join queued entries into a JSON array and POST it to
 * the configured server. A send pass runs every 10 s, on flush, or after a new entry pushes the
 * byte or entry count past the limits from settings. Failed batches can be written as temporary
 * files, and those files are resent after a later send succeeds. The logging threads and the send
 * pass share the queue, a byte counter and an in-progress counter; the counters change only
 * through synchronized helpers. Each LogThread counts itself as in progress when it is
 * constructed, and the send pass waits briefly for that count to reach zero before it drains the
 * queue.
 */
package com.renrivo.javaLogger

import com.Renrivo.android.slitte.util.ServerSetting
import com.renrivo.loggerInterface.LogData
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

@Suppress("unused")
class LogstashLog(private val settings: LogstashSettingsBase) : Log.LogInstance() {

    /**
     * isSpecialKey sorts one data entry: -1 means the key is not special and goes into the nested
     * "data" field; 0 drops it; 1 writes it as an unquoted top-level value; 2 writes it as a
     * quoted, escaped top-level string. For example, "user_id" with Int 42 gives 1 and is written
     * as ,"user_id":42, but "user_id" with the String "42" gives 0 and is dropped.
     */
    companion object {
        @JvmStatic
        @Suppress("NON_EXHAUSTIVE_WHEN_STATEMENT")
        fun isSpecialKey(key: String, value: Any?) = when (key) {
            "site_id", "remote_ip", "person_id", "tags", "identifier", "custom_text" -> if (value is String && value.isNotEmpty()) 2 else 0
            "line_number", "event_id", "user_id", "location_id" -> if (value is Int) 1 else 0
            "custom_number" -> if (value is Number) 1 else 0
            "ctx_guid", "req_guid" -> when (value) {
                is UUID -> if (value.isNotEmpty()) 2 else 0
                is String -> if (value.toUUIDSafe().isNotEmpty()) 2 else 0
                else -> 0
            }
            else -> -1
        }
    }

    /**
     * Matches the names that saveFile creates, such as tmp_123-45.log or tmp_123-45.gz, so that
     * only this logger's temporary files are picked up for resending.
     */
    private val logFilePattern: Pattern = Pattern.compile("^tmp_([0-9]+)-([0-9]{1,4})\\.((log|gz)+)$")
    /**
     * Shared across logging threads, so getLogTime locks on it while formatting; init sets it to
     * UTC to match the literal Z.
     */
    private val logTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    /**
     * Running byte total of the queued entries: addLog adds to it and the send pass subtracts each
     * batch, with the result clamped at zero.
     */
    private var logBufferSize = 0
    /**
     * Number of LogThreads that have been created but have not finished building and queuing their
     * entry.
     */
    private var logsInProgress = 0 // synchronized variable

    /**
     * Each element is one complete JSON object encoded with Kotlin's default UTF-8 toByteArray.
     */
    private var logQueue = ConcurrentLinkedQueue<ByteArray>()
    /**
     * Time the last batch was built; once it is older than maxBufferTime seconds, the send pass
     * drains the queue.
     */
    private var lastSend = System.currentTimeMillis()
    /**
     * Set by flush() to force the next pass to send no matter how old or large the queue is; the
     * pass clears it again in its finally block.
     */
    private var flush = false

    /**
     * Has one core thread, so send passes, whether periodic or requested by sendLog, run one after
     * another and never overlap.
     */
    protected val scheduler = ScheduledThreadPoolExecutor(1)

    /**
     * One send pass: it waits for pending log threads, drains a snapshot of the queue into a JSON
     * array, starts its upload, and on success resends any temporary files.
     */
    private val sendThreadRunnable: () -> Unit = {
        var time = System.currentTimeMillis()
        var i = 1
        // wait until all log threads finished (max. time: i * time)
        do {
            // The loop always sleeps at least once. It stops after i reaches 51, which allows at
            // most 50 sleeps of 10 ms, about 500 ms, while logs are still in progress.
            i++
            Thread.sleep(10)
        } while (areLogsInProgress() && i <= 50)

        //valid copy of actual log buffer
        var logBufferCopy: ByteArrayOutputStream? = null

        var size = logQueue.size

        if (time - lastSend > settings.maxBufferTime * 1000
            || size > settings.maxQueueSize
            || flush) {
            // Created before the try so the second block can inspect it. If the queue was empty,
            // execute is never called, isRunning is false, and no temporary files are retried in
            // this pass.
            val logSendThread = SendThread()
            try {
                debugPrint("sendTaskRunnable logQueue.size: $size")

                // Only the size counted above is taken. With size 3, three entries are polled and
                // written as [a,b,c]; entries added during the drain wait for a later pass.
                if (size > 0) {
                    // Twice maxBufferSize is only the starting capacity; the stream grows if the
                    // batch is larger.
                    logBufferCopy = ByteArrayOutputStream(settings.maxBufferSize * 2)
                    logBufferCopy.write("[".toByteArray())

                    var isFirst = true
                    while (!logQueue.isEmpty()) {
                        // Another consumer may empty the queue between isEmpty and poll, so a null
                        // result ends the drain.
                        val log = logQueue.poll() ?: break

                        if (isFirst)
                            isFirst = false
                        else logBufferCopy.write(",".toByteArray())

                        logBufferCopy.write(log)
                        size--
                        if (size == 0) break
                    }

                    logBufferCopy.write("]".toByteArray())
                    logBufferCopy.flush()
                    lastSend = System.currentTimeMillis()
                    // The batch length includes the brackets and commas. Entries of 10 and 20
                    // bytes count as 30, but the batch [x,y] is 33 bytes, so the counter goes to
                    // -3 and is clamped to 0.
                    decreaseLogBufferSize(logBufferCopy.size())
                    // A live batch is saved to a file if the send fails, and is saved before
                    // sending when this pass was forced by flush; it is never marked as
                    // compressed.
                    logSendThread.execute(SendTaskConfig(true, flush, false, logBufferCopy.toByteArray()))
                }
            } catch (e: Exception) {
                System.err.println("""
                        logSendTask initialize failed with exception:
                         ${e.printStackTrace()}
                    """.trimIndent())
            } finally {
                // Cleared even when building the batch throws, so a single flush never forces more
                // than one pass.
                flush = false
            }
            try {
                // Temporary files are retried only while this pass's send thread is still alive
                // here and it then reports success within 60 s.
                if (logSendThread.isRunning()) {
                    time = System.currentTimeMillis()
                    debugPrint("logSendThread, isRunning")
                    if (logSendThread.isSuccess(60)) {
                        debugPrint("got logSendTask result ${System.currentTimeMillis() - time}ms")
                        // listFiles returns null when the location is null-based, is not a
                        // directory, or cannot be read; that case and an empty result both skip
                        // the retry loop.
                        val logFileList = settings.fileBufferLocation?.listFiles{ _, s -> logFilePattern.matcher(s).find()}
                        if (logFileList != null && logFileList.isNotEmpty()) {
                            for (logFile in logFileList) {
                                val data = logFile.readBytes()
                                val fileSendTask = SendThread()

                                debugPrint("Sending temporary file: ${logFile.name}")

                                // saveOnFail is false, so a failed resend creates no extra copy
                                // and the original file stays for a later pass. The gzip flag is
                                // taken from the file extension.
                                fileSendTask.execute(SendTaskConfig(false, false, logFile.extension == "gz", data))
                                try {
                                    // A file is deleted only after its resend succeeds within 20
                                    // s; otherwise it is left in place.
                                    if (fileSendTask.isSuccess(20)) {
                                        if (!logFile.delete())
                                            System.err.println("Deleting temporary log file failed: ${logFile.name}")
                                    } else {
                                        System.err.println("Sending temporary log file failed: ${logFile.name}")
                                    }
                                    // Pause between temporary files so that a backlog is not sent
                                    // all at once.
                                    Thread.sleep(250)
                                } catch (e: Exception) {
                                    // Interrupts the send thread if it is still running.
                                    fileSendTask.cancel()
                                    System.err.println("""
                                        fileSendTask execution failed with exception:
                                         ${e.printStackTrace()}
                                    """.trimIndent())
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Stops the batch send thread if it is still alive after an exception in the retry
                // phase.
                logSendThread.cancel()
                System.err.println("""
                        logSendThread execution failed with exception ${System.currentTimeMillis() - time}ms:
                         ${e.printStackTrace()}
                    """.trimIndent())
            }
        }
    }

    init {
        // Removes cancelled tasks from the scheduler's queue straight away.
        scheduler.setRemoveOnCancelPolicy(true)
        logTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
        // Fixed delay means the next pass starts 10 s after the previous one finishes; the first
        // pass starts 10 s after construction.
        scheduler.scheduleWithFixedDelay(sendThreadRunnable, 10, 10, TimeUnit.SECONDS)
        if (!settings.disableInitLog)
            // Level 4 maps to "info". ctx_guid, custom_text and custom_number are special keys and
            // become top-level fields, while "settings" ends up inside the nested data string.
            log(LogBundle(4, System.currentTimeMillis(), "LogstashLog", "logger instance created", null,
                    LogData()
                            .add("settings", settings)
                            .add("ctx_guid", settings.logApiUid)
                            .add("custom_text", settings.logApiVersionName)
                            .add("custom_number", settings.logApiVersionCode)))
    }


    /*
        API implementation
     */
    override fun log(bundle: LogBundle) {
        // Each call builds a new LogThread, whose constructor raises the in-progress count before
        // the thread starts.
        LogThread().execute(bundle)
    }

    /**
     * A minimum level in settings that differs from the global Log.minLogLevel takes priority;
     * otherwise the base class decides.
     */
    override fun isLoggable(level: Int) = if (settings.minLogLevel != Log.minLogLevel) level >= settings.minLogLevel else super.isLoggable(level)

    @Synchronized
    override fun flush() {
        // The flag must be set before the pass is queued so that the pass sends even a small or
        // recent queue.
        flush = true
        sendLog()
    }

    /**
     * The final forced pass is queued before shutdown. By default, shutdown still runs that
     * already submitted task but stops the periodic schedule.
     */
    override fun close() {
        flush()
        scheduler.shutdown()
    }

    /*
        Helper functions
     */
    private fun sendLog() {
        debugPrint("sendLog - flush: $flush - active: ${scheduler.activeCount} - queue: ${scheduler.queue.size} - completed: ${scheduler.completedTaskCount}")
        // The pass is queued behind any pass already running on the single scheduler thread.
        scheduler.execute(sendThreadRunnable)
    }

    @Synchronized
    private fun addLog(content: String): Boolean {
        val log = content.toByteArray()
        logQueue.add(log)
        increaseLogBufferSize(log.size)

        // True tells LogThread to request a send pass. That pass still applies its own time, count
        // and flush test before it drains the queue.
        return logBufferSize >= settings.maxBufferSize || logQueue.size > settings.maxQueueSize
    }

    @Synchronized
    private fun increaseLogsInProgress() {
        logsInProgress++
    }

    @Synchronized
    private fun decreaseLogsInProgress() {
        // Clamped so that an extra decrement never drives the counter below zero.
        if (logsInProgress > 0)
            logsInProgress--
    }

    @Synchronized
    private fun increaseLogBufferSize(size: Int) {
        logBufferSize += size
    }

    @Synchronized
    private fun decreaseLogBufferSize(size: Int) {
        logBufferSize -= size
        // Needed because the subtracted batch length can exceed the counted bytes, as shown in the
        // send pass.
        if (logBufferSize < 0)
            logBufferSize = 0
    }

    @Synchronized
    private fun areLogsInProgress(): Boolean {
        return logsInProgress > 0
    }

    private fun debugPrint(text: String) {
        // Debug output goes to stdout only when chatty is enabled.
        if (settings.chatty)
            println(text)
    }

    /*
       Subclasses
    */

    private class SendTaskConfig(val saveOnFail: Boolean, val saveBeforeSend: Boolean, val isCompressed: Boolean, val data: ByteArray)

    /**
     * Runs one POST on its own raw Thread. The caller then polls it with isRunning and isSuccess,
     * or stops it with cancel.
     */
    private inner class SendThread {

        /**
         * Volatile because the worker thread writes it and the caller reads it after join.
         */
        @Volatile
        private var success = false
        private var thread: Thread? = null

        /**
         * Only the first config is used; any extra configs passed to execute are ignored.
         */
        fun execute(vararg params: SendTaskConfig) {
            thread = Thread(Runnable {
                try {
                    val time = System.currentTimeMillis()
                    debugPrint("SendTask start")
                    val saveOnFail = params[0].saveOnFail
                    val saveBeforeSend = params[0].saveBeforeSend

                    val isCompressed = params[0].isCompressed
                    // A retried .gz file holds gzipped bytes already; they are sent as they are.
                    val data = Pair(isCompressed, params[0].data)

                    var file: File? = null
                    // A forced batch is put on disk before the network call so that it still
                    // exists if the send does not finish; it is deleted after a 200 response.
                    if (saveBeforeSend)
                        file = saveFile(data)
                    try {
                        val url = URL(ServerSetting.url(settings.serverUri.toString()))
                        val urlConnection = url.openConnection() as HttpURLConnection

                        urlConnection.doOutput = true
                        urlConnection.requestMethod = "POST"
                        // Sets the exact Content-Length so the body is streamed instead of
                        // buffered by HttpURLConnection.
                        urlConnection.setFixedLengthStreamingMode(data.second.size)
                        urlConnection.setRequestProperty("User-Agent", settings.userAgent)
                        urlConnection.setRequestProperty("Authorization", settings.authorizationHeader)
                        urlConnection.setRequestProperty("Content-Type", "application/json")

                        if (data.first || isCompressed)
                            urlConnection.setRequestProperty("Content-Encoding", "gzip")
                        urlConnection.connect()
                        try {
                            val os = urlConnection.getOutputStream()
                            os.use { it.write(data.second) }

                            val sendTimeMs = System.currentTimeMillis() - time
                            // Only 200 counts as success; any other status, including other 2xx
                            // codes, takes the failure path.
                            if (urlConnection.responseCode == 200) {
                                debugPrint("LogstashLog send log success - time: $sendTimeMs ms")
                                if (saveBeforeSend && file != null) try {
                                    file.delete()
                                } catch (e: Exception) {
                                    System.err.println("""
                                                    Deleting file buffer failed:
                                                     ${e.printStackTrace()}
                                                """.trimIndent())
                                }
                                debugPrint("SendTask finished (true) - time: ${System.currentTimeMillis() - time}) ms")
                                success = true
                                // Returning here skips the "finished (false)" message below.
                                return@Runnable
                            } else {
                                System.err.println("LogstashLog send log failed - statusCode: ${urlConnection.responseCode} (${urlConnection.responseMessage}) - time: $sendTimeMs ms")
                                // file == null avoids a second copy when the batch was already
                                // saved before sending.
                                // Kept in file, so the catch below does not save the batch a second
                                // time.
                                if (saveOnFail && file == null) {
                                    file = saveFile(data)
                                }
                            }
                        } finally {
                            try {
                                // On an error status, getInputStream throws, so the error stream
                                // is closed instead; the connection is then disconnected in every
                                // case.
                                urlConnection.inputStream.close()
                            } catch (e: Exception) {
                                urlConnection.errorStream?.close()
                            }
                            urlConnection.disconnect()
                        }
                    } catch (e: Exception) {
                        System.err.println("LogstashLog send log failed with exception: \"${e.message}\"")
                        // A connection or write exception also saves the batch unless it is
                        // already on disk.
                        if (saveOnFail && file == null) {
                            saveFile(data)
                        }
                    }
                    debugPrint("SendTask finished (false) - time: ${System.currentTimeMillis() - time}) ms")

                } catch (e: Exception) {
                    e.printStackTrace()
                    System.err.println("LogstashLog unexpected error")
                }
            })
            thread?.start()
        }

        /**
         * Returns null when file buffering is off or writing fails; callers treat null as "not
         * saved".
         */
        private fun saveFile(data: Pair<Boolean, ByteArray>): File? {
            debugPrint("saveFile")
            if (!settings.fileBuffer)
                return null
            return try {
                val time = System.currentTimeMillis()
                // The extension records whether the bytes are compressed, and the retry loop reads
                // it back to set the gzip header.
                val outputFileExt = if (data.first) "gz" else "log"
                val random = Random()
                var outputFile: File
                // createNewFile is atomic and false if the name exists, so a new random suffix
                // from 0 to 1023 is drawn until an unused name is found.
                do {
                    val r = random.nextInt(1024)
                    outputFile = File(settings.fileBufferLocation, "tmp_$time-$r.$outputFileExt")
                } while (!outputFile.createNewFile())

                outputFile.writeBytes(data.second)

                outputFile
            } catch (e: Exception) {
                System.err.println("LogstashLog save file failed with exception: ${e.message}")
                System.err.println(e.message)
                null
            }
        }

        fun isRunning(): Boolean {
            return thread?.isAlive ?: false
        }

        /**
         * Waits up to waitS seconds for the thread to end, then returns the flag. It reports false
         * if the thread is still running or was never started.
         */
        fun isSuccess(waitS: Long): Boolean {
            thread?.join(waitS * 1000)
            return success
        }

        /**
         * Interrupts the thread only while it is alive; errors are printed, not rethrown.
         */
        fun cancel() {
            try {
                if (isRunning())
                    thread?.interrupt()
            } catch (e: Exception) {
                System.err.println("cancel log thread failed")
                System.err.println(e.message)
            }
        }
    }

    /**
     * Builds the JSON object for one bundle on a new thread and queues it through addLog.
     */
    private inner class LogThread {
        private var thread: Thread? = null
        @Volatile
        private var success = false

        init {
            // Counted here rather than inside the thread, so a send pass started before the thread
            // runs still waits for this entry.
            increaseLogsInProgress()
        }

        fun execute(vararg params: LogBundle) {
            try {
                Thread(Runnable {
                    try {
                        // Anything other than exactly one bundle is ignored, though the finally
                        // block still lowers the in-progress count.
                        if (params.size != 1) {
                            success = false
                            return@Runnable
                        }
                        val bundle = params[0]
                        // Starting capacity estimate: 512 bytes base, plus 2048 when there is a
                        // throwable and 1024 when there is a data map.
                        val textLengthExp = if (bundle.throwable == null) 0 else 2048
                        val logDataLength = if (bundle.data == null) 0 else 1024

                        val logBuilder = StringBuilder(textLengthExp + logDataLength + 512)

                        logBuilder.append("""{"@logtime":"${getLogTime(bundle.timeStamp)}"""")

                        logBuilder.append("""
                                    ,"log_type":"${getLogType(bundle.level)}","level":"${getLogLevel(bundle.level)}"
                                """.trimIndent())
                        // A null tag falls back to defaultTag from settings.
                        logBuilder.append(""","section":"${bundle.tag ?: settings.defaultTag}"""")
                        logBuilder.append(
                                """
                                       ,"app_name":"${settings.appName}","app_version":"${settings.appVersion ?: "unknown"}"
                                    """.trimIndent())
                        logBuilder.append(
                                """
                                       ,"team":"${settings.teamName}","machine_name":"${settings.machineName ?: "unknown"}"
                                    """.trimIndent())

                        if(settings.getCtxGuid() != null)
                            logBuilder.append(""", "ctx_guid": "${settings.getCtxGuid()}"""")
                        logBuilder.append(""",${"\"operating_system\":\"${settings.sysVersion}\""}""")
                        // The message is written only when it is non-empty, after passing through
                        // safeJson.
                        if (!bundle.message.isNullOrEmpty()) {
                            logBuilder.append(""",${"\"message\":\"${bundle.message.safeJson()}\""}""")
                        }
                        if (settings.setUserAgentField) {
                            logBuilder.append(""",${"\"user_agent\":\"${settings.userAgent}\""}""")
                        }

                        // The exception details become a nested ex_data object holding message,
                        // stack_trace and type.
                        if (bundle.throwable != null) {
                            logBuilder.append("""
                                        ,"ex_data":{
                                    """.trimIndent())
                            logBuilder.append("""
                                        "message": "${bundle.throwable.message?.safeJson()}",
                                    """.trimIndent())
                            logBuilder.append("""
                                        "stack_trace": "${getStackTraceString(bundle.throwable).safeJson()}",
                                    """.trimIndent())
                            logBuilder.append("""
                                        "type": "${bundle.throwable.javaClass.simpleName}"}
                                    """.trimIndent())
                        }

                        if (bundle.data != null) {

                            // Writes identifier and location_id into the caller's data map when
                            // they are absent, so that isSpecialKey can promote them to top-level
                            // fields.
                            if(!settings.identifier.isNullOrEmpty() && bundle.data["identifier"] == null)
                                bundle.data["identifier"] = settings.identifier

                            if(settings.locationId != null && bundle.data["location_id"] == null)
                                bundle.data["location_id"] = settings.locationId

                            // Collects the non-special entries, which are written afterwards as
                            // one nested field.
                            val logData = HashMap<String, Any?>(bundle.data.size)

                            bundle.data.forEach { (key, value) ->
                                when (isSpecialKey(key, value)) {
                                    -1 -> logData[key] = value
                                    0 -> {}
                                    // Written through toString without quotes, which suits Int and
                                    // other Number values.
                                    1 -> logBuilder.append(""",${"\"$key\":$value"}""")
                                    2 -> logBuilder.append(""",${"\"$key\":\"${value.toString().safeJson()}\""}""")
                                }
                            }

                            if (logData.isNotEmpty())
                                // The map is serialized with toJson and then escaped again, so
                                // "data" holds a JSON string rather than an object.
                                logBuilder.append(""",${"\"data\":\"${logData.toJson(true).safeJson()}\""}""")
                        }
                        else {

                            // Without a data map, identifier and location_id are written directly,
                            // and location_id is always quoted here.
                            if(!settings.identifier.isNullOrEmpty())
                                logBuilder.append(""",${"\"identifier\":\"${settings.identifier}\""}""")

                            if(settings.locationId != null)
                                logBuilder.append(""",${"\"location_id\":\"${settings.locationId}\""}""")
                        }

                        logBuilder.append("}")
                        // success is true only when a limit has been reached, so most entries are
                        // queued without requesting a send pass.
                        success = addLog(logBuilder.toString())
                    } finally {
                        // Runs even if building the entry throws, so the send pass never waits on
                        // an entry that will not arrive.
                        decreaseLogsInProgress()
                        if (success)
                            sendLog()
                    }
                }).start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun getLogTime(ts: Long): String {
            // Locks the shared formatter because several LogThreads may format timestamps at the
            // same time.
            return synchronized(logTimeFormat) { logTimeFormat.format(Date(ts)) }
        }

        /**
         * Level 2 gives trace, 4 info, 5 warning, 6 error and 7 critical; any other value, such as
         * 3, gives debug.
         */
        private fun getLogLevel(level: Int) = when (level) {
            2 -> "trace"
            4 -> "info"
            5 -> "warning"
            6 -> "error"
            7 -> "critical"
            else -> "debug"
        }

        /**
         * Levels 5 to 7 give log_type "error" and every other level gives "base"; for example,
         * level 4 gives log_type base with level info.
         */
        private fun getLogType(level: Int) = if (level in 5..7)
            "error"
        else "base"
    }
}
