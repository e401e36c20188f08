/*
 * Describes the current conditions in a city: its name, a description text, an icon id and the
 * temperature in both units. It crosses a Parcel field by field, so the Parcel constructor must
 * read in the order writeToParcel writes.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The current conditions in one city.
 */
public class WeatherModel implements Parcelable {
    private final String city;
    private final String weatherDesc;
    /**
     * 0 to 19, the weather types of WidgetProvider.getWeatherIcon.
     */
    private final int weatherIconID;
    /**
     * The two units arrive as separate values and are not derived from each other here; the tests
     * even set them independently.
     */
    private final double currentTemp;
    private final double currentTempFah;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp,
                        double currentTempFah) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
        this.currentTempFah = currentTempFah;
    }

    /**
     * Strings come first, then the int, then the two doubles, as writeToParcel writes them.
     * readString returns null for a null written by writeString, so city and weatherDesc may be
     * null after the trip.
     */
    protected WeatherModel(Parcel in) {
        city = in.readString();
        weatherDesc = in.readString();
        weatherIconID = in.readInt();
        currentTemp = in.readDouble();
        currentTempFah = in.readDouble();
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return currentTempFah;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(weatherDesc);
        dest.writeInt(weatherIconID);
        dest.writeDouble(currentTemp);
        dest.writeDouble(currentTempFah);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherModel> CREATOR = new Creator<WeatherModel>() {
        @Override
        public WeatherModel createFromParcel(Parcel in) {
            return new WeatherModel(in);
        }

        @Override
        public WeatherModel[] newArray(int size) {
            return new WeatherModel[size];
        }
    };
}
