package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

/**
 * The widget's text styles.
 */
public class ColorUtil {

    /**
     * The typeface the temperature is drawn in: the system's own, as no font ships with the
     * widget.
     */
    public static Typeface getDefaultTypeface() {
        return Typeface.DEFAULT;
    }
}
