package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/** The main weather app's callbacks to a joined widget. */
interface IWeatherDataListener {
    void onLoadWeatherData(in WeatherSetModel model);
    void onLoadedData(int code, String msg);
    void onRequestError(int errorcode);
    void onLoadWeatherPager(in WeatherPager pager);
    void onWeatherConfigSettingChanged(in WeatherConfig config, int changedFlag);
}
