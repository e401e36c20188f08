package com.brinedor.weather.widget;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;

import com.brinedor.weather.ipc.data.WeatherConfig;

/**
 * The widget's process: holds the token it joins the main app with and what the main app last
 * told it about its settings.
 */
public class App extends Application {
    private static App instance;

    /**
     * One per process, so the main app sees the same client across binds.
     */
    private final IBinder clientToken = new Binder();
    private WeatherConfig weatherConfig;
    private int supportMiniVersion;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public IBinder getClientToken() {
        return clientToken;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }
}
