/*
 * Drives the widget end to end on a Robolectric phone: each test places a widget served by a
 * MainAppProvider, triggers one outside event such as a tap, an alarm, a broadcast or a package
 * change, and then reads the widget's views. Weather the provider answers is posted to the main
 * looper, so it shows only after phone.run(). JUnit builds a fresh instance for each test, so each
 * test gets its own phone and provider.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.weather.appwidget.MainAppProvider;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.activity.HomeScreenActivity;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * One test for each thing the widget does for its user, started where Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Store page the widget must open while the main app is missing; it is compared as a parsed
     * Uri, so the text must match exactly.
     */
    static final String STORE_PAGE = "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DLondon";

    private final Phone phone = new Phone();
    /**
     * Serves Lisbon weather with config 0 and minimum version 1; tests that need new weather swap
     * the model with setModel before they trigger a fetch.
     */
    private final MainAppProvider mainApp = new MainAppProvider(new WeatherConfig(0), Phone.weather("Lisbon", 11, 18.6, 65.5, 5), 1);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void placingFetchesArmsTheAlarmAndShowsStoredWeather() {
        phone.placeWithMainApp(mainApp);

        // A second widget placed later, with no phone.run() after it, must already show the city,
        // so it is drawn from weather the widget already holds.
        int second = phone.widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);

        Intent fetch = new Intent(phone.app, WeatherClientService.class).setAction(WeatherClientService.REQUEST_WEATHER_ACTION);
        // filterEquals compares action, data, type, class and categories but ignores extras;
        // getNextStartedService takes the oldest start not yet read.
        assertTrue(fetch.filterEquals(shadowOf(phone.app).getNextStartedService()));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // 30 * 60 * 1000 = 1,800,000 ms, a half-hour repeat.
        assertEquals(30 * 60 * 1000L, scheduled.get(0).interval);
        // The alarm's PendingIntent goes straight to WeatherClientService, carrying an action
        // named in PeriodicRefreshReceiver.
        Intent tick = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(WeatherClientService.class.getName(), tick.getComponent().getClassName());
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, tick.getAction());
        assertEquals("Lisbon", phone.text(second, R.id.city));
    }

    @Test
    public void showsTheMainAppsWeather() {
        int id = phone.placeWithMainApp(mainApp);

        assertEquals("Lisbon", phone.text(id, R.id.city));
        assertEquals("Lisbon sky", phone.text(id, R.id.weather_des));
        assertEquals(R.mipmap.rain, Phone.imageResource(phone.view(id, R.id.icon_weather)));
        assertNotNull(((ImageView) phone.view(id, R.id.temp)).getDrawable());
        assertEquals("18°/13°", phone.text(id, R.id.max_min));
        ViewGroup forecast = (ViewGroup) phone.view(id, R.id.linearLayout);
        // The set built with a last argument of 5 gives four forecast rows, the first labelled
        // Tue.
        assertEquals(4, forecast.getChildCount());
        assertEquals("Tue", Phone.text(forecast.getChildAt(0), R.id.item_week));
        assertEquals("19°/13°", Phone.text(forecast.getChildAt(0), R.id.item_temp));
        assertEquals(R.mipmap.rain, Phone.imageResource(forecast.getChildAt(0).findViewById(R.id.item_weather)));
    }

    @Test
    public void settingsChangeRedrawsInTheNewUnit() throws Exception {
        int id = phone.placeWithMainApp(mainApp);

        // changeSettings calls the widget's listener at once, on this thread; phone.run() then
        // drains the main looper so any redraw queued by that call is done before the range is
        // read in the new unit.
        mainApp.changeSettings(new WeatherConfig(1), 0);
        phone.run();

        assertEquals("65°/56°", phone.text(id, R.id.max_min));
    }

    @Test
    public void refreshTapShowsTheSpinnerFetchesAndRestoresTheIcon() throws Exception {
        int id = phone.placeWithMainApp(mainApp);
        mainApp.setModel(Phone.weather("Porto", 0, 20, 68, 5));

        // The click fires the refresh button's PendingIntent; phone.step() advances less than
        // phone.run(), so the spinner is up while the city is still Lisbon.
        phone.view(id, R.id.iv_refresh).performClick();
        phone.step();

        assertEquals(View.VISIBLE, phone.view(id, R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, phone.view(id, R.id.iv_refresh).getVisibility());
        assertEquals("Lisbon", phone.text(id, R.id.city));
        // The wait is in real time: afterwards the button is back while the city is still Lisbon,
        // so the restore does not wait for the answer, which MainAppProvider posted to the main
        // looper.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, phone.view(id, R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, phone.view(id, R.id.progress).getVisibility());
        assertEquals("Lisbon", phone.text(id, R.id.city));
        phone.run();
        assertEquals("Porto", phone.text(id, R.id.city));
    }

    @Test
    public void timedRefreshShowsNewWeather() {
        int id = phone.placeWithMainApp(mainApp);
        mainApp.setModel(Phone.weather("Porto", 0, 20, 68, 5));

        // Firing the scheduled alarm sends its intent to the service, as the system would at each
        // half-hour mark.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        phone.run();

        assertEquals("Porto", phone.text(id, R.id.city));
    }

    @Test
    public void screenOnRefreshes() {
        int id = phone.placeWithMainApp(mainApp);
        mainApp.setModel(Phone.weather("Porto", 0, 20, 68, 5));

        // The test sends screen-on from inside the app; Porto shows only if the widget answers
        // this broadcast with a fetch.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        phone.run();

        assertEquals("Porto", phone.text(id, R.id.city));
    }

    @Test
    public void widgetTapOpensTheMainAppOrItsStorePage() {
        int id = phone.placeWithMainApp(mainApp);

        phone.tap(id, R.id.relativeLayout);
        assertEquals(Phone.MAIN_APP_LAUNCHER, shadowOf(phone.app).getNextStartedActivity().getComponent());

        // No package broadcast follows the delete, so the second tap can only reach the store if
        // the main app is looked up when the tap is handled.
        shadowOf(phone.app.getPackageManager()).deletePackage(Phone.MAIN_APP);
        phone.tap(id, R.id.relativeLayout);
        Intent store = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(STORE_PAGE), store.getData());
    }

    @Test
    public void settingsTapOpensTheMainAppsSettings() {
        int id = phone.placeWithMainApp(mainApp);

        phone.tap(id, R.id.iv_setting);

        // The class name is matched character for character, spelling included.
        assertEquals(new ComponentName(Phone.MAIN_APP, "com.brinedor.weather.view.acitivity.OtherSettingActivity"),
                shadowOf(phone.app).getNextStartedActivity().getComponent());
    }

    @Test
    public void pickedPictureBecomesTheBackground() throws Exception {
        int id = phone.placeWithMainApp(mainApp);
        File picture = new File(phone.app.getCacheDir(), "picked.png");
        // A 40x20 picture; the background asserted below is 20x10, half of each side.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", picture);

        phone.tap(id, R.id.iv_skin);
        Intent skin = shadowOf(phone.app).getNextStartedActivity();
        // The activity is built from the intent the skin tap started, and the picker it launches
        // for a result is answered with the file's Uri.
        Activity activity = Robolectric.buildActivity(HomeScreenActivity.class, skin).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        phone.run();

        BitmapDrawable background = (BitmapDrawable) ((ImageView) phone.view(id, R.id.widget_background)).getDrawable();
        assertEquals(20, background.getBitmap().getWidth());
        assertEquals(10, background.getBitmap().getHeight());
        assertTrue(activity.isFinishing());
        assertEquals("Lisbon", phone.text(id, R.id.city));
        // A settings change redraws the widget; the picked background must survive that redraw,
        // still 20 pixels wide.
        mainApp.changeSettings(new WeatherConfig(0), 0);
        phone.run();
        background = (BitmapDrawable) ((ImageView) phone.view(id, R.id.widget_background)).getDrawable();
        assertEquals(20, background.getBitmap().getWidth());
    }

    @Test
    public void installingTheMainAppSwitchesTheWidgetToIt() {
        // No main app is installed when the widget is placed; it is installed afterwards, and only
        // the PACKAGE_ADDED broadcast tells the widget.
        phone.withoutMainApp();
        int id = phone.placeWidget();
        phone.installMainApp(mainApp);

        // packageBroadcast hands PACKAGE_ADDED to a fresh InstallationReceiver, which must open
        // the main app's launcher and switch the settings icon.
        phone.packageBroadcast(new InstallationReceiver(), Intent.ACTION_PACKAGE_ADDED);

        assertEquals(Phone.MAIN_APP_LAUNCHER, shadowOf(phone.app).getNextStartedActivity().getComponent());
        assertEquals(R.mipmap.icon_settings, Phone.imageResource(phone.view(id, R.id.iv_setting)));
        phone.tap(id, R.id.relativeLayout);
        assertEquals(Phone.MAIN_APP_LAUNCHER, shadowOf(phone.app).getNextStartedActivity().getComponent());
    }

    @Test
    public void removingTheMainAppPointsTheWidgetToTheStore() {
        int id = phone.placeWithMainApp(mainApp);
        shadowOf(phone.app.getPackageManager()).deletePackage(Phone.MAIN_APP);

        phone.packageBroadcast(new InstallationReceiver(), Intent.ACTION_PACKAGE_REMOVED);

        // The settings icon turns into the logo and now leads to the store page, while the weather
        // already shown stays.
        assertEquals(R.mipmap.weather_logo, Phone.imageResource(phone.view(id, R.id.iv_setting)));
        assertEquals("Lisbon", phone.text(id, R.id.city));
        phone.tap(id, R.id.iv_setting);
        assertEquals(Uri.parse(STORE_PAGE), shadowOf(phone.app).getNextStartedActivity().getData());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndTheAlarm() {
        phone.placeWithMainApp(mainApp);

        // ACTION_APPWIDGET_DISABLED is what Android sends when the last widget of a provider is
        // removed; here it is delivered straight to WidgetProvider.
        new WidgetProvider().onReceive(phone.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        assertEquals(WeatherClientService.class.getName(),
                shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void lostMainAppServiceIsLeftAndBoundAgain() {
        phone.placeWithMainApp(mainApp);
        // The first connection the app bound, which the test breaks by hand.
        ServiceConnection connection = shadowOf(phone.app).getBoundServiceConnections().get(0);

        connection.onServiceDisconnected(new ComponentName(Phone.MAIN_APP, "com.brinedor.weather.appwidget.WeatherRemoteService"));
        // The widget leaves the provider at once, before anything queued runs; it joins again,
        // with the same client token, only after phone.run().
        assertFalse(mainApp.isJoined(App.getInstance().getClientToken()));
        phone.run();

        assertTrue(mainApp.isJoined(App.getInstance().getClientToken()));
    }
}
