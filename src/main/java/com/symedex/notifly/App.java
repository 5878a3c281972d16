package com.symedex.notifly;

import android.app.Application;

import com.symedex.notifly.util.AccountManager;
import com.symedex.notifly.util.ExcludedAppsStore;

/**
 * Hands the application context to the stores kept in SharedPreferences.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity, service or receiver of the app is created, so both stores
        // are ready whenever they are first read.
        AccountManager.init(this);
        ExcludedAppsStore.init(this);
    }
}
