/*
 * Tests the exclude screen under Robolectric. The screen is reached from the main screen's button,
 * lists installed apps by label with the right checkbox states, writes clicks to ExcludedAppsStore
 * and reloads when a package is added or removed. Setup runs AsyncTasks inline, installs two
 * labelled packages and pre-excludes one of them. adapter() unwraps the AppListAdapter from the
 * list, and checkBox() binds a fresh row for a label to read its checkbox.
 */
package com.symedex.notifly.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.symedex.notifly.StartApp;
import com.symedex.notifly.free.R;
import com.symedex.notifly.ui.adapter.AppListAdapter;
import com.symedex.notifly.util.AccountManager;
import com.symedex.notifly.util.ExcludedAppsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExcludeApplicationsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ExcludeApplicationsActivity activity;

    @Before
    public void setUp() {
        // AsyncTask work runs on the calling thread, so loading finishes during looper idles
        // instead of on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("org.beta", "beta");
        install("org.alpha", "Alpha");
        // org.beta starts excluded, so its box starts checked and enabled, and clicking it removes
        // the exclusion.
        ExcludedAppsStore.getInstance().addExcluded("org.beta");
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The non-localized label is the name the list shows and sorts by.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void open() {
        activity = Robolectric.buildActivity(ExcludeApplicationsActivity.class).setup().get();
        // Idling lets the loaded apps reach the adapter.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppListAdapter adapter() {
        ListView list = activity.findViewById(R.id.listView);
        // A list with a header or footer wraps its adapter in a HeaderViewListAdapter.
        return (AppListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter().getCount(); i++) names.add(adapter().getItem(i).getName());
        return names;
    }

    private CheckBox checkBox(String name) {
        int position = names().indexOf(name);
        // With no recycled row, getView inflates a new one, so the checkbox reflects the current
        // AppInfo state, and clicking it runs the adapter's listener.
        return adapter().getView(position, null, (ListView) activity.findViewById(R.id.listView)).findViewById(R.id.app_checkbox);
    }

    @Test
    public void opensFromTheMainScreenAndListsInstalledAppsInOrder() throws Exception {
        AccountManager.setAccount("ann@example.com");
        MainActivity main = (MainActivity) StartApp.launch().get();
        main.findViewById(R.id.eal_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ExcludeApplicationsActivity.class.getName(), next.getComponent().getClassName());
        // Only create and start are run, so the empty view can be checked before the loaded apps
        // arrive.
        activity = Robolectric.buildActivity(ExcludeApplicationsActivity.class, next).create().start().get();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        shadowOf(Looper.getMainLooper()).idle();

        List<String> names = names();
        assertTrue(names.indexOf("Alpha") < names.indexOf("beta"));
        // Sorting ignores case: a case-sensitive compare would put the uppercase-N label before
        // "beta", because 'N' is 78 and 'b' is 98.
        assertTrue(names.indexOf("beta") < names.indexOf("Notification Sync"));
        assertFalse(checkBox("Alpha").isChecked());
        assertTrue(checkBox("beta").isChecked() && checkBox("beta").isEnabled());
        // The app's own package is in DefaultExclusions, so its row is checked and cannot be
        // changed.
        CheckBox own = checkBox("Notification Sync");
        assertTrue(own.isChecked() && !own.isEnabled());
    }

    @Test
    public void checkingARowExcludesTheAppAcrossRestarts() {
        open();
        checkBox("Alpha").performClick();
        // A new store over the same file shows that the click reached SharedPreferences and not
        // only the adapter.
        ExcludedAppsStore.init(app);
        assertTrue(ExcludedAppsStore.getInstance().isExcluded("org.alpha"));
        checkBox("beta").performClick();
        ExcludedAppsStore.init(app);
        assertFalse(ExcludedAppsStore.getInstance().isExcluded("org.beta"));
    }

    @Test
    public void packageChangesReloadTheList() {
        open();
        install("org.gamma", "Gamma");
        // A package: URI matches the data scheme the receivers filter on, so the broadcast
        // triggers a reload.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.gamma")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(names().contains("Gamma"));

        // A removal needs both steps: the package manager change alters what a reload finds, and
        // the broadcast starts the reload.
        shadowOf(app.getPackageManager()).removePackage("org.alpha");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.alpha")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(names().contains("Alpha"));
    }
}
