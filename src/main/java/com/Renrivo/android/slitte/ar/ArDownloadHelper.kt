package com.Renrivo.android.slitte.ar

import android.content.Context
import android.net.Uri
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall.Model
import com.Renrivo.android.helpers.DownloadTask
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** The last path segment of a URI (a file name), or "" when it has none. */
fun getFileName(uri: Uri): String = uri.lastPathSegment ?: ""

fun cacheFileNamed(context: Context, name: String): File = File(context.cacheDir, name)

/**
 * Downloads the models of an AR view and their reference images into the cache. A model
 * `<url>/<name>.<ext>` is stored as `<name>.glb`, its reference image (the same URL ending in
 * `.png`) as `<name>.png`, so a tracked image's name names its model. A failed download gives null
 * in its place.
 */
object ArDownloadHelper {
    private const val IMAGE_EXTENSION = ".png"

    suspend fun getModels(context: Context, models: List<Model>): List<File?> =
        models.map { download(context, it.modelUrl, ".glb") }

    suspend fun getReferenceImages(context: Context, models: List<Model>): List<File?> =
        models.map { download(context, removeFileExtension(it.modelUrl) + IMAGE_EXTENSION, IMAGE_EXTENSION) }

    fun removeFileExtension(name: String?): String? {
        if (name == null) return null
        val dot = name.lastIndexOf('.')
        return if (dot > name.lastIndexOf('/')) name.substring(0, dot) else name
    }

    private suspend fun download(context: Context, url: String, extension: String): File? {
        val file = cacheFileNamed(context, removeFileExtension(getFileName(Uri.parse(url))) + extension)
        return suspendCoroutine { continuation ->
            val task = DownloadTask(context)
            task.setOnPostDownload { error -> continuation.resume(if (error == null) file else null) }
            task.startDownload(url, file.absolutePath)
        }
    }
}
