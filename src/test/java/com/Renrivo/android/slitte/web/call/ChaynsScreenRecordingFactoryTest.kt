package com.Renrivo.android.slitte.web.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.service.hbrecorder.ScreenRecordService
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The page's screencast call: the main screen asks for the screen capture, the recorder's answer reaches the page. */
@RunWith(RobolectricTestRunner::class)
class ChaynsScreenRecordingFactoryTest {
    @Test
    fun startAsksForCaptureAndRecorderErrorReachesCallback() {
        val activity = mainScreen().setup().get()
        val answers = ArrayList<String>()
        ChaynsScreenRecordingFactory.getInstance().screencastCall(activity, { answers.add(Gson().toJsonTree(it).asJsonObject["status"].asString) },
            true, false, true, "https://files.example/upload", null)

        val asked = shadowOf(activity).nextStartedActivityForResult
        val capture = (activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent()
        assertTrue(capture.filterEquals(asked.intent))
        assertTrue(answers.isEmpty())

        // granted, but without a projection the device hands in: the recorder's service fails to start it
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent())
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        Robolectric.buildService(ScreenRecordService::class.java, service).create().startCommand(0, 1)
        assertEquals(listOf("FAILED_START_RECORDING", "FINISHED"), answers)
    }
}
