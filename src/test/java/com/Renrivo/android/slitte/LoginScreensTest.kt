package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.pageCall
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.SignInHost
import stubs.server.StubServer
import java.net.HttpURLConnection
import java.net.URL

/** The login from the login dialog and the full-screen video, launched as the app launches them. */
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
            server.host<SignInHost>(SignInHost.HOST).people["Twitter"] = "P-100"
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

            // the page's provider login: Google's sign-in with the request code the dialog handles
            dialog.m_urlFragment.webView.pageCall("authProvidersLogin", """{"provider":"Google"}""")
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(TobitLoginActivity.GOOGLE_RESULTCODE, shadowOf(dialog).nextStartedActivityForResult.requestCode)
            shadowOf(app).clearNextStartedActivities()
            // a sign-in page closed: canceled, nothing is sent to the login server (which would refuse it)
            dialog.m_urlFragment.webView.pageCall("authProvidersLogin", """{"provider":"Instagram"}""")
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getLatestDialog().cancel()
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(0, ShadowToast.shownToastCount())
            // the provider's page sends the user back with a code that logs in
            dialog.m_urlFragment.webView.pageCall("authProvidersLogin", """{"provider":"Twitter"}""")
            shadowOf(Looper.getMainLooper()).idle()
            val signIn = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            val connection = URL(shadowOf(signIn).lastLoadedUrl).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            assertTrue(shadowOf(signIn).webViewClient.shouldOverrideUrlLoading(signIn, connection.getHeaderField("Location")))
            until { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(SlitteActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

            LoginManager.instance.logout(false, "test")
            assertEquals(StartLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            opened.reversed().forEach { it.pause().stop().destroy() }
        }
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
}
