package com.Renrivo.android.slitte.unity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall.GestureSettings
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall.Model
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall.PositionType
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall.PositionValue
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.ar.ArDownloadHelper
import com.Renrivo.android.slitte.broadcast.UnityIntentBroadcastReceiver
import com.Renrivo.android.slitte.databinding.UnityPlayerOverlayBinding
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.TabManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.io.File

/**
 * Hosts the Unity player in its own process (":ChaynsUnityPlayer"). A model placed by GPS first
 * passes the GPS gate; the models are downloaded and handed to Unity with their position and
 * gesture settings as one [UnityArDTO] (JSON). Over the player the app's bottom bar ([UnityNavbarDTO]) is shown;
 * a tapp chosen there is selected in the app's process (UnityIntentBroadcastReceiver) and the player closes.
 */
class ChaynsUnityPlayerActivity : Activity() {
    private lateinit var unityPlayer: UnityPlayer
    private var showModelsJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        unityPlayer = UnityPlayer(this)
        setContentView(unityPlayer)
        showNavbar(Gson().fromJson(intent.getStringExtra(EXTRA_NAVBAR), UnityNavbarDTO::class.java))

        val gson = GsonBuilder()
            .registerTypeHierarchyAdapter(File::class.java, JsonSerializer<File> { file, _, _ -> JsonPrimitive(file.absolutePath) })
            .create()
        val models: List<Model> = gson.fromJson(intent.getStringExtra(EXTRA_MODELS), object : TypeToken<List<Model>>() {}.type)
        val positionType = intent.getIntExtra(EXTRA_POSITION_TYPE, PositionType.STATIC_GPS)
        val positionValue: PositionValue = gson.fromJson(intent.getStringExtra(EXTRA_POSITION_VALUE),
            if (positionType == PositionType.STATIC_GPS) ShowUnityModelCall.GPSPosition::class.java else ShowUnityModelCall.ImageTracking::class.java)
        val gestureSettings = gson.fromJson(intent.getStringExtra(EXTRA_GESTURE_SETTINGS), GestureSettings::class.java)
        val useDebug = intent.getBooleanExtra(EXTRA_USE_DEBUG, false)

        showModelsJob = CoroutineScope(Dispatchers.Main).launch {
            if (positionType == PositionType.STATIC_GPS && !UnityLocationHelper.useGPS(this@ChaynsUnityPlayerActivity, showDialog = true)) {
                Log.i(TAG, "Unity model not shown without GPS")
                return@launch
            }
            ensureActive()
            val files = ArDownloadHelper.getModels(this@ChaynsUnityPlayerActivity, models)
            if (files.contains(null)) {
                Log.e(TAG, "Unity model not shown, a download failed", LogData().add("models", models.map { it.modelUrl }))
                return@launch
            }
            ensureActive()
            val dto = UnityArDTO(files.filterNotNull(), positionType, positionValue, useDebug, gestureSettings)
            UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "ShowModels", gson.toJson(dto))
        }
    }

    private fun showNavbar(navbar: UnityNavbarDTO?) {
        val overlay = UnityPlayerOverlayBinding.inflate(layoutInflater, unityPlayer, true)
        UnityNavbarHelper.getTabBackgroundColor()?.let { overlay.rlBottomNavigationViewContainer.setBackgroundColor(it) }
        val tabs = navbar?.bottomTabs.orEmpty()
        listOf(overlay.layoutTab1, overlay.layoutTab2, overlay.layoutTab3).forEachIndexed { i, view ->
            val tab = tabs.getOrNull(i)
            view.visibility = if (tab == null) View.INVISIBLE else View.VISIBLE
            if (tab == null) return@forEachIndexed
            (view as ImageView).setImageBitmap(UnityNavbarHelper.iconAsBitmap(tab.icon, false, false, null))
            UnityNavbarHelper.getTabIconColor()?.let { view.setColorFilter(it) }
            view.setOnClickListener { selectTapp(tab.tappID) }
        }
        overlay.layoutPushChayns.setOnClickListener { selectTapp(resources.getInteger(R.integer.david3_tappid)) }
        overlay.tvExitAr.setOnClickListener { finish() }
    }

    /** The app's process selects the tapp; the player closes. */
    private fun selectTapp(tappId: Int) {
        sendBroadcast(Intent(this, UnityIntentBroadcastReceiver::class.java).putExtra("INTENT_EXTRA_TABID", tappId))
        finish()
    }

    /** Called by Unity with one JSON log line. */
    fun unityLog(message: String) = Log.unityLog("Unity", message)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UnityLocationHelper.LOCATION_RESOLVE_CODE) {
            UnityLocationHelper.forwardLocationResolutionResult(this, resultCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        unityPlayer.resume()
    }

    override fun onPause() {
        unityPlayer.pause()
        super.onPause()
    }

    override fun onDestroy() {
        showModelsJob?.cancel()
        UnityLocationHelper.stopGPSWarmup(this)
        unityPlayer.destroy()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ChaynsUnityPlayer"
        /** The Unity game object that receives the app's data. */
        const val UNITY_RECEIVER = "ChaynsManager"
        private const val EXTRA_MODELS = "models"
        private const val EXTRA_POSITION_TYPE = "positionType"
        private const val EXTRA_POSITION_VALUE = "positionValue"
        private const val EXTRA_USE_DEBUG = "useDebug"
        private const val EXTRA_GESTURE_SETTINGS = "gestureSettings"
        private const val EXTRA_NAVBAR = "navbar"

        fun launch(activity: Activity, models: List<Model>, positionType: Int, positionValue: PositionValue,
                   useDebug: Boolean, gestureSettings: GestureSettings) {
            val gson = Gson()
            activity.startActivity(Intent(activity, ChaynsUnityPlayerActivity::class.java)
                .putExtra(EXTRA_MODELS, gson.toJson(models))
                .putExtra(EXTRA_POSITION_TYPE, positionType)
                .putExtra(EXTRA_POSITION_VALUE, gson.toJson(positionValue))
                .putExtra(EXTRA_USE_DEBUG, useDebug)
                .putExtra(EXTRA_GESTURE_SETTINGS, gson.toJson(gestureSettings))
                .putExtra(EXTRA_NAVBAR, gson.toJson(UnityNavbarDTO(ArrayList(TabManager.getINSTANCE().tabs), ArrayList()))))
        }
    }
}
