/*
 * Asks the package manager about the main weather app by its fixed package name, and the
 * app-widget manager about placed WidgetProvider widgets. It also opens a store link in a new
 * task. A missing package is reported as false, not thrown as an error.
 */
package com.brinedor.weather.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brinedor.weather.widget.receiver.WidgetProvider;

/**
 * What is installed and placed: the main weather app and this widget.
 */
public class AppInstallUtil {
    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMainAppInstalled(Context context) {
        return isAppInstalled(context, MAIN_APP_PACKAGE);
    }

    /**
     * Installed and not disabled by the user.
     */
    public static boolean isMainAppAvailable(Context context) {
        try {
            // Unlike isMainAppInstalled, this returns false for a package that is installed but
            // disabled.
            return context.getPackageManager().getApplicationInfo(MAIN_APP_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True while at least one of this provider's widgets is placed.
     */
    public static boolean isWidgetVisible(Context context) {
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        // A null id array and an empty one both mean no widget is placed.
        return ids != null && ids.length > 0;
    }

    public static void openMarketUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context passed in may be a service or receiver rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
