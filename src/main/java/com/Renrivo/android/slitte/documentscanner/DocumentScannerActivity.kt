package com.Renrivo.android.slitte.documentscanner

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.documentscanner.presentation.CropperActivity
import java.io.File

/**
 * The document scanner: the camera app takes a photo, the crop screen finds and straightens the
 * sheet, and the activity finishes with the straightened JPEG's path
 * (CropperActivity.EXTRA_RESULT_PATH), or cancelled when a step is cancelled.
 */
class DocumentScannerActivity : AppCompatActivity() {

    private val photo: File by lazy { File(File(cacheDir, "documentscanner").apply { mkdirs() }, "photo.jpg") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val output = FileProvider.getUriForFile(this, AUTHORITY, photo)
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            try {
                startActivityForResult(camera, REQUEST_PHOTO)
            } catch (e: ActivityNotFoundException) {
                finishScan(null)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode != Activity.RESULT_OK -> finishScan(null)
            requestCode == REQUEST_PHOTO ->
                startActivityForResult(CropperActivity.intent(this, photo.path), REQUEST_CROP)
            requestCode == REQUEST_CROP -> finishScan(data?.getStringExtra(CropperActivity.EXTRA_RESULT_PATH))
        }
    }

    private fun finishScan(path: String?) {
        if (path == null) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            setResult(Activity.RESULT_OK, Intent().putExtra(CropperActivity.EXTRA_RESULT_PATH, path))
        }
        finish()
    }

    companion object {
        const val AUTHORITY = "com.Renrivo.android.slitte.documentscanner"
        private const val REQUEST_PHOTO = 1
        private const val REQUEST_CROP = 2
        /** Request code of a scan whose result is uploaded (a picture upload of the page's activity). */
        const val REQUEST_UPLOAD = 8249

        /** Opens the scanner from [activity] for the page of [webView]; the straightened page comes back as its result. */
        @JvmStatic
        fun launchWithUpload(activity: Activity, webView: IChaynsWebView, upload: Boolean, uploadUrl: String?, tag: String?) {
            activity.startActivityForResult(Intent(activity, DocumentScannerActivity::class.java), REQUEST_UPLOAD)
        }
    }
}
