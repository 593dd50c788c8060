/*
 * Base activity that other screens extend. On creation it colors the action bar, the recent-apps
 * entry and the status bar; on resume it restarts location tracking from saved settings; on stop
 * it checks whether the app has left the foreground. onActivityResult sends picked pictures, files
 * and document-scanner output to SlitteDataConnector uploads on TaskExecutor threads, taking the
 * upload server and image options from the IActivityResult registered through
 * setActivityResultInterface. showWaitCursor and hideWaitCursor share one main-looper Handler, and
 * each call clears that Handler's pending runnables, so the latest call decides what appears. The
 * BLE methods bind AutostartBleServerService only when first needed, queue actions until it
 * connects and unbind in onDestroy.
 */
package com.Renrivo.android.slitte

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.Renrivo.android.chayns.calls.action.general.BleServerCall
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.action.general.UploadImageCall
import com.Renrivo.android.chayns.calls.data.Ble
import com.Renrivo.android.chayns.calls.data.BleServerResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.DisplayHelper
import com.Renrivo.android.slitte.ble.AutostartBleServerService
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.documentscanner.DocumentScannerActivity
import com.Renrivo.android.slitte.events.OnChoosePictureEvent
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.network.SlitteDataConnector
import com.Renrivo.android.slitte.service.LocationTrackingService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory
import com.Renrivo.android.slitte.widgets.CustomToast
import com.Renrivo.android.utils.thread.TaskExecutor
import com.facebook.CallbackManager
import com.google.android.gms.wallet.PaymentData
import com.google.gson.Gson
import com.renrivo.documentscanner.presentation.CropperActivity
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Both wait-cursor methods do nothing until a subclass assigns rlWaitCursor, because they check
 * isInitialized first.
 */
open class BaseFragmentActivity : AppCompatActivity() {

    /**
     * Starts true, so the first onResume counts as a return from the background. onStop sets it
     * back to true once the app's process no longer has foreground importance, and onResume clears
     * it after stamping the TabManager selection time.
     */
    private var resumeFromBackground = true
    /**
     * Progress from the latest showWaitCursor call, or 0 when none was given. hideWaitCursor runs
     * the cancel callback unless this is exactly 100.
     */
    private var lastWaitcursorProgressUpdate = 0
    /**
     * onCancel from the latest showWaitCursor call. hideWaitCursor invokes it at most once and
     * then drops it.
     */
    private var waitCursorOnCancel : (() -> Unit)? = null

