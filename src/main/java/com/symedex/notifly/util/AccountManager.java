package com.symedex.notifly.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.symedex.notifly.free.R;
import com.symedex.notifly.ui.MainActivity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * The signed-in account, the count of mirrored notifications and whether the app is rated, kept
 * in SharedPreferences.
 */
public class AccountManager {
    /** Mirrored notifications after which the rate reminder is posted, until the app is rated. */
    public static final int RATE_REMINDER_THRESHOLD = 20;
    /** The rate reminder's notification id, which MainActivity cancels. */
    public static final int RATE_REMINDER_ID = 1;

    /**
     * Set by init from App.onCreate. Every other method needs it. Only the application context is
     * kept, so no activity is held.
     */
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static void setAccount(String accountName) {
        prefs().edit().putString("account", accountName).apply();
    }

    public static void clearAccount() {
        prefs().edit().remove("account").apply();
    }

    /**
     * Signed in exactly while an account name is stored. clearAccount signs out.
     */
    public static boolean isSignedIn() {
        return getDisplayName() != null;
    }

    public static String getDisplayName() {
        return prefs().getString("account", null);
    }

    /**
     * The account's push channel: a digest of the account name, so every device of the account
     * subscribes to the same channel, and the name holds only letters, digits and underscores.
     */
    public static String getChannel() {
        String account = getDisplayName();
        if (account == null) return null;
        try {
            // Locale.US lowercasing maps names that differ only in case to one channel, whatever
            // the device locale. SHA-256 and UTF-8 are always present in Java.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(account.toLowerCase(Locale.US).getBytes("UTF-8"));
            // Signum 1 keeps the number non-negative. %064x pads to 64 hex digits, so leading zero
            // bytes stay: a digest starting 00 1f gives "user_001f…", 69 characters in all.
            return "user_" + String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setRated(boolean rated) {
        prefs().edit().putBoolean("rated", rated).apply();
    }

    /** Counts a notification mirrored here and posts the rate reminder once enough are. */
    public static void recordNotification() {
        // The count keeps growing past the threshold. From the 20th call on, every call reposts
        // until rated is true.
        int count = prefs().getInt("notifications", 0) + 1;
        prefs().edit().putInt("notifications", count).apply();
        if (count >= RATE_REMINDER_THRESHOLD && !prefs().getBoolean("rated", false)) {
            postRateReminder();
        }
    }

    private static void postRateReminder() {
        // The extra marks a launch that came from the reminder.
        Intent intent = new Intent(context, MainActivity.class).putExtra("rate_notifly", true);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 0. A mutability flag is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.warning)
                .setContentTitle(context.getString(R.string.rate_notifly))
                .setContentText(context.getString(R.string.help_description))
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        // Channels exist from Android 8. Creating the same channel again on every post is allowed
        // and keeps its current importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("rate", context.getString(R.string.rate_notifly),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("rate");
        }
        // The same id each time, so the reminder replaces itself instead of stacking.
        // setOnlyAlertOnce keeps a repost from sounding again while it is still shown.
        nm.notify(RATE_REMINDER_ID, builder.build());
    }
}
