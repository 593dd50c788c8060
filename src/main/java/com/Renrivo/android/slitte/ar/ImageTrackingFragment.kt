/*
 * An ArFragment that places 3D models on reference images tracked by ARCore, and replaces them
 * when a QR code is scanned. addARCore passes model and image paths, rotation and scale as
 * arguments. onViewCreated reduces these to file names, and getSessionConfiguration loads the
 * cached images into an AugmentedImageDatabase. On every scene update, onUpdateFrame places the
 * model for scanningModel once its image is tracked. Every tenth frame it also scans the camera
 * image for a barcode. The URL found is resolved over HTTP into new models, which are downloaded
 * and registered as another tracked image.
 */
package com.Renrivo.android.slitte.ar

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall.GestureSettings
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall.ImageTracking
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall.Model
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall.PositionValue
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.qrscanner.ChaynsCode
import com.Renrivo.android.slitte.qrscanner.HttpCallback
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState
import com.Renrivo.android.slitte.util.ServerSetting
import com.google.ar.core.Anchor
import com.google.ar.core.AugmentedImage
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.ImageInsufficientQualityException
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.assets.RenderableSource
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.ux.ArFragment
import com.google.ar.sceneform.ux.TransformableNode
import com.google.gson.Gson
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal val TAG = ImageTrackingFragment::class.java.simpleName
private const val INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT"
/**
 * Number of scene updates between two barcode scans.
 */
private const val QR_SCANNING_FRAME_INTERVAL = 10
/**
 * runARCore builds a model path from the tracked image name plus this suffix. Each model file must
 * therefore share its base name with its reference image.
 */
private const val GLB_EXTENSION = ".glb"

class ImageTrackingFragment : ArFragment() {
    internal var downloadDone: Job? = null
    private var qrCodeDone: Job? = null
    private var modelPaths: List<String>? = ArrayList()
    private var referenceImagePaths: List<String>? = ArrayList()
    private var rotation = 0
    private var scale = 1
    private var augmentedImageDatabase: AugmentedImageDatabase? = null
    internal var models: MutableList<String>? = ArrayList()
    private var referenceImages: MutableList<String>? = ArrayList()
    /**
     * Receives the URL of a scanned barcode; null, as for barcodes without a URL, is ignored.
     */
    private val barcodeScannerCallback = Callback<String> { result ->
        if (result != null) setScanResult(result)
    }
    private val mChaynsCodeClient = OkHttpClient()
    /**
     * Image name whose model was last placed. It keeps runARCore from placing the same model again
     * on every frame while the image stays tracked.
     */
    private var addedModel = ""
    /**
     * Counts scene updates up to QR_SCANNING_FRAME_INTERVAL, then restarts at zero.
     */
    private var frameCounter: Int? = 0
    /**
     * Content of the last scanned code; empty until the first scan.
     */
    private var lastQRCode = ""
    /**
     * Name, without extension, of the tracked image whose model runARCore places.
     */
    internal var scanningModel: String? = ""

    @Throws(InterruptedException::class)
    fun prepareArCore(result: List<Model>) {
        // runBlocking returns only after the launched download has finished, so the caller is
        // blocked for the whole download. Image registration is then posted to the UI thread.
        runBlocking {
            downloadDone = launch { downloadNewModel(result) }
        }
    }

    /**
     * Called with the session the fragment sets up. The image database is attached to the returned
     * config only after session.configure has run here.
     */
    override fun getSessionConfiguration(session: Session): Config {
        val config = Config(session)
        config.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
        if (config.focusMode == Config.FocusMode.FIXED)
            config.focusMode = Config.FocusMode.AUTO
        session.configure(config)
        arSceneView.setupSession(session)
        // Fails only when a reference image file cannot be loaded; the config is returned in both
        // cases.
        val success = setupAugmentedImagesDB(config, session)
        if (success)
            Log.d(TAG, "Success")
        else
            Log.e(TAG, "Failure setting up db")
        return config
    }

