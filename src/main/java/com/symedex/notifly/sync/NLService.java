/*
 * Reports notification removals outward and applies removal requests that come in. When a
 * notification is removed, onNotificationRemoved packs its pkg, tag, id, tickerText and key into
 * JSON and passes it to ar.a under the name sendPushAndroid. PushNotificationReceiver turns those
 * same fields back into a REMOVE_NOTIFICATION intent, and removalReceiver answers it by cancelling
 * the matching active notification. It tries NotificationKey equality at once, again after 5
 * seconds, and then ticker text or key prefix. serviceRunning and the SERVICE_STATUS_CHANGED
 * intent let MainActivity show whether the listener is active.
 */
package com.symedex.notifly.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.a.i;

import com.symedex.notifly.util.AccountManager;
import com.symedex.notifly.util.AppLog;
import com.symedex.notifly.util.DefaultExclusions;
import com.symedex.notifly.util.ExcludedAppsStore;
import com.parse.ar;
import com.parse.bx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NLService extends NotificationListenerService {
    private static final String logTag = AppLog.tagFor(NLService.class);

    /**
     * Static so that MainActivity can read it through isRunning(); it is true only between this
     * service's onCreate and onDestroy.
     */
    private static boolean serviceRunning = false;
    /**
     * Keys this service is about to cancel for an incoming request. onNotificationRemoved drops
     * any removal equal to one of them, so such a cancel is not reported back. Each entry lives
     * for 1000 ms.
     */
    private volatile List<NotificationKey> recentNotifications = Collections.synchronizedList(new ArrayList<NotificationKey>());

    public static boolean isRunning() {
        return serviceRunning;
    }

    /**
     * Identifies a notification by package, tag (which may be null), id and, on Lollipop and
     * later, the platform key. It is built either from a live notification or from a request's
     * fields.
     */
    private static class NotificationKey {
        String packageName;
        String tag;
        int id;
        String key;

        NotificationKey(StatusBarNotification sbn) {
            packageName = sbn.getPackageName();
            tag = sbn.getTag();
            id = sbn.getId();
            // Below Lollipop the key stays null, so a local key never equals a request that
            // carried one, and removal then relies on the ticker-text fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                key = sbn.getKey();
            }
        }

        NotificationKey(String packageName, String tag, int id, String key) {
            this.packageName = packageName;
            this.tag = tag;
            this.id = id;
            this.key = key;
        }

        /**
         * Only keys built from active notifications reach this method, so on Lollipop and later
         * the key is always filled in.
         */
        void cancel(NotificationListenerService service) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                service.cancelNotification(key);
            } else {
                service.cancelNotification(packageName, tag, id);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NotificationKey that = (NotificationKey) o;

            if (id != that.id) return false;
            if (!packageName.equals(that.packageName)) return false;
            if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
            // Only the part of the key before the last "|" is compared, so a key differing only
            // after that bar still matches. A non-null key without "|" makes substring throw; a
            // null key on the other side doesn't match.
            return key != null ? that.key != null && key.substring(0, key.lastIndexOf("|")).equals(that.key.substring(0, that.key.lastIndexOf("|"))) : that.key == null;

        }

        /**
         * Hashes the same prefix that equals compares, so keys that are equal under that rule
         * share a hash; for "a|b|c" only "a|b" is hashed.
         */
        @Override
        public int hashCode() {
            int result = packageName.hashCode();
            result = 31 * result + (tag != null ? tag.hashCode() : 0);
            result = 31 * result + id;
            result = 31 * result + (key != null ? key.substring(0, key.lastIndexOf("|")).hashCode() : 0);
            return result;
        }
    }

    /**
     * Returns null at once when tickerText is null. Otherwise the first active notification wins
     * if it has the same package and ticker text. On Lollipop and later it also wins if its key
     * starts with the request key's part before the last "|", a test that ignores package and
     * ticker.
     */
    public StatusBarNotification findMatchingNotification(NotificationKey key, String tickerText) {
        if (tickerText != null) {
            for (StatusBarNotification notification : getActiveNotifications()) {
                if (key.packageName.equals(notification.getPackageName()) && notification.getNotification().tickerText != null && tickerText.equals(notification.getNotification().tickerText.toString())) {
                    AppLog.info(logTag, "found matching notification (1): " + notification.toString());
                    return notification;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && key.key != null && notification.getKey() != null && notification.getKey().startsWith(key.key.substring(0, key.key.lastIndexOf("|")))) {
                    AppLog.info(logTag, "found matching notification (2): " + notification.toString());
                    return notification;
                }
            }
            AppLog.info(logTag, "didn't found any matching notification");
        }
        return null;
    }

    /**
     * Returns a key built from the live notification rather than the argument, so the cancel and
     * the suppression entry use the local tag and key.
     */
    public NotificationKey findEquivalentNotification(NotificationKey key) {
        for (StatusBarNotification notification : getActiveNotifications()) {
            NotificationKey sbnKey = new NotificationKey(notification);
            if (sbnKey.equals(key)) {
                return sbnKey;
            }
        }

        return null;
    }


    @Override
    public void onCreate() {
        AppLog.info(logTag, "onCreate");
        super.onCreate();
        i.a(getApplicationContext()).a(removalReceiver, new IntentFilter("com.symedex.notifly.free.REMOVE_NOTIFICATION"));
        // Set before the status intent goes out, so MainActivity's receiver, which reads
        // isRunning(), sees the new value; onDestroy keeps the same order.
        serviceRunning = true;
        i.a(getApplicationContext()).a(new Intent("com.symedex.notifly.free.SERVICE_STATUS_CHANGED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceRunning = false;
        i.a(getApplicationContext()).a(new Intent("com.symedex.notifly.free.SERVICE_STATUS_CHANGED"));
        i.a(getApplicationContext()).a(removalReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        AppLog.info(logTag, "onNotificationRemoved");
        // Removals are reported only for a signed-in account, and only for packages that are in
        // neither the user's exclusion store nor the default list.
        if (!AccountManager.isSignedIn()) return;
        if (ExcludedAppsStore.getInstance().isExcluded(sbn.getPackageName())) return;
        if (DefaultExclusions.packages.contains(sbn.getPackageName())) return;
        if (recentNotifications.contains(new NotificationKey(sbn))) return;

        // Field names match what PushNotificationReceiver reads back. JSONObject.put with a null
        // value removes the name, so a null tag or tickerText is left out and the receiver falls
        // back to null through optString.
        JSONObject json = new JSONObject();
        try {
            json.put("pkg", sbn.getPackageName());
            json.put("tag", sbn.getTag());
            json.put("id", sbn.getId());
            json.put("tickerText", sbn.getNotification().tickerText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                json.put("key", sbn.getKey());
            }
            json.put("action", "com.symedex.notifly.free.PUSH");
        } catch (JSONException e) {
            // The push still goes out, carrying only the fields that were set before the failure.
            e.printStackTrace();
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("channel", AccountManager.getChannel());
        params.put("installationId", bx.c().d());
        // The payload travels as a JSON string beside the account channel.
        params.put("payload", json.toString());

        ar.a("sendPushAndroid", params);
    }

    /**
     * Handles REMOVE_NOTIFICATION intents carrying pkg, tag, tickerText, id and key; the key is
     * missing when the sender ran below Lollipop.
     */
    private BroadcastReceiver removalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getExtras().getString("pkg");
            String tag = intent.getExtras().getString("tag");
            final String tickerText = intent.getExtras().getString("tickerText");
            int id = intent.getExtras().getInt("id");
            String key = intent.getStringExtra("key");
            final NotificationKey notificationKey = new NotificationKey(packageName, tag, id, key);

            final NotificationKey existing = findEquivalentNotification(notificationKey);
            if (existing != null) {
                AppLog.info(logTag, "notification exists (1)");
                // Added before cancel so that the onNotificationRemoved call the cancel triggers
                // is suppressed; it is removed again after 1000 ms.
                recentNotifications.add(existing);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recentNotifications.remove(existing);
                    }
                }, 1000);
                AccountManager.recordNotification();
                existing.cancel(NLService.this);
            } else {
                // Retry after a delay; if still not found, fall back to matching by ticker text or key prefix.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Second exact attempt, 5000 ms after the request arrived, when the
                        // notification may have been posted in the meantime.
                        final NotificationKey existing = findEquivalentNotification(notificationKey);
                        if (existing != null) {
                            AppLog.info(logTag, "notification exists (2)");
                            recentNotifications.add(existing);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    recentNotifications.remove(existing);
                                }
                            }, 1000);
                            AccountManager.recordNotification();
                            existing.cancel(NLService.this);
                        } else {
                            // Last attempt; if this finds nothing, the request is dropped with no
                            // further retry.
                            StatusBarNotification matching = findMatchingNotification(notificationKey, tickerText);
                            if (matching != null) {
                                // Built from the matched notification, so the suppression entry
                                // and the cancel use its local fields rather than the request's.
                                final NotificationKey matchingKey = new NotificationKey(matching);
                                recentNotifications.add(matchingKey);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        recentNotifications.remove(matchingKey);
                                    }
                                }, 1000);
                                AccountManager.recordNotification();
                                matchingKey.cancel(NLService.this);
                            }
                        }
                    }
                }, 5000);
            }
        }
    };

}
