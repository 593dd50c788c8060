package com.Renrivo.android.slitte.unity

import com.renrivo.javaLogger.Log
import com.renrivo.javaLogger.LogBundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityLogExtensionTest {

    @Test
    fun unityLogLineIsLoggedAtItsLevel() {
        val seen = mutableListOf<LogBundle>()
        Log.attach(object : Log.LogInstance() {
            override fun log(bundle: LogBundle) { seen.add(bundle) }
        })
        Log.unityLog("Unity", """{"logLevel":"LOG_WARNING","message":"model missing","logData":"{\"id\":1}"}""")
        Log.unityLog("Unity", """{"logLevel":"LOG_SILLY","message":"frame","logData":""}""")
        Log.unityLog("Unity", """{"logLevel":"LOG_UNKNOWN","message":"dropped","logData":""}""")
        Log.unityLog("Unity", "not json {")

        assertEquals(listOf(Log.WARN, Log.VERBOSE, Log.ERROR), seen.map { it.level })
        assertEquals("model missing", seen[0].message)
        assertEquals("{\"id\":1}", seen[0].data!!["data"])
        assertEquals("not json {", seen[2].data!!["message"])
    }
}
