/*
 * Tests the main screen under Robolectric. It covers the signed-out and signed-in states, signing
 * in with and without a device account, reconnecting on start and signing out from the menu, and
 * the missing Play services dialog. It also covers the notification-access prompt that follows
 * NLService's lifetime, the rate reminder from AccountManager's notification through to the market
 * link, and the SessionTracker log line. Most tests start through StartApp.launch so that Play
 * services counts as installed; one builds the activity directly to leave it out.
 */
package com.symedex.notifly.ui;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.parse.co;
import com.symedex.notifly.StartApp;
import com.symedex.notifly.free.R;
import com.symedex.notifly.sync.NLService;
import com.symedex.notifly.util.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() throws Exception {
        return (MainActivity) StartApp.launch().get();
    }

    private static String hello(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.helloTextView)).getText().toString();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This is the system account manager's shadow, not the app's AccountManager, whose name it
     * shares.
     */
    private void addGoogleAccount() {
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
    }

    @Test
    public void startsSignedOut() throws Exception {
        MainActivity activity = launch();
        TextView hello = activity.findViewById(R.id.helloTextView);
        // Signed out, the greeting names the app and carries a start drawable, and
        // onPrepareOptionsMenu returning false means no menu.
        assertTrue(hello.getText().toString().contains("Notification Sync"));
        assertNotNull(hello.getCompoundDrawablesRelative()[0]);
        assertEquals(View.VISIBLE, visibility(activity, R.id.plus_sign_in_button));
        assertEquals(View.GONE, visibility(activity, R.id.app_control));
        assertFalse(activity.onPrepareOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void signsInWithTheDeviceAccount() throws Exception {
        addGoogleAccount();
        MainActivity activity = launch();
        activity.findViewById(R.id.plus_sign_in_button).performClick();
        // Progress shows at once because startSignIn reports it before connecting; the connection
        // result arrives only when the looper is idled.
        assertEquals(View.VISIBLE, visibility(activity, R.id.login_progress));
        idle();
        assertTrue(hello(activity).contains("ann@example.com"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.app_control));
        assertEquals(View.GONE, visibility(activity, R.id.login_progress));
        // The channel is derived from the stored account name, so this holds only once sign-in has
        // saved the account.
        assertTrue(co.channels.contains(AccountManager.getChannel()));
        assertTrue(activity.onPrepareOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void signInFailsWithoutAccount() throws Exception {
        // With no device account the same click fails, and the screen stays signed out.
        MainActivity activity = launch();
        activity.findViewById(R.id.plus_sign_in_button).performClick();
        idle();
        assertFalse(AccountManager.isSignedIn());
        assertEquals(View.VISIBLE, visibility(activity, R.id.plus_sign_in_button));
        assertEquals(View.GONE, visibility(activity, R.id.app_control));
    }

    @Test
    public void staysSignedInOnStartAndSignsOutFromTheMenu() throws Exception {
        addGoogleAccount();
        // The stored account makes onStart reconnect without a click, and the device account lets
        // that reconnect succeed.
        AccountManager.setAccount("ann@example.com");
        MainActivity activity = launch();
        idle();
        assertEquals(View.GONE, visibility(activity, R.id.plus_sign_in_button));
        assertTrue(hello(activity).contains("ann@example.com"));

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The action_settings item is the sign-out entry: selecting it clears the stored account
        // and restores the signed-out screen.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        assertFalse(AccountManager.isSignedIn());
        assertTrue(hello(activity).contains("Notification Sync"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.plus_sign_in_button));
        assertFalse(activity.onPrepareOptionsMenu(menu));
    }

    @Test
    public void playServicesMissingShowsTheErrorDialogAndTheScreenStillWorks() {
        AccountManager.setAccount("ann@example.com");
        // Built without StartApp, so no Play services package exists and the error dialog appears,
        // yet the activity must stay open.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        // Even with a stored account the sign-in button stays hidden, and the notification-access
        // prompt still shows.
        assertEquals(View.GONE, visibility(activity, R.id.plus_sign_in_button));
        assertEquals(View.VISIBLE, visibility(activity, R.id.enable_nla_layout));
    }

    @Test
    public void notificationAccessPromptFollowsTheListenerService() throws Exception {
        AccountManager.setAccount("ann@example.com");
        MainActivity activity = launch();
        // With no NLService running, the access prompt shows and the exclude button is hidden.
        assertEquals(View.VISIBLE, visibility(activity, R.id.enable_nla_layout));
        assertEquals(View.GONE, visibility(activity, R.id.eal_button));
        activity.findViewById(R.id.button2).performClick();
        // button2 opens the system notification listener settings.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        ServiceController<NLService> service = Robolectric.buildService(NLService.class).create();
        idle();
        // Creating and then destroying the service flips both views, each time after the looper is
        // idled.
        assertEquals(View.GONE, visibility(activity, R.id.enable_nla_layout));
        assertEquals(View.VISIBLE, visibility(activity, R.id.eal_button));
        service.destroy();
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.enable_nla_layout));
        assertEquals(View.GONE, visibility(activity, R.id.eal_button));
    }

    @Test
    public void rateReminderOpensTheRateDialogAndStopsOnceRated() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // n runs from 1 to 19, which records 19 notifications, one below the threshold of 20, so
        // reminder id 1 is not posted yet; the 20th record posts it.
        for (int n = 1; n < AccountManager.RATE_REMINDER_THRESHOLD; n++) AccountManager.recordNotification();
        assertNull(shadowOf(nm).getNotification(1));
        AccountManager.recordNotification();
        Notification reminder = shadowOf(nm).getNotification(1);
        assertNotNull(reminder);

        // The reminder's content intent carries the rate extra. Opening MainActivity with it
        // cancels the reminder and shows the rate dialog.
        Intent opened = shadowOf(reminder.contentIntent).getSavedIntent();
        // Installed before building, so the activity starts as it would on a phone with Play
        // services.
        StartApp.installPlayServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertNull(shadowOf(nm).getNotification(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the market details page for the app's package.
        assertEquals("market://details?id=com.symedex.notifly.free",
                shadowOf(activity).getNextStartedActivity().getDataString());
        AccountManager.recordNotification();
        // The reminder was already cancelled, and the 21st record is past the threshold, so a
        // missing reminder shows that the app was marked rated.
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void sessionLengthIsLogged() throws Exception {
        // Taking the time first bounds the session from above: it cannot be longer than the time
        // since this line.
        long before = SystemClock.elapsedRealtime();
        ActivityController<?> controller = StartApp.launch();
        // Idling for 3 seconds also advances elapsedRealtime, so the foreground span is at least
        // 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        controller.pause().stop().destroy();
        String msg = ShadowLog.getLogsForTag("SessionTracker").get(0).msg;
        // The regex keeps only the digits, e.g. "MainActivity session: 3000 ms in the foreground"
        // parses to 3000.
        long length = Long.parseLong(msg.replaceAll("MainActivity session: (\\d+) ms in the foreground", "$1"));
        assertTrue(length >= 3000 && length <= SystemClock.elapsedRealtime() - before);
    }
}
