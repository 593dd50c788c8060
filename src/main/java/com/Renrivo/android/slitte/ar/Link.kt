/*
 * A scene node type whose instances all show one shared model. The companion downloads that model,
 * warms it up as a ModelRenderable and keeps it in preparedModel. Building a Link does one of
 * three things: it uses the prepared model, starts preparation, or queues a callback that assigns
 * the model when the running preparation ends. The preparing flag, the model and the queue live in
 * the companion, so every Link shares them.
 */
package com.Renrivo.android.slitte.ar

import android.content.Context
import android.net.Uri
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.DownloadTask
import com.google.ar.sceneform.assets.RenderableSource
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Renderable
import com.renrivo.javaLogger.Log
import java.util.concurrent.CompletableFuture

class Link(context: Context, uri: Uri, coordinator: Coordinator, settings: Settings) : Nodes("Link", coordinator, settings)
{

	companion object
	{

		private var preparedModel: Renderable? = null
		private var isPreparing: Boolean = false
		// Links made while the model is being prepared; each gets it when the preparing call finishes.
		private val waitingFinishCallbacks = mutableListOf<() -> Unit>()

		val isPrepared: Boolean
			get() = preparedModel != null

		// Returns at once while a preparation is running, ignoring that call's uri. A prepared
		// model does not stop a new call, which downloads and warms up again.
		fun prepare(context: Context, uri: Uri, onStartDownload: (() -> Unit)? = null, onProgressDownload: ((Int) -> Unit)? = null, onFinishDownload: (() -> Unit)? = null)
		{
			if (isPreparing)
			{
				return
			}

			isPreparing = true

			val storedFile = cacheFileNamed(context, getFileName(uri))

			val downloadTask = DownloadTask(context)

			// Skip the download when the model is already cached
			downloadTask.setOnInterceptDownload {
				storedFile.exists() && storedFile.length() != 0L
			}

			downloadTask.setOnPreDownload(Callback {
				// Optional
				onStartDownload?.invoke()
			})

			downloadTask.setOnUpdateDownload {
				onProgressDownload?.invoke(it)
			}

			downloadTask.setOnPostDownload {
				// A non-null value is treated as a failed download. In this branch and in the
				// empty-file branch, queued callbacks are not run. They stay queued until a later
				// warmup finishes.
				if (it != null)
				{
					Log.w("Link", "Model download failed: $it")
					isPreparing = false
					return@setOnPostDownload
				}

				if (storedFile.exists() && storedFile.length() != 0L)
				{
					val uri = Uri.fromFile(storedFile)
					warmup(context, uri).thenAccept {
						preparedModel = it
						// isPreparing is cleared before callbacks run, so Links created from then
						// on see the finished state.
						isPreparing = false
						onFinishDownload?.invoke()
						runWaitingFinishCallbacks()
					}.exceptionally {
						// preparedModel keeps its previous value, null on a first attempt, and
						// callbacks still run and assign it.
						isPreparing = false
						onFinishDownload?.invoke()
						runWaitingFinishCallbacks()
						return@exceptionally null
					}
				}
				else
				{
					Log.w("Link", "File doesn't exist or empty after download!")
					isPreparing = false
				}
			}

			downloadTask.startDownload(uri.toString(), storedFile.absolutePath)
		}

		private fun runWaitingFinishCallbacks()
		{
			// Copy and clear before running, so callbacks queued while these run wait for the next
			// preparation.
			val callbacks = waitingFinishCallbacks.toList()
			waitingFinishCallbacks.clear()
			callbacks.forEach { it() }
		}

		private fun warmup(context: Context, uri: Uri): CompletableFuture<ModelRenderable>
		{
			val applicationContext = context.applicationContext

			// Load first to warmup
			val builder = ModelRenderable.builder()
			val uriString = uri.toString()
			// The loader is chosen by suffix, ignoring case: "model.glb" uses GLB, and any other
			// suffix uses the default source.
			if (uriString.endsWith("GLTF", ignoreCase = true))
			{
				builder.setSource(applicationContext, RenderableSource.builder().setSource(applicationContext, uri, RenderableSource.SourceType.GLTF2).setScale(1f).build())
			}
			else if (uriString.endsWith("GLB", ignoreCase = true))
			{
				builder.setSource(applicationContext, RenderableSource.builder().setSource(applicationContext, uri, RenderableSource.SourceType.GLB).setScale(1f).build())
			}
			else
			{
				builder.setSource(applicationContext, uri)
			}
			return builder.setRegistryId(uri.toString()).build()
		}
	}

	init
	{
		if (!isPreparing)
		{
			if (isPrepared)
			{
				renderable = preparedModel
			}
			else
			{
				prepare(context, uri, onFinishDownload = {
					renderable = preparedModel
				})
			}
		}
		else
		{
			// The renderable stays unset until the running preparation reaches
			// runWaitingFinishCallbacks.
			waitingFinishCallbacks += { renderable = preparedModel }
		}
	}
}
