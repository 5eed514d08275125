package com.fendavan.sdk.tools;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RokoTimeTools {

    /**
     * yyyy-MM-dd, optionally followed by T (or a space) HH:mm[:ss[.fraction]] and a zone (Z,
     * +hh:mm or +hhmm). A missing time is midnight, a missing zone is UTC.
     */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d\\d)-(\\d\\d)(?:[T ](\\d\\d):(\\d\\d)(?::(\\d\\d)(?:\\.(\\d+))?)?)?\\s*(Z|[+-]\\d\\d:?\\d\\d)?");

    /**
     * ISO-8601 date and time to epoch milliseconds; 0 for a null or unreadable value.
     */
    public static long parseTZ(String date) {
        Matcher m = date == null ? null : ISO.matcher(date.trim());
        if (m == null || !m.matches()) {
            return 0;
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(num(m.group(1)), num(m.group(2)) - 1, num(m.group(3)), num(m.group(4)), num(m.group(5)), num(m.group(6)));
        long millis = c.getTimeInMillis();
        if (m.group(7) != null) {
            millis += num((m.group(7) + "00").substring(0, 3));
        }
        String zone = m.group(8);
        if (zone != null && !"Z".equals(zone)) {
            String digits = zone.replace(":", "");
            long offset = (num(digits.substring(1, 3)) * 60L + num(digits.substring(3, 5))) * 60000L;
            millis -= zone.charAt(0) == '-' ? -offset : offset;
        }
        return millis;
    }

    /**
     * "HH:mm:ss" (or "HH:mm") to milliseconds since midnight, e.g. "23:59:59" gives 86,399,000.
     */
    public static long parseHMS(String time) {
        String[] parts = time.trim().split(":");
        long seconds = 0;
        for (int i = 0; i < 3; i++) {
            seconds = seconds * 60 + (i < parts.length ? num(parts[i]) : 0);
        }
        return seconds * 1000;
    }

    private static int num(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }
}
