package com.renrivo.loggerInterface

/** Extra fields of one log entry: a map whose add(key, value) chains. */
open class LogData : HashMap<String, Any?>() {
    open fun add(key: String, value: Any?): LogData {
        put(key, value)
        return this
    }
}

/** LogData that also carries the person the entry is about (the logger's special key person_id). */
class LogstashData : LogData() {
    val personId: String?
        get() = get("person_id") as String?

    /** Chains like add(): `LogstashData().setPersonId(id).add(...)`. */
    fun setPersonId(value: String?): LogstashData {
        put("person_id", value)
        return this
    }

    /** The logger's special key custom_text. */
    fun setCustomText(value: String?): LogstashData {
        put("custom_text", value)
        return this
    }
}

/** What a library logs through; the app hands it com.renrivo.javaLogger.Log.asLogInstance(). */
interface LogInstance {
    fun d(section: String?, message: String?)
    fun d(section: String?, message: String?, data: LogData?)
    fun i(section: String?, message: String?)
    fun i(section: String?, message: String?, data: LogData?)
    fun w(section: String?, message: String?)
    fun w(section: String?, message: String?, data: LogData?)
    fun w(section: String?, throwable: Throwable?, message: String?)
    fun w(section: String?, throwable: Throwable?, message: String?, data: LogData?)
    fun e(section: String?, message: String?)
    fun e(section: String?, message: String?, data: LogData?)
    fun e(section: String?, throwable: Throwable?, message: String?)
    fun e(section: String?, throwable: Throwable?, message: String?, data: LogData?)
}
