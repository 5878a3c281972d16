/*
 * Lists installed apps with a toggle for each and writes the user's choices to ExcludedAppsStore,
 * the store NLService checks before reporting a removal. The list comes from an
 * InstalledAppsLoader that the LoaderManager runs under id 1. onLoadFinished passes the list
 * through showApplications to the adapter, and onLoaderReset empties the adapter. Until the apps
 * arrive, an inflated progress view stands in as the list's empty view.
 */
package com.symedex.notifly.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.symedex.notifly.model.AppInfo;
import com.symedex.notifly.util.AppLog;
import com.symedex.notifly.util.ExcludedAppsStore;
import com.symedex.notifly.free.R;
import com.symedex.notifly.ui.adapter.AppListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExcludeApplicationsActivity extends android.support.v7.app.b implements LoaderManager.LoaderCallbacks<List<AppInfo>> {

    private static final String logTag = AppLog.tagFor(ExcludeApplicationsActivity.class);

    private ListView listView;
    private AppListAdapter adapter;
    private LinearLayout progressBar;

    public void showApplications(Loader<List<AppInfo>> loader, List<AppInfo> apps) {
        // The list should now be shown.
        AppLog.debug(logTag, "+++ onLoadFinished() called! +++");
        adapter.setApps(apps);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exclude_applications);

        com.a.a.a_2 tinter = new com.a.a.a_2(this);
        tinter.a(true);
        tinter.a(R.color.app_color);

        // Prepare the ListView and create the Adapter.
        listView = findViewById(R.id.listView);
        // The header is added before setAdapter, which older platform versions require for header
        // views.
        listView.addHeaderView(getLayoutInflater().inflate(R.layout.excluded_apps_list_header, listView, false));
        progressBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.progress_bar, (ViewGroup) listView.getParent(), false);
        // The progress view is attached to the list's parent only when there is one; inflating
        // against that parent just supplies layout parameters.
        if (listView.getParent() != null) {
            ((ViewGroup) listView.getParent()).addView(progressBar);
            listView.setEmptyView(progressBar);
        }
        adapter = new AppListAdapter(this, new ArrayList<AppInfo>());
        adapter.setOnAppToggleListener(new AppListAdapter.OnAppToggleListener() {
            @Override
            public void onToggle(String packageName, boolean checked) {
                // A checked toggle means the package is excluded; each change is stored at once,
                // without waiting for the activity to close.
                if (checked) {
                    ExcludedAppsStore.getInstance().addExcluded(packageName);
                } else {
                    ExcludedAppsStore.getInstance().removeExcluded(packageName);
                }
            }
        });
        listView.setAdapter(adapter);

        // Initialize a Loader with id '1'. If the Loader with this id already
        // exists, then the LoaderManager will reuse the existing Loader.
        AppLog.debug(logTag, "+++ Calling initLoader()! +++");
        // This lookup only chooses the log message; initLoader below does the actual reuse or
        // creation.
        Loader<List<AppInfo>> loader = getLoaderManager().getLoader(1);

        if (loader == null) {
            AppLog.debug(logTag, "+++ Initializing the new Loader... +++");
        } else {
            AppLog.debug(logTag, "+++ Reconnecting with existing Loader (id '1')... +++");
        }
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<List<AppInfo>> onCreateLoader(int id, Bundle bundle) {
        AppLog.debug(logTag, "+++ onCreateLoader() called! +++");
        return new InstalledAppsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<AppInfo>> loader, List<AppInfo> data) {
        showApplications(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<AppInfo>> loader) {
        // On reset, remove all data from the adapter.
        AppLog.debug(logTag, "+++ onLoadReset() called! +++");
        // Clears the adapter's list, since the loader also drops its own reference to the data on
        // reset.
        adapter.setApps(null);
    }

}
