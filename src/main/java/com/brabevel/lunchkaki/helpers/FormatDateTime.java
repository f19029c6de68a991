/*
 * Converts between the server's UTC timestamp text, plain day text and display patterns in the
 * device's zone and locale. server, day and local build a new SimpleDateFormat on every call,
 * because that class keeps mutable state. convert and auto do the parse-then-format work that the
 * public methods share. Countdowns subtract the current clock from a parsed server time. Parse
 * failures return a fallback string instead of throwing.
 */
package com.brabevel.lunchkaki.helpers;

import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server times are "yyyy-MM-dd HH:mm:ss 'UTC'" in UTC, shown in the device's zone and locale. Text
 * that does not parse gives "" (1-1 chat rows carry an empty group_expired_date).
 */
public class FormatDateTime {

    /**
     * Locale.US keeps the digits and the literal UTC text stable on any device; the UTC zone makes
     * the parsed instant correct.
     */
    private static SimpleDateFormat server() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Uses the device's default zone, so a day string is a local calendar day.
     */
    private static SimpleDateFormat day() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    private static SimpleDateFormat local(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    private static String convert(String value, SimpleDateFormat from, SimpleDateFormat to) {
        try {
            return to.format(from.parse(value));
        } catch (ParseException e) {
            return "";
        }
    }

    private static String serverToLocal(String value, String pattern) {
        return convert(value, server(), local(pattern));
    }

    /** Today's times as "hh:mm a", older ones with otherDay. */
    private static String auto(String value, String otherDay) {
        try {
            Date date = server().parse(value);
            // Compares the local calendar day of the instant with today's local day: a time of
            // 23:30:00 UTC on a UTC+8 device falls at 07:30 on the next local day, and counts as
            // today only if that next day is today on the device.
            boolean today = day().format(date).equals(getCurrentDate());
            return local(today ? "hh:mm a" : otherDay).format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    public static String formatAutoGetDateTimeNew(String value) {
        return auto(value, "dd MMM yyyy");
    }

    public static String formatAutoGetDateTimePerkies(String value) {
        return auto(value, "dd MMM yyyy");
    }

    public static String formatAutoGetDateTimeForMessageNew(String value) {
        return auto(value, "dd MMM yyyy, hh:mm a");
    }

    /**
     * Both formats use the device zone, so only the pattern changes, with no zone shift; the
     * reverse method parses month names in the device's locale.
     */
    public static String formatDateServerToClient(String value) {
        return convert(value, day(), local("dd MMM yyyy"));
    }

    public static String formatDateClientToServer(String value) {
        return convert(value, local("dd MMM yyyy"), day());
    }

    public static String formatFullDateServerToClient(String value) {
        return serverToLocal(value, "dd MMM yyyy");
    }

    public static String formatFullTimeServerToClient(String value) {
        return serverToLocal(value, "hh:mm a");
    }

    /**
     * Parses local wall time in the device zone and writes it in UTC: 09:00 PM on a UTC+8 device
     * becomes 13:00:00 UTC.
     */
    public static String formatGroupDateClientToServer(String value) {
        return convert(value, local("dd MMM yyyy hh:mm a"), server());
    }

    public static String formatFullDateServerToClient_dd_MMM(String value) {
        return serverToLocal(value, "dd MMM");
    }

    public static String formatFullDateServerToClient_HH_mm(String value) {
        return serverToLocal(value, "HH:mm");
    }

    public static String formatFullDateServerToClient_MMM_dd(String value) {
        return serverToLocal(value, "MMM dd");
    }

    public static String formatYearServerToClient(String value) {
        return serverToLocal(value, "yyyy");
    }

    /** Time left until value as "HH:mm:ss", or "false" once it has passed (or does not parse). */
    public static String formatMinusTime(String value) {
        return timeLeft(value, true);
    }

    /** As formatMinusTime, as "mm:ss" with the minutes counted in full. */
    public static String formatMinusTimeNoHour(String value) {
        return timeLeft(value, false);
    }

    private static String timeLeft(String value, boolean hours) {
        try {
            // Integer division truncates, so less than one second left gives 0 and "false"; 3725
            // seconds prints "01:02:05" with hours, or "62:05" without them.
            long seconds = (server().parse(value).getTime() - System.currentTimeMillis()) / 1000;
            if (seconds <= 0)
                return "false";
            return hours ? String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                    : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        } catch (ParseException e) {
            return "false";
        }
    }

    public static String getCurrentDate() {
        return day().format(new Date());
    }

    public static String getCurrentTimeUTC() {
        return server().format(new Date());
    }

    public static String getTimeUTCWithMinutes(int minutes) {
        // The long literal keeps the product in long arithmetic, so large minute counts cannot
        // overflow int; 30 minutes adds 1,800,000 ms.
        return server().format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    public static String getDateFromDatePicker(DatePicker picker) {
        // DatePicker months start at 0, hence the +1: month 0 prints as "01".
        return String.format(Locale.US, "%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
    }
}
