/*
 * Creates a PlusClient in onCreate and turns its callbacks into four abstract hooks for the
 * subclass. startSignIn reports progress on and then connects; a connect or a failure reports
 * progress off before calling the matching hook. signOut disconnects and calls onSignedOut at
 * once, without waiting for any callback.
 */
package com.symedex.notifly.ui;

import android.os.Bundle;

import com.google.android.gms.plus.PlusClient;
import com.symedex.notifly.util.AccountManager;

/**
 * Owns the sign-in client: starts and ends a sign-in and reports its progress and outcome to the
 * subclass. An app that is already signed in reconnects on start.
 */
public abstract class BaseSignInActivity extends android.support.v7.app.b implements PlusClient.Listener {

    private PlusClient signInClient;

    protected abstract void onProgressChanged(boolean inProgress);

    protected abstract void onSignInConnected();

    protected abstract void onSignInFailed();

    protected abstract void onSignedOut();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the context and the listener, so the client's results arrive in
        // onConnected and onConnectionFailed below.
        signInClient = new PlusClient(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored account in AccountManager starts the reconnect, so a user who was signed in
        // is connected again without pressing the button.
        if (AccountManager.isSignedIn() && signInClient.a() == null && !signInClient.d()) {
            startSignIn();
        }
    }

    public PlusClient getSignInClient() {
        return signInClient;
    }

    protected void startSignIn() {
        onProgressChanged(true);
        signInClient.connect();
    }

    protected void signOut() {
        signInClient.disconnect();
        onSignedOut();
    }

    @Override
    public void onConnected() {
        onProgressChanged(false);
        onSignInConnected();
    }

    @Override
    public void onConnectionFailed() {
        onProgressChanged(false);
        onSignInFailed();
    }
}
