/*
 * Draws the home-screen weather widget and keeps its click targets in step with whether the main
 * app is installed. Weather arrives as a WeatherSetModel, either in an ACTION_UPDATE_WEATHER
 * broadcast or from WeatherDataManager's cache in onUpdate. updateWeather first replaces the whole
 * widget, then layers on the background and click bindings as partial updates. Taps are
 * PendingIntents to WeatherClientService with CLICK_* actions. Install and removal broadcasts from
 * InstallationReceiver swap the icon and click between logo mode and settings mode. onEnabled and
 * onUpdate arm the periodic refresh; onDisabled stops the service and cancels the alarm.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppInstallUtil;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.ColorUtil;
import com.brinedor.weather.widget.util.DateUtil;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home-screen weather widget. Its click targets change depending on whether the main app is
 * installed. Every update here goes through the ComponentName or its widget ids, so it applies to
 * all instances of this provider. Only updateWeather replaces the whole widget; the others are
 * partial updates applied over what it shows.
 */
public class WidgetProvider extends AppWidgetProvider {


    /**
     * Set by updateWeather; onUpdate loads the cached weather only while it is false. It lives on
     * this receiver object, not in preferences.
     */
    private boolean hasWeatherData = false;


    /**
     * Static so the other receivers can reach the widget with an action-only Intent; any failure
     * to send is printed and swallowed.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies views over what every widget of the provider shows, keeping what they don't set.
     */
    private static void partiallyUpdate(Context context, ComponentName provider, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // getAppWidgetIds returns every placed instance of the provider, or an empty array when
        // none is placed.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(provider), views);
    }

