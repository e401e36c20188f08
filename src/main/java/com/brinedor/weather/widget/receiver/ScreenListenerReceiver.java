/*
 * Throttles screen-on refreshes to at most one every ten minutes, keeping the time of the last one
 * in the "screen_on" preference. When the interval has passed, it reschedules the periodic refresh
 * if the main app is installed. Otherwise it broadcasts CLICK_REFRESH, which WidgetProvider
 * handles by showing its spinner and scheduling the refresh itself. Screen-off events are ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppInstallUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenListenerReceiver";
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    private static final long REFRESH_INTERVAL = 10 * 60 * 1000;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;

        }
    }

    private void refreshOnScreenOn(Context context) {
        // The default of 0 lets the first screen-on after install pass the check.
        long lastRefreshTime = PrefsUtil.getLong(context, "screen_on", 0L);

        long currentTime = System.currentTimeMillis();
        // Example: last refresh at 1,000,000 ms and now 1,500,000 gives 500,000 < 600,000, so it
        // is skipped; at 1,600,000 it runs. A clock set backwards gives a negative difference and
        // skips until time catches up.
        if (currentTime - lastRefreshTime >= REFRESH_INTERVAL) {
            // The timestamp is stored before the refresh is started, so a failed refresh still
            // counts toward the ten-minute throttle.
            PrefsUtil.putLong(context, "screen_on", currentTime);
            if (AppInstallUtil.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedule(context);
            } else {
                WidgetProvider.sendBroadcastAction(context, "com.weather.widget.London.CLICK_REFRESH");
            }
        }
    }

}
