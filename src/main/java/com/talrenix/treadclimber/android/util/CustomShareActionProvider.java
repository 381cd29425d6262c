/*
 * Each time its submenu opens, this provider refills it with one item per activity that can take
 * the stored share intent. A tapped item copies that intent, points the copy at the tapped
 * activity and passes it to the optional listener. Either the listener takes it over, or the
 * provider starts it. The query reads whatever intent was last given to setShareIntent.
 */
package com.talrenix.treadclimber.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.List;

/**
 * A share menu: lists the apps that take the share intent. The chosen app's intent first goes to
 * the listener, which may rewrite it; unless the listener handles it, it is started.
 */
public class CustomShareActionProvider extends ActionProvider {

    /**
     * True means the listener has taken the intent over and the provider will not start it. False
     * lets the provider start it.
     */
    public interface OnShareListener {
        boolean willHandleShareTarget(CustomShareActionProvider source, Intent intent);
    }

    private final Context mContext;
    private Intent mShareIntent;
    private OnShareListener mOnShareListener;

    public CustomShareActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    public void setShareIntent(Intent shareIntent) {
        mShareIntent = shareIntent;
    }

    public void setOnShareListener(OnShareListener onShareListener) {
        mOnShareListener = onShareListener;
    }

    @Override
    public View onCreateActionView() {
        // With no action view and hasSubMenu returning true, tapping the item opens the submenu
        // instead.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // This runs every time the submenu is shown, so the old items are cleared first. Without
        // that, the targets would be added again on each opening.
        subMenu.clear();
        final PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> targets = packageManager.queryIntentActivities(mShareIntent, 0);
        for (final ResolveInfo target : targets) {
            subMenu.add(target.loadLabel(packageManager)).setIcon(target.loadIcon(packageManager))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Package and activity name pin the intent to the tapped app, so it
                            // goes straight there rather than to a chooser.
                            share(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
                            return true;
                        }
                    });
        }
    }

    private void share(ComponentName target) {
        // The intent is copied, so setting the component never changes the stored share intent
        // that later queries use.
        Intent intent = new Intent(mShareIntent).setComponent(target);
        // With no listener set, the intent is always started directly.
        if (mOnShareListener == null || !mOnShareListener.willHandleShareTarget(this, intent)) {
            mContext.startActivity(intent);
        }
    }
}
