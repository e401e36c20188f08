package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.google.gson.Gson;

import rx.Observable;

/**
 * Keeps the last weather the widget got, as JSON in the widget's preferences, so that it shows
 * again after a restart and between the main app's deliveries.
 */
public class WeatherDataManager {
    private static final String KEY_LAST_WEATHER = "KEY_LAST_WEATHER";

    private final Context context;
    private final Gson gson = new Gson();

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    /**
     * Holds only the application context, so each call may get its own.
     */
    public static WeatherDataManager getInstance(Context context) {
        return new WeatherDataManager(context.getApplicationContext());
    }

    /**
     * The stored weather, or null when none was stored.
     */
    public WeatherSetModel getCachedWeather() {
        String json = PrefsUtil.getString(context, KEY_LAST_WEATHER, null);
        return json == null ? null : gson.fromJson(json, WeatherSetModel.class);
    }

    public void saveWeather(WeatherSetModel model) {
        PrefsUtil.putString(context, KEY_LAST_WEATHER, gson.toJson(model));
    }

    /**
     * Emits the stored weather, or null when none was stored. The stored models carry both units,
     * so the config picks nothing here.
     */
    public Observable<WeatherSetModel> loadWeather(WeatherConfig config) {
        return Observable.fromCallable(this::getCachedWeather);
    }
}
