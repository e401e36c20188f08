/*
 * Builds a fixed five-day weather set, serves it through a MainAppProvider on a Robolectric phone,
 * places one widget and prints the city, description, today's range and each forecast row the
 * widget ends up showing.
 */
package com.brinedor.weather.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.appwidget.MainAppProvider;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Starts the widget as a phone does, with the main app's stand-in serving it weather, and prints
 * what the widget shows. Run it with: mvn -B -q test -Dtest=StartWidget
 */
@RunWith(RobolectricTestRunner.class)
public class StartWidget {

    @Test
    public void start() {
        // Epoch seconds; each forecast entry is 86400 seconds, one day, after the one before.
        long day = 1765800000L;
        WeatherSetModel weather = new WeatherSetModel(
                new WeatherModel("Lisbon", "Light rain", 11, 18.6, 65.5),
                new WeatherDailyModel(Arrays.asList(
                        new WeatherDailyInfo(day, 11, 19.2, 12.4, 66.6, 54.3),
                        new WeatherDailyInfo(day + 86400, 2, 21.0, 13.1, 69.8, 55.6),
                        new WeatherDailyInfo(day + 2 * 86400, 0, 23.5, 14.0, 74.3, 57.2),
                        new WeatherDailyInfo(day + 3 * 86400, 16, 17.9, 11.2, 64.2, 52.2),
                        new WeatherDailyInfo(day + 4 * 86400, 8, 16.3, 10.8, 61.3, 51.4))));
        Phone phone = new Phone();
        // The provider is installed before the widget is placed, so the placed widget can reach
        // it; WeatherConfig(0) and minimum version 1 match the provider WidgetTest uses.
        phone.installMainApp(new MainAppProvider(new WeatherConfig(0), weather, 1));
        int id = phone.placeWidget();

        System.out.println("City:      " + phone.text(id, R.id.city));
        System.out.println("Weather:   " + phone.text(id, R.id.weather_des));
        System.out.println("Today:     " + phone.text(id, R.id.max_min));
        // Forecast rows are the children of this group, each holding its own item_week and
        // item_temp views.
        ViewGroup forecast = (ViewGroup) phone.view(id, R.id.linearLayout);
        for (int i = 0; i < forecast.getChildCount(); i++) {
            View item = forecast.getChildAt(i);
            System.out.println("Forecast:  " + ((TextView) item.findViewById(R.id.item_week)).getText()
                    + " " + ((TextView) item.findViewById(R.id.item_temp)).getText());
        }
    }
}
