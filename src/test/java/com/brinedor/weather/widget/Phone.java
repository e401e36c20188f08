package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.appwidget.MainAppProvider;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.ForegroundService;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone around the widget under Robolectric: the launcher that places it, the system
 * that starts the services it asks for, and the main app (with the stand-in from stubs/).
 */
public class Phone {
    public static final String MAIN_APP = "com.brinedor.temperature.weather";
    public static final ComponentName MAIN_APP_LAUNCHER = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");

    static {
        // Work meant for the io thread runs where it is subscribed, so its results are posted to
        // the main looper in the order the app asked for them.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    public ServiceController<WeatherClientService> service;
    private int startId;

    {
        // A full update replaces all that a widget shows, as it replaces what the system keeps
        // and draws again whenever the launcher rebuilds the widget.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * The main app is installed with a launcher activity, and binding its provider reaches
     * provider.
     */
    public void installMainApp(MainAppProvider provider) {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MAIN_APP;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        packages.addActivityIfNotPresent(MAIN_APP_LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(MAIN_APP_LAUNCHER, launcher);
        // As on Android, unbinding doesn't call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(MAIN_APP, "com.brinedor.weather.appwidget.WeatherRemoteService"), provider);
    }

    /**
     * No main app: binding its provider fails, as on a phone without it.
     */
    public void withoutMainApp() {
        shadowOf(app).declareActionUnbindable(IWeatherProviderService.class.getName());
    }

    public int placeWidget() {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        run();
        return id;
    }

    public int placeWithMainApp(MainAppProvider provider) {
        installMainApp(provider);
        return placeWidget();
    }

    /**
     * Hands each service start the app asked for to its service and runs the main looper, until
     * no more starts are asked for.
     */
    public void run() {
        while (step()) ;
    }

    /**
     * One round of run: the next start asked for, then the main looper. True while more starts
     * are asked for.
     */
    public boolean step() {
        Intent next = shadowOf(app).getNextStartedService();
        if (next != null) {
            start(next);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).peekNextStartedService() != null;
    }

    /**
     * The system tells an installed app's receiver that a package came or went.
     */
    public void packageBroadcast(BroadcastReceiver receiver, String action) {
        receiver.onReceive(app, new Intent(action, Uri.parse("package:" + MAIN_APP)));
        run();
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(WeatherClientService.class.getName())) {
            if (service == null) {
                service = Robolectric.buildService(WeatherClientService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(ForegroundService.class.getName())) {
            Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Weather for city with days forecast days from Monday 2025-12-15 on, each a degree warmer
     * than the one before.
     */
    public static WeatherSetModel weather(String city, int icon, double temp, double tempFah, int days) {
        List<WeatherDailyInfo> daily = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            daily.add(new WeatherDailyInfo(1765800000L + i * 86400L, icon, temp + i, temp - 5, tempFah + i, tempFah - 9));
        }
        return new WeatherSetModel(new WeatherModel(city, city + " sky", icon, temp, tempFah), new WeatherDailyModel(daily));
    }

    /**
     * The user taps a view of the widget.
     */
    public void tap(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        run();
    }

    public String text(int widgetId, int viewId) {
        return text(widgets.getViewFor(widgetId), viewId);
    }

    public static String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    public static int imageResource(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    public View view(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }
}
