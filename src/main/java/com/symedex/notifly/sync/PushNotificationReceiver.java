package com.symedex.notifly.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.a.i;
import android.support.v4.a.k;

import com.symedex.notifly.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a push payload into a local REMOVE_NOTIFICATION broadcast for NLService.
 */
public class PushNotificationReceiver extends k {
    private static final String logTag = AppLog.tagFor(PushNotificationReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            Intent removeIntent = new Intent("com.symedex.notifly.free.REMOVE_NOTIFICATION");
            removeIntent.putExtra("pkg", json.getString("pkg"));
            removeIntent.putExtra("tag", json.optString("tag", null));
            removeIntent.putExtra("tickerText", json.optString("tickerText", null));
            // "pkg" and "id" are required; if either is missing, getString or getInt throws and
            // no broadcast is sent. "tag", "tickerText" and "key" (not sent before Lollipop) may
            // be absent.
            removeIntent.putExtra("id", json.getInt("id"));
            removeIntent.putExtra("key", json.optString("key", null));
            i.a(context).a(removeIntent);

        } catch (JSONException e) {
            AppLog.error(logTag, "JSONException: " + e.getMessage());
        }
    }
}
