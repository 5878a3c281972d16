package com.symedex.notifly.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;

/**
 * Registers itself on the loader's context for removed packages and tells the loader that its
 * content changed.
 */
public class PackageRemoveReceiver extends BroadcastReceiver {
    private final Loader<?> loader;

    public PackageRemoveReceiver(Loader<?> loader) {
        this.loader = loader;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        // Without the package scheme, removal broadcasts, which carry a package: URI, would not
        // match.
        filter.addDataScheme("package");
        // Registered on construction. The owner must unregister it from the loader's context.
        loader.getContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every removal reloads the whole loader, whichever package it names.
        loader.onContentChanged();
    }
}
