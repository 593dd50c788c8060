package com.Renrivo.android.slitte.ar

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.Renrivo.android.slitte.util.ServerSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ArHost
import stubs.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ArNodeAndShutterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aLinkNodeGetsTheModelDownloadedOnceForAllLinks() {
        StubServer(0).start().use { server ->
            System.setProperty(ServerSetting.PROPERTY, server.base())
            server.host<ArHost>("models.example").files["/ar/link.glb"] = "glTF link".toByteArray()
            val uri = Uri.parse("https://models.example/ar/link.glb")
            val first = Link(context, uri, Coordinator(), Settings())
            val madeWhilePreparing = Link(context, uri, Coordinator(), Settings())
            val end = System.currentTimeMillis() + 10_000
            while (first.renderable == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals("link.glb", first.renderable!!.source.lastPathSegment)
            assertSame(first.renderable, madeWhilePreparing.renderable)
            server.host<ArHost>("models.example").files.clear()
            assertSame(first.renderable, Link(context, uri, Coordinator(), Settings()).renderable)
            System.clearProperty(ServerSetting.PROPERTY)
        }
    }

    @Test
    fun theShutterTakesAPictureOnATapAndAVideoWhileHeld() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = IOSCameraButton(screen).also { screen.setContentView(it) }
        val events = mutableListOf<String>()
        button.setScreenshotListener { events += "picture" }
        button.setVideoStartListener { events += "video start" }
        button.setVideoEndListener { events += "video end" }
        fun touch(action: Int) = button.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 10f, 0))
        val looper = shadowOf(Looper.getMainLooper())

        touch(MotionEvent.ACTION_DOWN); looper.idleFor(Duration.ofMillis(300)); touch(MotionEvent.ACTION_UP)
        touch(MotionEvent.ACTION_DOWN); looper.idleFor(Duration.ofMillis(600)); touch(MotionEvent.ACTION_UP)
        looper.idleFor(Duration.ofMillis(600))

        assertEquals(listOf("picture", "video start", "video end"), events)
    }
}
