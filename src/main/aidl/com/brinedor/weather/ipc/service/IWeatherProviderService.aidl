package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.service.IWeatherDataListener;

/** What the main weather app serves to the widgets that join it. */
interface IWeatherProviderService {
    void join(IBinder token, String packageName, int flag);
    void leave(IBinder token);
    void registerWeatherDataListener(IBinder token, IWeatherDataListener listener);
    void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener);
    void requestData(IBinder token);
    WeatherConfig requestWeatherConfig();
    int getSupportMiniVersion();
}
