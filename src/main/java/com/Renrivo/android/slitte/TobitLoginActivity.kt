/*
 * Hosts the web login dialog in a full-screen activity: it loads the configured dialog URL into a
 * NewURLFragment and keeps the window untouchable until the web view reports a load, then reveals
 * the page through JavaScript. Only one instance runs at a time, guarded by LoginManager's
 * loginActivityStarted flag, which the instance that set it clears in onDestroy. Provider logins
 * started from the page either go through Google sign-in and onActivityResult, or through a web
 * dialog whose redirect is turned into an EventBus event. The @Subscribe handlers turn those
 * events into an AuthLoginResponse for LoginManager.login, and StartLoginActivity is notified on
 * resume, on show and on back presses.
 */
package com.Renrivo.android.slitte

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent
import com.Renrivo.android.slitte.events.OnTwitterLoggedInEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.squareup.otto.Subscribe
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogstashData

import java.util.ArrayList

/**
 * m_urlFragment comes from BaseFragmentWebActivity; the companion's instance points at the live
 * activity between onCreate and onDestroy so other code can reach it.
 */
class TobitLoginActivity : BaseFragmentWebActivity() {
    /**
     * Set by the first back press when no StartLoginActivity exists and cleared one second later;
     * a second press inside that window moves the task to the back.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Becomes true once showLoginActivity has revealed the page; together with resetDialogShown it
     * gates onBackPressedCall.
     */
    private var loginDialogShown = false
    /**
     * True when a stored reset-password parameter built the URL; the window is then touchable from
     * the start and back presses are forwarded.
     */
    private var resetDialogShown = false
    /**
     * Handed to the web view on every resume and on each setFBPermissions call; may stay null.
     */
    private var m_Permissions: ArrayList<String>? = null
    private var lastViewLayoutParams: RelativeLayout.LayoutParams? = null
    /**
     * Log context carrying the manufacturer, attached to this activity's info logs; null until
     * onCreate reaches its end.
     */
    private var logstashData: LogstashData? = null
    /**
     * Only the instance that set loginActivityStarted clears it in onDestroy, so an instance that
     * finished at once because another was running leaves the other's flag alone.
     */
    private var ownsLoginFlag = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A second launch while a login activity runs ends here, before instance is reassigned.
        if (LoginManager.instance!!.loginActivityStarted) {
            finish()
            return
        }
        instance = this
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
        // Set before the null-URL check, so an early finish below still reaches onDestroy with
        // ownsLoginFlag true and releases the flag.
        LoginManager.instance!!.loginActivityStarted = true
        ownsLoginFlag = true
        if (SettingsManager.getINSTANCE(this).isForceLogin) {
            if (supportActionBar != null) {
                supportActionBar!!.hide()
            }
        }
        if (SettingsManager.getINSTANCE(this).loginDialogUrl==null){
            finish()
            return
        }
        setContentView(R.layout.base_activity)
        SlitteApp.setStatusBarColor(this, Color.TRANSPARENT)
        val loginDialogUrl = SettingsManager.getINSTANCE(this).loginDialogUrl
        // Without a reset parameter the suffix is appended to the configured URL, e.g. one ending
        // in ?x=1 becomes ?x=1&initialHidden; showLoginActivity later calls setLoginVisible(true).
        var url = loginDialogUrl+"&initialHidden"
        // A stored reset-password parameter replaces the &initialHidden suffix and is consumed: it
        // is cleared at once so the next launch loads the normal dialog.
        if (Preferences.getPreference(SlitteApp.appContext,
                        "PREF_RESET_PASSWORD_PARAM",null)!=null){
            url=loginDialogUrl+Preferences.getPreference(SlitteApp.appContext,
                    "PREF_RESET_PASSWORD_PARAM",null)
            Preferences.setPreference(SlitteApp.appContext,"PREF_RESET_PASSWORD_PARAM",null)
            resetDialogShown=true
        }
        // The tab and argument flags make NewURLFragment load on first show without progress bar,
        // background icon, error page, long-load timeout or codes API.
        val tab = Tab()
        tab.url = url
        tab.loadOnFirstShow = true
        tab.hideBackgroundIcon = true
        val args = Bundle()
        args.putParcelable("TAB_ARGS_PARCEL", tab)
        args.putBoolean("TAB_WITOUT_PROGRESS_BAR", true)
        args.putBoolean("TAB_WITOUT_BACKGOUND_ICON", true)
        args.putBoolean("TAB_WITHOUT_ERROR_PAGE", true)
        args.putBoolean("TAB_WITHOUT_LONG_LOAD_TIMEOUT", true)
        args.putBoolean("TAB_WITHOUT_CODES_API",true)
        // Created through the fragment factory and added to the container; all later web view
        // access goes through m_urlFragment.
        m_urlFragment = supportFragmentManager.fragmentFactory.instantiate(
                classLoader, NewURLFragment::class.java.name)as NewURLFragment
        m_urlFragment.arguments = args
        supportFragmentManager.beginTransaction().add(R.id.llFragmentContainer, m_urlFragment).commit()
        //Last View nehmen, und unsichtbar machen.
        lastViewLayoutParams = findViewById<View>(R.id.lastView).layoutParams as? RelativeLayout.LayoutParams
        lastViewLayoutParams?.height = 0
        // Registered so the @Subscribe handlers below receive the provider login events;
        // unregistered in onDestroy.
        EventBus.getInstance().register(this)
        // Unless a reset dialog is shown, touches are blocked until showLoginActivity clears
        // FLAG_NOT_TOUCHABLE after the web view has loaded.
        if(!resetDialogShown){
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        }
        val manufacturer = Build.MANUFACTURER
        logstashData = LogstashData()
        logstashData!!.setCustomText("LOGIN_DIALOG")
        logstashData!!.add("Manufacturer", manufacturer)


    }

    /**
     * Runs on each resume, so permissions, transparent backgrounds, no-cache mode and the loaded
     * callback are applied again every time.
     */
    override fun onResume() {
        super.onResume()
        m_urlFragment?.webView?.chaynsWebView?.setFBPermissions(m_Permissions)
        m_urlFragment?.view?.setBackgroundColor(Color.TRANSPARENT)
        m_urlFragment?.webView?.setBackgroundColor(Color.TRANSPARENT)
        m_urlFragment?.webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        // Only a true load result reveals the page; a false one leaves it hidden and the window
        // untouchable.
        m_urlFragment?.webView?.setWebviewLoadedCallback { webviewLoaded ->
            if (webviewLoaded) {
                showLoginActivity()
            }
        }
        // The Amazon request context, if LoginManager holds one, is resumed with the activity; the
        // owning instance drops it in onDestroy.
        val context: RequestContext? = LoginManager.instance!!.amazonRequestContext

        if (context != null) {
            context.onResume()
        }

        // Tells the start screen this activity is up; nothing happens when no StartLoginActivity
        // exists.
        StartLoginActivity.instance?.onTobitLoginActivityCreated();
        Log.i(TAG, "onResume TobitLoginActivity", logstashData)

    }

    /**
     * Stored for later resumes and pushed to the current web view at once, if there is one.
     */
    fun setFBPermissions(permissions: ArrayList<String>?) {
        m_Permissions = permissions
        m_urlFragment?.webView?.chaynsWebView?.setFBPermissions(m_Permissions)
    }

    /**
     * Back never finishes this activity: an open web dialog gets the press as OnBackPressedEvent,
     * otherwise the start screen resets the login, or with no start screen a double press within
     * one second moves the task to the back.
     */
    override fun onBackPressed() {

        val wrapper: WebDialogWrapper? = WebDialogWrapper.getInstance()
        if (wrapper != null && wrapper.isWebDialogShown == true) {
            EventBus.getInstance().post(OnBackPressedEvent())
            return
        }
        var loginActivity = StartLoginActivity.instance
        if (loginActivity==null){
            if (doubleBackToExitPressedOnce) {
                moveTaskToBack(true)
                return
            }
            doubleBackToExitPressedOnce = true
            Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT).show()
            // Posted on the main looper, so the flag is reset on the UI thread after 1000 ms.
            Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 1000)
        }else{
            loginActivity.resetLogin()
        }
    }

    /**
     * Acts only after the dialog was shown or while a reset dialog is open, then restarts the
     * start screen's button animation after the back handling.
     */
    fun onBackPressedCall() {
        if (loginDialogShown|| resetDialogShown) {
            onBackPressed()
            StartLoginActivity.instance?.startButtonsAnimation()
        }
    }

    /**
     * Called from the loaded callback: makes the fragment visible, lets touches through and asks
     * the page to show its login UI; an exception is printed and the steps after the failing one
     * are skipped.
     */
    fun showLoginActivity() {
        try {
            Log.i(TAG, "showLoginActivity, evaluateJavascript", logstashData)
            m_urlFragment.view?.visibility = View.VISIBLE
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            // The async wrapper waits for chayns.ready inside the page, so evaluateJavascript
            // returns before setLoginVisible runs; its result is ignored.
            m_urlFragment.webView.evaluateJavascript("(async () => {await chayns.ready; window.setLoginVisible(true);})()",null)
            SlitteApp.setStatusBarColor(this@TobitLoginActivity, Color.TRANSPARENT)
            m_urlFragment.view?.setBackgroundColor(Color.TRANSPARENT)
            m_urlFragment.webView.setBackgroundColor(Color.TRANSPARENT)
            loginDialogShown = true
            StartLoginActivity.instance?.hideSmallWaitCursor()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    /**
     * Asks the web view to check whether it must reload; failures are only printed.
     */
    fun reloadWebview() {
        try {
            m_urlFragment?.webView?.checkReload()
            Log.i(TAG, "reloadWebview", logstashData)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Unregistering is guarded because onCreate can finish before register was reached; any
     * exception is only printed.
     */
    override fun onDestroy() {
        Log.i(TAG, "onDestroy TobitLoginActivity", logstashData)
        try {
            EventBus.getInstance().unregister(this)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Cleared only if it still points here, so a newer instance stays reachable.
        if (instance === this) instance = null
        m_urlFragment?.webView?.destroy()
        // Only the owning instance resets the started flag and the Amazon context.
        if (ownsLoginFlag) {
            LoginManager.instance!!.loginActivityStarted = false
            LoginManager.instance!!.amazonRequestContext = null
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the Google sign-in request code is handled; its result intent goes to
        // handleGoogleSignInResult.
        if (requestCode == GOOGLE_RESULTCODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }

    }


    /**
     * A result without account or ID token returns without calling LoginManager. An ApiException
     * is reported with its message as Canceled for SIGN_IN_CANCELLED, otherwise as Error, followed
     * by a logout and hiding the start screen's wait cursor.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
                    ?: return

            val idToken = account.idToken ?: return

            // On success the ID token is the response's second argument and the state is
            // Successful.
            val loginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Google, idToken)
            loginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Successful.getValue())
            LoginManager.instance!!.login(loginResponse)
        } catch (e: ApiException) {
            val loginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Google, null)
            loginResponse.setError(e.message)
            // Wenn der User das Google Login Fenster schließt, bekommen wir folgenden Status Code
            if (e.statusCode==GoogleSignInStatusCodes.SIGN_IN_CANCELLED){
                loginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Canceled.getValue())
            }else{
                loginResponse.setLoginState(AuthProvidersLoginCall.LoginStates.Error.getValue())
            }
            LoginManager.instance!!.login(loginResponse)
            LoginManager.instance!!.logout(false,"API Exception for Google SignIn")
            StartLoginActivity.instance?.hideSmallWaitCursor()
            Log.v(TAG, "handleSignInResult:check Google Client ID", LogData().add("ex", e))
        }
    }

    /**
     * The dialog page's provider login: Google's sign-in (its result comes to onActivityResult), else the provider's
     * sign-in page in a web dialog until it redirects to the redirect URI; closing that page cancels the login.
     */
    fun providerLogin(provider: AuthProvidersLoginCall.AuthProvider) {
        if (provider == AuthProvidersLoginCall.AuthProvider.Google) {
            // The ID token is requested with the client ID resource; without requestIdToken the
            // account's idToken is null and handleGoogleSignInResult returns silently.
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.google_client_id)).build()
            startActivityForResult(GoogleSignIn.getClient(this, options).signInIntent, GOOGLE_RESULTCODE)
            return
        }
        // Apple redirects to its own URI; every other provider shares REDIRECT_URI, matching the
        // redirectURI set in the event handlers.
        val redirect = if (provider == AuthProvidersLoginCall.AuthProvider.Apple) APPLE_REDIRECT_URI else REDIRECT_URI
        val dialog = Dialog(this)
        val page = WebView(this)
        page.settings.javaScriptEnabled = true
        page.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Pages before the redirect load normally; the first URL starting with the
                // redirect prefix closes the dialog and is parsed. Dismiss does not fire the
                // cancel listener, so one completed redirect posts one event.
                if (!url.startsWith(redirect)) return false
                dialog.dismiss()
                postProviderLogin(provider, Uri.parse(url))
                return true
            }
        }
        // Back or an outside tap cancels the dialog, posting the provider's event with a null
        // redirect, which counts as canceled.
        dialog.setOnCancelListener { postProviderLogin(provider, null) }
        dialog.setContentView(page)
        // The address is SIGN_IN_URL plus the enum name and the encoded redirect, passed through
        // ServerSetting.url; e.g. PayPal gives SIGN_IN_URL + "PayPal?redirect_uri=" + encoded
        // REDIRECT_URI.
        page.loadUrl(ServerSetting.url("$SIGN_IN_URL${provider.name}?redirect_uri=${Uri.encode(redirect)}"))
        WebDialogWrapper.obtain().show(dialog, null)
    }

    /** The provider's redirect (null when its page was closed) as its login event: canceled without a code. */
    private fun postProviderLogin(provider: AuthProvidersLoginCall.AuthProvider, redirect: Uri?) {
        // The else branch takes every provider not listed, Twitter included, reading oauth_token
        // and oauth_verifier and deciding cancellation by the verifier. For the other three, a
        // redirect with ?code=abc gives code abc and canceled false; a closed page gives null and
        // true.
        val code = redirect?.getQueryParameter("code")
        val verifier = redirect?.getQueryParameter("oauth_verifier")
        EventBus.getInstance().post(when (provider) {
            AuthProvidersLoginCall.AuthProvider.Instagram -> OnInstaLoggedInEvent(code, code == null)
            AuthProvidersLoginCall.AuthProvider.PayPal -> OnPaypalLoggedInEvent(code, code == null)
            AuthProvidersLoginCall.AuthProvider.Apple -> OnAppleLoggedInEvent(code, code == null)
            else -> OnTwitterLoggedInEvent(redirect?.getQueryParameter("oauth_token"), verifier, verifier == null)
        })
    }

    /**
     * Builds a response with no token, the code as authorizationCode and REDIRECT_URI, the same
     * redirect providerLogin used for this provider.
     */
    @Subscribe
    fun onInstagramLoginDone(_event: OnInstaLoggedInEvent) {
        val loginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Instagram, null)
        loginResponse.authorizationCode = _event.accessCode
        loginResponse.redirectURI = REDIRECT_URI

        loginResponse.setLoginState(if (_event.canceled) AuthProvidersLoginCall.LoginStates.Canceled.getValue() else AuthProvidersLoginCall.LoginStates.Successful.getValue());
        LoginManager.instance!!.login(loginResponse)
    }

    @Subscribe
    fun onPayPalLoginDone(_event: OnPaypalLoggedInEvent) {
        val loginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.PayPal, null)
        loginResponse.authorizationCode = _event.accessCode
        loginResponse.redirectURI = REDIRECT_URI
        loginResponse.setLoginState(if (_event.canceled) AuthProvidersLoginCall.LoginStates.Canceled.getValue() else AuthProvidersLoginCall.LoginStates.Successful.getValue());

        LoginManager.instance!!.login(loginResponse)
    }

    /**
     * APPLE_REDIRECT_URI here mirrors the redirect chosen for Apple in providerLogin.
     */
    @Subscribe
    fun onAppleLoginDone(_event: OnAppleLoggedInEvent) {
        val loginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Apple, null)
        loginResponse.authorizationCode = _event.accessCode
        loginResponse.redirectURI = APPLE_REDIRECT_URI

        loginResponse.setLoginState(if (_event.canceled) AuthProvidersLoginCall.LoginStates.Canceled.getValue() else AuthProvidersLoginCall.LoginStates.Successful.getValue());
        LoginManager.instance!!.login(loginResponse)
    }

    /**
     * The oauth token is the response's second argument and the verifier goes into
     * authorizationCode.
     */
    @Subscribe
    fun onTwitterLoginDone(_event: OnTwitterLoggedInEvent) {
        val loginResponse = AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Twitter, _event.oauthToken)
        loginResponse.authorizationCode = _event.oauthVerifier
        loginResponse.redirectURI = REDIRECT_URI
        loginResponse.setLoginState(if (_event.canceled) AuthProvidersLoginCall.LoginStates.Canceled.getValue() else AuthProvidersLoginCall.LoginStates.Successful.getValue());
        LoginManager.instance!!.login(loginResponse)
    }
    /**
     * Reaches m_urlFragment without a null check, so it may only be called after onCreate has
     * created the fragment.
     */
    fun setWebviewLoadedCallback(callback: Callback<Boolean>?) {
        m_urlFragment.webView.setWebviewLoadedCallback(callback)
    }

    /**
     * False when there is no fragment or web view yet.
     */
    val isWebviewLoading : Boolean get() = m_urlFragment?.webView?.isWebViewLoading ?: false

    /**
     * While loading this is always false; otherwise a recorded load error or an about:blank page
     * counts as unable to load.
     */
    val isWebviewUnableToLoad: Boolean get() {
        if (isWebviewLoading) return false;
        if (m_urlFragment?.webView?.didWebViewLoadErrorOccur() == true) return true
        val url = m_urlFragment?.webView?.url
        if ("about:blank" == url) return true;
        return false
    }
    companion object {
        val TAG: String = TobitLoginActivity::class.java.name
        const val INTENT_EXTRA_LOGIN_TYPE_FACEBOOK = "INTENT_EXTRA_LOGIN_TYPE_FACEBOOK"
        const val INTENT_EXTRA_LOGIN_TYPE_TOBIT = "INTENT_EXTRA_LOGIN_TYPE_TOBIT"
        const val INTENT_EXTRA_SHOW_DIALOG = "INTENT_EXTRA_SHOW_DIALOG"
        const val INTENT_EXTRA_PERMISSIONS = "INTENT_EXTRA_PERMISSIONS"
        /** Where the providers' sign-in pages send the user back (Apple has its own), and where those pages are. */
        const val REDIRECT_URI = "https://login.appvendor.example/redirect/v3/index.html"
        const val APPLE_REDIRECT_URI = "https://auth.appvendor.example/v2/redirect/apple"
        private const val SIGN_IN_URL = "https://signin.appvendor.example/"
        /**
         * Request code passed to startActivityForResult and matched in onActivityResult; a mutable
         * field exposed to Java as a plain static field.
         */
        @JvmField
        var GOOGLE_RESULTCODE = 9002
        /**
         * Set in onCreate and cleared in onDestroy only by the same instance; readable anywhere,
         * writable only inside this class.
         */
        var instance: TobitLoginActivity? = null
            private set

    }
}
