package com.renrivo.javaLogger

import com.Renrivo.android.slitte.util.ServerSetting
import com.google.gson.JsonParser
import com.renrivo.loggerInterface.LogstashData
import com.renrivo.utilities.logger.LogstashSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.LoggingHost
import stubs.server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogstashLogTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: StubServer
    private lateinit var logs: LoggingHost

    @Before
    fun startServer() {
        server = StubServer(0).start()
        logs = server.host("logging.example")
        System.setProperty(ServerSetting.PROPERTY, server.base())
    }

    @After
    fun stopServer() {
        System.clearProperty(ServerSetting.PROPERTY)
        server.close()
    }

    // As LoggingManager builds them.
    private fun settings(uri: String, dir: File, initLog: Boolean = false) = LogstashSettings.Builder()
        .setAppName("log_api_test").setTeamName("apps").setDisableInitLog(!initLog).setOperatingSystemVersion()
        .setFileBufferLocation(dir).setServerUri(uri).setPassword("secret").setMinLogLevel(4).setMaxQueueSize(1000).build()

    /** The entries of these tests' loggers, not the app's own (LoggingManager's, attached at the app's start). */
    private fun ours() = logs.entries().filter { it.contains("\"app_name\":\"log_api_test\"") }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test
    fun linesLoggedThroughLogReachTheServerAsJson() {
        // Stays attached (Log has no detach) and open, so a later Log.flush() elsewhere still works.
        Log.attach(LogstashLog(settings("https://logging.example", tmp.newFolder(), initLog = true)))
        Log.d("Test", "below the minimum level")
        Log.e("Test", IllegalStateException("boom"), "said \"hi\"", LogstashData().add("person_id", "p1").add("k", 7))
        Log.flush()
        waitFor { ours().size >= 2 }
        Thread.sleep(300)
        val entries = ours().map { JsonParser.parseString(it).asJsonObject }.associateBy { it["message"].asString }
        assertEquals(setOf("logger instance created", "said \"hi\""), entries.keys)
        val line = entries.getValue("said \"hi\"")
        assertEquals("error", line["level"].asString)
        assertEquals("p1", line["person_id"].asString)
        assertEquals("boom", line["ex_data"].asJsonObject["message"].asString)
        assertEquals(7, JsonParser.parseString(line["data"].asString).asJsonObject["k"].asInt)
        assertTrue(line["operating_system"].asString.startsWith("Android "))
        val settingsJson = entries.getValue("logger instance created")["data"].asString
        assertTrue(settingsJson.contains("log_api_test"))
        assertFalse(settingsJson.contains("Basic "))
    }

    @Test
    fun settingsBuilderRules() {
        val dir = tmp.newFolder()
        assertThrows(UninitializedPropertyAccessException::class.java) { LogstashSettings.Builder().setTeamName("t").build() }
        assertThrows(IllegalStateException::class.java) { LogstashSettings.Builder().setAppName("").setTeamName("t").build() }
        assertThrows(IllegalStateException::class.java) { LogstashSettings.Builder().setAppName("a").setTeamName("").build() }
        assertThrows(IllegalStateException::class.java) { LogstashSettings.Builder().setAppName("a").setTeamName("t").build() }
        assertThrows(IllegalArgumentException::class.java) {
            LogstashSettings.Builder().setAppName("a").setTeamName("t").setFileBufferLocation(tmp.newFile()).build()
        }
        val s = LogstashSettings.Builder().setAppName("a").setTeamName("t").setUser("u").setPassword("p").setIdentifier("id")
            .setFileBufferLocation(File(dir, "new/dir")).setMaxBufferTime(1).setMaxBufferSize(Int.MAX_VALUE)
            .setMaxQueueSize(5).setMinLogLevel(99).build()
        assertTrue(File(dir, "new/dir").isDirectory)
        assertEquals("Basic dTpw", s.authorizationHeader)
        assertEquals(listOf(10, 10 * 1024 * 1024, 1000, 7), listOf(s.maxBufferTime, s.maxBufferSize, s.maxQueueSize, s.minLogLevel))
        assertTrue(s.userAgent!!.endsWith(" a|id"))
        assertTrue(LogstashSettings.Builder().setAppName("a").setTeamName("t").setFileBuffer(false).build().fileBufferLocation == null)
    }

    @Test
    fun failedBatchIsBufferedOnceAndResentAfterASuccess() {
        val dir = tmp.newFolder()
        // More than maxQueueSize (1000) entries are sent at once; the stand-in answers 404 for this host.
        val down = LogstashLog(settings("https://down.example", dir))
        repeat(1001) { down.i("Test", "entry $it") }
        waitFor { dir.list()!!.isNotEmpty() }
        Thread.sleep(500)
        down.close()
        assertEquals(1, dir.list()!!.size)
        assertTrue(ours().isEmpty())

        val up = LogstashLog(settings("https://logging.example", dir))
        up.i("Test", "back")
        up.flush()
        waitFor { dir.list()!!.isEmpty() }
        up.close()
        assertEquals(1002, ours().size)
    }
}
