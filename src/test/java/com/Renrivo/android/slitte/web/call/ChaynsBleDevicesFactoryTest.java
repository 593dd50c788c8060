package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.ValueCallback;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.PageCallKt;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.mokoplug.MokoPlugModuleTest;
import com.renrivo.labs.pslocklibrary.PsLockModuleTest;
import com.renrivo.labs.vianslock.ViansLockModuleTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

/** The BLE device calls as a page makes them (chaynsNative.call) against the stand-in peripherals and servers. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsBleDevicesFactoryTest {
    private final List<JsonObject> answers = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    private StubServer server;
    private ChaynsWebView webView;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0).start();
        System.setProperty(ServerSetting.PROPERTY, server.base());
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        LoginManager.Companion.setContext(app);
        Preferences.setPreference(app, "PREF_WEB_TOKEN", "token");
        ChaynsBleDevicesFactory factory = new ChaynsBleDevicesFactory(app);
        webView = new ChaynsWebView(app) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                answers.add(JsonParser.parseString(script.substring(3, script.length() - 2)).getAsJsonObject().getAsJsonObject("retVal"));
            }
        };
        webView.setCallsInterface((BaseCallsInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BaseCallsInterface.class},
                (proxy, method, args) -> method.getName().equals("getBleDevicesFactory") ? factory : null));
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(ServerSetting.PROPERTY);
    }

    /** The page's call; its answers until one carries an error or one of the end steps. */
    private List<JsonObject> page(String name, String json, String... endSteps) throws Exception {
        answers.clear();
        PageCallKt.pageCall(webView, name, json.replace('\'', '"'));
        for (int i = 0; i < 3000 && (answers.isEmpty() || !isEnd(answers.get(answers.size() - 1), endSteps)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1); // lets the server requests (own threads) answer
        }
        return new ArrayList<>(answers);
    }

    private static boolean isEnd(JsonObject answer, String[] endSteps) {
        return answer.has("exception") || answer.has("lockException") || !answer.has("progressType")
                || Arrays.asList(endSteps).contains(answer.get("progressType").getAsString());
    }

    private static List<String> steps(List<JsonObject> answers) {
        List<String> steps = new ArrayList<>();
        for (JsonObject answer : answers) steps.add(answer.get("progressType").getAsString());
        return steps;
    }

    private static JsonObject last(List<JsonObject> answers, String list) {
        JsonObject answer = answers.get(answers.size() - 1);
        return list == null ? answer : answer.getAsJsonArray(list).get(0).getAsJsonObject();
    }

    private static int errorType(JsonElement answer, String field) {
        return answer.getAsJsonObject().getAsJsonObject(field).get("exceptionType").getAsInt();
    }

    private String lockCall(String mac, long begin, String password) {
        return "{'booking':{'id':'1','lockId':'" + mac + "','lockType':0,'beginTimestampMs':" + begin + ",'endTimestampMs':" + (begin + 3_600_000)
                + "},'actions':{'requestStatus':true,'unlock':true,'bleAuthPassword':'" + password + "'}}";
    }

    @Test
    public void lockActionRunsEndToEndAndThePageSeesEachStep() throws Exception {
        PsLockModuleTest.Lock lock = new PsLockModuleTest.Lock();
        lock.advertise("PS-1", new byte[]{0, 80});

        List<JsonObject> answers = page("bleLockAction", lockCall(lock.mac, now - 1000, "4711"), "2", "3");
        // searching, found, connecting, connected, connection ready, command executed
        assertEquals(List.of("1", "5", "4", "0", "0", "2"), steps(answers));
        JsonObject info = last(answers, "lockInfos");
        assertEquals(lock.mac, info.get("lockId").getAsString());
        assertTrue(info.get("unlocked").getAsBoolean());
        assertEquals(80, info.get("batVal").getAsInt());
        assertTrue(lock.unlocked);
    }

    @Test
    public void wrongPasswordOutOfBookingTimeAndUnknownLockTypeAreRefused() throws Exception {
        PsLockModuleTest.Lock lock = new PsLockModuleTest.Lock();
        lock.advertise("PS-1", new byte[]{0, 80});

        List<JsonObject> wrongPassword = page("bleLockAction", lockCall(lock.mac, now - 1000, "0000"), "2", "3");
        assertEquals("2", last(wrongPassword, null).get("progressType").getAsString());
        assertFalse(last(wrongPassword, "lockInfos").get("unlocked").getAsBoolean());
        assertFalse(lock.unlocked);

        List<JsonObject> expired = page("bleLockAction", lockCall(lock.mac, now - 7_200_000, "4711"), "2", "3");
        assertEquals("3", last(expired, null).get("progressType").getAsString());
        assertEquals(ProgressErrorType.UNAUTHORIZED.getNumVal(), errorType(last(expired, null), "exception"));
        assertFalse(lock.unlocked);

        List<JsonObject> omni = page("bleLockAction", lockCall(lock.mac, now, "4711").replace("'lockType':0", "'lockType':2"), "2", "3");
        assertEquals(List.of("3"), steps(omni));
        assertEquals(ProgressErrorType.INVALID_PARAMETER.getNumVal(), errorType(omni.get(0), "exception"));
    }

    @Test
    public void plugSwitchesAfterTheBookingServersYesAndReportsConsumption() throws Exception {
        MokoPlugModuleTest.Plug plug = new MokoPlugModuleTest.Plug();
        plug.advertise("MK-1", new byte[]{0, 0});
        String call = "{'booking':{'id':'1','deviceMac':'" + plug.mac + "','beginTimestampMs':" + (now - 1000) + ",'endTimestampMs':" + (now + 3_600_000)
                + "},'validateBookingUrl':'https://bookings.booking.example/validate','setSwitchState':true,'getPowerConsumption':true}";

        List<JsonObject> answers = page("mokoPlugControl", call, "COMMAND_FINISHED", "ERROR");
        assertEquals(List.of("SEARCHING", "FOUND", "CONNECTING", "CONNECTED", "COMMAND_FINISHED"), steps(answers));
        JsonObject info = last(answers, "mokoPlugInfos");
        assertTrue(info.get("switchState").getAsBoolean());
        assertEquals(23f, info.get("consumption").getAsFloat(), 0.01);
        assertEquals(230f, info.get("voltage").getAsFloat(), 0.01);
        assertTrue(plug.on);

        // only the booking domain may validate, and the booking server refuses a page without login
        List<JsonObject> otherDomain = page("mokoPlugControl", call.replace("booking.example", "company.example").replace("true", "false"), "ERROR");
        assertEquals(ProgressErrorType.INVALID_PARAMETER.getNumVal(), errorType(otherDomain.get(0), "exception"));
        Preferences.setPreference(app, "PREF_WEB_TOKEN", (String) null);
        List<JsonObject> noLogin = page("mokoPlugControl", call.replace("true", "false"), "COMMAND_FINISHED", "ERROR");
        assertEquals(ProgressErrorType.UNAUTHORIZED.getNumVal(), errorType(last(noLogin, null), "exception"));
        assertTrue(plug.on);
    }

    @Test
    public void viansAssemblyGivesTheLockTheBackendsKeys() throws Exception {
        ViansLockModuleTest.Lock lock = new ViansLockModuleTest.Lock("AA:BB:CC:00:00:07");
        lock.advertise("VL-1", new byte[]{1});

        List<JsonObject> answers = page("assembleViansLock", "{'callingCode':'DE','lockId':'" + lock.mac + "','lockName':'VL-1'}", "5", "6");
        // lock created, searching, found, connecting, connected, connection ready, command executed
        assertEquals(List.of("0", "1", "2", "3", "4", "4", "5"), steps(answers));
        assertEquals(answers.get(0).get("unlockKey").getAsString(), lock.password);
        assertEquals(answers.get(0).get("authKey").getAsString(), lock.granter);

        ViansLockModuleTest.Lock notPairing = new ViansLockModuleTest.Lock("AA:BB:CC:00:00:08");
        notPairing.pairingMode = false;
        notPairing.advertise("VL-2", new byte[]{0});
        List<JsonObject> refused = page("assembleViansLock", "{'callingCode':'DE','lockId':'" + notPairing.mac + "','lockName':'VL-2'}", "5", "6");
        assertEquals("6", last(refused, null).get("progressType").getAsString());
        assertEquals(ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED.getNumVal(), errorType(last(refused, null), "lockException"));
        assertFalse(notPairing.loggedIn);

        Preferences.setPreference(app, "PREF_WEB_TOKEN", (String) null);
        List<JsonObject> noLogin = page("assembleViansLock", "{'callingCode':'DE','lockId':'AA:BB:CC:00:00:09','lockName':'VL-3'}", "5", "6");
        assertEquals(List.of("6"), steps(noLogin));
        assertEquals(ProgressErrorType.UNAUTHORIZED.getNumVal(), errorType(noLogin.get(0), "lockException"));
    }
}
