package com.Renrivo.android.slitte.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.events.OnPushArrivedEvent;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.UserManager;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.huawei.hms.push.HmsMessageService;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.SiteHost;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HuaweiMessageServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> arrived = new ArrayList<>();
    private StubServer server;
    private SiteHost site;

    @Subscribe
    public void onPush(OnPushArrivedEvent event) {
        arrived.add(event.json);
    }

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0).start();
        site = server.host(SiteHost.HOST);
        System.setProperty(ServerSetting.PROPERTY, server.base());
        EventBus.getInstance().register(this);
        LoginManager.Companion.setContext(app); // as LoginManagerInitializer at process start (once a JVM here)
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(this);
        System.clearProperty("hms.token");
        server.close();
    }

    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** The pushes shown, without the group summary. */
    public static List<Notification> shown(Context context) {
        List<Notification> all = new ArrayList<>();
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) all.add(n);
        }
        return all;
    }

    /** HMS core hands the app a message: it starts the app's messaging service. */
    private void deliver(String data) {
        Intent message = new Intent(HmsMessageService.ACTION).putExtra("message_id", "m").putExtra("data", data);
        Robolectric.buildService(HuaweiMessageService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void aTappPushShowsANotificationThatOpensTheTappAndSetsTheBadge() throws Exception {
        int stored = C2DMMessageManager.getInstance().getAllNotifications().size();
        deliver("{\"t\":\"ShowTapp;News\",\"title\":\"News\",\"tp1\":{\"uid\":\"u1\",\"tappId\":\"1002\"},"
                + "\"aps\":{\"alert\":\"Hello\",\"badge\":3,\"sound\":\"x.caf\"}}");
        await(() -> shown(app).size() == 1 && arrived.size() == 1);
        Notification n = shown(app).get(0);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("channel_id1", n.getChannelId());
        assertNotNull(n.getLargeIcon());
        assertEquals(3, UserManager.getINSTANCE().getBadgeCount());
        assertEquals(3, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("badge_count", -1));
        assertTrue(arrived.get(0).contains("\"tappId\":\"1002\""));
        assertEquals(stored + 1, C2DMMessageManager.getInstance().getAllNotifications().size());
        assertEquals(1, C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications("1002").size()); // for the page
        assertEquals(stored, C2DMMessageManager.getInstance().getAllNotifications().size());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildService(PushProcessorService.class, tap).create().startCommand(0, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SlitteSplashScreenActivity.class.getName(), open.getComponent().getClassName());
        SlitteSplashScreenActivity splash = Robolectric.buildActivity(SlitteSplashScreenActivity.class, open).setup().get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(SlitteActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1002, main.getIntExtra(SlitteSplashScreenActivity.EXTRA_TAPPID, -1));

        // a second push: its own delete intent with its own id; a badge of 0 clears the badge
        deliver("{\"t\":\"ShowTapp;News\",\"tp1\":{\"tappId\":\"1002\"},\"aps\":{\"alert\":\"Again\",\"badge\":0}}");
        await(() -> shown(app).size() == 2);
        assertEquals(0, UserManager.getINSTANCE().getBadgeCount());
        List<Notification> both = shown(app);
        assertTrue(C2DMMessageManager.getInstance().getNotificationCounter() > 0);
        both.get(0).deleteIntent.send(); // dismissed: the counter of shown pushes starts again
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, C2DMMessageManager.getInstance().getNotificationCounter());
        assertNotEquals(shadowOf(both.get(0).deleteIntent).getSavedIntent().getIntExtra("INTENT_EXTRA_NOTIFICATION_ID", 0),
                shadowOf(both.get(1).deleteIntent).getSavedIntent().getIntExtra("INTENT_EXTRA_NOTIFICATION_ID", 0));
    }

    @Test
    public void aCategoryWithTextInputGivesAReplyActionOtherwiseOneActionAButton() throws Exception {
        SettingsManager.getINSTANCE(app).update(app, "{\"pushCategories\":{"
                + "\"chat\":{\"textInput\":\"Reply\",\"buttons\":[{\"id\":4,\"title\":\"Send\"}]},"
                + "\"poll\":{\"buttons\":[{\"id\":1,\"title\":\"Yes\"},{\"id\":2,\"title\":\"No\"}]}}}");
        String actions = "\"actions\":[{\"buttonId\":4,\"actionType\":7},{\"buttonId\":2,\"actionType\":9}]";
        deliver("{\"t\":\"ShowTapp;Chat\",\"tp1\":{\"tappId\":\"5\"," + actions + "},\"aps\":{\"alert\":\"Hi\",\"category\":\"chat\"}}");
        await(() -> shown(app).size() == 1);
        Notification.Action reply = shown(app).get(0).actions[0];
        assertEquals("Reply", reply.title.toString());
        assertEquals(HuaweiMessageService.DIRECT_REPLY_KEY, reply.getRemoteInputs()[0].getResultKey());
        assertTrue((shadowOf(reply.actionIntent).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        Intent replyIntent = shadowOf(reply.actionIntent).getSavedIntent();
        assertEquals(4, replyIntent.getIntExtra("buttonId", 0));
        assertEquals(7, replyIntent.getIntExtra("actionType", 0));

        deliver("{\"t\":\"ShowTapp;Poll\",\"tp1\":{\"tappId\":\"6\"," + actions + "},\"aps\":{\"alert\":\"Vote\",\"category\":\"poll\"}}");
        await(() -> shown(app).size() == 2);
        Notification poll = shown(app).get(0).actions.length == 2 ? shown(app).get(0) : shown(app).get(1);
        Intent yes = shadowOf(poll.actions[0].actionIntent).getSavedIntent();
        Intent no = shadowOf(poll.actions[1].actionIntent).getSavedIntent();
        assertEquals(1, yes.getIntExtra("buttonId", 0));
        assertEquals(-1, yes.getIntExtra("actionType", 0));
        assertEquals(2, no.getIntExtra("buttonId", 0));
        assertEquals(9, no.getIntExtra("actionType", 0));
        assertEquals("6", shadowOf(poll.contentIntent).getSavedIntent().getStringExtra("tappId"));
    }

    @Test
    public void twoQuickTypeOnePushesAreBothStoredAndShown() throws Exception {
        int before = C2DMMessageManager.getInstance().getAllNotifications().size();
        deliver("{\"t\":\"1;5\",\"aps\":{\"alert\":\"first\"}}");
        deliver("{\"t\":\"1;5\",\"aps\":{\"alert\":\"second\"}}");
        await(() -> shown(app).size() == 2);
        assertEquals(before + 2, C2DMMessageManager.getInstance().getAllNotifications().size());
        assertEquals("channel_id2", shown(app).get(0).getChannelId());
    }

    @Test
    public void aNewTokenIsStoredAndUploadedOnlyForALoggedInUser() throws Exception {
        Intent token = new Intent(HmsMessageService.ACTION).putExtra("token", "T1");
        Robolectric.buildService(HuaweiMessageService.class, token).create().startCommand(0, 1);
        Thread.sleep(300);
        assertEquals(null, Preferences.getPreference(app, "PREFERENCES_HUAWEI_TOKEN", null));
        assertTrue(site.registrations.isEmpty());

        Preferences.setPreference(app, "PREF_WEB_TOKEN", "web-token");
        Robolectric.buildService(HuaweiMessageService.class, token).create().startCommand(0, 1);
        await(() -> site.registrations.size() == 1);
        assertTrue(site.registrations.get(0).contains("\"huaweiToken\":\"T1\""));

        // the token calls of the app start: the device's HMS token replaces the stored one and is uploaded
        System.setProperty("hms.token", "T2");
        assertTrue(HuaweiMessageService.isHuaweiServicesAvailable());
        HuaweiMessageService.enableInit();
        assertEquals("T1", HuaweiMessageService.getTokenString(app));
        HuaweiMessageService.getHuaweiToken();
        await(() -> site.registrations.size() == 2);
        assertEquals("T2", HuaweiMessageService.getTokenString(app));
    }
}
