/*
 * Adapts a list of AppInfo to rows of icon, label and exclusion checkbox, and passes each user
 * click to an optional OnAppToggleListener with the package name and the new checked state. A
 * click also sets the row's AppInfo excluded flag, so a row rebuilt on scroll keeps the user's
 * choice. setApps swaps the list and refreshes the view, and a null list becomes an empty one.
 */
package com.symedex.notifly.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.symedex.notifly.free.R;
import com.symedex.notifly.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A row per installed app: icon, label and a checkbox that is checked while the app is excluded.
 * A default-excluded app's checkbox stays checked and disabled.
 */
public class AppListAdapter extends BaseAdapter {

    public interface OnAppToggleListener {
        void onToggle(String packageName, boolean checked);
    }

    private final LayoutInflater inflater;
    private List<AppInfo> apps;
    private OnAppToggleListener onAppToggleListener;

    /**
     * apps must not be null here; only setApps replaces null with an empty list.
     */
    public AppListAdapter(Context context, List<AppInfo> apps) {
        inflater = LayoutInflater.from(context);
        this.apps = apps;
    }

    public void setApps(List<AppInfo> apps) {
        this.apps = apps != null ? apps : new ArrayList<AppInfo>();
        notifyDataSetChanged();
    }

    public void setOnAppToggleListener(OnAppToggleListener listener) {
        onAppToggleListener = listener;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id names a place in the current list, not an app.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows its previous app, which is why every field below is set again
        // on each bind.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.app_list_item, parent, false);
        final AppInfo app = getItem(position);
        ((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(app.getIcon());
        ((TextView) row.findViewById(R.id.app_name)).setText(app.getName());
        final CheckBox checkBox = row.findViewById(R.id.app_checkbox);
        // A default-excluded app shows checked even when its own flag is false: excluded=false
        // with defaultExcluded=true gives a checked, disabled box.
        checkBox.setChecked(app.isExcluded() || app.isDefaultExcluded());
        checkBox.setEnabled(!app.isDefaultExcluded());
        // A new listener is set on each bind, so a click acts on this position's app and not on
        // the one the recycled row showed before.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time the click listener runs, the checkbox has already toggled, so
                // isChecked holds the new state.
                app.setExcluded(checkBox.isChecked());
                if (onAppToggleListener != null) {
                    onAppToggleListener.onToggle(app.getPackageName(), checkBox.isChecked());
                }
            }
        });
        return row;
    }
}
