package com.Renrivo.android.helpers

import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.call.ChaynsCallsInterface
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.Renrivo.android.slitte.web.pageCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Home-screen shortcuts: pinned for a tapp or a site, opened through the splash screen's deep link. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShortcutBuilderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shortcuts = app.getSystemService(ShortcutManager::class.java)

    /** Opens the shortcut's intent as the launcher does; returns what the splash screen starts. */
    private fun open(intent: Intent): Intent {
        val splash = Robolectric.buildActivity(SlitteSplashScreenActivity::class.java,
            Intent(intent).setClass(app, SlitteSplashScreenActivity::class.java)).setup().get()
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun tappShortcutOpensTheTapp() {
        val tab = Tab().apply { tappID = 4711; text = "News*"; icon = "fa-newspaper" }
        ShortcutBuilder.createShortcut(tab)
        repeat(200) { if (shortcuts.pinnedShortcuts.isEmpty()) Thread.sleep(10) }
        val pinned = shortcuts.pinnedShortcuts.single()
        assertEquals("4711", pinned.id)
        assertEquals("News", pinned.shortLabel)
        assertEquals(Uri.parse("chayns-${SlitteApp.siteID}://selectTapp?TappID=4711"), pinned.intent.data)
        val main = open(pinned.intent)
        assertEquals(SlitteActivity::class.java.name, main.component!!.className)
        assertEquals(4711, main.getIntExtra(SlitteSplashScreenActivity.EXTRA_TAPPID, -1))
    }

    @Test
    fun aPagesTappWithoutIconGetsItsShortcut() {
        val page = ChaynsWebView(mainScreen().setup().get()).apply { tag = Tab().apply { tappID = 4712; text = "Tapp" } }
        page.setCallsInterface(ChaynsCallsInterface(page, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
        page.pageCall("createTappShortcut", """{"name":"Shop"}""")
        repeat(200) { if (shortcuts.pinnedShortcuts.isEmpty()) Thread.sleep(10).also { shadowOf(Looper.getMainLooper()).idle() } }
        val pinned = shortcuts.pinnedShortcuts.single()
        assertEquals(listOf("4712", "Shop"), listOf(pinned.id, pinned.shortLabel))
    }

    @Test
    fun siteShortcutCarriesSiteTappAndTarget() {
        val target = Uri.parse("https://news.example/a?b=1")
        ShortcutBuilder.createShortcut(SlitteApp.siteID, 12, target, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888), "Shop")
        val pinned = shortcuts.pinnedShortcuts.single()
        assertEquals("Shop", pinned.shortLabel)
        val main = open(pinned.intent)
        assertEquals(12, main.getIntExtra(SlitteSplashScreenActivity.EXTRA_TAPPID, -1))
        assertEquals(SlitteApp.siteID, main.getStringExtra(SlitteSplashScreenActivity.EXTRA_SITEID))
        assertEquals(target.toString(), Uri.decode(main.getStringExtra(SlitteSplashScreenActivity.EXTRA_TARGETURI)))
        // a shortcut without a name is refused
        assertEquals(IllegalArgumentException::class.java, runCatching {
            ShortcutBuilder.createShortcut(null, 12, null, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "")
        }.exceptionOrNull()!!.javaClass)
    }
}
