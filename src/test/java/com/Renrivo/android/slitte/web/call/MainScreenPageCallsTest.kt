package com.Renrivo.android.slitte.web.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.ActionBar
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.mainScreenWithTapps
import com.Renrivo.android.slitte.tappPageFragment
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.pageCall
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentMethodToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.server.StubServer

/** Test-only paid Google Pay: Play services are present, the payment sheet opens as a screen, and its result pays. */
@Implements(GoogleApiAvailability::class)
class ShadowPlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

@Implements(AutoResolveHelper::class)
class ShadowPaymentSheet {
    companion object {
        @JvmStatic
        @Implementation
        fun <T> resolveTask(task: Task<T>, activity: Activity, requestCode: Int) =
            activity.startActivityForResult(Intent("test.PAYMENT_SHEET"), requestCode)
    }
}

@Implements(PaymentData::class)
class ShadowPaidPaymentData {
    companion object {
        @JvmStatic
        @Implementation
        fun getFromIntent(data: Intent): PaymentData = object : PaymentData() {
            override fun getEmail() = "payer@example.org"
            override fun getPaymentMethodToken() = object : PaymentMethodToken() {
                override fun getToken() = "{\"id\":\"tok_1\"}"
            }
        }
    }
}

/** A tapp page on the main screen asks for its caption button, a payment, and the codes view runs scanned codes. */
@RunWith(RobolectricTestRunner::class)
class MainScreenPageCallsTest {
    private val server = StubServer(0).start()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(ServerSetting.PROPERTY)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun ChaynsWebView.call(name: String, json: String? = null) = pageCall(name, json).also { idle() }

    @Test
    fun theHeaderShowsTheCaptionButtonWhileItsTappIsShown() {
        val main = mainScreenWithTapps(server)
        val bar = main.findViewById<CustomBottomNavigationView>(R.id.bottomNavigation)
        bar.getChildAt(0).performClick()
        idle()
        val page = tappPageFragment(main).webView
        val header = main.supportActionBar!!
        fun shown() = header.displayOptions and ActionBar.DISPLAY_SHOW_CUSTOM != 0

        page.call("showCaptionButton", "{\"name\":\"Order\"}")
        assertTrue(shown())
        (header.customView as Button).also { assertEquals("Order", it.text.toString()) }.performClick()
        assertEquals("cb({});", shadowOf(page).lastEvaluatedJavascript)

        bar.getChildAt(1).performClick()
        idle()
        assertFalse(shown())
        bar.getChildAt(0).performClick()
        idle()
        assertEquals("Order", (header.customView as Button).text.toString())
        assertTrue(shown())

        page.call("hideCaptionButton")
        assertFalse(shown())
    }

    @Test
    fun aScannedCodesScriptRunsInThePreparedHiddenCodesView() {
        val main = mainScreen().setup().get()
        val codes = main.chaynsCodesWebView!!
        assertTrue(codes.isAttachedToWindow)
        assertEquals(View.GONE, codes.visibility)
        // the blank page has loaded
        shadowOf(codes).webViewClient.onPageStarted(codes, "about:blank", null)
        shadowOf(codes).webViewClient.onPageFinished(codes, "about:blank")
        idle()
        assertTrue(shadowOf(codes).lastEvaluatedJavascript.contains("prepareCodesAPI();"))

        main.sendQRScannerResult(Intent().putExtra("INTENT_QR_CODE_RESULT", "https://chayns.example/c/AB12"), null)
        idle()
        assertTrue(shadowOf(codes).lastEvaluatedJavascript.contains("qrCodeScannerChaynsCallback({\"retVal\":{\"qrCode\":\"https://chayns.example/c/AB12\"}})"))
    }

    @Test
    @Config(
        shadows = [ShadowPlayServicesPresent::class, ShadowPaymentSheet::class, ShadowPaidPaymentData::class],
        instrumentedPackages = ["com.google.android.gms.common", "com.google.android.gms.wallet"]
    )
    fun aPaidGooglePayResultReachesThePage() {
        val main = mainScreenWithTapps(server)
        val page = tappPageFragment(main).webView
        page.call("requestGooglePayPayment", "{\"request\":{\"amount\":1999,\"publishableKey\":\"pk_test\"}}")
        val sheet = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(sheet.intent, Activity.RESULT_OK, Intent())
        idle()
        val answer = shadowOf(page).lastEvaluatedJavascript
        assertTrue(answer, answer.contains("\"email\":\"payer@example.org\"") && answer.contains("tok_1"))
    }
}
