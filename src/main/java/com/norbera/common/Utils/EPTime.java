/*
 * Provides time helpers around three zone selectors: UTC (GMT), the conference zone from the
 * TIMEZONE define, and the device default zone. GetTimeMs shifts the current epoch milliseconds by
 * the zone's raw and DST offsets, giving local wall time encoded as if it were UTC, and GetTimeSec
 * divides that by 1000. The time-of-day and formatting methods instead take the unshifted UTC
 * value and let a Calendar or SimpleDateFormat in the chosen zone convert it. GetUtcMs parses a
 * timestamp written in the conference zone back to epoch milliseconds.
 */
package com.norbera.common.Utils;

import com.norbera.common.App;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EPTime {
    public static String FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    /**
     * h is a 12-hour field with no AM/PM marker, while the HH patterns use a 24-hour clock.
     */
    public static String FORMAT_YYYY_MM_DD_HH_MM = "yyyy-MM-dd h:mm";
    public static String FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    public static String FORMAT_MM_DD_YYYY = "MM/dd/yyyy";
    public static String FORMAT_MM_DD_YYYY_HH_MM = "MM/dd/yyyy h:mm";
    public static String FORMAT_MM_DD_YYYY_HH_MM_SS = "MM/dd/yyyy HH:mm:ss";
    public static String FORMAT_HH_MM_SS = "HH:mm:ss";
    public static String FORMAT_HH_MM = "HH:mm";
    public static String FORMAT_EP_DATE = "EP_DATE";
    public static String FORMAT_EP_DATE_LONG = "EP_DATE_LONG";
    public static String FORMAT_EP_TIME = "EP_TIME";

    /**
     * Zone selectors for GetTimezone; any other int falls back to GMT.
     */
    public static int LOC_UTC = 0;
    public static int LOC_CONF = 1;
    public static int LOC_DEVICE = 2;

    private static final String TAG = "EPTime";

    private static TimeZone GetTimezone(int location) {
        TimeZone returnTimezone = TimeZone.getTimeZone("GMT");

        // Conference time zone, device time zone, or GMT otherwise
        if (location == LOC_CONF) {
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad TIMEZONE
            // define also yields GMT.
            returnTimezone = TimeZone.getTimeZone(App.data().getDefine("TIMEZONE"));

        } else if (location == LOC_DEVICE) {
            returnTimezone = TimeZone.getDefault();
        }

        return returnTimezone;
    }

    public static long GetTimeMs(int location) {
        Calendar calTime = Calendar.getInstance(GetTimezone(location));

        // Offsets are read for the current instant, so DST is included only while in effect.
        // Example: a zone at UTC-5 without DST gives -18,000,000, so the result is five hours
        // behind true epoch time.
        long timeMs = (long)calTime.get( Calendar.ZONE_OFFSET ) +
                (long)calTime.get( Calendar.DST_OFFSET );
        timeMs += System.currentTimeMillis();

        return timeMs;
    }

    public static long GetTimeSec(int location) {
        long timeMs = EPTime.GetTimeMs(location);
        return timeMs / 1000L;
    }

    public static int GetSecondOfDay(int location) {
        // LOC_UTC gives the unshifted epoch value; the Calendar's zone applies the offset, and
        // passing location here would shift it twice.
        long millis = EPTime.GetTimeMs(LOC_UTC);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(GetTimezone(location));
        calendar.setTimeInMillis(millis);

        // Hour 0-23
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int sec = calendar.get( Calendar.SECOND);

        // Example: 13:45:10 gives 13 × 3600 + 45 × 60 + 10 = 49510.
        return hour * 3600 + minute * 60 + sec;
    }

    public static int GetMinuteOfDay(int location) {
        long millis = EPTime.GetTimeMs(LOC_UTC);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(GetTimezone(location));
        calendar.setTimeInMillis(millis);

        // Hour 0-23
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Example: 13:45 gives 13 × 60 + 45 = 825.
        return hour * 60 + minute;
    }

    public static String GetDateTime(int location, String format) {
        long millis = EPTime.GetTimeMs(LOC_UTC);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(GetTimezone(location));
        calendar.setTimeInMillis(millis);

        // Locale.US keeps digits and month or day names in English whatever the device locale.
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        df.setTimeZone(GetTimezone(location));

        return df.format(calendar.getTime());
    }

    public static String GetDateTimePlus(int location, String format, int ms) {
        long millis = EPTime.GetTimeMs(LOC_UTC);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(GetTimezone(location));
        // ms may be negative to format a past time; for example, 3600000 formats one hour ahead.
        calendar.setTimeInMillis(millis+ms);

        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        df.setTimeZone(GetTimezone(location));

        return df.format(calendar.getTime());
    }

    public static long GetUtcMs(String version) {
        // Same pattern as FORMAT_YYYY_MM_DD_HH_MM_SS, read as conference-zone wall time.
        SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone(App.data().getDefine("TIMEZONE")));

        try {
            Date date = sdf.parse(version);
            return date.getTime();
        } catch (ParseException e) {
            LogUtil.d(TAG, e.getLocalizedMessage() );
        }

        // -1 signals text whose start does not match the pattern; trailing text after a matching
        // start is ignored by parse.
        return -1;
    }
}
