package com.Renrivo.android.slitte

import android.app.Activity
import android.app.Service
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.Renrivo.android.slitte.util.ServerSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.server.StubServer
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The README's start: the stand-in server runs, Android (Robolectric) creates the app from its manifest and launches
 * the manifest's launcher activity, each activity it starts is launched in turn, and the last screen is drawn to
 * app/target/start/screen.png with the log in app/target/start/start.log.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun launcherStartsTheMainScreen() {
        val out = File("target/start").apply { mkdirs() }
        val log = PrintStream(FileOutputStream(File(out, "start.log")), true)
        val console = System.out
        ShadowLog.stream = log
        System.setOut(log)
        StubServer(0).start().use { server ->
            System.setProperty(ServerSetting.PROPERTY, server.base())
            val app = RuntimeEnvironment.getApplication()
            // what Android does at process start and Robolectric leaves to the caller: the manifest's providers
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var activity = launch(launch)
            for (i in 0 until 5) {
                val next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity ?: break
                activity = launch(next)
            }
            repeat(40) {
                // services the screens start run as Android would run them
                shadowOf(app).nextStartedService?.let { service ->
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(service.component!!.className) as Class<Service>
                    Robolectric.buildService(type, service).create().startCommand(0, it)
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
            }
            // Android's WebView fetches the pages the app loads; Robolectric's only records them: the pages are fetched
            // from the stand-in server here, and each web view's client hears that its page came
            val pages = ArrayList<String>()
            fun fetchPages(view: View) {
                val url = (view as? WebView)?.let { shadowOf(it).lastLoadedUrl }
                if (url != null && url.startsWith(server.base())) {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    shadowOf(view as WebView).lastAdditionalHttpHeaders?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                    if (connection.responseCode == 200) {
                        pages.add(url)
                        shadowOf(view).webViewClient.onPageStarted(view, url, null)
                        shadowOf(view).webViewClient.onPageFinished(view, url)
                    }
                }
                if (view is ViewGroup) for (i in 0 until view.childCount) fetchPages(view.getChildAt(i))
            }
            fetchPages(activity.window.decorView)
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            console.println("start: ${activity.javaClass.simpleName} shown; picture and log in ${out.absolutePath}")
            System.setOut(console)
            assertTrue(activity.javaClass.simpleName == "SlitteActivity")
            // the main screen shows the first tapp's page, from the stand-in server
            assertTrue(pages.contains(server.base() + "/sites.appvendor.example/v1/tapps/1001"))
            // the app's start is counted for the review prompt
            assertEquals(1, app.getSharedPreferences("app_review", 0).getInt("app_starts", 0))
        }
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
