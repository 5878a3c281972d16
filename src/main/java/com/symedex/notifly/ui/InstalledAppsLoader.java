package com.symedex.notifly.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.symedex.notifly.model.AppInfo;
import com.symedex.notifly.util.AppLog;
import com.symedex.notifly.util.DefaultExclusions;
import com.symedex.notifly.util.ExcludedAppsStore;
import com.symedex.notifly.ui.receiver.PackageChangeReceiver;
import com.symedex.notifly.ui.receiver.PackageRemoveReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads every installed app with exclusion flags, sorted by label, and reloads when packages
 * change.
 */
public class InstalledAppsLoader extends AsyncTaskLoader<List<AppInfo>> {
    private static final String logTag = AppLog.tagFor(InstalledAppsLoader.class);

    // We hold a reference to the Loader’s data here.
    private List<AppInfo> apps;
    private PackageChangeReceiver packageChangeReceiver;
    private PackageRemoveReceiver packageRemoveReceiver;

    final PackageManager packageManager;

    public InstalledAppsLoader(Context context) {
        super(context);

        packageManager = context.getPackageManager();
    }

    // Runs on a worker thread
    public List<AppInfo> loadApps() {
        // All packages are listed, system ones included; nothing is filtered out.
        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        final List<AppInfo> userInstalledApps = new ArrayList<AppInfo>();
        for (ApplicationInfo info : installedApps) {
            AppInfo appInfo = new AppInfo(info.loadLabel(packageManager).toString(), info.packageName, null);
            appInfo.setIcon(packageManager.getApplicationIcon(info));
            // Excluded and default-excluded flags are set independently, so both can be true.
            if (ExcludedAppsStore.getInstance().isExcluded(info.packageName)) {
                appInfo.setExcluded(true);
            }
            if (DefaultExclusions.packages.contains(info.packageName)) {
                appInfo.setDefaultExcluded(true);
            }
            userInstalledApps.add(appInfo);
        }
        Collections.sort(userInstalledApps, new Comparator<AppInfo>() {
            public int compare(AppInfo a, AppInfo b) {
                // Case-insensitive ordering, so "alpha" sorts before "Beta".
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return userInstalledApps;
    }

    /**
     * Called when there is new data to deliver to the client.  The superclass will deliver it to the registered listener (i.e. the LoaderManager),
     * which will forward the results to the client through a call to onLoadFinished.
     */
    public void deliverApps(List<AppInfo> apps) {

        // If a reset loader receives null, it does not return; it goes on to store null.
        if (isReset()) {
            // An async query came in while the loader is reset.  We don't need the result.
            AppLog.warn(logTag, "+++ Warning! An async query came in while the Loader was reset! +++");
            if (apps != null) {
                releaseApps(apps);
                return;
            }
        }

        // We hold a reference to the Loader’s data here.
        List<AppInfo> oldApps = this.apps;
        this.apps = apps;

        if (isStarted()) {

            // If the Loader is in a started state, deliver the results to the
            // client.  The superclass method does this for us.
            AppLog.debug(logTag, "+++ Delivering results to the LoaderManager for the ListFragment to display! +++");
            super.deliverResult(apps);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldApps != null && oldApps != apps) {
            AppLog.debug(logTag, "+++ Releasing any old data associated with this Loader. +++");
            releaseApps(oldApps);
        }
    }

    public void handleCancelled(List<AppInfo> apps) {

        AppLog.debug(logTag, "+++ onCanceled() called! +++");

        // The superclass is called before release so the cancelled result is never used after
        // release.
        super.onCanceled(apps);

        // At this point we can release the resources associated with 'apps'
        // if needed.
        releaseApps(apps);
    }

    /**
     * Passes the loaded list on to deliverApps.
     */
    @Override
    public void deliverResult(List<AppInfo> apps) {
        deliverApps(apps);
    }

    @Override
    public void forceLoad() {
        AppLog.debug(logTag, "+++ forceLoad() called! +++");

        super.forceLoad();
    }

    @Override
    public List<AppInfo> loadInBackground() {
        return loadApps();
    }

    @Override
    public void onCanceled(List<AppInfo> apps) {
        handleCancelled(apps);
    }

    @Override
    protected void onReset() {
        AppLog.debug(logTag, "+++ onReset() called! +++");

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'apps' if needed.
        if (apps != null) {
            releaseApps(apps);
            apps = null;
        }

        // The Loader is being reset, so we should stop monitoring for changes.
        if (packageChangeReceiver != null) {
            getContext().unregisterReceiver(packageChangeReceiver);
            packageChangeReceiver = null;
        }

        if (packageRemoveReceiver != null) {
            getContext().unregisterReceiver(packageRemoveReceiver);
            packageRemoveReceiver = null;
        }

    }

    /**
     * Starts an asynchronous load of the list data. When the result is ready the callbacks will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     * <p/>
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        AppLog.debug(logTag, "+++ onStartLoading() called! +++");

        if (apps != null) {
            // Deliver any previously loaded data immediately.
            AppLog.debug(logTag, "+++ Delivering previously loaded data to the client...");
            deliverApps(apps);
        }

        // Create the receivers.  This allows the
        // loader to monitor changes in the installed
        // applications and force reload if the data
        // changes.  A null check is performed on
        // the receiver to ensure it's not already been created.
        if (packageChangeReceiver == null) {
            // The receivers call onContentChanged on this loader; onReset unregisters them through
            // the context.
            packageChangeReceiver = new PackageChangeReceiver(this);
        }

        if (packageRemoveReceiver == null) {
            packageRemoveReceiver = new PackageRemoveReceiver(this);
        }

        // A reload happens only on a pending change or missing data; otherwise the cached list
        // delivered above is enough.
        if (takeContentChanged()) {

            // When the observer detects a change, it should call onContentChanged() on the Loader, which will cause the next call to takeContentChanged() to return true.  If it returns
            // true, we should force a load.
            AppLog.debug(logTag, "+++ A content change has been detected... so force load! +++");
            forceLoad();

        } else if (apps == null) {

            // If the current data is null... then we should make it non- null! :)
            AppLog.debug(logTag, "+++ The current data is data is null... so force load! +++");
            forceLoad();

        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        AppLog.debug(logTag, "+++ onStopLoading() called! +++");

        // Keeps any cached list so a later start can redeliver it without reloading.
        cancelLoad();
    }

    // If the Loader is canceled, then we may want to perform some addition cleanup.
    private void releaseApps(List<AppInfo> apps) {
        // For a simple List<> there is nothing to do.  For something like a Cursor, we would close it here.
    }

}
