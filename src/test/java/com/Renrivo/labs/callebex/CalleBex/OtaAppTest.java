package com.Renrivo.labs.callebex.CalleBex;

import static com.Renrivo.labs.callebex.Enums.OtaCommandType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.webkit.ValueCallback;

import com.Renrivo.android.slitte.MainScreenKt;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.PageCallKt;
import com.Renrivo.android.slitte.web.call.ChaynsCallsInterface;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;
import com.Renrivo.labs.callebex.Enums.OtaCommandType;
import com.Renrivo.labs.callebex.Interfaces.BleCommandCallback;
import com.Renrivo.labs.callebex.Models.ChaynsVehicleBooking;
import com.Renrivo.labs.callebex.Models.OtaAppConfig;
import com.Renrivo.labs.callebex.Models.VehicleCommandData;
import com.callebex.sdk.service.OtaKeysService;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.CarSharingHost;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OtaAppTest {
    private static final String BACKEND = "https://backend.example/OTAKeyDataBackend/v1.0/OTAKey/";
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StubServer server;
    private OtaApp otaApp;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0).start();
        System.setProperty(ServerSetting.PROPERTY, server.base());
        Application app = RuntimeEnvironment.getApplication();
        // the host binds the SDK's service
        OtaKeysService service = Robolectric.setupService(OtaKeysService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OtaKeysService.class), service.onBind(null));
        otaApp = new OtaApp(app, new OtaAppConfig(Url.SANDBOX, BACKEND + "accessDevice/authenticate", BACKEND + "booking/check", 10));
        shadowOf(app).grantPermissions(otaApp.getRequiredPermissions());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerSetting.PROPERTY);
        server.close();
    }

    private void run(OtaCommandType type, ChaynsVehicleBooking booking) {
        otaApp.executeOtaCommand(type, booking, null, (BleCommandCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{BleCommandCallback.class}, (proxy, method, args) -> {
                    Object first = args != null ? args[0] : null;
                    events.add(type + " " + method.getName() + (first instanceof OtaVehicleData ? " locked=" + ((OtaVehicleData) first).isDoorsLocked()
                            : first instanceof Boolean || first instanceof Enum ? " " + first : ""));
                    return method.getReturnType() == boolean.class ? true : null;
                }));
    }

    /** Runs the main looper, where the backend's and the SDK's answers arrive, until the event is there. */
    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 2000 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    private static ChaynsVehicleBooking booking(String id, long vehicleId) {
        ChaynsVehicleBooking booking = new ChaynsVehicleBooking(id, vehicleId, DateTime.now().minusMinutes(1), DateTime.now().plusHours(2));
        booking.setTobitAccessToken("user-token");
        return booking;
    }

    @Test
    public void bookingGoesFromAuthenticationToEndedKey() throws Exception {
        server.<CarSharingHost>host("backend.example").book("b1", 7, "user-token");
        for (OtaCommandType type : new OtaCommandType[]{SDK_AUTHENTIFICATION, CREATE_KEY, ENABLE_KEY, CONNECT, UNLOCK_DOORS_ENABLE_ENGINE, LOCK_DOORS, END_KEY}) {
            run(type, booking("b1", 7));
        }
        await("END_KEY onExecutionFinished");
        int at = -1;
        for (String step : new String[]{"SDK_AUTHENTIFICATION onSdkAuthenticated false", "CREATE_KEY onChaynsUserAuthenticated false",
                "CREATE_KEY onKeyCreated", "ENABLE_KEY onKeyEnabled", "CONNECT onVehicleFound", "CONNECT onConnected false",
                "UNLOCK_DOORS_ENABLE_ENGINE onVehicleDataUpdated locked=false", "UNLOCK_DOORS_ENABLE_ENGINE onCommandPerformed true",
                "LOCK_DOORS onConnected true", "LOCK_DOORS onVehicleDataUpdated locked=true", "LOCK_DOORS onCommandPerformed true",
                "END_KEY onKeyEnded"}) {
            assertTrue(step + " after step " + at + " in " + events, events.indexOf(step) > at);
            at = events.indexOf(step);
        }
        assertFalse(events.toString(), events.toString().contains("Error"));
        assertTrue(otaApp.getOtaKeyService().getLocalKeys().isEmpty());
    }

    @Test
    public void unknownBookingIsRefusedByTheBackend() throws Exception {
        server.<CarSharingHost>host("backend.example").book("b2", 8, "user-token");
        run(CREATE_KEY, booking("b2", 9));
        await("CREATE_KEY onExecutionFinished");
        assertTrue(events.toString(), events.contains("CREATE_KEY onHttpError AUTHENTICATE_USER_ERROR"));
        assertFalse(events.toString().contains("onKeyCreated"));
    }

    @Test
    public void aLocalKeyWithoutExtIdDoesNotStopTheBookingsKey() throws Exception {
        server.<CarSharingHost>host("backend.example").book("b4", 4, "user-token");
        run(CREATE_KEY, booking("b4", 4));
        await("CREATE_KEY onExecutionFinished");
        // a key the SDK holds without an extId, beside the booking's key
        otaApp.getOtaKeyService().createKey(new OtaKeyRequest.CreateKeyBuilder(DateTime.now().plusHours(1)).setVehicleId(6).create(),
                new CreateKeyCallback() {
                    @Override
                    public void onCreateKey(OtaKey otaKey) {
                    }

                    @Override
                    public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
        run(CREATE_KEY, booking("b4", 4));
        await("CREATE_KEY onExecutionFinished");
        assertTrue(events.toString(), events.contains("CREATE_KEY onKeyCreated"));
        assertFalse(events.toString(), events.toString().contains("Error"));
    }

    @Test
    public void aPagesRefusedBookingGetsTheErrorAndTheNextCommandStillRuns() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        ChaynsWebView page = new ChaynsWebView(MainScreenKt.mainScreen().setup().get()) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                answers.add(script);
            }
        };
        page.setCallsInterface(new ChaynsCallsInterface(page, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW));
        long now = System.currentTimeMillis();
        PageCallKt.pageCall(page, "otaSendCommand", "{\"commandType\":2,\"booking\":{\"id\":\"b9\",\"vehicleId\":9,"
                + "\"beginTimestampMs\":" + (now - 60000) + ",\"endTimestampMs\":" + (now + 3600000) + "}}");
        PageCallKt.pageCall(page, "otaSendCommand", "{\"commandType\":0}");
        for (int i = 0; i < 2000 && answers.stream().noneMatch(a -> a.contains("\"commandType\":0") && a.contains("\"returnType\":12")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(answers.toString(), answers.stream().anyMatch(a -> a.contains("{\"commandType\":2,\"data\":{\"errorType\":\"8\"") && a.contains("\"returnType\":19")));
        assertTrue(answers.toString(), answers.stream().anyMatch(a -> a.contains("\"commandType\":0") && a.contains("\"returnType\":12")));
    }

    @Test
    public void serviceNotificationIsBuiltAndConnectNeedsThePermissions() throws Exception {
        assertNotNull(otaApp.getOtaServiceNotification().getNotification());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(otaApp.getRequiredPermissions());
        run(CONNECT, booking("b3", 5));
        await("CONNECT onExecutionFinished");
        assertTrue(events.toString(), events.contains("CONNECT onBleError BLE_PERMISSION_GRANTED_ERROR"));
    }

    @Test
    public void fullQueueRefusesTheCommand() {
        otaApp.setOtaAppConfig(OtaAppConfig.parseString("{\"otaTargetUrl\":\"SANDBOX\",\"maxSizeCommandQueue\":2}"));
        run(SDK_INITIALIZATION, null);
        run(SDK_INITIALIZATION, null);
        run(SDK_INITIALIZATION, null);
        assertEquals(List.of("SDK_INITIALIZATION onHttpError COMMAND_QUEUE_TOO_BIG"), events);
    }

    @Test
    public void configAndCommandJsonAreParsed() {
        OtaAppConfig config = OtaAppConfig.parseString("{\"authenticateSdkUrl\":\"a\",\"connectTimeoutSec\":5,\"readTimeoutSec\":90}");
        assertEquals(Url.PRODUCTION, config.getOtaTargetUrl());
        assertEquals(8, config.getOtaNetworkConnectTimeout());
        assertEquals(60, config.getOtaNetworkReadTimeout());
        assertEquals(1, config.getMaxSizeCommandQueue());
        assertNull(OtaAppConfig.parseString("not json"));

        VehicleCommandData data = VehicleCommandData.parseString("{\"booking\":{\"id\":\"b\",\"vehicleId\":3,\"beginTimestampMs\":1000,"
                + "\"endTimestampMs\":5000},\"commandType\":\"11\",\"commandSettings\":{\"scanTimeoutMs\":500}}");
        assertEquals(LOCK_DOORS, data.getCommandType());
        assertEquals(5000, data.getBooking().getEndDateTime().getMillis());
        assertEquals(500, data.getCommandSettings().getScanTimeoutMs());
        assertEquals(30000, data.getCommandSettings().getConnectTimeoutMs());
        assertNull(VehicleCommandData.parseString("{\"commandType\":\"1\"}"));
    }
}
