package com.fendavan.sdk.tools;

import android.graphics.Color;

public class RokoColorUtils {

    /**
     * Colour used when the value is missing or unreadable.
     */
    public static final int DEFAULT_COLOR = Color.BLACK;

    /**
     * A portal colour, "#RRGGBB" or "#AARRGGBB" (the "#" may be left out), as an ARGB int.
     */
    public static int getColor(String color) {
        if (color == null || color.trim().isEmpty()) {
            return DEFAULT_COLOR;
        }
        String value = color.trim();
        try {
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return DEFAULT_COLOR;
        }
    }
}
