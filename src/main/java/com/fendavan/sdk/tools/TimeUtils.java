package com.fendavan.sdk.tools;

public class TimeUtils {

    /**
     * ISO-8601 date and time to epoch milliseconds; see RokoTimeTools.parseTZ.
     */
    public static long parseTZ(String date) {
        return RokoTimeTools.parseTZ(date);
    }
}
