package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.Renrivo.android.slitte.amazon.AmazonMessageJobBase;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse;
import com.Renrivo.android.sdk.login.tobit.models.GuardedAccount;
import com.Renrivo.android.slitte.components.CustomBottomNavigationView;
import com.Renrivo.android.slitte.events.OnSlitteDataLoadedEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.PageCallKt;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.Renrivo.android.slitte.service.HuaweiMessageServiceTest.await;

import stubs.server.LoginHost;
import stubs.server.SiteHost;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SlitteStartTest {
    private StubServer server;
    private SiteHost site;
    private final List<OnSlitteDataLoadedEvent> loaded = new ArrayList<>();

    @Subscribe
    public void onLoaded(OnSlitteDataLoadedEvent event) {
        loaded.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0).start();
        site = server.host(SiteHost.HOST);
        System.setProperty(ServerSetting.PROPERTY, server.base());
        EventBus.getInstance().register(this);
        // Android runs the manifest's startup provider (the initializers) at process start; Robolectric only on demand.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.Renrivo.android.slitte.lifecycle-process");
        MainScreenKt.runAppInitializers();
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(this);
        server.close();
    }

    /** Launches the launcher as Android would, follows its forward and runs the services the main screen starts. */
    private SlitteActivity launch(Intent launcher) throws InterruptedException {
        return launchController(launcher).get();
    }

    private ActivityController<SlitteActivity> launchController(Intent launcher) throws InterruptedException {
        ActivityController<SlitteSplashScreenActivity> splash = Robolectric.buildActivity(SlitteSplashScreenActivity.class, launcher).setup();
        Intent forward = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(SlitteActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        ActivityController<SlitteActivity> main = Robolectric.buildActivity(SlitteActivity.class, forward).setup();
        runDataServices(Globals.eDataTypes.Settings);
        return main;
    }

    /** Runs the data requests the app started, as Android would, until a result of that type arrived. */
    private OnSlitteDataLoadedEvent runDataServices(Globals.eDataTypes type) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 250; i++) {
            for (OnSlitteDataLoadedEvent event : loaded) if (event.type == type) return event;
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (service.getComponent().getClassName().equals(SlitteDataService.class.getName())) {
                    Robolectric.buildService(SlitteDataService.class, service).create().startCommand(0, 1);
                }
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    private static String selectedText(SlitteActivity main) {
        CustomBottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        for (int i = 0; i < nav.getChildCount(); i++) {
            if (nav.getChildAt(i).isSelected()) return ((TextView) nav.getChildAt(i)).getText().toString();
        }
        return null;
    }

    @Test
    public void deepLinkOpensTheSiteWithItsTappsAndTheLinkedTappSelected() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("chayns-75508-12345://selectTapp?tappId=1002"));
        SlitteActivity main = launch(link);
        assertTrue(RuntimeEnvironment.getApplication() instanceof SlitteApp);
        CustomBottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        assertEquals(3, nav.getChildCount());
        assertEquals("Events", selectedText(main));
        assertEquals(1001, SlitteActivity.getFirstTappId());

        nav.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Contact", selectedText(main));
        assertEquals(1003, TabManager.getINSTANCE().getCurrentTappId());
    }

    @Test
    public void aSiteWithoutTappsSaysSo() throws Exception {
        site.sites.get("75508-12345").clear();
        SlitteActivity main = launch(new Intent(Intent.ACTION_MAIN));
        TextView message = main.findViewById(R.id.tvSiteMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(main.getString(R.string.site_without_tapps), message.getText().toString());
    }

    @Test
    public void anUnreachableSiteShowsTheErrorHeader() throws Exception {
        server.close();
        SlitteActivity main = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(false, loaded.get(0).success);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvErrorHeader).getVisibility());
    }

    @Test
    public void backFromTheBackgroundTheAppPostsItsPushRegistration() throws Exception {
        ActivityController<SlitteActivity> main = launchController(new Intent(Intent.ACTION_MAIN));
        assertTrue(SlitteApp.Companion.isAppForeground());
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(SlitteApp.Companion.isAppForeground());
        main.start().resume();
        assertTrue(runDataServices(Globals.eDataTypes.PushRegistration).success);
        String deviceId = Preferences.getPreference(main.get(), SlitteApp.PREF_BLE_SCAN_UNIQUE_DEVICE_ID, null);
        assertTrue(site.registrations.get(0).contains("\"deviceId\":\"" + deviceId + "\""));
    }

    @Test
    public void anAmazonDeviceAsksAdmForARegistrationAtStartAndUploadsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preferences.setPreference(app, "PREF_WEB_TOKEN", "web-token"); // logged in
        ShadowBuild.setManufacturer("Amazon");
        app.onCreate(); // the app's start, as on an Amazon device (Robolectric's start ran before the test)
        await(() -> site.registrations.size() == 1);
        String id = AmazonMessageJobBase.getRegistrationId();
        assertTrue(id != null && site.registrations.get(0).contains("\"amazonRegistrationId\":\"" + id + "\""));
    }

    @Test
    public void aSiteThatDemandsLoginShowsTheLoginScreenWhoseButtonOpensTheLoginStart() throws Exception {
        site.forceLogin = true;
        SlitteActivity main = launch(new Intent(Intent.ACTION_MAIN));
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(ForceLoginActivity.class.getName(), shown.getComponent().getClassName());
        ForceLoginActivity screen = Robolectric.buildActivity(ForceLoginActivity.class, shown).setup().get();
        screen.<Button>findViewById(R.id.btnForceLogin).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StartLoginActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra(StartLoginActivity.OPEN_LOGIN_DIALOG, true));
        screen.onBackPressed();
        assertEquals(main.getString(R.string.exit_toast_text), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aGuardedPersonsTokenIsStillThereAfterTheForeground() throws Exception {
        LoginHost login = server.host("auth.appvendor.example");
        login.accounts.put("Twitter", new String[]{"verifier-1", "P-100"});
        login.guarded.put("P-100", List.of("P-7"));
        LoginManager manager = LoginManager.Companion.getInstance();
        LoginManager.Companion.setContext(RuntimeEnvironment.getApplication());
        AuthLoginResponse response = new AuthLoginResponse(AuthProvidersLoginCall.AuthProvider.Twitter, "oauth");
        response.setAuthorizationCode("verifier-1");
        manager.login(response);
        for (int i = 0; i < 250 && manager.getCurrentToken() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        launch(new Intent(Intent.ACTION_MAIN));
        loaded.clear();
        // the app goes to the background and comes back, as Android's process lifecycle reports it (the apps of
        // earlier tests in this JVM hear it too): the user data are reloaded, until no more reloads come
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(runDataServices(Globals.eDataTypes.User).success);
        do loaded.clear(); while (runDataServices(Globals.eDataTypes.User) != null);
        GuardedAccount guarded = manager.getTobitSession().getGuardedAccounts().get(0);
        for (int i = 0; i < 250 && guarded.getWebTokenData() == null; i++) Thread.sleep(20);
        assertEquals("P-7", guarded.getWebTokenData().getPersonId());
    }

    /** The main screen's page calls the app. */
    private static void pageCall(SlitteActivity main, String call, String json) {
        PageCallKt.pageCall(MainScreenKt.tappPageFragment(main).getWebView(), call, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPageOpensTheSitesIdTappOnTheIdScreen() throws Exception {
        site.sites.get("75508-12345").add(SiteHost.tapp(-2, "ID"));
        SlitteActivity main = launch(new Intent(Intent.ACTION_MAIN));
        pageCall(main, "startInternalActivity", "{\"activityNo\":1}");
        ChaynsIDActivity id = Robolectric.buildActivity(ChaynsIDActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(server.base() + "/sites.appvendor.example/v1/tapps/-2", shadowOf(id.m_urlFragment.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void aPageOpensTheColourPickerWhoseColourRestartsTheApp() throws Exception {
        SlitteActivity main = launch(new Intent(Intent.ACTION_MAIN));
        pageCall(main, "startInternalActivity", "{\"activityNo\":2}");
        ActivityController<?> picker = Robolectric.buildActivity(ColorPickerDialogActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        picker.get().<ColorPicker>findViewById(R.id.picker).setColor(Color.RED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, Preferences.getPreference(main, "PREF_COLOR_TEST", 0));
        picker.pause().stop().destroy();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SlitteSplashScreenActivity.class.getName(), restart.getComponent().getClassName());
    }
}
