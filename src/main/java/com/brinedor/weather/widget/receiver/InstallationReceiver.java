/*
 * Reacts to the system broadcasts for a package being added or removed, and only when that package
 * is the main weather app. The first time the app is seen being added, a preference flag is set,
 * an event is logged and INSTALLED_MAINAPP is broadcast so WidgetProvider shows the settings icon
 * and its widget click. The app is then launched and PeriodicRefreshReceiver.schedule is called.
 * On removal it logs and broadcasts REMOVE_MAINAPP, and WidgetProvider goes back to the logo and
 * its own click binding.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AppInstallUtil;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsUtil;

public class InstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // The package name is the data URI's scheme-specific part, so "package:x" yields "x"; with
        // no data there is nothing to match.
        if (intent.getData() == null) {
            return;
        }
        String action = intent.getAction();
        String pkgName = intent.getData().getSchemeSpecificPart();

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(pkgName)) {
                    // Nothing here clears this flag, not even the removal branch, so this block
                    // runs only for the first added broadcast of the main app and a later
                    // reinstall skips it.
                    if (!PrefsUtil.getBoolean(context, "first_installed", false)) {
                        PrefsUtil.putBoolean(context, "first_installed", true);
                        EventLogger.logEvent("激活天气主app");
                        // sendBroadcastAction sends an Intent that carries only this action;
                        // WidgetProvider's switch picks it up.
                        WidgetProvider.sendBroadcastAction(context, "com.weather.widget.London.INSTALLED_MAINAPP");
                        if (AppInstallUtil.isMainAppInstalled(context)) {
                            PackageManager packageManager = context.getPackageManager();
                            try {
                                // getLaunchIntentForPackage returns null for a package without a
                                // launcher activity; the NullPointerException on the next line is
                                // then swallowed by the catch, and scheduling still runs.
                                Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                // NEW_TASK is required because a receiver's Context is not an
                                // Activity.
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                                // launching the main app is best effort
                            }
                            // schedule also starts an immediate weather request before it arms the
                            // half-hour alarm.
                            PeriodicRefreshReceiver.schedule(context);
                        }
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(pkgName)) {
                    EventLogger.logEvent("移除主天气app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.London.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
