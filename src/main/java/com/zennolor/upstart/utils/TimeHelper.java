/*
 * Parses timestamps into Joda DateTime values, formats them for display, and decides which booking
 * days and half-days are still open. Every string input passes through parseToISODateTime, which
 * rewrites a bare date or a short +08:00 timestamp into the full ISO form with milliseconds. The
 * display methods then print with one of the fixed patterns, or in buildTimeAgo choose a relative
 * wording from the elapsed period. canPickToday is read by DateTimePickerHelper.pickDate to set
 * the earliest bookable day.
 */
package com.zennolor.upstart.utils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TimeHelper {

    private static final String FORMAT_MINUTES_AGO = "%d分钟前";
    private static final String FORMAT_HOURS_AGO = "%d小时前";
    private static final String FORMAT_DAYS_AGO = "%d天前";
    private static final DateTimeFormatter FORMAT_ISO = ISODateTimeFormat.dateTime();
    private static final DateTimeFormatter FORMAT_YYYY_MM_DD = DateTimeFormat.forPattern("yyyy年MM月dd日");
    private static final DateTimeFormatter FORMAT_YYYYMMDD = DateTimeFormat.forPattern("yyyy/MM/dd");
    private static final DateTimeFormatter FORMAT_YYYY_MM_DD_HH_MM = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter FORMAT_HH_MM = DateTimeFormat.forPattern("HH:mm");

    public static String buildTimeAgo(String publishTime) {
        DateTime date = parseToISODateTime(publishTime);
        return buildTimeAgo(date);
    }

    public static String parseISODateTime(String date) {
        DateTime publishTime = parseToISODateTime(date);
        return publishTime.toString(FORMAT_YYYY_MM_DD_HH_MM);
    }

    public static String parseToYYYYMMDD(String date) {
        DateTime publishTime = parseToISODateTime(date);
        return publishTime.toString(FORMAT_YYYY_MM_DD);
    }

    public static String parseToHHMM(String date) {
        DateTime publishTime = parseToISODateTime(date);
        return publishTime.toString(FORMAT_HH_MM);
    }

    public static DateTime parseToISODateTime(String date) {
        // A 10-character date such as yyyy-MM-dd gets midnight at +0800 appended, giving 28
        // characters.
        if (date.length() == 10) {
            date = date + "T00:00:00.000+0800";
        }
        // A 25-character value like yyyy-MM-ddTHH:mm:ss+08:00 has no milliseconds and a colon in
        // the offset; it is rewritten to the same shape the first branch produces, and other
        // lengths are parsed as given.
        if (date.length() == 25 && date.endsWith("+08:00")) {
            date = date.replace("+08:00", ".000+0800");
        }
        // Input that still doesn't match the ISO pattern makes Joda throw
        // IllegalArgumentException, and a null date fails earlier at length().
        return FORMAT_ISO.parseDateTime(date);
    }

    private static String buildTimeAgo(DateTime date) {
        DateTime now = DateTime.now();
        // Without weeks, so that 10 days ago gives days == 10.
        Period period = new Period(date, now, PeriodType.yearMonthDayTime());
        int minutes = period.getMinutes();
        int hours = period.getHours();
        int days = period.getDays();
        int months = period.getMonths();
        int years = period.getYears();
        // Tests run from the largest unit down, so 1 month 3 days shows the full date and time,
        // while 3 hours 20 minutes shows 3 with the hours text; under one minute gives the fixed
        // text at the end.
        if (years >= 1) {
            return date.toString(FORMAT_YYYYMMDD);
        } else if (months >= 1) {
            return date.toString(FORMAT_YYYY_MM_DD_HH_MM);
        } else if (days >= 1) {
            return String.format(Locale.ENGLISH, FORMAT_DAYS_AGO, days);
        } else if (hours >= 1) {
            return String.format(Locale.ENGLISH, FORMAT_HOURS_AGO, hours);
        } else if (minutes >= 1) {
            return String.format(Locale.ENGLISH, FORMAT_MINUTES_AGO, minutes);
        } else {
            return "刚刚";
        }
    }

    public static boolean canPickToday() {
        final DateTime now = DateTime.now();
        // Cut-off is 18:00 in the device's default time zone.
        return now.getHourOfDay() < 18;
    }

    public static boolean canPickAm(String date) {
        final DateTime now = DateTime.now();
        final DateTime pick = parseToISODateTime(date);
        final boolean am = now.getHourOfDay() < 12;
        DateTime tomorrow = DateTime.now().plusDays(1).withTime(0, 0, 0, 0);
        // Setting seconds to 1 puts a midnight pick at 00:00:01, which is after tomorrow's
        // midnight for any day from tomorrow on; the same value is compared with today's 00:00:01
        // to detect today.
        DateTime picked = pick.withSecondOfMinute(1);
        boolean isFromTomorrow = picked.isAfter(tomorrow);
        boolean isToday = picked.equals(DateTime.now().withTime(0, 0, 1, 0));
        // && binds before ||, so today counts only before noon while any later day always counts.
        return isFromTomorrow || isToday && am;
    }
}
