package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The short English weekday ("Tue") of dt, in seconds since 1970.
     */
    public static String formatWeekday(long dt) {
        return new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date(dt * 1000L));
    }
}
