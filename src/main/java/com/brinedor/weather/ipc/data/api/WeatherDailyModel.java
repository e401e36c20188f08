/*
 * Holds the forecast as a list of day entries, each with its time, icon id and the day's high and
 * low in both units. The list crosses a Parcel with writeTypedList and comes back through
 * createTypedArrayList using the nested class's Creator. For that to work, each entry's
 * writeToParcel and Parcel constructor must stay in step.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The daily forecast, today first.
 */
public class WeatherDailyModel implements Parcelable {
    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    protected WeatherDailyModel(Parcel in) {
        // createTypedArrayList builds a new list. A null list written by writeTypedList comes back
        // as null, and an empty one comes back empty.
        weathers = in.createTypedArrayList(WeatherDailyInfo.CREATOR);
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(weathers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherDailyModel> CREATOR = new Creator<WeatherDailyModel>() {
        @Override
        public WeatherDailyModel createFromParcel(Parcel in) {
            return new WeatherDailyModel(in);
        }

        @Override
        public WeatherDailyModel[] newArray(int size) {
            return new WeatherDailyModel[size];
        }
    };

    /**
     * One day of the forecast.
     */
    public static class WeatherDailyInfo implements Parcelable {
        /**
         * The day, in seconds since 1970.
         */
        private final long dt;
        private final int weatherIconID;
        private final double tempMax;
        private final double tempMin;
        /**
         * Both units are stored side by side and never converted from each other here, so a reader
         * picks the pair that matches the unit setting.
         */
        private final double tempMaxFah;
        private final double tempMinFah;

        public WeatherDailyInfo(long dt, int weatherIconID, double tempMax, double tempMin,
                                double tempMaxFah, double tempMinFah) {
            this.dt = dt;
            this.weatherIconID = weatherIconID;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.tempMaxFah = tempMaxFah;
            this.tempMinFah = tempMinFah;
        }

        /**
         * Reads the six fields in exactly the order writeToParcel writes them: dt as a long, the
         * icon id as an int, then four doubles, with the Celsius high and low before the
         * Fahrenheit high and low. Reordering either side alone would silently swap temperatures,
         * since all four share one type.
         */
        protected WeatherDailyInfo(Parcel in) {
            dt = in.readLong();
            weatherIconID = in.readInt();
            tempMax = in.readDouble();
            tempMin = in.readDouble();
            tempMaxFah = in.readDouble();
            tempMinFah = in.readDouble();
        }

        public long getDt() {
            return dt;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return tempMaxFah;
        }

        public double getTempMinFah() {
            return tempMinFah;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(dt);
            dest.writeInt(weatherIconID);
            dest.writeDouble(tempMax);
            dest.writeDouble(tempMin);
            dest.writeDouble(tempMaxFah);
            dest.writeDouble(tempMinFah);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<WeatherDailyInfo> CREATOR = new Creator<WeatherDailyInfo>() {
            @Override
            public WeatherDailyInfo createFromParcel(Parcel in) {
                return new WeatherDailyInfo(in);
            }

            @Override
            public WeatherDailyInfo[] newArray(int size) {
                return new WeatherDailyInfo[size];
            }
        };
    }
}
