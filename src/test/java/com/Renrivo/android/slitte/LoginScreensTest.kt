package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import com.Renrivo.android.slitte.events.OnTwitterLoggedInEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.server.LoginHost
import stubs.server.StubServer

/** The blocking login screen, the full-screen video and the colour picker, launched as the app launches them. */
@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun until(done: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    private val opened = ArrayList<ActivityController<*>>()

    /** Launches the activity that [from] started, as Android would. */
    private fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().also { opened.add(it) }.get()
    }

    @Test
    fun newUserConsentsLogsInThroughTheDialogAndLogoutReturnsToTheStart() {
        runAppInitializers()
        LoginManager.context = app // androidx.startup ran the initializers for an earlier test's app in this JVM
        StubServer(0).start().use { server ->
            System.setProperty(ServerSetting.PROPERTY, server.base())
            server.host<LoginHost>("auth.appvendor.example").accounts["Twitter"] = arrayOf("verifier-1", "P-100")
            val load = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings)
            Robolectric.buildService(SlitteDataService::class.java, load).create().startCommand(0, 1)
            until { SettingsManager.getINSTANCE(app).loginDialogUrl != null }

            val consent = next(Robolectric.buildActivity(StartLoginActivity::class.java).setup().get())
            assertTrue(consent is DataPrivacyActivity)
            val privacy = consent.findViewById<TextView>(R.id.tvMainText)
            (privacy.text as Spanned).getSpans(0, privacy.text.length, URLSpan::class.java).single().onClick(privacy)
            assertEquals(WebActivity::class.java.name, shadowOf(consent).nextStartedActivity.component!!.className)
            consent.findViewById<Button>(R.id.btnNext).performClick()
            assertTrue(Preferences.getPreference(app, DataPrivacyActivity.PREF_DATA_PRIVACY_GRANTED, false))
            val dialog = next(next(consent)) as TobitLoginActivity
            val page = shadowOf(dialog.m_urlFragment.webView).lastLoadedUrl
            assertEquals(ServerSetting.url(SettingsManager.getINSTANCE(app).loginDialogUrl) + "&initialHidden", page)

            EventBus.getInstance().post(OnTwitterLoggedInEvent("oauth", "wrong", false))
            until { ShadowToast.shownToastCount() > 0 }
            assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast())
            EventBus.getInstance().post(OnTwitterLoggedInEvent("oauth", "verifier-1", false))
            until { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(SlitteActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

            LoginManager.instance.logout(false, "test")
            assertEquals(StartLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            opened.reversed().forEach { it.pause().stop().destroy() }
        }
    }

    @Test
    fun forceLoginButtonOpensTheLoginStartAndBackAsksAgain() {
        val main = mainScreen().create().get()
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
