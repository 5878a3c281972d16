package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google+ sign-in client (a sign-in service, not rebuilt): connecting signs in
 * with the device's first account of type com.google, reported on the main thread, and fails when
 * the device has none; disconnecting signs out.
 */
public class PlusClient {
    public interface Listener {
        void onConnected();

        void onConnectionFailed();
    }

    private final Context context;
    private final Listener listener;
    private String accountName;
    private boolean connecting;

    public PlusClient(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return;
                connecting = false;
                // Takes the first local account with no server sign-in, unlike the real client.
                Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                if (accounts.length == 0) {
                    listener.onConnectionFailed();
                } else {
                    accountName = accounts[0].name;
                    listener.onConnected();
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        accountName = null;
    }

    /** The signed-in account's name, or null. */
    public String a() {
        return accountName;
    }

    /** Whether a connection is under way. */
    public boolean d() {
        return connecting;
    }
}
