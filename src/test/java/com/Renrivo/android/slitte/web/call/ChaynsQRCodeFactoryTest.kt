package com.Renrivo.android.slitte.web.call

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.Base64
import android.widget.ImageView
import com.Renrivo.android.slitte.BarcodeActivity
import com.Renrivo.android.slitte.PayByAppCardActivity
import com.Renrivo.android.slitte.qrscanner.qrPage
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.pageCall
import com.google.gson.JsonParser
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A page's QR codes: shown full screen, made as a picture for the page, and the pay-by-app card only when logged in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChaynsQRCodeFactoryTest {
    private fun read(bitmap: Bitmap) = BarcodeScanning.getClient().process(InputImage.fromBitmap(bitmap, 0)).result.single().rawValue

    @Test
    fun pagesShowAndMakeCodesAndOpenTheCardOnlyWhenLoggedIn() {
        val answers = ArrayList<String>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val page = qrPage(activity, answers)
        fun call(name: String, json: String) {
            page.pageCall(name, json)
            shadowOf(Looper.getMainLooper()).idle()
        }

        call("showQRCode", """{"data":"https://site.example/t/7"}""")
        val shown = Robolectric.buildActivity(BarcodeActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val image = shown.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
        assertEquals("https://site.example/t/7", read((image.drawable as BitmapDrawable).bitmap))

        call("generateQRCode", """{"data":"ticket 42"}""")
        val answer = JsonParser.parseString(answers.single().removePrefix("cb(").removeSuffix(");")).asJsonObject
        val png = Base64.decode(answer["retVal"].asString, Base64.DEFAULT)
        assertEquals("ticket 42", read(BitmapFactory.decodeByteArray(png, 0, png.size)))

        call("showOPMQRCode", "{}")
        assertNull(shadowOf(activity).nextStartedActivity)
        Preferences.setPreference(activity, "PREF_WEB_TOKEN", "token")
        call("showOPMQRCode", "{}")
        assertEquals(PayByAppCardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
