package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.ValueCallback
import android.widget.Toast
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.sdk.login.tobit.models.TobitSession
import com.Renrivo.android.sdk.login.tobit.models.WebTokenData
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.StartLoginActivity
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.utils.Preferences
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.renrivo.javaLogger.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import org.json.JSONObject

/**
 * The login state: the person's web token (kept in the preferences), its check against the login server at
 * start and foreground, and its renewal before it expires.
 */
class LoginManager private constructor() {

    enum class SmartClientStatus { UNKNOWN, ACTIVE, INACTIVE }

    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())
    private var serverTimeOffset = 0L
    private var checkedToken = false

    var loginActivityStarted = false
    /** Login with Amazon's request context of a running login dialog (resumed with it). */
    var amazonRequestContext: com.amazon.identity.auth.device.api.workflow.RequestContext? = null
    var tobitSession: TobitSession? = null
    var isSmartClientActive = SmartClientStatus.UNKNOWN
        private set

    val currentToken: String?
        get() = Preferences.getPreference(SlitteApp.appContext ?: context, PREF_WEB_TOKEN, null)

    val isLoggedIn: Boolean
        get() = currentToken != null

    val currentFirstName: String?
        get() = tobitSession?.firstName
    val currentLastName: String?
        get() = tobitSession?.lastName
    val currentTobitUserId: Int
        get() = tobitSession?.tobitUserId ?: 0

    /** The Facebook login of this device, when the Facebook SDK has one. */
    var fbid: String? = null
        private set
    var fbAccessToken: String? = null
        private set

    val currentPersonId: String?
        get() = deserializeToken(currentToken)?.personId

    fun isWebTokenExpired(): Boolean {
        val data = deserializeToken(currentToken) ?: return false
        return data.expiresMillis in 1..(System.currentTimeMillis() + serverTimeOffset)
    }

    /** Reads person id and expiry out of a JWT; null for anything else. */
    fun deserializeToken(token: String?): WebTokenData? {
        val parts = token?.split(".") ?: return null
        if (parts.size < 2) return null
        return try {
            val payload = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
            WebTokenData(token, payload.optString("PersonID", null), payload.optLong("exp") * 1000)
        } catch (e: Exception) {
            null
        }
    }

    /** Once the token is checked, the user data are refreshed if the app is in the foreground. */
    fun setCheckedToken(checked: Boolean) {
        checkedToken = checked
        if (checked) CoroutineScope(Dispatchers.Default).launch { LoginManagerForegroundCheck().run() }
    }

    fun onServerDate(serverMillis: Long) {
        serverTimeOffset = serverMillis - System.currentTimeMillis()
    }

    /** Asks the login server whether the token is still valid; CheckTokenRenewCallback acts on the answer. */
    @JvmOverloads
    fun checkTokenRenew(checkAgain: Boolean = false) {
        val token = currentToken ?: return
        val request = Request.Builder().url(ServerSetting.url(VALIDATE_URL)).header("Authorization", "Bearer $token").build()
        client.newCall(request).enqueue(CheckTokenRenewCallback(checkAgain, this))
    }

    fun renewWebToken(force: Boolean) {
        val token = currentToken ?: return
        if (!force && !isWebTokenExpired()) return
        val request = Request.Builder().url(ServerSetting.url(RENEW_URL)).header("Authorization", "Bearer $token").build()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                client.newCall(request).execute().use { response ->
                    val newToken = if (response.isSuccessful) response.body?.string()?.let { JSONObject(it).optString("token", null) } else null
                    if (newToken != null) Preferences.setPreference(SlitteApp.appContext ?: context, PREF_WEB_TOKEN, newToken)
                    // watches with the login capability get the new token
                    if (newToken != null) context?.let { WearManager.updateWearLogin(it) }
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "renewWebToken failed")
            }
        }
    }

    private val renewRunnable = Runnable { renewWebToken(true) }

    /** Renews the token shortly before it expires. */
    @JvmOverloads
    fun startRenewLoop(force: Boolean = false) {
        val data = deserializeToken(currentToken) ?: return
        handler.removeCallbacks(renewRunnable)
        val delay = data.expiresMillis - (System.currentTimeMillis() + serverTimeOffset) - RENEW_BEFORE_MS
        handler.postDelayed(renewRunnable, if (force) maxOf(delay, 0) else maxOf(delay, RENEW_BEFORE_MS))
    }

    @JvmOverloads
    fun stopRenewLoop(resetServerTime: Boolean = false) {
        handler.removeCallbacks(renewRunnable)
        if (resetServerTime) serverTimeOffset = 0
    }

    /** The system clock is wrong: the renew loop runs on the server's time instead. */
    fun startServerTimeLoop(serverMillis: Long) {
        onServerDate(serverMillis)
        startRenewLoop()
    }

    /** Fetches the token of each guarded account (RequestGuardedPersonTokenCallback stores it). */
    fun checkCurrentGuardedToken(callback: ValueCallback<Boolean>? = null) {
        val token = currentToken ?: return
        tobitSession?.guardedAccounts?.forEach { account ->
            val request = Request.Builder().url(ServerSetting.url("$GUARDED_URL${account.personId}"))
                .header("Authorization", "Bearer $token").build()
            client.newCall(request).enqueue(RequestGuardedPersonTokenCallback(callback, this, account.personId))
        }
    }

    fun checkSmartClientStatus(force: Boolean) {
        if (!isLoggedIn) isSmartClientActive = SmartClientStatus.INACTIVE
    }

    fun updateSmartClientBadges() {
    }

    fun initFBAccessToken() {
        val token = if (FacebookSdk.isInitialized()) AccessToken.getCurrentAccessToken() else null
        fbid = token?.userId
        fbAccessToken = token?.token
    }

    /** Opens the login start screen, which opens the login dialog at once when asked. */
    fun login(activity: Activity, openDialog: Boolean) {
        activity.startActivity(Intent(activity, StartLoginActivity::class.java).putExtra("OPEN_LOGIN_DIALOG", openDialog))
    }

    /**
     * Signs in at the login server with what a provider login gave; its token is kept and the main screen opens.
     * A refused or failed login shows the app's message; a cancelled or failed provider login sends nothing.
     */
    fun login(response: AuthLoginResponse) {
        if (response.loginState != AuthProvidersLoginCall.LoginStates.Successful.value) return
        val body = JSONObject().put("provider", response.provider.name).put("token", response.token)
            .put("authorizationCode", response.authorizationCode).put("redirectURI", response.redirectURI)
        val request = Request.Builder().url(ServerSetting.url(TOKEN_URL))
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        CoroutineScope(Dispatchers.IO).launch {
            val token = try {
                client.newCall(request).execute().use { r -> if (r.isSuccessful) r.body?.string()?.let { JSONObject(it).optString("token", null) } else null }
            } catch (e: Exception) {
                Log.w(TAG, e, "login failed")
                null
            }
            handler.post {
                val ctx = context ?: return@post
                if (token == null) {
                    Toast.makeText(ctx, R.string.login_failed, Toast.LENGTH_LONG).show()
                    return@post
                }
                Preferences.setPreference(ctx, PREF_WEB_TOKEN, token)
                startRenewLoop()
                ctx.startActivity(Intent(ctx, SlitteActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }
    }

    /** Forgets the token and session, tells the screens, and goes back to the login start. */
    fun logout(openDialog: Boolean, reason: String) {
        Log.i(TAG, "logout: $reason")
        val ctx = context ?: return
        stopRenewLoop()
        Preferences.setPreference(ctx, PREF_WEB_TOKEN, null as String?)
        tobitSession = null
        EventBus.getInstance().post(OnLoggedOutEvent())
        ctx.startActivity(Intent(ctx, StartLoginActivity::class.java).putExtra("OPEN_LOGIN_DIALOG", openDialog)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    companion object {
        @JvmField
        val TAG: String = LoginManager::class.java.simpleName
        private const val PREF_WEB_TOKEN = "PREF_WEB_TOKEN"
        private const val RENEW_BEFORE_MS = 60_000L
        private const val VALIDATE_URL = "https://auth.appvendor.example/v2/token/validate"
        private const val RENEW_URL = "https://auth.appvendor.example/v2/token/renew"
        private const val TOKEN_URL = "https://auth.appvendor.example/v2/token"
        private const val GUARDED_URL = "https://auth.appvendor.example/v2/token/guarded/"

        var context: Context? = null

        val instance: LoginManager by lazy { LoginManager() }

        fun isSystemTimeValidatedPreference(): String = "PREF_SYSTEM_TIME_VALIDATED"
    }
}

/** True when the person logged in now is the one the last push registration was sent for. */
fun isSamePerson(context: Context): Boolean =
    LoginManager.instance.currentPersonId == Preferences.getPreference(context, "PREF_PUSH_REGISTRATION_PERSONID", null)
