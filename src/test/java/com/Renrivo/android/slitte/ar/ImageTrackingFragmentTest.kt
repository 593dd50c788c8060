package com.Renrivo.android.slitte.ar

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.util.ServerSetting
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.ArSceneView
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.ArHost
import stubs.server.StubServer
import java.io.ByteArrayOutputStream

/** The AR view: models and reference images downloaded, a code in every 10th camera frame looked up, models placed on tracked images. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageTrackingFragmentTest {
    private val server = StubServer(0).start()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(ServerSetting.PROPERTY)
    }

    private fun picture(qrText: String? = null): Bitmap {
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        if (qrText != null) {
            val matrix = QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 240, 240)
            for (x in 0 until 240) for (y in 0 until 240) if (matrix[x, y]) bitmap.setPixel(80 + x, 30 + y, Color.BLACK)
        }
        return bitmap
    }

    private fun png(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    @Test
    fun aCodeInEveryTenthFrameIsLookedUpAndItsModelPlacedOnTheTrackedImage() {
        System.setProperty(ServerSetting.PROPERTY, server.base())
        val ar = server.host<ArHost>("models.example")
        ar.files.putAll(mapOf("/shop/chair.glb" to "glTF chair".toByteArray(), "/shop/chair.png" to png(picture("chair")),
            "/shop/lamp.glb" to "glTF lamp".toByteArray(), "/shop/lamp.png" to png(picture("lamp"))))
        ar.codes["LAMP1"] = Gson().toJson(mapOf("type" to 15, "code" to "LAMP1",
            "unityModel" to """{"models":[{"modelUrl":"https://models.example/shop/lamp.glb"}],"positionType":2,"imageTracking":{"rotation":0}}"""))
        val main = mainScreen().setup().get()

        ImageTrackingFragment.launch(main, listOf(ShowUnityModelCall.Model("https://models.example/shop/chair.glb")),
            ShowUnityModelCall.PositionType.IMAGE_TRACKING, ShowUnityModelCall.ImageTracking(90), false,
            ShowUnityModelCall.GestureSettings(true, true, false, null))
        idleUntil { (main.supportFragmentManager.findFragmentByTag(ImageTrackingFragment.FRAGMENT_TAG) as? ImageTrackingFragment)?.arSceneView?.session != null }
        val view: ArSceneView = (main.supportFragmentManager.findFragmentByTag(ImageTrackingFragment.FRAGMENT_TAG) as ImageTrackingFragment).arSceneView

        // frame 1: the chair's reference image in view, its model placed there (default scale 0.1, turned 90° about Y)
        view.supplyFrame(picture(), "chair")
        val chair = view.scene.children.single() as AnchorNode
        assertEquals(-0.5f, chair.anchor!!.pose.tz(), 0f)
        val model = chair.children.single()
        assertTrue(model.renderable!!.source.path!!.endsWith("/chair.glb"))
        assertEquals(0.1f, model.renderable!!.scale, 1e-6f)
        assertEquals(Math.sqrt(0.5).toFloat(), model.localRotation.y, 1e-6f)

        // frames 2-9 show a code: not looked up; frame 10: looked up, its model and image downloaded and tracked
        repeat(8) { view.supplyFrame(picture("https://codes.example/c/LAMP1")) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ar.asked.isEmpty())
        view.supplyFrame(picture("https://codes.example/c/LAMP1"))
        idleUntil { view.supplyFrame(picture(), "chair", "lamp"); view.scene.children.size == 2 }
        assertEquals(listOf("LAMP1"), ar.asked)
        val lamp = view.scene.children[1].children.single()
        assertTrue(lamp.renderable!!.source.path!!.endsWith("/lamp.glb"))
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
