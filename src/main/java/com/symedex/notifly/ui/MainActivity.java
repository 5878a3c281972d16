/*
 * Runs the main screen. It reacts to BaseSignInActivity's sign-in callbacks by storing or clearing
 * the account in AccountManager and refreshing the greeting, the app controls and the options
 * menu. It shows either a prompt to grant notification access or the exclusion button, depending
 * on whether NLService is running. That state is checked on every resume and, while resumed, on
 * each SERVICE_STATUS_CHANGED intent. When checkPlayServices passes in onCreate, SessionTracker is
 * started and a rating dialog is shown if the rate_notifly extra is set.
 */
package com.symedex.notifly.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.a.i;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.symedex.notifly.SessionTracker;
import com.symedex.notifly.util.AccountManager;
import com.symedex.notifly.util.AppLog;
import com.symedex.notifly.free.R;
import com.symedex.notifly.sync.NLService;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.c;
import com.parse.co;

public class MainActivity extends BaseSignInActivity {

    public final static String logTag = AppLog.tagFor(MainActivity.class);

    private SignInButton signInButton;
    private TextView helloTextView;
    private View loginProgress;
    private View enableNlaLayout;
    private View appControlLayout;
    private View ealButton;
    private Button secondaryButton;

    /**
     * Reads NLService's static flag rather than anything in the intent, and applies the same
     * visibility rule as onResume.
     */
    private BroadcastReceiver serviceStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NLService.isRunning()) {
                enableNlaLayout.setVisibility(View.VISIBLE);
                ealButton.setVisibility(View.GONE);
            } else {
                enableNlaLayout.setVisibility(View.GONE);
                ealButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Touches only helloTextView and appControlLayout, which is why onCreate can call it before
     * looking up the other views. invalidateOptionsMenu makes onPrepareOptionsMenu run again,
     * which hides the menu once the user is signed out.
     */
    private void updateAccountView() {
        if (AccountManager.isSignedIn()) {
            helloTextView.setText(getString(R.string.hello_world_logged_in, AccountManager.getDisplayName()));
            helloTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            appControlLayout.setVisibility(View.VISIBLE);
        } else {
            helloTextView.setText(getString(R.string.hello_world, getString(R.string.app_name)));
            helloTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
            appControlLayout.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
    }

    /**
     * Returns true only when c.a(this) gives 0. For any other code it either shows the dialog from
     * c.a(resultCode, this, 9000), if c.b accepts the code, or finishes the activity. onResume
     * ignores the result, while onCreate uses it to decide whether sign-in is wired up.
     */
    private boolean checkPlayServices() {
        int resultCode = c.a(this);
        if (resultCode != 0) {
            if (c.b(resultCode)) {
                c.a(resultCode, this, 9000).show();
            } else {
                AppLog.debug(logTag, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressChanged(boolean inProgress) {
        showProgress(inProgress);
    }


    /**
     * Shows or hides the login progress view with a fade animation.
     */
    public void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set before the fade starts and again when it ends, so the view always ends
        // up in the requested state.
        loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        loginProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }


    public void enableNLA(View v) {
        // Opens the system screen where notification access is granted; NLService can only run
        // once the user enables it there.
        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }

    @Override
    protected void onSignInConnected() {
        // The account is stored before the channel is read, and that same channel is what
        // NLService sends with each removal.
        AccountManager.setAccount(getSignInClient().a());

        AppLog.error(logTag, "onPlusClientSignIn, " + AccountManager.getChannel());
        co.a(AccountManager.getChannel());

        updateAccountView();
    }

    @Override
    protected void onSignedOut() {
        AccountManager.clearAccount();
        signInButton.setVisibility(View.VISIBLE);
        updateAccountView();
    }

    @Override
    protected void onSignInFailed() {
        // Button visibility is decided from d() and the sign-in state before clearAccount runs;
        // the account is cleared only when d() returns false.
        boolean inProgress = getSignInClient().d();
        signInButton.setVisibility((inProgress || AccountManager.isSignedIn()) ? View.GONE : View.VISIBLE);
        if (!inProgress) {
            AccountManager.clearAccount();
        }
        updateAccountView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppLog.info(logTag, "onCreate");

        com.a.a.a_2 tinter = new com.a.a.a_2(this);
        tinter.a(true);
        tinter.a(R.color.app_color);


        appControlLayout = findViewById(R.id.app_control);
        helloTextView = findViewById(R.id.helloTextView);
        updateAccountView();
        signInButton = findViewById(R.id.plus_sign_in_button);
        // When already signed in, the button keeps its layout visibility here; onSignInFailed and
        // onSignedOut adjust it later.
        if (!AccountManager.isSignedIn()) signInButton.setVisibility(View.VISIBLE);
        loginProgress = findViewById(R.id.login_progress);
        enableNlaLayout = findViewById(R.id.enable_nla_layout);
        secondaryButton = findViewById(R.id.button2);
        ealButton = findViewById(R.id.eal_button);
        // Without a zero result, the button is hidden and neither the click listener nor
        // SessionTracker.start is set up.
        if (checkPlayServices()) {
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSignIn();
                }
            });

            SessionTracker.start(this);

            // Set by the rating reminder notification.
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("rate_notifly", false)) {

                // Cancel the notification.
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The reminder is removed as soon as the dialog opens, whichever button is chosen
                // later.
                nm.cancel(AccountManager.RATE_REMINDER_ID);

                // Show a dialog asking the user to rate the app.
                AlertDialog.Builder ad = new AlertDialog.Builder(this);

                ad.setMessage(getString(R.string.help_description))
                        .setTitle(getString(R.string.rate_notifly))
                        .setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Send the user to the Google Play Store. Once here, the user
                                // can give app a rating.
                                MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.symedex.notifly.free")));
                                // Only the positive button records a rating; Later and the
                                // negative button leave the stored flag unchanged.
                                AccountManager.setRated(true);
                            }
                        })
                        .setNeutralButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Close the dialog.
                            }
                        })
                        .setNegativeButton(getString(R.string.dont_rate), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Close the dialog.
                            }
                        });
                ad.create().show();
            }
        } else {
            signInButton.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with SessionTracker.start in onCreate; pause and resume follow onPause and
        // onResume.
        SessionTracker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This menu item signs the user out rather than opening settings.
        if (id == R.id.action_settings) {
            signOut();
            signInButton.setVisibility(View.VISIBLE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionTracker.pause();
        // Unregistered here and registered in onResume, so status changes arrive only while the
        // activity is in front; onResume's own check covers changes made while it was paused.
        i.a(this).a(serviceStatusReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false hides the menu, so the sign-out item exists only while signed in.
        return AccountManager.isSignedIn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
        SessionTracker.resume();
        i.a(this).a(serviceStatusReceiver, new IntentFilter("com.symedex.notifly.free.SERVICE_STATUS_CHANGED"));

        if (!NLService.isRunning()) {
            enableNlaLayout.setVisibility(View.VISIBLE);
            ealButton.setVisibility(View.GONE);
        } else {
            enableNlaLayout.setVisibility(View.GONE);
            ealButton.setVisibility(View.VISIBLE);
        }
    }

    public void selectApps(View v) {
        startActivity(new Intent(this, ExcludeApplicationsActivity.class));
    }

}
