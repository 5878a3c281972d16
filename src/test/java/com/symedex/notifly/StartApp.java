/*
 * Starts the app the way a launcher would, under Robolectric, and prints the visible main screen
 * and whether an options menu shows. installPlayServices registers a package under Play services'
 * package name in the shadow package manager. launch resolves the manifest's launch intent to its
 * activity class and drives that class through the full create-to-visible lifecycle. The other UI
 * tests reuse both helpers.
 */
package com.symedex.notifly;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the app on a plain phone that has Play services, as the launcher does
 * (Application from the manifest first, then the launcher activity), and prints the main screen.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // A bare PackageInfo carrying only the name is enough for that package to count as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /** Installs Play services, then starts the manifest's launcher activity. */
    public static ActivityController<Activity> launch() throws ClassNotFoundException {
        installPlayServices();
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so the test follows the
        // manifest instead of naming an activity class.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // The class is known only at runtime, hence the unchecked cast to Class<Activity>.
        return Robolectric.buildActivity((Class<Activity>) cls, launcher).setup();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName()
                + ", application " + activity.getApplication().getClass().getSimpleName() + ") ==");
        print(activity.findViewById(android.R.id.content));
        // A menu shows only if both calls return true; a shown menu is printed as Sign out.
        boolean menu = activity.onCreateOptionsMenu(new RoboMenu(activity)) && activity.onPrepareOptionsMenu(new RoboMenu(activity));
        System.out.println("menu: " + (menu ? "Sign out" : "none"));
    }

    private static void print(View view) {
        // Hidden views and everything under them are skipped, so only what the user sees is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Index 0 of the relative compound drawables is the start drawable, and any drawable
            // there is printed as the warning icon.
            String icon = text.getCompoundDrawablesRelative()[0] != null ? "[warning icon] " : "";
            System.out.println((view instanceof Button ? "[button] " : "") + icon + text.getText());
        } else if (view instanceof ViewGroup) {
            // Depth first, in child order, so the lines come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
