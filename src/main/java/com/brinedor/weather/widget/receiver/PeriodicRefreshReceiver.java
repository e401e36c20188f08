/*
 * Keeps the widget's weather fresh through AlarmManager. schedule starts WeatherClientService with
 * REQUEST_WEATHER_ACTION right away, then replaces any earlier alarm with an inexact repeating
 * half-hour alarm aimed at that service. cancel removes the alarm by building an equal
 * PendingIntent, and the two must stay in step on component, action and request code. onReceive
 * starts the same request when it gets PERIODIC_ALARM_ACTION, but only while the device is
 * connected and the widget is visible.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.ConnectivityChecker;
import com.brinedor.weather.widget.util.AppInstallUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {
    /**
     * The action carried by the alarm's Intent; onReceive also reacts to it when it reaches this
     * receiver.
     */
    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.London.receiver.action.widget.PERIODIC_ALARM";

    public static final int ONE_SECOND = 1000;

    /**
     * Millisecond units: ONE_MINUTE is 60,000 and ONE_HOUR is 3,600,000.
     */
    public static final int ONE_MINUTE = 60 * ONE_SECOND;

    public static final int ONE_HOUR = 60 * ONE_MINUTE;


    public static final long LARGE_DELAY = 1000000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Connectivity and widget visibility are checked before the intent itself, so an offline
        // tick or one with no widget visible is dropped silently and waits for the next alarm.
        if (!ConnectivityChecker.isConnected() || !AppInstallUtil.isWidgetVisible(context))
            return;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.startWithAction(context, WeatherClientService.REQUEST_WEATHER_ACTION);
                break;
        }
    }

    /**
     * Called from InstallationReceiver, ScreenListenerReceiver and WidgetProvider; each call
     * fetches once and restarts the half-hour cycle from now.
     */
    public static void schedule(final Context context) {
        // Offline, neither the fetch nor the alarm call happens, so an alarm from an earlier call
        // stays armed unchanged.
        if (!ConnectivityChecker.isConnected()) {
            return;
        }
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // Immediate fetch, so the widget does not wait half an hour for its first data.
        WeatherClientService.startWithAction(context, WeatherClientService.REQUEST_WEATHER_ACTION);

        // The alarm is delivered to WeatherClientService, not to this receiver. cancel must build
        // an equal Intent (same component, same action, request code 0) to match it.
        PendingIntent periodicOp = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Clears any alarm armed by an earlier call, so only one repeating alarm remains. The
        // first tick comes half an hour after now.
        am.cancel(periodicOp);


        // repeat every 30 minutes
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR, periodicOp);

    }

    /**
     * AlarmManager.cancel matches alarms by Intent equality (action and component), so this
     * freshly built PendingIntent still removes the alarm armed by schedule; FLAG_CANCEL_CURRENT
     * also voids the old PendingIntent.
     */
    public static void cancel(final Context context) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent periodicOp = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(periodicOp);
    }
}
