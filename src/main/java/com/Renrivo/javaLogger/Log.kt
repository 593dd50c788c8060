package com.renrivo.javaLogger

import com.renrivo.loggerInterface.LogData
import java.util.concurrent.CopyOnWriteArrayList

/** One log entry as the facade hands it to each attached [Log.LogInstance]; levels are android.util.Log's. */
data class LogBundle(
    val level: Int,
    val timeStamp: Long,
    val tag: String?,
    val message: String?,
    val throwable: Throwable?,
    val data: LogData?
)

/**
 * The app's log facade: every entry goes to logcat and to each attached instance (e.g. [LogstashLog]) that
 * finds its level loggable.
 */
object Log {
    const val VERBOSE = android.util.Log.VERBOSE
    const val DEBUG = android.util.Log.DEBUG
    const val INFO = android.util.Log.INFO
    const val WARN = android.util.Log.WARN
    const val ERROR = android.util.Log.ERROR

    @JvmStatic
    var minLogLevel = VERBOSE

    private val instances = CopyOnWriteArrayList<LogInstance>()

    /** A log target; the interface calls of loggerInterface.LogInstance end in [log] when the level is loggable. */
    abstract class LogInstance : com.renrivo.loggerInterface.LogInstance {
        open fun log(bundle: LogBundle) {}
        open fun isLoggable(level: Int) = level >= minLogLevel
        open fun flush() {}
        open fun close() {}

        internal fun write(level: Int, tag: String?, throwable: Throwable?, message: String?, data: LogData?) {
            if (isLoggable(level)) log(LogBundle(level, System.currentTimeMillis(), tag, message, throwable, data))
        }

        override fun d(section: String?, message: String?) = write(DEBUG, section, null, message, null)
        override fun d(section: String?, message: String?, data: LogData?) = write(DEBUG, section, null, message, data)
        override fun i(section: String?, message: String?) = write(INFO, section, null, message, null)
        override fun i(section: String?, message: String?, data: LogData?) = write(INFO, section, null, message, data)
        override fun w(section: String?, message: String?) = write(WARN, section, null, message, null)
        override fun w(section: String?, message: String?, data: LogData?) = write(WARN, section, null, message, data)
        override fun w(section: String?, throwable: Throwable?, message: String?) = write(WARN, section, throwable, message, null)
        override fun w(section: String?, throwable: Throwable?, message: String?, data: LogData?) = write(WARN, section, throwable, message, data)
        override fun e(section: String?, message: String?) = write(ERROR, section, null, message, null)
        override fun e(section: String?, message: String?, data: LogData?) = write(ERROR, section, null, message, data)
        override fun e(section: String?, throwable: Throwable?, message: String?) = write(ERROR, section, throwable, message, null)
        override fun e(section: String?, throwable: Throwable?, message: String?, data: LogData?) = write(ERROR, section, throwable, message, data)
    }

    private val facade = object : LogInstance() {
        override fun isLoggable(level: Int) = true
        override fun log(bundle: LogBundle) = dispatch(bundle)
        override fun flush() = this@Log.flush()
    }

    @JvmStatic
    fun attach(instance: LogInstance) {
        instances.addIfAbsent(instance)
    }

    /** The facade itself as a LogInstance, for libraries that take one. */
    @JvmStatic
    fun asLogInstance(): LogInstance = facade

    @JvmStatic
    fun flush() = instances.forEach { it.flush() }

    private fun dispatch(bundle: LogBundle) {
        if (bundle.level >= minLogLevel) {
            val text = bundle.message.orEmpty() + if (bundle.data.isNullOrEmpty()) "" else " ${bundle.data}"
            android.util.Log.println(bundle.level, bundle.tag ?: "Log", text +
                    (bundle.throwable?.let { "\n" + android.util.Log.getStackTraceString(it) } ?: ""))
        }
        instances.forEach { if (it.isLoggable(bundle.level)) it.log(bundle) }
    }

    private fun write(level: Int, tag: String?, throwable: Throwable?, message: String?, data: LogData?) =
        dispatch(LogBundle(level, System.currentTimeMillis(), tag, message, throwable, data))

    @JvmStatic @JvmOverloads
    fun v(tag: String?, message: String?, data: LogData? = null) = write(VERBOSE, tag, null, message, data)
    @JvmStatic @JvmOverloads
    fun v(tag: String?, throwable: Throwable?, message: String?, data: LogData? = null) = write(VERBOSE, tag, throwable, message, data)
    @JvmStatic @JvmOverloads
    fun d(tag: String?, message: String?, data: LogData? = null) = write(DEBUG, tag, null, message, data)
    @JvmStatic @JvmOverloads
    fun d(tag: String?, throwable: Throwable?, message: String?, data: LogData? = null) = write(DEBUG, tag, throwable, message, data)
    @JvmStatic @JvmOverloads
    fun i(tag: String?, message: String?, data: LogData? = null) = write(INFO, tag, null, message, data)
    @JvmStatic @JvmOverloads
    fun i(tag: String?, throwable: Throwable?, message: String?, data: LogData? = null) = write(INFO, tag, throwable, message, data)
    @JvmStatic @JvmOverloads
    fun w(tag: String?, message: String?, data: LogData? = null) = write(WARN, tag, null, message, data)
    @JvmStatic @JvmOverloads
    fun w(tag: String?, throwable: Throwable?, message: String?, data: LogData? = null) = write(WARN, tag, throwable, message, data)
    @JvmStatic @JvmOverloads
    fun e(tag: String?, message: String?, data: LogData? = null) = write(ERROR, tag, null, message, data)
    @JvmStatic @JvmOverloads
    fun e(tag: String?, throwable: Throwable?, message: String? = null, data: LogData? = null) = write(ERROR, tag, throwable, message, data)
}
