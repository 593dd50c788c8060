package com.Renrivo.android.slitte

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.VideoView
import androidx.startup.InitializationProvider
import com.Renrivo.android.slitte.utils.Preferences
import com.larswerkman.holocolorpicker.ColorPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The blocking login screen, the full-screen video and the colour picker, launched as the app launches them. */
@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun forceLoginButtonOpensTheLoginStartAndBackAsksAgain() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.Renrivo.android.slitte.androidx-startup")
        val main = Robolectric.buildActivity(SlitteActivity::class.java).create().get()
        val screen = Robolectric.buildActivity(ForceLoginActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.btnForceLogin).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(StartLoginActivity::class.java.name, started.component!!.className)
        assertFalse(started.getBooleanExtra(StartLoginActivity.OPEN_LOGIN_DIALOG, true))
        screen.onBackPressed()
        assertEquals(app.getString(R.string.exit_toast_text), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun videoPlaysTheUrlItIsGivenAndClosesWithoutOne() {
        val url = "https://video.example/clip.mp4"
        val video = Robolectric.buildActivity(FullScreenVideoActivity::class.java,
            Intent(app, FullScreenVideoActivity::class.java).putExtra(FullScreenVideoActivity.INTENT_EXTRA_URL, url)).setup().get()
        assertEquals(Uri.parse(url), shadowOf(video.findViewById<VideoView>(R.id.vvFullscreenVideo)).videoURIString.let(Uri::parse))
        assertFalse(video.isFinishing)
        assertTrue(Robolectric.buildActivity(FullScreenVideoActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun colourPickerStoresTheColourAndRestartsTheApp() {
        val controller = Robolectric.buildActivity(ColorPickerDialogActivity::class.java).setup()
        controller.get().findViewById<ColorPicker>(R.id.picker).color = Color.RED
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Color.RED, Preferences.getPreference(app, "PREF_COLOR_TEST", 0))
        controller.pause().stop().destroy()
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(SlitteSplashScreenActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)
    }
}
