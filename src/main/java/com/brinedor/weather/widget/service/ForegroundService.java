package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brinedor.weather.widget.R;

/**
 * Puts its target into the foreground and stops itself. Both take WeatherClientService's
 * notification id, so the notification goes with this service while the target stays in the
 * foreground.
 */
public class ForegroundService extends Service {
    private static Service target;

    public static void setTarget(Service service) {
        target = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.weather_logo)
                .build();
        if (target != null) {
            target.startForeground(WeatherClientService.FOREGROUND_NOTIFICATION_ID, notification);
            startForeground(WeatherClientService.FOREGROUND_NOTIFICATION_ID, notification);
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