    fun getModelPaths(): List<String>? {
        // Keys match those written by addARCore; requireArguments throws when the fragment has no
        // arguments.
        val paths = requireArguments().getStringArray("modelPaths")
        return paths?.toList()
    }

    fun getReferenceImagePaths(): List<String>? {
        val paths = requireArguments().getStringArray("referenceImagePaths")
        return paths?.toList()
    }

    fun getRotation(): Int {
        // getInt yields 0 when the key is absent.
        return requireArguments().getInt("rotation")
    }

    fun getScale(): Int {
        return requireArguments().getInt("scale")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        modelPaths = getModelPaths()
        referenceImagePaths = getReferenceImagePaths()
        rotation = getRotation()
        scale = getScale()
        // A scale of 0 becomes 10, which placeObject turns into a renderable scale of 0.01 * 10 =
        // 0.1.
        if (scale == 0) {
            scale = 10
        }
        // Only file names are kept; later steps look the files up by name in the cache directory.
        modelPaths?.forEach { models?.add(getFileName(Uri.parse(it))) }
        referenceImagePaths?.forEach {
            referenceImages?.add(getFileName(Uri.parse(it)))
        }
        // A launched view places its first model on its first reference image.
        scanningModel = ArDownloadHelper.removeFileExtension(referenceImages?.firstOrNull())

        // Cancel the default behaviour of ArSceneView
        planeDiscoveryController.hide()
        planeDiscoveryController.setInstructionView(null)
        arSceneView.planeRenderer.isEnabled = false

        // Runs once per scene update; image tracking and QR scanning are both driven from here.
        arSceneView.scene.addOnUpdateListener { onUpdateFrame() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onStart() {
        super.onStart()
        // Null when there is no activity instance or the layout has another type.
        val panelLayout = SlitteActivity.instance?.slidingQRScannerLayout as? SlidingUpPanelLayout
        // collapse the panel if it is not collapsed yet
        if (panelLayout?.panelState != PanelState.COLLAPSED) {
            if (panelLayout != null) {
                panelLayout.panelState = PanelState.COLLAPSED
            }
        }
        if (panelLayout != null) {
            // The panel stays locked while the AR view is in use.
            panelLayout.isTouchEnabled = false
        }
    }

    /**
     * Only the first downloaded model and first image are used. Loading the bitmap happens on the
     * calling thread; registration is posted to the view.
     */
    private suspend fun downloadNewModel(newModel: List<Model>) {
        val mResultDownloadedModel = SlitteActivity.instance?.let { ArDownloadHelper.getModels(it, newModel) }

        val mResultDownloadedImage =
            SlitteActivity.instance?.let { ArDownloadHelper.getReferenceImages(it, newModel) }

        models?.add(mResultDownloadedModel?.get(0)!!.name)
        val imageName = mResultDownloadedImage?.get(0)?.name
        referenceImages?.add(imageName!!)
        // Same cache location that setupAugmentedImagesDB reads from.
        val referenceImageUri = Uri.parse("${SlitteApp.appContext?.cacheDir?.absolutePath}/$imageName")
        val referenceImage = loadAugmentedImage(referenceImageUri)

        arSceneView.post {
            // Switching scanningModel to the new image means only that image's model is placed
            // from now on.
            scanningModel = ArDownloadHelper.removeFileExtension(imageName)
            registeredImage(scanningModel, referenceImage)
        }
    }

    private fun setScanResult(rawResult: String) {
        Log.d(TAG, "SetScanResult", LogData().add("rawResult", rawResult))
        // Models are removed only when a different code follows an earlier one. The first scan
        // keeps the models the view was launched with.
        if (lastQRCode != rawResult) {
            if (lastQRCode.isNotEmpty()) {
                removeModels()
            }
        }
        lastQRCode = rawResult
        val b = Bundle()
        b.putString("INTENT_QR_CODE_RESULT", rawResult)
        val lastSlashIndex = rawResult.lastIndexOf("/") + 1
        val chaynsCode = rawResult.substring(lastSlashIndex)
        val i = Intent()
        i.putExtras(b)
        checkCode(chaynsCode, object : HttpCallback() {
            override fun onResponse(response: Response) {
                try {
                    ChaynsCode().responseCode = response.code
                    if (response.code == 200 && response.body != null) {
                        // Trims leading and trailing characters up to and including the space
                        // character.
                        val body = response.body!!.string().trim { it <= ' ' }
                        val chaynsCode = Gson().fromJson(body, ChaynsCode::class.java)
                        val openArViewCall = Gson().fromJson(chaynsCode.unityModel, ShowUnityModelCall::class.java)
                        // A code without models ends handling quietly.
                        val prepareModels: List<Model> = openArViewCall.models ?: return
                        // Runs on the HTTP callback thread, which stays blocked while the new
                        // model downloads.
                        prepareArCore(prepareModels)
                    }
                } catch (e: Exception) {
                    // Parsing and download errors end up here and are only logged.
                    Log.w(TAG, "Unhandled error while processing code response $e")
                }
            }

            override fun onFailure(call: Call, exception: IOException) {
                Log.e(TAG, "Error sending the calling code $exception")
            }
        })
    }

    private fun checkCode(code: String, cb: HttpCallback) {
        // Cancels this client's pending calls, so only the newest code check reports back.
        // Cancelled calls reach onFailure and are dropped there.
        mChaynsCodeClient.dispatcher.cancelAll()
        val url = ServerSetting.url("https://webapi.example/ChaynsCodeAdministration/v1.0/ChaynsCode/$code")
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", SlitteApp.userAgent)
            .header("Authorization", "Bearer " + LoginManager.instance.currentToken)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Connection", "Keep-Alive")
            .header("Keep-Alive", "timeout=10")
            .build()
        mChaynsCodeClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled()) {
                    // Calls cancelled by a newer code check are ignored
                    return
                }
                cb.onFailure(call, e)
            }

            override fun onResponse(call: Call, response: Response) {
                cb.onResponse(call, response)
            }
        })
    }

    /**
     * runBlocking keeps the update thread until every coroutine launched inside has finished,
     * including runARCore and any barcode scan. With the counter starting at 0, scans run on
     * frames 10, 20, 30 and so on.
     */
    private fun onUpdateFrame() =
        runBlocking {
            frameCounter = frameCounter?.plus(1)
            if (frameCounter == QR_SCANNING_FRAME_INTERVAL) {
                frameCounter = 0
                // Waits for the previous scan job before starting a new one. analyze only starts
                // ML Kit processing, so a job ends before its results arrive.
                qrCodeDone?.let {
                    if (it.isActive)
                        it.join()
                }

                qrCodeDone = launch { runQRCodeAnalyze() }

            }
            launch { runARCore(scanningModel) }
        }

    private fun analyze(frame: Frame) {
        // Throws NotYetAvailableException when no camera image is ready; runQRCodeAnalyze catches
        // it.
        val cameraImage = frame.acquireCameraImage()
        val image = InputImage.fromMediaImage(cameraImage, 0)
        val scanner = BarcodeScanning.getClient()
        scanner.process(image)
            .addOnSuccessListener { barcodes: List<Barcode> ->
                Log.d(TAG, "addOnSuccessListener!")
                // Frames with no barcode, or with more than one, are skipped.
                if (barcodes.isEmpty()) {
                    Log.d(TAG, "No QR Code found")
                    return@addOnSuccessListener
                } else if (barcodes.size > 1) {
                    Log.v(TAG, "Detecting QR Code with more than one model")
                    return@addOnSuccessListener
                }

                val barcode: Barcode? = barcodes[0]
                val urlResult: String? = barcode?.url?.url
                Log.d(TAG, "Detecting QR Code: $urlResult")
                barcodeScannerCallback.callback(urlResult)
            }
            .addOnFailureListener { e: Exception? -> Log.d(TAG, "addOnFailureListener!: $e") }
            .addOnCompleteListener {
                // Runs after both success and failure, so the camera image and scanner are always
                // released.
                cameraImage.close()
                scanner.close()
            }
    }

    internal fun runQRCodeAnalyze() {
        // No frame exists until the session delivers one.
        val frame = arSceneView.arFrame ?: return
        try {
            analyze(frame)
        } catch (e: NotYetAvailableException) {
            e.printStackTrace()
        }
    }

    /**
     * Adds the image to the in-memory database and writes the database to db.imgdb in the external
     * files directory. It then reconfigures the session so ARCore tracks the new image.
     */
    private fun registeredImage(imageName: String?, image: Bitmap?) {
        val augmentedImageFile: File
        try {
            augmentedImageFile =
                File("${SlitteApp.appContext?.getExternalFilesDir(null)}/db.imgdb")
            try {
                FileOutputStream(augmentedImageFile).use { outputStream ->
                    augmentedImageDatabase?.addImage(imageName, image)
                    // Write the AugmentedImageDatabase to the output stream
                    augmentedImageDatabase?.serialize(outputStream);
                }
                // The database only takes effect once it is set in the config and configure is
                // called again.
                val config = arSceneView.session?.config
                config?.augmentedImageDatabase = augmentedImageDatabase
                config?.let { arSceneView.session?.configure(it) }
                Log.d(TAG, "Image registered")
            } catch (e: ImageInsufficientQualityException) {
                e.printStackTrace()
            } catch (e: NotYetAvailableException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Places a model only for the image named result, and only once. addedModel blocks repeats
     * until a different image is placed.
     */
    fun runARCore(result: String?) {
        val frame: Frame = arSceneView?.arFrame ?: return
        frame.getUpdatedTrackables(AugmentedImage::class.java).forEach {
            if (it.trackingState == TrackingState.TRACKING) {
                if (result != null) {
                    if (it.name == result && addedModel != result) {
                        addedModel = result!!
                        // The anchor is taken at the image centre, and the model is loaded from
                        // cacheDir/<result>.glb.
                        placeObject(this, it.createAnchor(it.centerPose), "${SlitteApp.appContext?.cacheDir?.absolutePath}/$result" + GLB_EXTENSION)
                    }
                }
            }
        }
    }

    private fun removeModels() {
        // Iterates over a copy of the children list.
        val c: List<Node> = ArrayList(arSceneView.scene.children)
        c.forEach { node: Node? ->
            if (node is AnchorNode) {
                if (node.anchor != null) {
                    node.anchor!!.detach()
                }
            }
        }
        Log.d(TAG, "Tracking: Remove last model")
    }

    /**
     * Returns false at the first image that cannot be loaded, before the database is attached to
     * config; images added before that stay in the database object.
     */
    private fun setupAugmentedImagesDB(config: Config, session: Session): Boolean {
        augmentedImageDatabase = AugmentedImageDatabase(session)

        referenceImages?.forEach { it ->
            val imageUri = Uri.parse("${SlitteApp.appContext?.cacheDir?.absolutePath}/$it")

            val augmentedImageBitmap = loadAugmentedImage(imageUri)
                ?: return false
            // Names are stored without extension so they match scanningModel and
            // AugmentedImage.name.
            augmentedImageDatabase?.addImage(ArDownloadHelper.removeFileExtension(it), augmentedImageBitmap)
        }
        config.augmentedImageDatabase = augmentedImageDatabase
        return true
    }

    private fun loadAugmentedImage(referenceImageUri: Uri?): Bitmap? {
        try {
            // A missing file yields null, and BitmapFactory also returns null for a file it cannot
            // decode.
            if (File(referenceImageUri?.path!!).exists()) {
                return BitmapFactory.decodeFile(File(referenceImageUri.path!!).path)
            }
        } catch (e: IOException) {
            Log.e(TAG, "Load augumented image failed $e")
        }
        return null
    }

    /**
     * Loads the GLB at uriPath scaled by 0.01 * scale, e.g. 0.1 for the default scale of 10. Using
     * the path as registry id lets the same file share one loaded renderable.
     */
    private fun placeObject(arFragment: ArFragment, anchor: Anchor, uriPath: String) {
        val uri = Uri.parse(uriPath)
        val renderableFuture = ModelRenderable.builder()
            .setSource(
                activity, RenderableSource.builder().setSource(
                    activity,
                    uri, RenderableSource.SourceType.GLB
                )
                    .setScale(0.01f * scale)
                    .build()
            )
            .setRegistryId(uriPath)
            .build()
        // On completion the model is attached to the scene; a load failure is only logged.
        renderableFuture.thenAccept { node: Renderable -> addNodeToScene(arFragment, anchor, node) }
            .exceptionally { throwable: Throwable ->
                Log.e(TAG, "Place object onResponse Failure: ${throwable.message}")
                null
            }
    }

    private fun addNodeToScene(arFragment: ArFragment?, anchor: Anchor, render: Renderable) {
        val anchorNode = AnchorNode(anchor)
        val transAnchorNode = TransformableNode(arFragment?.transformationSystem)
        transAnchorNode.renderable = render
        transAnchorNode.setParent(anchorNode)
        // Rotates the model by rotation degrees around the vertical axis.
        transAnchorNode.localRotation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), rotation.toFloat())
        arFragment?.arSceneView?.scene?.addChild(anchorNode)
        // Selecting the node makes it the target of transformation gestures.
        transAnchorNode.select()
    }

    companion object {

        const val FRAGMENT_TAG = "-12"
        private fun addFragment(
            activity: BaseFragmentActivity, containerViewId: Int,
            fragment: Fragment
        ) {
            val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
            // Adding to the back stack lets the back button remove the fragment.
            fragmentTransaction.add(containerViewId, fragment, FRAGMENT_TAG)
                .addToBackStack(null).commit()
        }

        fun addARCore(
            activity: BaseFragmentActivity,
            modelsUriPaths: Array<String>,
            referenceImageUriPaths: Array<String>,
            positionValue: ImageTracking
        ) {
            SlitteActivity.instance?.selectFirstTapp()
            val fragment: Fragment = ImageTrackingFragment()
            val b = Bundle()
            b.putStringArray("modelPaths", modelsUriPaths)
            b.putStringArray("referenceImagePaths", referenceImageUriPaths)
            b.putInt("rotation", positionValue.rotation)
            b.putInt("scale", positionValue.scale)
            fragment.arguments = b
            addFragment(activity, R.id.rlPanelContainer, fragment)
        }

        /**
         * Downloads the models and their reference images, then shows the AR view. Nothing is
         * shown when a download fails.
         */
        private suspend fun launchArView(
            activity: BaseFragmentActivity,
            models: List<Model>,
            positionType: Int,
            positionValue: PositionValue,
            useDebug: Boolean,
            gestureSettings: GestureSettings
        ) {
            // Models are fetched first, then reference images, each awaited before the next step.
            val modelFiles = ArDownloadHelper.getModels(activity, models)
            val imageFiles = ArDownloadHelper.getReferenceImages(activity, models)
            if (modelFiles.contains(null) || imageFiles.contains(null)) {
                Log.e(TAG, "AR view not shown, a download failed", LogData().add("models", models.map { it.modelUrl }))
                return
            }
            // Passes file URIs; onViewCreated reduces them back to file names.
            addARCore(
                activity,
                modelFiles.map { Uri.fromFile(it).toString() }.toTypedArray(),
                imageFiles.map { Uri.fromFile(it).toString() }.toTypedArray(),
                positionValue as ImageTracking
            )
        }

        fun launch(
            activity: BaseFragmentActivity,
            models: List<Model>,
            positionType: Int,
            positionValue: PositionValue,
            useDebug: Boolean,
            gestureSettings: GestureSettings
        ) {
            // Returns at once. Downloads and the fragment transaction then run in a coroutine on
            // the main dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                launchArView(
                    activity,
                    models,
                    positionType,
                    positionValue,
                    useDebug,
                    gestureSettings
                )
            }
        }
    }
}
