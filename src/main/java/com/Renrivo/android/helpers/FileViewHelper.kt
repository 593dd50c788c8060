/*
 * Downloads remote or data-URL content into local files and then opens, shares or announces them
 * for a host activity. downloadFile shows a non-cancelable progress dialog and asks for storage
 * permission unless the target is internal storage. startDownload then either decodes a base64 URL
 * inline or runs a DownloadTask whose progress listener updates the dialog's widgets. On
 * completion the dialog is dismissed, the optional callback gets the file URI or null, and
 * showDownloadInfo slides in a bottom banner. downloadAndOpenFile writes to a temp file in the
 * external cache and hands it to viewFile, which sends PDFs to PdfActivity and other types to an
 * external viewer through a FileProvider URI.
 */
package com.Renrivo.android.helpers

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.transition.Slide
import android.transition.Transition
import android.transition.TransitionManager
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.IconTextView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.extensions.isBase64Url
import com.Renrivo.android.extensions.requestStoragePermission
import com.Renrivo.android.icons.IconManager
import com.Renrivo.android.slitte.PdfActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.PermissionManager
import com.renrivo.javaLogger.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Without a downloadInfoContainer, a finished download is only logged and no banner appears.
 */
class FileViewHelper(
    private val activity: Activity, private val downloadInfoContainer: ViewGroup? = null
) {

    /**
     * Only downloadFile assigns this, so the dismiss calls in downloadAndOpenFile act on whatever
     * dialog downloadFile last stored, or on nothing.
     */
    private var progressDialog: AlertDialog? = null

    /**
     * These fields are reassigned by each downloadFile call and written by the progress listener
     * that the downloadTask getter installs.
     */
    private var vProgressBar: ProgressBar? = null
    private var tvPercentage: TextView? = null
    private var tvProgress: TextView? = null

    /**
     * JvmOverloads generates Java overloads for the default parameters. The dialog is shown before
     * permission is resolved, so each exit path below has to dismiss it.
     */
    @JvmOverloads
    @SuppressLint("InflateParams")
    fun downloadFile(
        url: String,
        fileName: String,
        mimeType: String? = null,
        local: Boolean = false,
        callback: Callback<String>? = null
    ) {
        val layoutInflater = LayoutInflater.from(activity)
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setCancelable(false)
        // The view is inflated without a parent because the AlertDialog provides the container,
        // which is why the InflateParams lint warning is suppressed.
        val view = layoutInflater.inflate(R.layout.layout_progress_dialog, null)

        vProgressBar = view.findViewById(R.id.progressBar)
        tvPercentage = view.findViewById(R.id.tvPercentage)
        tvProgress = view.findViewById(R.id.tvProgress)

        dialogBuilder.setView(view)

        progressDialog = dialogBuilder.create().apply {
            show()
        }

        // Local downloads go to the internal files directory and skip the permission request. On
        // denial the dialog is dismissed but the callback is never invoked.
        if (local) {
            startDownload(url, fileName, mimeType, local, callback)
        } else {
            activity.requestStoragePermission { isGranted: Boolean ->
                if (isGranted) {
                    startDownload(
                        url,
                        fileName,
                        mimeType,
                        local,
                        callback
                    )
                } else {
                    progressDialog?.dismiss()
                }
            }
        }
    }

    fun cacheBase64Image(url: String): String? {
        val downloadDestination: File = try {
            File.createTempFile(
                UUID.randomUUID().toString(),
                null,
                activity.externalCacheDir
            )
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

        return if (url.isBase64Url() && decodeAndSaveBase64(url, downloadDestination)) {
            Uri.fromFile(downloadDestination).toString()
        } else null
    }

    private fun startDownload(
        url: String,
        fileName: String,
        mimeType: String? = null,
        local: Boolean = false,
        callback: Callback<String>? = null
    ) {
        // Requires SlitteApp.appContext to be set; the !! throws otherwise.
        var downloadDir = SlitteApp.appContext!!.getExternalFilesDir(
            Environment.DIRECTORY_DOWNLOADS
        )
        if (local) {
            downloadDir =
                File(context.filesDir.absolutePath + File.separator + "Downloads").apply {
                    if (!exists()) {
                        mkdirs()
                    }
                }
        }
        val downloadDestination = File(downloadDir, fileName)
        // Rejects names that resolve outside the download directory. For example, fileName
        // "../a.txt" resolves to the parent of Downloads, so the dialog is dismissed and the
        // callback receives null.
        if (!isInsideDirectory(downloadDir, downloadDestination)) {
            progressDialog?.dismiss()
            callback?.callback(null)
            return
        }
        // A failed createNewFile is only logged; the later write still tries to open the path.
        downloadDestination.apply {
            if (!exists()) {
                try {
                    createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // Base64 content is decoded synchronously, so the dialog is closed at once. The banner
        // goes through runOnUiThread so its view changes happen on the UI thread.
        if (url.isBase64Url()) {
            progressDialog?.dismiss()
            val isSuccess = decodeAndSaveBase64(url, downloadDestination)
            if (isSuccess) {
                callback?.callback(downloadDestination.toURI().toString())
                activity.runOnUiThread {
                    showDownloadInfo(downloadDestination, fileName, mimeType)
                }
            } else {
                callback?.callback(null)
            }
            return
        }
        // Each read of the getter builds a fresh DownloadTask with its own progress listener.
        val downloadTask: DownloadTask = this.downloadTask
        // A non-null errorMessage marks failure: a toast is shown and the callback gets null.
        downloadTask.setOnPostDownload { errorMessage: String? ->
            progressDialog?.dismiss()
            if (errorMessage != null) {
                Toast.makeText(
                    context, activity.getString(R.string.fileViewer_download_error), Toast.LENGTH_LONG
                ).show()
                callback?.callback(null)
            } else {
                callback?.callback(downloadDestination.toURI().toString())
                showDownloadInfo(downloadDestination, fileName, mimeType)
            }
        }
        downloadTask.startDownload(url, downloadDestination.absolutePath)
    }

    /**
     * Needs the STORAGE permission. A denial ends silently, with no dialog and no callback.
     */
    @JvmOverloads
    fun downloadAndOpenFile(url: String, fileName: String, mimeType: String? = null) {
        PermissionManager.checkPermission(
            activity, PermissionManager.PERMISSIONS.STORAGE
        ) { isGranted: Boolean ->
            if (!isGranted) {
                return@checkPermission
            }

            val downloadDestination: File = try {
                // Split the file name at its last dot into base name and extension
                var parts = fileName.split("\\.(?=[^.]+$)".toRegex()).toTypedArray()
                if (parts.size == 1 && mimeType == "application/pdf") {
                    parts = arrayOf(parts[0], "pdf")
                } else if (parts.size != 2) {
                    return@checkPermission
                }
                val base = parts[0]
                val extension = parts[1]
                // createTempFile puts random characters between base and suffix, so the cached
                // name differs from fileName but keeps its extension for mime detection.
                val tempFile = File.createTempFile(base, ".$extension", activity.externalCacheDir)
                if (!isInsideDirectory(activity.externalCacheDir, tempFile)) {
                    tempFile.delete()
                    return@checkPermission
                }
                tempFile
            } catch (e: IOException) {
                e.printStackTrace()
                return@checkPermission
            }

            if (url.isBase64Url()) {
                val isSuccess = decodeAndSaveBase64(url, downloadDestination)
                if (isSuccess) {
                    viewFile(downloadDestination, mimeType)
                    // Deletion is deferred until the VM exits, so the viewer can still read the
                    // file after it is handed off.
                    downloadDestination.deleteOnExit()
                }
                return@checkPermission
            }

            val downloadTask = this.downloadTask
            downloadTask.setOnPostDownload { errorMessage: String? ->
                progressDialog?.dismiss()
                if (errorMessage != null) {
                    Toast.makeText(
                        context, activity.getString(R.string.fileViewer_download_error), Toast.LENGTH_LONG
                    ).show()
                } else {
                    viewFile(downloadDestination, mimeType)
                    downloadDestination.deleteOnExit()
                }
            }
            downloadTask.startDownload(url, downloadDestination.absolutePath)
        }
    }

    /**
     * A null file is ignored. PDFs open in the app's own PdfActivity with a plain file URI;
     * everything else goes to external apps.
     */
    @JvmOverloads
    fun viewFile(file: File?, fallbackMimeType: String? = null) {
        if (file == null) {
            return
        }
        val mimeType = getMimeType(file, fallbackMimeType)
        if ("application/pdf" == mimeType) {
            val pdfIntent = Intent(activity, PdfActivity::class.java)
            pdfIntent.putExtra("INTENT_FILE_URL", file.toURI().toString())
            pdfIntent.putExtra("INTENT_FILE_NAME", file.name)
            activity.startActivity(pdfIntent)
            return
        }
        val newIntent = Intent(Intent.ACTION_VIEW)
        // External apps get a FileProvider content URI plus a read grant, because they cannot open
        // a raw file path inside app storage.
        val uri = getExportedFileUri(file)
        newIntent.setDataAndType(uri, mimeType)
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val packageManager = context.packageManager
        val resInfos = packageManager.queryIntentActivities(newIntent, 0)
        // If no app resolves ACTION_VIEW, the intent keeps its data and type but becomes
        // ACTION_SEND with the URI also given as EXTRA_STREAM.
        if (resInfos.size == 0) {
            // No app can view the file -> fall back to sending it
            newIntent.action = Intent.ACTION_SEND
            newIntent.putExtra(Intent.EXTRA_STREAM, uri)
        }
        activity.startActivity(newIntent)
    }

    /**
     * Does nothing for a null file. The send intent has no grant flags, so each package resolved
     * for the chooser gets read and write grants explicitly.
     */
    @JvmOverloads
    fun shareFile(file: File?, fallbackMimeType: String? = null) {
        if (file == null) {
            return
        }

        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = getMimeType(file, fallbackMimeType)
        sendIntent.putExtra(Intent.EXTRA_STREAM, getExportedFileUri(file))

        val shareIntent = Intent.createChooser(sendIntent, null)
        val resInfoList = context.packageManager.queryIntentActivities(
            shareIntent, PackageManager.MATCH_DEFAULT_ONLY
        )
        for (resInfo in resInfoList) {
            context.grantUriPermission(
                resInfo.activityInfo.packageName,
                getExportedFileUri(file),
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }

        // FLAG_ACTIVITY_NEW_TASK is required because the chooser is started from the application
        // context, not from an activity.
        shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(shareIntent)
    }

    /**
     * Reuses an existing bottom_download_info view or inflates one into the container. It is then
     * hidden by Open, by Dismiss, or by a 5000 ms timer that each call posts.
     */
    private fun showDownloadInfo(
        downloadDestination: File,
        fileName: String,
        mimeType: String? = null
    ) {
        if (downloadInfoContainer != null) {
            var infoView =
                downloadInfoContainer.findViewById<View?>(R.id.bottom_download_info)
            if (infoView == null) {
                infoView = activity.layoutInflater.inflate(
                    R.layout.smartclient_bottom_download_info, downloadInfoContainer, false
                )
                downloadInfoContainer.addView(infoView)
            }
            // Non-null here because the branch above assigns it whenever the lookup returned null.
            val infoViewFinal = infoView!!

            val tvFileName = infoViewFinal.findViewById<TextView>(
                R.id.bottom_download_info_fileName
            )
            val tvOpen = infoViewFinal.findViewById<View>(
                R.id.bottom_download_info_open
            )

            val ivDismiss: IconTextView =
                infoViewFinal.findViewById(
                    R.id.bottom_download_info_dismiss
                )

            ivDismiss.text = IconManager.getINSTANCE().getFontAwesomeIcon("ts-wrong")

            // The parent is the scene root for the slide. If the banner was inflated here, the
            // parent is downloadInfoContainer.
            val parent = infoViewFinal.parent as ViewGroup
            val transition: Transition = Slide(Gravity.BOTTOM)
            transition.duration = 500
            transition.addTarget(infoViewFinal)


            tvFileName.text = fileName

            tvOpen.setOnClickListener {
                viewFile(downloadDestination, mimeType)
                TransitionManager.beginDelayedTransition(parent, transition)
                infoViewFinal.visibility = View.GONE
            }
            ivDismiss.setOnClickListener {
                TransitionManager.beginDelayedTransition(parent, transition)
                infoViewFinal.visibility = View.GONE
            }
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    TransitionManager.beginDelayedTransition(parent, transition)
                    infoViewFinal.visibility = View.GONE
                },
                5000
            )
            // Starting the delayed transition before the visibility change is what makes the
            // change animate as a 500 ms slide from the bottom.
            TransitionManager.beginDelayedTransition(parent, transition)
            infoViewFinal.visibility = View.VISIBLE
        } else {
            Log.d("showDownloadInfo", "Dest: " + downloadDestination.toURI())
        }
    }

    /**
     * Strips a leading "data:...," header, then getBase64Data trims further, and the rest is
     * decoded with NO_WRAP. For "data:image/png;base64,AAAA" the lazy regex removes
     * "data:image/png;base64,". Any exception, including invalid base64, shows a toast with the
     * message appended and returns false.
     */
    private fun decodeAndSaveBase64(base64String: String, downloadDestination: File): Boolean {
        return try {
            val base64Decoded = getBase64Data(
                if (base64String.isNotBlank()) base64String.replaceFirst("^(data:.+?,)".toRegex(), "")
                else base64String
            )
            val decodedString = Base64.decode(
                base64Decoded.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP
            )
            val fileOutputStream = FileOutputStream(downloadDestination.absolutePath)
            fileOutputStream.write(decodedString)
            fileOutputStream.close()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                activity,
                activity.getString(R.string.fileViewer_download_error) + e.message,
                Toast.LENGTH_LONG
            ).show()
            false
        }
    }

    /**
     * The extension map wins, then the content resolver, then the caller's fallback. For example,
     * "photo.jpg" yields "image/jpeg" and the fallback is ignored, while a name with no extension
     * can return the fallback or null.
     */
    private fun getMimeType(file: File, mimeType: String? = null): String? {
        var newMimeType: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.name)
        if (extension != null) {
            newMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        if (newMimeType == null) {
            newMimeType = context.contentResolver.getType(Uri.fromFile(file))
        }

        if (newMimeType == null && mimeType != null) {
            newMimeType = mimeType
        }
        return newMimeType
    }

    /**
     * The pre-download hook is empty. Updates are posted to the main looper because the views may
     * only be changed there. progress must be non-null, and with max fixed at 100 a value of 42
     * shows "42%" and "42/100".
     */
    private val downloadTask: DownloadTask
        get() {
            val downloadTask = DownloadTask(context)

            downloadTask.setOnPreDownload { }

            downloadTask.setOnUpdateDownload { progress: Int? ->
                Handler(Looper.getMainLooper()).post {
                    vProgressBar?.isIndeterminate = false
                    vProgressBar?.max = 100
                    vProgressBar?.progress = progress!!
                    tvPercentage?.text = "$progress%"
                    tvProgress?.text = "$progress/${vProgressBar?.max}"
                }
            }

            return downloadTask
        }

    /**
     * The application context is used for toasts, package queries, FileProvider URIs, grants and
     * starting the chooser.
     */
    private val context: Context
        get() = activity.applicationContext

    /**
     * Appending the separator rejects sibling paths with the same prefix: base /x/Downloads does
     * not contain /x/Downloads2/a. The directory itself is also rejected. A null directory falls
     * back to the working directory, and an IOException counts as outside.
     */
    private fun isInsideDirectory(directory: File?, file: File): Boolean {
        return try {
            val basePath = (directory ?: File("")).canonicalPath
            file.canonicalPath.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    private fun getExportedFileUri(file: File): Uri {
        // The authority must match a FileProvider declared for the package, and getUriForFile
        // throws IllegalArgumentException for files outside its configured paths.
        return FileProvider.getUriForFile(context, context.packageName + ".provider", file)
    }

    /**
     * Keeps the text after the last comma except its final character, then cuts at the first "?".
     * Example: "x,AAAA?v=1" becomes "AAAA?v=" and then "AAAA". Input without a comma or "?" is
     * returned unchanged.
     */
    private fun getBase64Data(input: String): String {
        var data = input
        val lastIndexOfSemicolon = data.lastIndexOf(",")
        if (lastIndexOfSemicolon != -1) {
            data = data.substring(lastIndexOfSemicolon + 1, data.length - 1)
        }
        val indexOfQuestionMark = data.indexOf("?")
        if (indexOfQuestionMark != -1) {
            data = data.substring(0, indexOfQuestionMark)
        }
        return data
    }
}
