/*
 * Tests NLService in both directions under Robolectric. A notification removed on this device
 * becomes a sendPushAndroid entry addressed to the account's channel, and a removal that arrives
 * on the push action cancels the matching active notification here. Each test stores a test
 * account, creates the service and empties ar.calls. post adds a notification through the shadow
 * service; push broadcasts a payload on the account's channel and runs the main looper. The timing
 * rules under test are that a pushed removal is not echoed back for up to a second, and that a
 * missed match is retried within five seconds.
 */
package com.symedex.notifly.sync;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.parse.ar;
import com.parse.bx;
import com.symedex.notifly.util.AccountManager;
import com.symedex.notifly.util.ExcludedAppsStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NLService> controller;
    private NLService service;

    @Before
    public void setUp() {
        // ar.calls is reached through the class and so is static, which means it must be emptied
        // so each test counts only its own entries.
        ar.calls.clear();
        // A stored account makes getChannel non-null; without one, a removal is not pushed.
        AccountManager.setAccount("ann@example.com");
        controller = Robolectric.buildService(NLService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private StatusBarNotification post(String packageName, int id, String tickerText) {
        Notification notification = new Notification();
        notification.tickerText = tickerText;
        // The shadow returns the key it assigned. The loop finds the matching
        // StatusBarNotification because onNotificationRemoved takes that object rather than the
        // key.
        String key = shadowOf(service).addActiveNotification(packageName, id, notification);
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) return sbn;
        }
        // Fails the test if the posted notification is not among the active ones.
        throw new AssertionError(key);
    }

    /** A removal pushed from another device, whose key ends in another uid. */
    private void push(String payload) {
        Intent intent = new Intent("com.symedex.notifly.free.PUSH");
        // Carries this account's channel, as a push sent to it would.
        intent.putExtra("com.parse.Channel", AccountManager.getChannel());
        intent.putExtra("com.parse.Data", payload);
        app.sendBroadcast(intent);
        // The receiver runs on the main looper, so idling delivers the broadcast before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String payload(String packageName, int id, String tickerText) {
        // The JSON is built by joining strings, so the ticker text must not hold quotes or
        // backslashes. payload("org.chat", 7, "Hi") gives the key -2|org.chat|7|null|10123.
        return "{\"pkg\":\"" + packageName + "\",\"id\":" + id + ",\"tickerText\":\"" + tickerText
                + "\",\"key\":\"-2|" + packageName + "|" + id + "|null|10123\",\"action\":\"com.symedex.notifly.free.PUSH\"}";
    }

    private int active() {
        return service.getActiveNotifications().length;
    }

    @Test
    public void removalHereIsPushedToTheAccountsChannel() throws Exception {
        service.onNotificationRemoved(post("org.chat", 7, "Hi"));
        assertEquals(1, ar.calls.size());
        assertEquals("sendPushAndroid", ar.calls.get(0)[0]);
        Map<?, ?> params = (Map<?, ?>) ar.calls.get(0)[1];
        assertEquals(AccountManager.getChannel(), params.get("channel"));
        assertEquals(bx.c().d(), params.get("installationId"));
        JSONObject payload = new JSONObject((String) params.get("payload"));
        assertEquals("org.chat", payload.getString("pkg"));
        assertEquals(7, payload.getInt("id"));
        assertEquals("Hi", payload.getString("tickerText"));
        // A key built here ends in 0, while payload() keys end in 10123, so the two differ only in
        // the last field.
        assertEquals("-2|org.chat|7|null|0", payload.getString("key"));
        assertEquals("com.symedex.notifly.free.PUSH", payload.getString("action"));
    }

    @Test
    public void excludedOrSignedOutRemovalsAreNotPushed() {
        // Three cases must not push: a user-excluded package, a default-excluded package and no
        // stored account. The account is cleared last, so the first two are held back only by
        // exclusion.
        ExcludedAppsStore.getInstance().addExcluded("org.chat");
        service.onNotificationRemoved(post("org.chat", 1, "Hi"));
        service.onNotificationRemoved(post("com.android.systemui", 2, "USB"));
        AccountManager.clearAccount();
        service.onNotificationRemoved(post("org.mail", 3, "Mail"));
        assertEquals(0, ar.calls.size());
    }

    @Test
    public void pushedRemovalCancelsTheNotificationHereWithoutEchoingIt() {
        StatusBarNotification sbn = post("org.chat", 7, "Hi");
        push(payload("org.chat", 7, "Hi"));
        // The push cancels the local copy and counts it toward the rate reminder, which brings
        // notifications to 1.
        assertEquals(0, active());
        assertEquals(1, app.getSharedPreferences("account", Context.MODE_PRIVATE).getInt("notifications", 0));
        service.onNotificationRemoved(sbn);
        // The removal callback that follows the pushed cancel must not be sent back to the
        // channel.
        assertEquals(0, ar.calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        service.onNotificationRemoved(sbn);
        // One second later the same removal is pushed again, so the echo is held back for no more
        // than a second.
        assertEquals(1, ar.calls.size());
    }

    @Test
    public void pushedRemovalRetriesAfterFiveSecondsThenMatchesByTickerText() {
        // The push arrives before the notification exists, so the first attempt finds nothing and
        // the retry within five seconds cancels it.
        push(payload("org.chat", 7, "Hi"));
        post("org.chat", 7, "Hi");
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(0, active());

        post("org.chat", 8, "Lunch?");
        // The ids differ (8 here, 99 pushed), so only the package plus the ticker text "Lunch?"
        // can match.
        push(payload("org.chat", 99, "Lunch?"));
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(0, active());
    }

    @Test
    public void pushedRemovalWithoutKeyFromAnOlderReleaseStillCancelsByTickerText() {
        post("org.chat", 7, "Hi");
        // The regex removes the key field and leaves pkg, id and tickerText.
        push(payload("org.chat", 7, "Hi").replaceAll(",\"key\":\"[^\"]*\"", ""));
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(0, active());
    }

    @Test
    public void pushWithoutPackageOrJsonIsIgnored() {
        post("org.chat", 7, "Hi");
        // Renaming pkg to app leaves no package field, and "not json" cannot be parsed. Neither
        // cancels anything, even after six seconds, which is past the five-second retry.
        push(payload("org.chat", 7, "Hi").replace("\"pkg\"", "\"app\""));
        push("not json");
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals(1, active());
    }
}
