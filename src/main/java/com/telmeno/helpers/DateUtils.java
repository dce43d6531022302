/*
 * Holds date pattern strings and small helpers that format the current time or a given date. Each
 * helper builds a new SimpleDateFormat with an English locale per call, so no formatter instance
 * is shared between threads.
 */
package com.telmeno.helpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {
    public static final String GENERIC_DATE_STRING_PATTERN = "yyyyMMddHHmmss";
    public static final String STRING_READABLE_DATE_FORMAT = "dd/MM/yy HH:mm:ss";
    public static final String DYNAMIC_LOCATION_DATE_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
    public final static String BLUESPOT_IMAGE_DATE_FORMAT = "yyyyMMdd_HHmmss";
    public static final String TRACKABLE_UPDATE_DATE_FORMAT = "dd-MM-yy HH:mm:ss";
    public static final String BATTERIES_DATE_FORMAT_V2 = "yyyy-MM-dd hh:mm:ss +s";
    public static final String LIFE_STATUS_DATE_FORMAT = "yyyy MMM dd";
    public static final String LIFE_STATUS_DATE_NEW_FORMAT_1 = "yyyy/MM/dd";
    public static final String LIFE_STATUS_DATE_NEW_FORMAT_2 = "yyyy / MM / dd";

    public static final String HOUR_DATE_FORMAT = "HH:mm:ss";


    private DateUtils() {
    }

    /**
     * Formats the current time as 14 digits, year to second, in the given zone;
     * TimeZone.getTimeZone turns an unknown id into GMT.
     */
    public static String getDateString(String timezoneId) {

        DateFormat simpleDateFormat = new SimpleDateFormat(DateUtils.GENERIC_DATE_STRING_PATTERN, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
        return simpleDateFormat.format(new Date());
    }

    /**
     * Same pattern as GENERIC_DATE_STRING_PATTERN, but in the default time zone.
     */
    public static String getDateString() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
    }


    public static int getYear() {
        return LocalDate.now().getYear();
    }

    /**
     * Keeps only the UTC calendar date and drops the time, so an instant late in the evening west
     * of UTC yields the next day.
     */
    public static String toIso8601StringDate(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        df.setTimeZone(tz);
        return df.format(date);
    }
}
