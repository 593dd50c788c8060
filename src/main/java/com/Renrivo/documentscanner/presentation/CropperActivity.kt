package com.renrivo.documentscanner.presentation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrivo.documentscanner.data.Corners
import com.renrivo.documentscanner.data.OpenCVLoader
import com.renrivo.documentscanner.data.OpenCvStatus
import com.renrivo.documentscanner.databinding.ActivityCropperBinding
import com.renrivo.documentscanner.domain.FindPaperSheetContours
import com.renrivo.documentscanner.domain.PerspectiveTransform
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.opencv.core.Point
import org.opencv.core.Size

/**
 * The crop screen: shows the photo with the sheet that was found in it (or the whole photo) framed,
 * lets the user move the corners, straightens the sheet on confirm and, on a second confirm,
 * returns the straightened JPEG's path. Close steps back from the result, or cancels.
 */
class CropperActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCropperBinding
    private val scope = MainScope()
    private var photo: Bitmap? = null
    private var result: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCropperBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.close.setOnClickListener { onClose() }
        binding.confirm.setOnClickListener { onConfirm() }

        val photo = intent.getStringExtra(EXTRA_IMAGE_PATH)?.let { File(it) }?.takeIf { it.isFile }?.inputStream()?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inMutable = true })
        }
        if (photo == null) {
            cancel("no photo")
            return
        }
        OpenCVLoader(this).load { status ->
            if (status == OpenCvStatus.LOADED) findSheet(photo) else cancel("OpenCV not loaded")
        }
    }

    private fun findSheet(photo: Bitmap) {
        FindPaperSheetContours()(FindPaperSheetContours.Params(photo, true), scope) { found ->
            this.photo = photo
            binding.cropPreview.setImageBitmap(photo)
            val corners = found.fold({ null }, { it.second })
            binding.cropHud.onCorners(corners ?: wholePhoto(photo))
        }
    }

    private fun wholePhoto(photo: Bitmap): Corners {
        val w = photo.width.toDouble()
        val h = photo.height.toDouble()
        return Corners(
            listOf(Point(0.0, 0.0), Point(w, 0.0), Point(w, h), Point(0.0, h)),
            Size(w, h)
        )
    }

    private fun onConfirm() {
        val photo = photo ?: return
        val result = result
        if (result == null) {
            PerspectiveTransform()(PerspectiveTransform.Params(photo, binding.cropHud.corners), scope) {
                it.fold({ failure -> Log.e(TAG, "straightening failed", failure.throwable) }, ::showResult)
            }
            return
        }
        val file = File(cacheDir, "scan_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT_PATH, file.absolutePath))
        finish()
    }

    private fun showResult(bitmap: Bitmap?) {
        result = bitmap
        binding.cropResultPreview.setImageBitmap(bitmap)
        binding.cropResultPreview.visibility = if (bitmap == null) View.GONE else View.VISIBLE
        binding.cropWrap.visibility = if (bitmap == null) View.VISIBLE else View.GONE
    }

    private fun onClose() {
        if (result != null) showResult(null) else cancel(null)
    }

    private fun cancel(reason: String?) {
        reason?.let { Log.w(TAG, it) }
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "CropperActivity"
        const val EXTRA_IMAGE_PATH = "imagePath"
        const val EXTRA_RESULT_PATH = "resultPath"

        fun intent(context: Context, imagePath: String): Intent =
            Intent(context, CropperActivity::class.java).putExtra(EXTRA_IMAGE_PATH, imagePath)
    }
}