    /**
     * Holds the path read by the last updateBackground call; each call reads it again from
     * preferences.
     */
    private String backgroundPath;

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled; the custom actions below fall through it untouched.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case "com.weather.widget.London.CLICK_SKIN":
                updateBackground(context);
                break;
            case "com.weather.widget.London.CLICK_REFRESH":
                EventLogger.logEvent("点击刷新按钮");
                showRefreshing(context);
                break;
            case "com.weather.widget.London.REMOVE_MAINAPP":
                EventLogger.logEvent("移除主天气app");
                showLogoWithClick(context);
                bindRelativeClick(context);
                break;
            case "com.weather.widget.London.ACTION_UPDATE_WEATHER":
                // The extra may be missing; updateWeather then returns without drawing.
                WeatherSetModel weatherWrapper = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWeather(context, -1, weatherWrapper);
                break;
            case "com.weather.widget.London.INSTALLED_MAINAPP":
                showSettingsIcon(context);
                bindWidgetClick(context);
                break;

        }
    }

    private void updateBackground(Context context) {
        // A missing or empty preference leaves the widget's current background as it is.
        backgroundPath = PrefsUtil.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (backgroundPath != null && !backgroundPath.equals("")) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            final Bitmap chosenImage = BitmapUtil.decodeFile(backgroundPath);
            // The decoded file goes through BitmapUtil.processBitmap, and that result is what the
            // widget shows.
            Bitmap resultBitmap = BitmapUtil.processBitmap(chosenImage, 2);
            remoteViews.setImageViewBitmap(R.id.widget_background, resultBitmap);

            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            partiallyUpdate(context, componentName, remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each onUpdate restarts the alarm cycle and triggers an immediate fetch through schedule.
        PeriodicRefreshReceiver.schedule(context);
        if (!hasWeatherData) {
            // The cache lets a newly placed widget show data before any network response.
            WeatherSetModel model = WeatherDataManager.getInstance(context).getCachedWeather();
            if (model != null)
                updateWeather(context, 0, model);
        }
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.logEvent("添加桌面小部件");
        // Runs when the first instance is placed, so refreshing starts even before an onUpdate.
        PeriodicRefreshReceiver.schedule(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.logEvent("移除桌面小部件");
        // Runs after the last instance is removed; stopping the service and cancelling the alarm
        // means no refresh runs without a widget.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancel(context);
        super.onDisabled(context);
    }


    private void showRefreshing(final Context context) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        final ComponentName componentName = new ComponentName(context, WidgetProvider.class);


        // The refresh button turns into a spinner. The timer below restores it after 5000 ms
        // whether or not new weather has arrived.
        remoteView.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteView.setViewVisibility(R.id.progress, View.VISIBLE);

        // Tapping refresh fetches through schedule, which also restarts the half-hour alarm.
        PeriodicRefreshReceiver.schedule(context);

        // A new Timer, with its own thread, is created for each tap; the task's timer.cancel ends
        // it.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                final ComponentName componentName = new ComponentName(context, WidgetProvider.class);

                remoteView.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteView.setViewVisibility(R.id.progress, View.GONE);
                partiallyUpdate(context, componentName, remoteView);
                // The only task: ends the Timer's thread.
                timer.cancel();
            }
        };

        timer.schedule(timerTask, 5000);
        partiallyUpdate(context, componentName, remoteView);

    }

    /**
     * Returns early on a null wrapper or a null weather model. hasWeatherData is set before the
     * config check, so a null config still counts as having data while nothing is drawn.
     */
    public void updateWeather(Context context, int appWidgetId, WeatherSetModel wrapper) {
        if (wrapper == null) {
            return;
        }
        if (wrapper.getWeatherModel() == null) {
            return;
        }
        hasWeatherData = true;
        WeatherConfig config = App.getInstance().getWeatherConfig();
        if (config == null)
            return;
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        // A full RemoteViews; updateAppWidget below makes it replace every instance's views.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        remoteView.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteView.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        // Showing the weather views and hiding the error view moves the widget out of its
        // loading-error state.
        remoteView.setViewVisibility(R.id.loading_error, View.GONE);
        WeatherModel weather = wrapper.getWeatherModel();
        remoteView.setTextViewText(R.id.city, weather.getCity());

        remoteView.setTextViewText(R.id.weather_des, weather.getWeatherDesc());


        int tempSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);


        remoteView.setImageViewResource(R.id.icon_weather, getWeatherIcon(weather.getWeatherIconID()));
        // Unit 0 uses getCurrentTemp and any other value uses getCurrentTempFah. The int cast
        // truncates toward zero, so 21.7 shows "21°" and -3.6 shows "-3°"; Locale.ENGLISH keeps
        // the digits ASCII.
        if (config.getTemperatureUnit() == 0) {
            // The temperature is drawn as a white bitmap, tempSize pixels high, in ColorUtil's
            // default typeface.
            remoteView.setImageViewBitmap(R.id.temp, BitmapUtil.drawText(context, String.format(Locale.ENGLISH, "%d°", (int) weather.getCurrentTemp()), ColorUtil.getDefaultTypeface(), tempSize, Color.WHITE));
        } else {
            remoteView.setImageViewBitmap(R.id.temp, BitmapUtil.drawText(context, String.format(Locale.ENGLISH, "%d°", (int) weather.getCurrentTempFah()), ColorUtil.getDefaultTypeface(), tempSize, Color.WHITE));
        }
        WeatherDailyModel dailyModel = wrapper.getDailyModel();

        if (dailyModel != null && dailyModel.getWeathers() != null) {
            // At most five days are used: seven entries become the first five, and three stay
            // three.
            List<WeatherDailyModel.WeatherDailyInfo> daily = dailyModel.getWeathers().size() > 5 ? dailyModel.getWeathers().subList(0, 5) : dailyModel.getWeathers();

            // Clearing the row container first keeps repeated updates from stacking forecast rows.
            remoteView.removeAllViews(R.id.linearLayout);

            for (int i = 0; i < daily.size(); i++) {

                WeatherDailyModel.WeatherDailyInfo day = daily.get(i);
                // Day 0 fills only the max/min header and days 1 to 4 become rows, so there are at
                // most four rows. An empty list leaves max_min unset.
                if (i == 0) {
                    if (config.getTemperatureUnit() == 0) {
                        remoteView.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) day.getTempMax(), (int) day.getTempMin()));
                    } else {
                        remoteView.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) day.getTempMaxFah(), (int) day.getTempMinFah()));
                    }
                } else {
                    RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (config.getTemperatureUnit() == 0) {
                        item.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) day.getTempMax(), (int) day.getTempMin()));
                    } else {
                        item.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) day.getTempMaxFah(), (int) day.getTempMinFah()));
                    }
                    item.setTextViewText(R.id.item_week, DateUtil.formatWeekday(day.getDt()));
                    // The icon comes from getWeatherIcon, so an out-of-range type shows the clear
                    // icon.
                    item.setImageViewResource(R.id.item_weather, getWeatherIcon(day.getWeatherIconID()));
                    remoteView.addView(R.id.linearLayout, item);
                }

            }
        }

        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteView);
        // The background and the clicks are partial updates, so they follow the full one that
        // would replace them.
        updateBackground(context);
        // bindClickIntents issues its own partial updates for the icon and the layout click, and
        // writes the skin and refresh clicks into this object, which the next line applies.
        RemoteViews clicks = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        bindClickIntents(context, clicks);
        partiallyUpdate(context, componentName, clicks);

    }

    /**
     * The table has 20 entries, for types 0 to 19; for example 16 gives tstorms and 11 to 14 all
     * give rain. The array is rebuilt on each call.
     */
    public int getWeatherIcon(int weatherType) {
        int icon[] = {R.mipmap.clear, R.mipmap.nt_clear, R.mipmap.fewclouds, R.mipmap.nt_fewclouds,
                R.mipmap.scatteredclouds, R.mipmap.nt_scatteredclouds, R.mipmap.brokenclouds,
                R.mipmap.brokenclouds, R.mipmap.fog, R.mipmap.fog, R.mipmap.hazy,
                R.mipmap.rain, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain, R.mipmap.snow,
                R.mipmap.tstorms, R.mipmap.snow, R.mipmap.snow, R.mipmap.rain};
        // unknown types fall back to the clear icon
        if (weatherType < 0 || weatherType >= icon.length) {
            return R.mipmap.clear;
        }
        return icon[weatherType];
    }

    public void launchMainApp(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            // A package without a launcher activity yields null; the resulting exception is caught
            // and printed.
            Intent startActivityIntent = manager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(startActivityIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logo mode: iv_setting shows the logo, and tapping it sends CLICK_WIDGET to the service.
     */
    public void showLogoWithClick(Context context) {

        final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteView.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            // These service PendingIntents all use request code 0 but differ in action, which is
            // part of Intent equality, so each one stays distinct.
            PendingIntent open = PendingIntent.getService(context,
                    0,
                    new Intent(context, WeatherClientService.class).setAction("com.weather.widget.London.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.iv_setting, open);
        } catch (Exception e) {
            e.printStackTrace();
        }


        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        partiallyUpdate(context, componentName, remoteView);
    }

    /**
     * Settings mode: iv_setting shows the settings icon, and tapping it sends CLICK_SETTING to the
     * service.
     */
    public void showSettingsIcon(Context context) {
        final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteView.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);

        PendingIntent open = PendingIntent.getService(context,
                0,
                new Intent(context, WeatherClientService.class).setAction("com.weather.widget.London.CLICK_SETTING"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        remoteView.setOnClickPendingIntent(R.id.iv_setting, open);

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        partiallyUpdate(context, componentName, remoteView);
    }

    /**
     * Binds a tap anywhere on relativeLayout to CLICK_WIDGET on the service, guarding the
     * PendingIntent creation.
     */
    public void bindRelativeClick(Context context) {
        final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        try {
            PendingIntent open = PendingIntent.getService(context,
                    0,
                    new Intent(context, WeatherClientService.class).setAction("com.weather.widget.London.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.relativeLayout, open);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        partiallyUpdate(context, componentName, remoteView);
    }

    /**
     * The same binding as bindRelativeClick without the guard; the receivers call this one when
     * the main app is installed.
     */
    public void bindWidgetClick(Context context) {
        final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        PendingIntent open = PendingIntent.getService(context,
                0,
                new Intent(context, WeatherClientService.class).setAction("com.weather.widget.London.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.relativeLayout, open);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);

        partiallyUpdate(context, componentName, remoteView);
    }

    /**
     * Checks the install state twice, once for the icon and once for the layout click, and each
     * result sends its own partial update before the skin and refresh clicks are written into
     * remoteViews.
     */
    private void bindClickIntents(Context context, RemoteViews remoteViews) {


        if (!AppInstallUtil.isMainAppInstalled(context)) {

            showLogoWithClick(context);
        } else {
            showSettingsIcon(context);
        }


        if (!AppInstallUtil.isMainAppInstalled(context)) {

            bindRelativeClick(context);
        } else {
            bindWidgetClick(context);
        }

        final Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.weather.widget.London.CLICK_SKIN");
        // Tapping the skin icon goes to the service as CLICK_SKIN.
        PendingIntent pSkinIntent = PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_skin, pSkinIntent);

        final Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.London.CLICK_REFRESH");
        // Tapping the refresh icon goes to the service as CLICK_REFRESH.
        PendingIntent pRefreshIntent = PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, pRefreshIntent);
    }


}
