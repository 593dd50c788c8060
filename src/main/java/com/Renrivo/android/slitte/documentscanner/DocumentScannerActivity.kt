package com.Renrivo.android.slitte.documentscanner

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import androidx.core.content.FileProvider
import com.Renrivo.android.chayns.calls.action.general.ScanDocumentCall
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.squareup.otto.Subscribe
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
            requestCode == REQUEST_CROP -> finishScan(data?.getStringExtra(CropperActivity.EXTRA_RESULT_PATH)?.let(::named))
        }
    }

    /** The scan under the file name the page asked for (EXTRA_FILE_NAME), else as the crop screen saved it. */
    private fun named(path: String): String {
        val name = intent.getStringExtra(EXTRA_FILE_NAME)?.takeIf { it.isNotBlank() } ?: return path
        val target = File(File(path).parentFile, File(name).name)
        return if (File(path).renameTo(target)) target.path else path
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

        private const val EXTRA_FILE_NAME = "fileName"
        /** The person's private space, where a scan goes when the page asks for it and names no export. */
        const val PRIVATE_SPACE_UPLOAD_URL = "https://upload.appvendor.example/v2/upload"

        /**
         * Opens the scanner from [activity] for the page of [webView]. The straightened page comes back to a
         * BaseFragmentActivity as the result of REQUEST_UPLOAD, which uploads it to the direct export's URL (under
         * its file name) or, with [upload], to the private space; [callback] gets the server's answer, null when
         * the scan is cancelled or the upload fails.
         */
        @JvmStatic
        fun launchWithUpload(activity: Activity, webView: IChaynsWebView, upload: Boolean,
                             directExport: ScanDocumentCall.DirectExport?, callback: Callback<String>?) {
            val server = directExport?.uploadUrl ?: if (upload) PRIVATE_SPACE_UPLOAD_URL else null
            (activity as? BaseFragmentActivity)?.setActivityResultInterface(object : BaseFragmentActivity.IActivityResult {
                override val fileUploadServer = server
                override val imageOptions: UploadImageCall.Options? = null
                override val snackbarContainer: View? = null
            })
            if (callback != null) {
                EventBus.getInstance().register(object {
                    @Subscribe
                    fun onUploaded(event: OnFileUploadResultEvent) {
                        EventBus.getInstance().unregister(this)
                        callback.callback(event.response)
                    }
                })
            }
            activity.startActivityForResult(Intent(activity, DocumentScannerActivity::class.java)
                .putExtra(EXTRA_FILE_NAME, directExport?.fileName), REQUEST_UPLOAD)
        }
    }
}