    /**
     * Read when results arrive, not when the picker is started. While it is null, the uploads get
     * a null server and null image options.
     */
    var activityResult: IActivityResult? = null
        private set
    /**
     * Serialized to JSON by finish; it stays null unless setChaynsCallResultData is called.
     */
    private var chaynsCallResultData: CloseInternalURLCall.CloseInternalURLCallData? = null
    /**
     * Set in onCreate when the launch intent carries INTENT_EXTRA_ANIMATION_BOTTOM, so that
     * onPause can play the matching exit transition.
     */
    private var finishAnimation = false
    /**
     * Every delayed wait-cursor step is posted here. That way removeCallbacksAndMessages(null)
     * cancels all pending text, dimming, progress and hide steps at once.
     */
    private lateinit var waitCursorHandler: Handler
    /**
     * Created in onCreate and passed every activity result, so Facebook SDK flows started from
     * this activity receive their answers.
     */
    lateinit var callbackManager: CallbackManager
        private set
    protected lateinit var displayHelper: DisplayHelper
    protected lateinit var rlWaitCursor: RelativeLayout
    protected lateinit var pbSlitteActivity: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setBackgroundDrawable(ColorDrawable(ColorManager.INSTANCE.toolbar))
        }

        // Must exist before showWaitCursor or hideWaitCursor runs, since both post to it.
        waitCursorHandler = Handler(Looper.getMainLooper())
        callbackManager = CallbackManager.Factory.create()

        // Only the cosmetic setup is wrapped, so a failure there is logged and onCreate still goes
        // on to create displayHelper.
        try {
            //set Color of icon/title in the recent app array
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the task description accepts a drawable resource id; older versions
                // need the icon decoded into a bitmap first.
                setTaskDescription(ActivityManager.TaskDescription(getString(R.string.location_name), R.drawable.icon_286x286, ColorManager.INSTANCE.toolbar))
            } else {
                val bitmap = BitmapFactory.decodeResource(resources,
                        R.drawable.icon_286x286)
                setTaskDescription(ActivityManager.TaskDescription(getString(R.string.location_name), bitmap, ColorManager.INSTANCE.toolbar))
            }
            //set statusBarColor
            SlitteApp.setStatusBarColor(this, ColorManager.INSTANCE.statusBar)

            // custom animation
            if (intent != null && intent.hasExtra(INTENT_EXTRA_ANIMATION_BOTTOM)) {
                // The enter transition is replaced only for launches that request it; the same
                // flag later selects the exit transition in onPause.
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale)
                finishAnimation = true
            }
        } catch (e: Exception) {
            Log.e(TAG, e, "Error onCreate")
        }

        displayHelper = DisplayHelper(this)
    }

    override fun onPause() {
        super.onPause()
        if (finishAnimation) {
            // Sets the exit pair with scale and translate swapped relative to the pair used at
            // open.
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate)
        }
    }

    override fun onDestroy() {
        CustomToast.destroyToast(this)
        // Unbinding before super.onDestroy releases the ServiceConnection and drops any BLE
        // actions still waiting for the bind.
        unbindBleServer()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        CustomToast.resumeToast(this)

        // Only the first resume after a return from the background updates the TabManager
        // selection time; later resumes leave it alone.
        if (resumeFromBackground) {
            resumeFromBackground = false

            TabManager.INSTANCE.setCurrentTappSelected(System.currentTimeMillis())
        }

        // Location tracking settings are kept as JSON under this key. When they parse and the
        // service is not running, it is restarted with the saved interval, distance, provider type
        // and post URL.
        if (Preferences.exists(applicationContext, "PREF_LOCATION_TRACKING_SETTINGS")) {
            val settings = Gson().fromJson(
                    Preferences.getPreference(applicationContext, "PREF_LOCATION_TRACKING_SETTINGS", ""),
                    ChaynsGeoLocationFactory.LocationTrackingSettings::class.java)

            if (settings != null) {
                if (!LocationTrackingService.isRunning()) {
                    val extras = Bundle()

                    extras.putInt("EXTRA_INTERVAL", settings.interval)
                    extras.putFloat("EXTRA_DISTANCE", settings.distance)
                    extras.putInt("EXTRA_PROVIDER", settings.trackingType)
                    extras.putString("EXTRA_POST_URL", settings.postUrl)

                    val intent = Intent(SlitteApp.appContext!!, LocationTrackingService::class.java)
                    intent.putExtras(extras)

                    try {
                        // startService can throw, for example when Android 8+ refuses to start a
                        // background service. The exception is only printed, so onResume still
                        // completes.
                        SlitteApp.appContext!!.startService(intent)
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onStop() {
        CustomToast.pauseToast(this)
        // The process check runs on an IO coroutine, so it may finish after super.onStop has
        // returned.
        CoroutineScope(Dispatchers.IO).launch {
            Log.v(TAG, "onStop")
            val currentTappId = TabManager.INSTANCE.currentTappId
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val appProcesses = activityManager.runningAppProcesses

            // When the system returns no process list, the app is treated as being in the
            // background.
            if (appProcesses == null) {
                resumeFromBackground = true

                if (currentTappId != 0) {
                    Log.v(TAG, "onStop", LogData().add("currentTappId", currentTappId))
                }
                return@launch
            }

            // the app is still in the foreground if its own process has foreground importance
            val packageName = packageName
            for (appProcess in appProcesses) {
                // A foreground importance for this package means another activity of the app is
                // still in front, so the flag stays false.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName) {
                    return@launch
                }
            }

            // Reached only when no process of this package is in the foreground.
            resumeFromBackground = true

            if (currentTappId != 0) {
                Log.v(TAG, "onStop", LogData().add("currentTappId", currentTappId))
            }
        }
        super.onStop()
    }

    fun setActivityResultInterface(cActivityResult: IActivityResult?) {
        activityResult = cActivityResult
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarded before the request-code switch, so the Facebook SDK sees every result,
        // including codes handled below.
        callbackManager.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Picture result. With no returned URI, the camera cache file cache.jpg is used. A
            // Google Photos or gallery URI is copied into cache.png through getBitmap. Any other
            // URI found by the query uses the DATA column's path. A URI the query cannot resolve
            // is copied into cache.png. Every failure ends with a null path.
            8247 -> if (resultCode == Activity.RESULT_OK) {
                TaskExecutor.executeAsynchronous {

                    var sImagePath: String?
                    try {
                        if (data == null || data.data == null) {
                            sImagePath = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.CameraPicture, "cache.jpg")
                        } else {
                            var uri: Uri? = data.data

                            val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)
                            val cursor = contentResolver.query(uri!!, projection, null, null, null)

                            // A gallery3d provider URI is rewritten to the google authority, so
                            // the Google Photos check below also covers it.
                            if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                                uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"))
                            } else if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                                uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"))
                            }

                            if (cursor != null) {
                                cursor.moveToFirst()
                                // If the cursor is empty, getString later throws, and the outer
                                // catch turns that into a null path.
                                val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)

                                if (uri.toString().startsWith("content://com.google.android.gallery3d") ||
                                        uri.toString().startsWith("content://com.google.android.apps.photos.content")) { // Auswahl aus Google Fotos

                                    val columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                                    // Only the column index is needed, so the cursor is closed
                                    // before the copy starts.
                                    cursor.close()
                                    if (columnIndex != -1) {

                                        val cacheImagePath = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.CameraPicture, "cache.png")
                                        sImagePath = getBitmap(cacheImagePath, uri)

                                    } else {
                                        sImagePath = null
                                    }
                                } else {
                                    // The finally block closes the cursor even when reading the
                                    // column throws.
                                    sImagePath = try { cursor.getString(idx) } finally { cursor.close() }
                                }
                            } else {
                                if (uri != null && uri.toString().isNotEmpty()) {
                                    val cacheImagePath = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.CameraPicture, "cache.png")
                                    sImagePath = getBitmap(cacheImagePath, uri)
                                } else {
                                    sImagePath = null
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        sImagePath = null
                    }

                    val imageOptions = activityResult?.imageOptions
                    val connector = SlitteDataConnector()
                    // Called even when the path is null, so the page waiting for the picture still
                    // receives an answer.
                    connector.sendTakenPicture(sImagePath, imageOptions)
                }
            } else {
                // Click on cancel button
                EventBus.getInstance().post(OnChoosePictureEvent(null))
            }

            8248 -> if (resultCode == Activity.RESULT_OK) {

                TaskExecutor.executeAsynchronous {
                    // The path is resolved off the main thread through FileManager.getPath. Any
                    // exception in resolving or sending posts an empty OnFileUploadResultEvent, so
                    // listeners waiting for the upload are released.
                    val uri = data!!.data
                    try {
                        val path = FileManager.getPath(SlitteApp.appContext, uri)
                        val slitteDataConnector = SlitteDataConnector()
                        slitteDataConnector.sendFile(path, activityResult?.fileUploadServer)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        EventBus.getInstance().post(OnFileUploadResultEvent())
                    }
                }

            } else {
                // A cancelled file pick reports the same empty upload result as a failure.
                EventBus.getInstance().post(OnFileUploadResultEvent())
            }


            // Same URI handling as the picture case. For a plain media URI, though, storage
            // permission is checked before its DATA path is uploaded, and FileManager.getPath of
            // the URI is used when that path is empty.
            DocumentScannerActivity.REQUEST_UPLOAD -> if (resultCode == Activity.RESULT_OK) {
                TaskExecutor.executeAsynchronous {
                    try {
                        var bitmap: String? = null
                        val uri: Uri?
                        if (data != null && data.data != null) {
                            uri = data.data
                            val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)
                            val cursor = contentResolver.query(uri!!, projection, null, null, null)

                            var galleryUri: Uri? = uri
                            if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                                galleryUri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"))
                            } else if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                                galleryUri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"))
                            }

                            if (cursor != null) {
                                cursor.moveToFirst()

                                val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)

                                if (galleryUri.toString().startsWith("content://com.google.android.gallery3d") ||
                                        galleryUri.toString().startsWith("content://com.google.android.apps.photos.content")) { // Auswahl aus Google Fotos

                                    // Without a display name column, bitmap stays null, and the
                                    // shared tail below falls back to resolving the URI itself.
                                    val hasDisplayName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) != -1
                                    cursor.close()
                                    if (hasDisplayName) {

                                        val cacheImagePath = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.CameraPicture, "cache.png")
                                        bitmap = getBitmap(cacheImagePath, galleryUri)

                                    }
                                } else {
                                    val imagePath = cursor.getString(idx)
                                    cursor.close()

                                    // The permission answer may come later. The upload or the
                                    // failure event is sent from inside its callback.
                                    PermissionManager.checkPermission(this@BaseFragmentActivity,
                                            PermissionManager.PERMISSIONS.STORAGE) { isGranted ->
                                        if (isGranted) {
                                            val path: String?
                                            if (!TextUtils.isEmpty(imagePath)) {
                                                path = imagePath
                                            } else if (uri != null) {
                                                path = FileManager.getPath(SlitteApp.appContext, uri)
                                            } else {
                                                EventBus.getInstance().post(OnFileUploadResultEvent())
                                                return@checkPermission
                                            }
                                            val slitteDataConnector = SlitteDataConnector()
                                            slitteDataConnector.sendFile(path, activityResult?.fileUploadServer)
                                        } else {
                                            EventBus.getInstance().post(OnFileUploadResultEvent())
                                        }
                                    }

                                    // Returning here keeps the shared upload tail below from
                                    // sending a second upload.
                                    return@executeAsynchronous
                                }
                            } else {
                                if (galleryUri != null && galleryUri.toString().isNotEmpty()) {
                                    val cacheImagePath = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.CameraPicture, "cache.png")
                                    bitmap = getBitmap(cacheImagePath, galleryUri)
                                }
                            }
                        } else {
                            // Without returned data, the document scanner's page (its path extra) or
                            // else the camera cache file cache.jpg is uploaded.
                            bitmap = data?.getStringExtra(CropperActivity.EXTRA_RESULT_PATH)
                                    ?: FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.CameraPicture, "cache.jpg")
                            uri = null
                        }

                        // Order of preference: a copied or scanner path first, then
                        // FileManager.getPath on the URI, then a failure event. For example, a
                        // Google Photos pick with a display name uploads the cache.png copy;
                        // without one, it uploads FileManager.getPath(uri).
                        val path: String?
                        if (!TextUtils.isEmpty(bitmap)) {
                            path = bitmap
                        } else if (uri != null) {
                            path = FileManager.getPath(SlitteApp.appContext, uri)
                        } else {
                            EventBus.getInstance().post(OnFileUploadResultEvent())
                            return@executeAsynchronous
                        }
                        val slitteDataConnector = SlitteDataConnector()
                        slitteDataConnector.sendFile(path, activityResult?.fileUploadServer)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        EventBus.getInstance().post(OnFileUploadResultEvent())
                    }
                }
            } else {
                // A cancelled scan reports an empty upload result.
                EventBus.getInstance().post(OnFileUploadResultEvent())
            }
            // The payment sheet's answer goes to the page that asked for it; cancelled, it is null.
            ChaynsPaymentFactory.GOOGLE_PAYMENT_REQUEST_CODE -> {
                val payment = if (resultCode == Activity.RESULT_OK && data != null) PaymentData.getFromIntent(data) else null
                // Each ChaynsWebView found in the window receives the callback, null payment
                // included.
                chaynsWebViews().forEach { it.fireCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST, payment) }
            }
            // The Bluetooth enable prompt's answer is passed on with this activity and the raw
            // result code.
            BluetoothManager.REQUEST_ENABLE_BLUETOOTH -> BluetoothManager.getInstance().enableRequestAnswered(this, resultCode)
            else -> {
            }
        }
    }

    /** The pages (ChaynsWebView) shown on this screen. */
    protected fun chaynsWebViews(): List<ChaynsWebView> {
        // Depth-first walk from the decor view. A ChaynsWebView is collected and not searched
        // further. With no page on screen, the list is empty.
        val found = ArrayList<ChaynsWebView>()
        fun walk(view: View) {
            if (view is ChaynsWebView) found.add(view) else if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(window.decorView)
        return found
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Updated on every permission result, not only on location requests, and set before
        // PermissionManager dispatches the result. A false rationale after a request is recorded
        // as "never show again".
        PermissionManager.setGeoNeverShowAgain(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun finish() {
        // finish always reports RESULT_OK. The extras hold the JSON under BUNDLE_RESULT_OBJECT
        // only when result data was set, and are empty otherwise.
        val bundle = Bundle()
        if (chaynsCallResultData != null) {
            bundle.putString(BUNDLE_RESULT_OBJECT, Gson().toJson(chaynsCallResultData))
        }

        val mIntent = Intent()
        mIntent.putExtras(bundle)
        setResult(RESULT_OK, mIntent)

        super.finish()
    }

    fun setChaynsCallResultData(chaynsCallResultData: CloseInternalURLCall.CloseInternalURLCallData?) {
        this.chaynsCallResultData = chaynsCallResultData
    }

    /**
     * Copies the bytes behind the URI into filePath, overwriting that file, and returns its
     * absolute path; nothing is decoded. Any exception yields null.
     */
    internal fun getBitmap(filePath: String, url: Uri?): String? {
        val output = File(filePath)
        try {
            // Content URIs (Google Photos, gallery and other providers) are read through the content
            // resolver. Any other URI is opened with java.net.URL.
            val inputStream: InputStream? = if (url?.scheme == "content") { // Auswahl aus Google Fotos/Galerie
                // A null url takes the else branch, where URL("null") throws, so getBitmap returns
                // null.
                contentResolver.openInputStream(url!!)
            } else {
                URL(url.toString()).openStream()
            }

            // Copies in 1024-byte chunks until read returns -1. use closes both streams on success
            // and on failure. A null stream from the resolver makes input!! throw, which also
            // returns null.
            val buffer = ByteArray(1024)
            inputStream.use { input ->
                FileOutputStream(output).use { fos ->
                    var length: Int
                    while (true) {
                        length = input!!.read(buffer)
                        if (length == -1) {
                            break
                        }
                        fos.write(buffer, 0, length)
                    }
                }
            }
            return output.absolutePath
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }

    }

    /**
     * Example: showWaitCursor(text = "Loading") on a hidden overlay fades in a faint card (alpha
     * 77) at once; after the default 5000 ms, the text shows and the card is dimmed to alpha 230
     * and 255 dp wide. showWaitCursor(progress = 40) dims at once, without the fade, and moves the
     * bar toward 400.
     */
    @JvmOverloads
    fun showWaitCursor(timeout : Long? = null, text: String? = null,
                       progress: Int? = null, progressText: String? = null, onCancel: (() -> Unit)? = null) {
        // Stored at once, before the posted block runs, so a hideWaitCursor that comes before that
        // block already sees these values.
        waitCursorOnCancel = onCancel
        lastWaitcursorProgressUpdate = progress ?:  0
        // A null timeout means 5000 ms. A timeout of 0 or less shows a given text and the dimmed
        // card without delay.
        val timeoutValue : Long = timeout ?: 5000
        if (this::rlWaitCursor.isInitialized) {
            // post queues the block on the view's UI thread, so callers on TaskExecutor threads
            // can use this method too.
            rlWaitCursor.post {
                //Remove previous delayed actions to not interfere with the current request
                waitCursorHandler.removeCallbacksAndMessages(null)

                //the progressbar update is delayed by the fade-in duration only if the waitcursor still has to appear
                // after the timeout with a text and without progress
                val shouldUseTimeoutDelay = rlWaitCursor.visibility != View.VISIBLE && timeoutValue > 0 && progress == null && text != null
                val waitcursorAnimationDelay : Long = if (shouldUseTimeoutDelay) resources.getInteger(android.R.integer.config_longAnimTime).toLong() else 0

                val dimAppliedRunnable = Runnable {
                    val backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.waitcursor_card_view)
                    backgroundDrawable?.alpha = 230 //make the card view kinda seethrough
                    rlWaitCursor.background = backgroundDrawable

                    val layoutParams = rlWaitCursor.layoutParams
                    // 255 dp, converted with the system display density.
                    layoutParams.width = (255 * Resources.getSystem().displayMetrics.density).toInt()
                    rlWaitCursor.layoutParams = layoutParams

                    if (rlWaitCursor.visibility != View.VISIBLE) {
                        rlWaitCursor.visibility = View.VISIBLE
                    }
                }

                val tvWaitCursor = findViewById<TextView>(R.id.tvWaitCursor) //wait text message
                val waitTextRunnable = Runnable {
                    if (text != null) {
                        tvWaitCursor.text = text
                    } else if (progress != null) {
                        tvWaitCursor.visibility = View.GONE
                        return@Runnable
                    } else {
                        tvWaitCursor.setText(R.string.wait_cursor_text)
                    }

                    tvWaitCursor.visibility = View.VISIBLE
                }

                //if we either entirely remove the text or switch out the text...
                if (text != tvWaitCursor.text) {
                    // Only a given text with no timeout goes up at once. Otherwise the step waits
                    // the full timeout: with progress = 50, text = null and the default timeout,
                    // the TextView is hidden after 5000 ms.
                    if (text != null && timeoutValue <= 0)
                        waitCursorHandler.post(waitTextRunnable)
                    else
                        waitCursorHandler.postDelayed(waitTextRunnable, timeoutValue)
                }

                //Progressbar logic
                val pbWaitCursor = findViewById<ProgressBar>(R.id.pbWaitCursor)
                val tvProgress = findViewById<TextView?>(R.id.tvProgress)
                val pbWaitcursorAnimator = pbWaitCursor.animate()

                //if there's an ongoing animation, stop it
                pbWaitcursorAnimator.cancel()

                val resetProgressBarRunnable = Runnable {
                    if (pbWaitCursor == null || progress == null) return@Runnable

                    //if the bar is visible and the progress is the same as the last one, don't do the animation
                    if (pbWaitCursor.visibility == View.VISIBLE && progress * 10 == pbWaitCursor.progress) {
                        return@Runnable
                    }

                    //Calculate approximation of last progress from progressbar progress
                    // (the progressbar works with ten times the progress value)
                    val lastProgress = if (pbWaitCursor.progress > 0) pbWaitCursor.progress / 10 else 0
                    val progressDiff = progress - lastProgress
                    if (progressDiff == 0) return@Runnable

                    // Moving backwards, or resetting to 0, jumps straight to the value. Forward
                    // moves animate: from 30 to 70, the bar runs from 300 to 700 over 200 ms.
                    if (progressDiff < 0 || progress == 0) {
                        pbWaitCursor.progress = progress * 10
                        return@Runnable
                    }

                    val waitCursorAnimator = ValueAnimator.ofInt(pbWaitCursor.progress, progress * 10)
                    waitCursorAnimator.addUpdateListener { animation -> pbWaitCursor.progress = animation.animatedValue as Int }
                    waitCursorAnimator.duration = 200
                    waitCursorAnimator.start()
                }

                //if we have a progressbar, progresstext, then show the progress text and remove the previous progress text
                if (tvProgress != null) {
                    if (progress != null && progressText != null) {
                        tvProgress.text = progressText
                        tvProgress.visibility = View.VISIBLE
                    } else {
                        tvProgress.visibility = View.GONE
                    }
                }

                if (pbWaitCursor != null) {
                    if (progress == null) {
                        pbWaitCursor.visibility = View.GONE
                    } else {
                        pbWaitCursor.visibility = View.VISIBLE
                        // The bar is made visible right away, but its value change runs as a
                        // Handler step, so the next showWaitCursor call can cancel it.
                        waitCursorHandler.postDelayed(resetProgressBarRunnable, waitcursorAnimationDelay)
                    }
                }

                //dim the overlay immediately for progress or untimed text, otherwise after the timeout
                if (progress != null || (text != null && timeoutValue <= 0)) {
                    waitCursorHandler.post(dimAppliedRunnable)
                } else {
                    waitCursorHandler.postDelayed(dimAppliedRunnable, timeoutValue)
                }

                // The cancel button is shown only when onCancel is given and hidden otherwise.
                // Its listener calls the onCancel passed to this call.
                val btnCancel = rlWaitCursor.findViewById<Button>(R.id.btnCancel)
                // A later call without onCancel hides the button and removes the listener from the
                // earlier call.
                if (onCancel != null) {
                    btnCancel.setOnClickListener { onCancel() }
                    btnCancel.visibility = View.VISIBLE
                } else {
                    btnCancel.setOnClickListener(null)
                    btnCancel.visibility = View.GONE
                }

                // First appearance without progress: the overlay fades in with the faint alpha 77
                // card, which dimAppliedRunnable later replaces. With progress, that runnable
                // makes the overlay visible without the fade.
                if (rlWaitCursor.visibility != View.VISIBLE && progress == null) {
                    val waitcursorFadeIn = AnimationUtils.loadAnimation(SlitteApp.appContext, android.R.anim.fade_in)
                    val backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.waitcursor_card_view)
                    backgroundDrawable?.alpha = 77
                    rlWaitCursor.background = backgroundDrawable
                    rlWaitCursor.setAnimation(waitcursorFadeIn)
                    rlWaitCursor.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Since a call without progress stores 0, hiding a cursor shown as showWaitCursor(onCancel =
     * f) invokes f. Only a last progress of exactly 100 skips it. The overlay fades out after
     * disappearTimeout, 200 ms by default.
     */
    fun hideWaitCursor(disappearTimeout: Long? = null) {
        //onCancel will only be called if the progress hadn't reached 100% when hideWaitCursor() was called.
        if (lastWaitcursorProgressUpdate != 100) {
            waitCursorOnCancel?.invoke()
            waitCursorOnCancel = null
        }

        val disappearValue : Long = disappearTimeout ?: 200
        if (this::rlWaitCursor.isInitialized) {
            // removes all delayed actions even if they mean to modify the view
            waitCursorHandler.removeCallbacksAndMessages(null)
            // Visibility is checked when the step runs, so hiding a cursor that never appeared
            // does nothing.
            val disappearRunnable = Runnable disappear@ {
                //check for visibility here before running
                if (rlWaitCursor.visibility != View.VISIBLE)
                    return@disappear

                val removalRunnableWrapper = Runnable {
                    val waitcursorFadeOut = AnimationUtils.loadAnimation(SlitteApp.appContext, android.R.anim.fade_out)
                    //set listener so we know when the animation ends and can finally hide everything
                    waitcursorFadeOut.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                        }

                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            // The overlay is set to GONE only when the fade-out ends, so it stays
                            // on screen for the whole animation.
                            rlWaitCursor.visibility = View.GONE
                        }
                    })
                    rlWaitCursor.startAnimation(waitcursorFadeOut) //start the animation
                }

                rlWaitCursor.post(removalRunnableWrapper)
            }

            waitCursorHandler.postDelayed(disappearRunnable,  disappearValue)
        }
    }

    /**
     * Set through setActivityResultInterface before a picker or upload starts. onActivityResult
     * reads fileUploadServer and imageOptions from it when the result arrives.
     */
    interface IActivityResult {
        val fileUploadServer: String?
        val imageOptions: UploadImageCall.Options?
        val snackbarContainer: View?
    }

    /**
     * Looked up on every access. The current layout must contain customViewContainer, because the
     * non-null type cannot hold a failed lookup.
     */
    val hTML5VideoContainer: FrameLayout
        get() = findViewById(R.id.customViewContainer)

    //<editor-fold desc="BLE server: the page's BLE server and Wi-Fi set-up calls reach it through the hosting activity">
    private var bleServerConnection: ServiceConnection? = null
    /**
     * Set once the binder arrives; cleared on disconnect and on unbind.
     */
    private var boundBleServer: AutostartBleServerService? = null
    /**
     * Actions requested while a bind is pending. They run in request order when the service
     * connects.
     */
    private val bleServerWaiting = ArrayList<(AutostartBleServerService) -> Unit>()

    /** Runs the action on the BLE server service (AutostartBleServerService, in this process), binding it first when needed. */
    private fun withBleServer(action: (AutostartBleServerService) -> Unit) {
        // Once bound, the action runs at once on the caller's thread.
        boundBleServer?.let { action(it); return }
        bleServerWaiting.add(action)
        // A bind is already in progress, so the action only waits in the queue.
        if (bleServerConnection != null) return
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // A binder of any other type leaves the queued actions waiting.
                val server = (binder as? AutostartBleServerService.LocalBinder)?.serverInstance ?: return
                boundBleServer = server
                // The queue is copied and cleared before the actions run, so an action that
                // requests another BLE action does not change the list being iterated.
                ArrayList(bleServerWaiting).also { bleServerWaiting.clear() }.forEach { it(server) }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // The connection object is kept, so later requests queue up without a new bind
                // until the system reconnects.
                boundBleServer = null
            }
        }
        bleServerConnection = connection
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(Intent(this, AutostartBleServerService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindBleServer() {
        bleServerConnection?.let { unbindService(it) }
        bleServerConnection = null
        boundBleServer = null
        // Dropped actions never run, so their callbacks never fire.
        bleServerWaiting.clear()
    }

    /** Without a set-up key (SlitteApp.setupKey) the server serves and advertises nothing. */
    private fun bleServerServes() = SlitteApp.bleServiceUuid() != null

    /** Publishes the BLE server (GATT service and advertising) while this screen is bound to it; answers its status. */
    fun startBleServer(onlySlitte: Boolean, filter: String?, callback: Callback<Int>) {
        // Without a Bluetooth adapter, NO_BLUETOOTH is answered at once and nothing is bound.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            callback.callback(Ble.BleStatus.NO_BLUETOOTH.value)
            return
        }
        withBleServer {
            it.publishServer()
            // Reports STARTED only when a service UUID exists after publishing; otherwise STOPPED.
            callback.callback((if (bleServerServes()) Ble.BleStatus.STARTED else Ble.BleStatus.STOPPED).value)
        }
    }

    /** Starts (foreground, with its notification) or stops the BLE server service. */
    fun bleServer(enable: Boolean, callback: Callback<Any>) {
        val intent = Intent(this, AutostartBleServerService::class.java)
        if (enable) {
            // Started as a foreground service, since Android 8+ limits background services.
            ContextCompat.startForegroundService(this, intent)
        } else {
            // Unbinding first lets stopService destroy the service; a service started with
            // BIND_AUTO_CREATE stays alive while a client is bound to it.
            unbindBleServer()
            stopService(intent)
        }
        // Worked out here, not asked of the service: enabling without a set-up key still reports
        // STOPPED.
        val status = if (enable && bleServerServes()) BleServerCall.BleServerStatus.STARTED else BleServerCall.BleServerStatus.STOPPED
        callback.callback(BleServerResponse().apply { bleStatus = status.value })
    }

    /** The Wi-Fi networks this device sees (their SSIDs), from the BLE server's scan. */
    fun bleWifiScan(onlySlitte: String?, callback: Callback<Any>) {
        // The caller's callback goes straight to the service, which answers it after its scan.
        withBleServer { it.bleWifiScan(callback) }
    }

    /** Joins the network (authorizationType: BLEServer.ENCRYPTION_*; identifier: the EAP identity); the status is the network id, -1 when it failed. */
    fun bleConnectWifi(ssid: String, password: String?, authorizationType: Int, identifier: String?, signature: String?,
                       bleAdvertiseId: String?, callback: Callback<BleWifiConnectCall.BleConnectWifiCallResponse>) {
        withBleServer {
            // A network id of -1 adds the message "could not join <ssid>"; any other id comes back
            // with a null message.
            it.bleConnectWifi(ssid, authorizationType, password, identifier, null) { networkId ->
                callback.callback(BleWifiConnectCall.BleConnectWifiCallResponse(networkId, if (networkId == -1) "could not join $ssid" else null))
            }
        }
    }

    /** Android lets no app set this device's LAN (Ethernet) addresses, so the request is refused with the reason. */
    fun bleSetLanConfig(deviceName: String, useDhcp: Boolean, lanIp: String?, subnet: String?, gateway: String?, dns: String?,
                        callback: Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse>) {
        // Always answers false with the reason; no address is applied.
        callback.callback(SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse(false, "LAN configuration is not available on $deviceName"))
    }
    //</editor-fold>

    companion object {
        private val TAG = BaseFragmentActivity::class.java.name

        /**
         * Intent extra and result keys shared with the screens that start or receive this
         * activity.
         */
        const val TAPP_ID = "TAPP_ID"
        const val TAPP_ID_URL = "TAPP_ID_URL"
        const val TAPP_ADDITIONAL_PARAM = "TAPP_ADDITIONAL_PARAM"
        const val INTENT_COLOR_MODE = "INTENT_COLOR_MODE"
        const val INTENT_MAIN_COLOR = "INTENT_MAIN_COLOR"
        const val INTENT_FRAGMENT_TAPPID = "INTENT_FRAGMENT_TAPPID"
        const val INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE"
        const val INTENT_EXTRA_URL_EXTERN = "INTENT_EXTRA_URL_EXTERN"
        const val INTENT_SITEID = "INTENT_SITEID"
        const val INTENT_EXTRA_PUSH_ACTION = "INTENT_EXTRA_PUSH_ACTION"
        const val INTENT_LOGIN = "INTENT_LOGIN"
        const val INTENT_EXCLUSIVE = "INTENT_EXCLUSIVE"
        /**
         * Read by the caller from the result intent that finish builds.
         */
        const val BUNDLE_RESULT_OBJECT = "BUNDLE_RESULT_OBJECT"
        const val INTENT_NOPUSHNOTIFICATION = "INTENT_NOPUSHNOTIFICATION"
        const val SITE_TAPP_QRCODE = "SITE_TAPP_QRCODE"
        /**
         * Checked in onCreate to switch on the custom open and close transitions.
         */
        const val INTENT_EXTRA_ANIMATION_BOTTOM = "INTENT_EXTRA_ANIMATION_BOTTOM"
        const val INTENT_ACTION_RECREATE_ACTIVITY = "INTENT_ACTION_RECREATE_ACTIVITY"
        const val REQUEST_CODE_RECOVER_PLAY_SERVICES = 3453
        const val INTENT_ASYNC_LOAD_URL = "INTENT_ASYNC_LOAD_URL"
    }
}
