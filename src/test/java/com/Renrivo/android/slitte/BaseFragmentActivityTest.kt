package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall
import com.Renrivo.android.slitte.events.OnChoosePictureEvent
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.service.LocationTrackingService
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.squareup.otto.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.LoginHost
import stubs.server.StubServer
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The web screens' base: picker results uploaded to the page's server, the call result on finish, location tracking. */
@RunWith(RobolectricTestRunner::class)
class BaseFragmentActivityTest {
    /** A web screen whose page asked for an upload to its server. */
    class UploadScreen : BaseFragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setActivityResultInterface(object : IActivityResult {
                override val fileUploadServer = "https://upload.appvendor.example/v2/upload"
                override val imageOptions: UploadImageCall.Options? = null
                override val snackbarContainer: View? = null
            })
        }

        fun result(requestCode: Int, resultCode: Int, data: Intent?) = onActivityResult(requestCode, resultCode, data)
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private val events = LinkedBlockingQueue<Any>()

    @Subscribe fun onUpload(event: OnFileUploadResultEvent) { events.add(event) }
    @Subscribe fun onPicture(event: OnChoosePictureEvent) { events.add(event) }

    /** The next event the page would get (the bus delivers on the main thread). */
    private fun next(): Any? {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            events.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    @Before
    fun setUp() {
        server = StubServer(0).start()
        System.setProperty(ServerSetting.PROPERTY, server.base())
        EventBus.getInstance().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getInstance().unregister(this)
        server.close()
    }

    @Test
    fun pickedFileIsUploadedToThePagesServer() {
        val screen = Robolectric.buildActivity(UploadScreen::class.java).setup().get()
        val file = File(app.filesDir, "note.txt").apply { writeText("hello") }
        screen.result(8248, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val result = next() as OnFileUploadResultEvent
        assertTrue(result.response!!.contains("note.txt"))
        assertEquals("hello", String(server.host<LoginHost>("upload.appvendor.example").uploads["note.txt"]!!))
        // a cancelled picker still answers the page, with nothing
        screen.result(8248, Activity.RESULT_CANCELED, null)
        assertNull((next() as OnFileUploadResultEvent).response)
        screen.result(8247, Activity.RESULT_CANCELED, null)
        assertNull((next() as OnChoosePictureEvent).path)
    }

    @Test
    fun finishHandsTheCallResultBack() {
        val screen = Robolectric.buildActivity(BaseFragmentActivity::class.java).setup().get()
        screen.setChaynsCallResultData(CloseInternalURLCall.CloseInternalURLCallData())
        screen.finish()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("{}", shadowOf(screen).resultIntent.getStringExtra(BaseFragmentActivity.BUNDLE_RESULT_OBJECT))
    }

    @Test
    fun storedLocationTrackingIsRestartedOnResume() {
        Preferences.setPreference(app, "PREF_LOCATION_TRACKING_SETTINGS",
            "{\"interval\":1000,\"distance\":5.0,\"trackingType\":0,\"postUrl\":\"https://geo.example/track\"}")
        Robolectric.buildActivity(BaseFragmentActivity::class.java).setup()
        val service = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService::class.java.name, service.component!!.className)
        assertEquals(1000, service.getIntExtra("EXTRA_INTERVAL", 0))
        assertEquals("https://geo.example/track", service.getStringExtra("EXTRA_POST_URL"))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
