package com.Renrivo.android.slitte.manager

import android.app.ActivityManager
import android.content.Context
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.JsonParser
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.LoggingHost
import stubs.server.StubServer

/** Runs in surefire's fresh-process execution: the session logger is set up once a process, at the app's start. */
@RunWith(RobolectricTestRunner::class)
class LoggingManagerTest {
    private val app = RuntimeEnvironment.getApplication()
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

    /** The entries the app's logger shipped, by message, once [message] arrived. */
    private fun shipped(message: String): Map<String, com.google.gson.JsonObject> {
        Log.flush()
        val end = System.currentTimeMillis() + 20_000
        fun read() = logs.entries().map { JsonParser.parseString(it).asJsonObject }
            .filter { it["app_name"].asString == "log_api_chaynsAndroid" }.associateBy { it["message"].asString }
        while (message !in read() && System.currentTimeMillis() < end) Thread.sleep(50)
        Thread.sleep(300)
        return read()
    }

    @Test
    fun warningsAndErrorsOfTheAppReachTheLogstashInputWithTheAppVersion() {
        Log.d("Test", "below the level")
        Log.w("Test", "careful", LogData().add("k", 1))
        Log.e("Test", IllegalStateException("boom"), "failed", LogData().add("k", 2))
        val entries = shipped("failed")
        assertEquals("warning", entries.getValue("careful")["level"].asString)
        assertEquals(1, JsonParser.parseString(entries.getValue("careful")["data"].asString).asJsonObject["k"].asInt)
        assertEquals("error", entries.getValue("failed")["level"].asString)
        assertEquals("boom", entries.getValue("failed")["ex_data"].asJsonObject["message"].asString)
        assertEquals("1.0", entries.getValue("failed")["app_version"].asString)
        assertFalse("below the level" in entries)
        assertEquals(0, Preferences.getPreference(app, "PREF_INIT_LOGGER_FAILED", 0))
    }

    @Test
    fun theUnityProcessSetsUpTheLoggerWithoutAFailure() {
        val process = ActivityManager.RunningAppProcessInfo(app.packageName + ":ChaynsUnityPlayer", android.os.Process.myPid(), null)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(process))
        LoggingManager.getINSTANCE(app).clearInstance()
        (app as SlitteApp).onCreate()
        assertTrue(SlitteApp.isUnityProcess)
        assertEquals(0, Preferences.getPreference(app, "PREF_INIT_LOGGER_FAILED", 0))
        assertTrue("Init session logger" in shipped("Init session logger"))
    }
}
