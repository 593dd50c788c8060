package com.renrivo.javaLogger

import com.fasterxml.jackson.core.io.JsonStringEncoder
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID

private val emptyUuid = UUID(0, 0)

// Jackson, so the @JsonIgnore of LogstashSettingsBase keeps the authorization header out of a logged settings object.
private val mapper = ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)

/** False for the nil UUID 00000000-0000-0000-0000-000000000000. */
fun UUID.isNotEmpty() = this != emptyUuid

/** The UUID this text names, or the nil UUID when it names none. */
fun String.toUUIDSafe(): UUID = try {
    UUID.fromString(this)
} catch (e: IllegalArgumentException) {
    emptyUuid
}

/** This text escaped for the inside of a JSON string literal. */
fun String.safeJson() = String(JsonStringEncoder.getInstance().quoteAsString(this))

fun getStackTraceString(throwable: Throwable): String =
    StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()

fun Map<String, Any?>.toJson(pretty: Boolean): String =
    (if (pretty) mapper.writerWithDefaultPrettyPrinter() else mapper.writer()).writeValueAsString(this)

internal fun range(value: Int, min: Int, max: Int) = value.coerceIn(min, max)

/** Keeps a level within android.util.Log's VERBOSE (2) .. ASSERT (7), the levels LogstashLog names. */
internal fun rangeLogLevel(level: Int) = range(level, Log.VERBOSE, android.util.Log.ASSERT)
