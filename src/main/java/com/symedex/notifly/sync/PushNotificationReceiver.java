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
        String action = intent.getAction();
        // Read but unused.
        String channel = intent.getExtras().getString("com.parse.Channel");
        JSONObject json = null;
        try {
            json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            Intent receveidAction = new Intent("com.symedex.notifly.free.REMOVE_NOTIFICATION");
            receveidAction.putExtra("pkg", json.getString("pkg"));
            receveidAction.putExtra("tag", json.optString("tag", null));
            receveidAction.putExtra("tickerText", json.optString("tickerText", null));
            // "pkg" and "id" are required; if either is missing, getString or getInt throws and
            // no broadcast is sent. "tag", "tickerText" and "key" (not sent before Lollipop) may
            // be absent.
            receveidAction.putExtra("id", json.getInt("id"));
            receveidAction.putExtra("key", json.optString("key", null));
            i.a(context).a(receveidAction);

        } catch (JSONException e) {
            AppLog.error(logTag, "JSONException: " + e.getMessage());
        }
    }
}
