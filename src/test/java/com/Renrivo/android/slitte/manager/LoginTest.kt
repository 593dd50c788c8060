package com.Renrivo.android.slitte.manager

import android.os.Looper
import android.webkit.ValueCallback
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.LoginStates
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.sdk.login.tobit.models.TobitSession
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.StartLoginActivity
import com.Renrivo.android.slitte.events.OnLoggedOutEvent
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.gson.Gson
import com.squareup.otto.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.LoginHost
import stubs.server.StubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Login against the stand-in login server, token renewal, guarded accounts and logout, through LoginManager. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: StubServer
    private lateinit var host: LoginHost
    private val app = RuntimeEnvironment.getApplication()
    private val manager = LoginManager.instance
    private val loggedOut = ArrayList<OnLoggedOutEvent>()

    @Subscribe
    fun onLoggedOut(event: OnLoggedOutEvent) {
        loggedOut.add(event)
    }

    @Before
    fun setUp() {
        server = StubServer(0).start()
        host = server.host("auth.appvendor.example")
        System.setProperty(ServerSetting.PROPERTY, server.base())
        LoginManager.context = app
        host.accounts["Twitter"] = arrayOf("verifier-1", "P-100")
        EventBus.getInstance().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getInstance().unregister(this)
        manager.logout(false, "test end")
        server.close()
    }

    private fun until(done: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun login(verifier: String) {
        val response = AuthLoginResponse(AuthProvider.Twitter, "oauth-token")
        response.authorizationCode = verifier
        response.setLoginState(LoginStates.Successful.value)
        manager.login(response)
    }

    @Test
    fun loginStoresTheIssuedTokenAndOpensTheMainScreen() {
        login("verifier-1")
        until { manager.currentToken != null }
        assertEquals("P-100", manager.deserializeToken(manager.currentToken)!!.personId)
        assertFalse(manager.isWebTokenExpired())
        assertEquals(SlitteActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordIsRefusedWithTheAppsMessage() {
        login("wrong")
        until { ShadowToast.shownToastCount() > 0 }
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast())
        assertNull(manager.currentToken)
    }

    @Test
    fun expiredTokenIsRenewedAfterTheServerRefusesIt() {
        host.tokenSeconds = -60
        login("verifier-1")
        until { manager.currentToken != null }
        val expired = manager.currentToken
        assertTrue(manager.isWebTokenExpired())
        host.tokenSeconds = 3600
        manager.checkTokenRenew()
        until { manager.currentToken != expired }
        assertNotEquals(expired, manager.currentToken)
        assertFalse(manager.isWebTokenExpired())
    }

    @Test
    fun guardedAccountTokenIsFetchedOnlyForAPersonLookedAfter() {
        host.guarded["P-100"] = listOf("P-7")
        login("verifier-1")
        until { manager.currentToken != null }
        manager.tobitSession = Gson().fromJson("{\"guardedAccounts\":[{\"personId\":\"P-7\"},{\"personId\":\"P-8\"}]}", TobitSession::class.java)
        val answers = LinkedBlockingQueue<Boolean>()
        manager.checkCurrentGuardedToken(ValueCallback { answers.add(it) })
        val results = listOf(answers.poll(5, TimeUnit.SECONDS), answers.poll(5, TimeUnit.SECONDS))
        assertEquals(listOf(false, true), results.sortedBy { it })
        val accounts = manager.tobitSession!!.guardedAccounts
        assertEquals("P-7", accounts[0].webTokenData.personId)
        assertNull(accounts[1].webTokenData)
    }

    @Test
    fun logoutForgetsTheTokenAndReturnsToTheLoginStart() {
        login("verifier-1")
        until { manager.currentToken != null }
        shadowOf(app).clearNextStartedActivities()
        manager.logout(false, "user")
        assertNull(manager.currentToken)
        assertEquals(1, loggedOut.size)
        assertEquals(StartLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
