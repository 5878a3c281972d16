package android.support.v4.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Outside code: the support library's local broadcast manager under its shrunk name. Hands on to
 * LocalBroadcastManager from the support-v4 jar.
 */
public class i {
    private final LocalBroadcastManager manager;

    private i(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static i a(Context context) {
        return new i(LocalBroadcastManager.getInstance(context));
    }

    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void a(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
