/*
 * Drives the real widget through Phone, which places it, hands over service starts and runs the
 * main looper. Phone plays the main app with a MainAppProvider built from a unit and one weather
 * delivery. Each test sets up the phone, acts, and then checks what the widget shows or what it
 * asked the system for: started services, started activities or bound connections. The last test
 * needs no phone and only round-trips a weather set through a Parcel.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.weather.appwidget.MainAppProvider;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.activity.HomeScreenActivity;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The rules the widget's behaviour rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Phone phone = new Phone();

    private MainAppProvider mainApp(int unit, WeatherSetModel weather) {
        return new MainAppProvider(new WeatherConfig(unit), weather, 1);
    }

    @Test
    public void anyUnitButZeroShowsFahrenheitTruncatedTowardZero() {
        // Unit 2 is not 0, so Fahrenheit is shown. The first day's high is -3.7 and its low is
        // -3.7-9=-12.7, drawn as -3° and -12°: truncated toward zero, not rounded down to -4 and
        // -13.
        int id = phone.placeWithMainApp(mainApp(2, Phone.weather("Oslo", 15, -20, -3.7, 2)));

        assertEquals("-3°/-12°", phone.text(id, R.id.max_min));
        ViewGroup forecast = (ViewGroup) phone.view(id, R.id.linearLayout);
        // The first forecast row is the second day, at -2.7 and -12.7, so the rows start after the
        // day that max_min shows.
        assertEquals("-2°/-12°", Phone.text(forecast.getChildAt(0), R.id.item_temp));
    }

    @Test
    public void atMostFiveDaysAndNoDuplicatesOnAnotherUpdate() throws Exception {
        MainAppProvider mainApp = mainApp(0, Phone.weather("Lisbon", 0, 18, 64, 7));
        int id = phone.placeWithMainApp(mainApp);

        // Another settings change redraws. A redraw that appended rows instead of replacing them
        // would show more than four.
        mainApp.changeSettings(new WeatherConfig(0), 0);
        phone.run();

        ViewGroup forecast = (ViewGroup) phone.view(id, R.id.linearLayout);
        // Seven days are delivered and four rows are shown, running from Tue, the day after the
        // first delivered day, to Fri.
        assertEquals(4, forecast.getChildCount());
        assertEquals("Tue", Phone.text(forecast.getChildAt(0), R.id.item_week));
        assertEquals("Fri", Phone.text(forecast.getChildAt(3), R.id.item_week));
    }

    @Test
    public void unknownWeatherTypeShowsTheClearIcon() {
        // Type 20 is one past the 0 to 19 range of WeatherModel's icon ids.
        int id = phone.placeWithMainApp(mainApp(0, Phone.weather("Lisbon", 20, 18, 64, 1)));

        assertEquals(R.mipmap.clear, Phone.imageResource(phone.view(id, R.id.icon_weather)));
    }

    @Test
    public void settingsFlagTwoRequestsAndRedrawsInTheNewUnit() throws Exception {
        MainAppProvider mainApp = mainApp(0, Phone.weather("Lisbon", 0, 18, 64, 1));
        int id = phone.placeWithMainApp(mainApp);

        // Flag 2 with unit 1 makes the widget ask again and redraw. The single day's Fahrenheit
        // high of 64 and low of 64-9=55 replace 18°/13°.
        mainApp.changeSettings(new WeatherConfig(1), 2);
        phone.run();

        assertEquals("64°/55°", phone.text(id, R.id.max_min));
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() {
        phone.placeWithMainApp(mainApp(0, Phone.weather("Lisbon", 0, 18, 64, 1)));

        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling delivers the broadcast without starting the service, so the requested start can
        // be checked before run consumes it.
        shadowOf(phone.app.getMainLooper()).idle();
        assertEquals(WeatherClientService.REQUEST_WEATHER_ACTION, shadowOf(phone.app).getNextStartedService().getAction());
        phone.run();
        // A second screen-on right after the first must start no service.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(phone.app.getMainLooper()).idle();

        assertNull(shadowOf(phone.app).getNextStartedService());
    }

    @Test
    public void packageAddedActsOnlyTheFirstTime() {
        phone.withoutMainApp();
        phone.placeWidget();
        phone.installMainApp(mainApp(0, Phone.weather("Lisbon", 0, 18, 64, 1)));
        // The main app arrives after the widget was placed without it, so the first PACKAGE_ADDED
        // starts an activity.
        phone.packageBroadcast(new InstallationReceiver(), Intent.ACTION_PACKAGE_ADDED);
        assertNotNull(shadowOf(phone.app).getNextStartedActivity());

        phone.packageBroadcast(new InstallationReceiver(), Intent.ACTION_PACKAGE_ADDED);

        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void timedTickDoesNothingWithoutWidgetOrOffline() {
        Intent tick = new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION);
        new PeriodicRefreshReceiver().onReceive(phone.app, tick);
        assertNull(shadowOf(phone.app).getNextStartedService());

        phone.placeWithMainApp(mainApp(0, Phone.weather("Lisbon", 0, 18, 64, 1)));
        // With no active network, ConnectivityChecker reports offline and the tick again starts
        // nothing.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new PeriodicRefreshReceiver().onReceive(phone.app, tick);
        assertNull(shadowOf(phone.app).getNextStartedService());
    }

    @Test
    public void cancelledPickLeavesTheBackgroundAsItWas() {
        int id = phone.placeWithMainApp(mainApp(0, Phone.weather("Lisbon", 0, 18, 64, 1)));

        phone.tap(id, R.id.iv_skin);
        Activity activity = Robolectric.buildActivity(HomeScreenActivity.class, shadowOf(phone.app).getNextStartedActivity()).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The picker's request is answered with RESULT_CANCELED and no data, which takes the early
        // exit in HomeScreenActivity.onActivityResult.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        phone.run();

        assertNull(((ImageView) phone.view(id, R.id.widget_background)).getDrawable());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceBindsOnlyWhenNoneIsLiveAndLeavesOnDestroy() {
        MainAppProvider mainApp = mainApp(0, Phone.weather("Lisbon", 0, 18, 64, 1));
        phone.placeWithMainApp(mainApp);
        IBinder token = App.getInstance().getClientToken();
        int binds = shadowOf(phone.app).getBoundServiceConnections().size();

        // Asking to bind again while a connection is live must add no connection to the count
        // taken after placing.
        WeatherClientService.startWithAction(phone.app, WeatherClientService.BIND_REMOTE_ACTION);
        phone.run();
        assertEquals(binds, shadowOf(phone.app).getBoundServiceConnections().size());

        // Destroying the service leaves the main app: the token is no longer joined, no listeners
        // remain and exactly one connection is unbound.
        phone.service.destroy();
        assertFalse(mainApp.isJoined(token));
        assertEquals(0, mainApp.listenerCount(token));
        assertEquals(1, shadowOf(phone.app).getUnboundServiceConnections().size());
    }

    @Test
    public void stickyRestartWithNullIntentStartsTheServiceAgain() {
        phone.placeWithMainApp(mainApp(0, Phone.weather("Lisbon", 0, 18, 64, 1)));

        // A null intent is how the system restarts a sticky service; the service answers by
        // starting itself again with no action.
        phone.service.get().onStartCommand(null, 0, 99);

        Intent again = shadowOf(phone.app).getNextStartedService();
        assertEquals(WeatherClientService.class.getName(), again.getComponent().getClassName());
        assertNull(again.getAction());
    }

    @Test
    public void weatherCrossesTheParcelWhole() {
        WeatherSetModel sent = new WeatherSetModel(new WeatherModel("Lisbon", "Light rain", 11, 18.6, 65.5),
                new WeatherDailyModel(Arrays.asList(
                        new WeatherDailyInfo(1765800000L, 3, 19.1, 12.2, 66.3, 54.4),
                        new WeatherDailyInfo(1765886400L, 4, 20.5, 13.6, 68.9, 56.5))));
        Parcel parcel = Parcel.obtain();
        // Written as a Parcelable and read back after rewinding to position 0, as a receiving
        // process would read it.
        parcel.writeParcelable(sent, 0);
        parcel.setDataPosition(0);

        WeatherSetModel received = parcel.readParcelable(WeatherSetModel.class.getClassLoader());

        // Compared as text because these models define no equals.
        assertEquals(describe(sent), describe(received));
    }

    /**
     * Joins every field of the current conditions and of each day in a fixed order, so any field
     * lost or swapped in the trip changes the string.
     */
    private static String describe(WeatherSetModel model) {
        WeatherModel now = model.getWeatherModel();
        StringBuilder text = new StringBuilder(now.getCity() + "|" + now.getWeatherDesc() + "|" + now.getWeatherIconID()
                + "|" + now.getCurrentTemp() + "|" + now.getCurrentTempFah());
        for (WeatherDailyInfo day : model.getDailyModel().getWeathers()) {
            text.append("|").append(day.getDt()).append(",").append(day.getWeatherIconID()).append(",").append(day.getTempMax())
                    .append(",").append(day.getTempMin()).append(",").append(day.getTempMaxFah()).append(",").append(day.getTempMinFah());
        }
        return text.toString();
    }
}
