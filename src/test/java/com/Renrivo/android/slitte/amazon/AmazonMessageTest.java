package com.Renrivo.android.slitte.amazon;

import static com.Renrivo.android.slitte.service.HuaweiMessageServiceTest.await;
import static com.Renrivo.android.slitte.service.HuaweiMessageServiceTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.UserManager;
import com.Renrivo.android.slitte.service.PushProcessorService;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.Renrivo.android.slitte.utils.Preferences;
import com.amazon.device.messaging.ADM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.server.SiteHost;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AmazonMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private SiteHost site;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0).start();
        site = server.host(SiteHost.HOST);
        System.setProperty(ServerSetting.PROPERTY, server.base());
        LoginManager.Companion.setContext(app); // as LoginManagerInitializer at process start (once a JVM here)
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** ADM sends the app an intent: to its receiver, as a broadcast for the app's package. */
    private void fromAdm(Intent intent) {
        app.sendBroadcast(intent.addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent message(String json) {
        String md5 = AmazonMD5ChecksumCalculator.calculateChecksum(Map.of("message", json, "timeStamp", "17"));
        return new Intent(ADM.ACTION_RECEIVE).putExtra("message", json).putExtra("timeStamp", "17").putExtra("adm_message_md5", md5);
    }

    @Test
    public void aTappMessageShowsANotificationThatOpensTheTappAndSetsTheBadge() throws Exception {
        fromAdm(message("{\"t\":\"ShowTapp;Events\",\"tp1\":{\"tappId\":\"1003\"},\"aps\":{\"alert\":\"Tonight\",\"badge\":5}}"));
        await(() -> shown(app).size() == 1);
        Notification n = shown(app).get(0);
        assertEquals("Tonight", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(5, UserManager.getINSTANCE().getBadgeCount());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushProcessorService.class.getName(), tap.getComponent().getClassName());
        assertEquals("1003", tap.getStringExtra("tappId"));
    }

    @Test
    public void theLegacyHandlerShowsTheMessageAndBroadcastsIt() throws Exception {
        Robolectric.buildService(AmazonMessageHandler.class, message("Hello")).create().startCommand(0, 1);
        await(() -> shown(app).size() == 1);
        assertEquals("Hello", shown(app).get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getString(R.string.intent_msg_action), sent.getAction());
        assertEquals("Hello", sent.getStringExtra("message"));
        assertEquals("17", sent.getStringExtra("timeStamp"));
    }

    @Test
    public void registrationIsStoredUploadedWhenLoggedInAndDroppedOnUnregistration() throws Exception {
        AmazonMessageJobBase.checkManifest();
        fromAdm(new Intent(ADM.ACTION_REGISTRATION).putExtra("registration_id", "R1"));
        assertEquals("R1", AmazonMessageJobBase.getRegistrationId());
        Thread.sleep(300);
        assertTrue(site.registrations.isEmpty());

        Preferences.setPreference(app, "PREF_WEB_TOKEN", "web-token");
        fromAdm(new Intent(ADM.ACTION_REGISTRATION).putExtra("registration_id", "R2"));
        await(() -> site.registrations.size() == 1);
        assertTrue(site.registrations.get(0).contains("\"amazonRegistrationId\":\"R2\""));

        fromAdm(new Intent(ADM.ACTION_REGISTRATION).putExtra("unregistered", "R2"));
        assertNull(Preferences.getPreference(app, "PREFERENCES_AMAZON_REGISTRATION_ID", null));
    }

    @Test
    public void aReplyTypedIntoTheNotificationGoesWithItsPushToThePushBackend() throws Exception {
        SettingsManager.getINSTANCE(app).update(app, "{\"pushCategories\":{\"chat\":{\"textInput\":\"Reply\",\"buttons\":[{\"id\":4,\"title\":\"Send\"}]}}}");
        fromAdm(message("{\"t\":\"ShowTapp;Chat\",\"tp1\":{\"uid\":\"u7\",\"tappId\":\"5\",\"actions\":[{\"buttonId\":4,\"actionType\":7}]},"
                + "\"aps\":{\"alert\":\"Coming?\",\"category\":\"chat\"}}"));
        await(() -> shown(app).size() == 1);
        Notification.Action reply = shown(app).get(0).actions[0];
        Bundle typed = new Bundle();
        typed.putCharSequence(AmazonMessageJobBase.DIRECT_REPLY_KEY, "On my way");
        Intent fillIn = new Intent();
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, typed);
        reply.actionIntent.send(app, 0, fillIn);
        Robolectric.buildService(PushProcessorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> site.pushActions.size() == 1);
        String sent = site.pushActions.get(0);
        assertTrue(sent, sent.contains("\"reply\":\"On my way\"") && sent.contains("\"buttonId\":4") && sent.contains("\"actionType\":7"));
        assertTrue(sent, sent.contains("\"uid\":\"u7\"") && sent.contains("Coming?"));
        assertNull(shadowOf(app).getNextStartedActivity()); // a reply does not open the app
    }
}
