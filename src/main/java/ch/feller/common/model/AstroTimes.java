/*
 * Converts between clock times and astro times, where an astro time is a marker hour (-1 for
 * sunrise, -2 for sunset) plus a signed minute offset from that day's sunrise or sunset. The
 * sunrise and sunset for a day come from two static tables of "HH:mm" strings indexed by day of
 * year. astroTimeComponentsForHourMinuteDate and timeComponentsForAstroHourMinuteDate convert in
 * opposite directions for a given date, and both add one hour to the table value when the default
 * time zone is in daylight time. A separate method decodes hours shifted by 30 or 70 against the
 * first table entries. rangeStringForHourMinute formats the span of clock times an offset can
 * cover over the year, and every result is returned in a DateComponents holder.
 */
package ch.feller.common.model;

import android.util.Log;

import ch.feller.common.CommonApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class to process astro time information.
 * 365 entries for sunrise and sunset as {@link String}, terminated by "END".
 */
public class AstroTimes {

    /**
     * The four bounds are minutes since midnight and equal the smallest and largest entries of
     * sunriseTimes and sunsetTimes, e.g. 4*60+31 = 271 for "04:31".
     */
    private static final int SUNRISE_MINIMUM = 4*60+31;
    private static final int SUNRISE_MAXIMUM = 8*60+13;
    private static final int SUNSET_MINIMUM = 16*60+37;
    private static final int SUNSET_MAXIMUM = 20*60+26;

    /**
     * Equals the first sunriseTimes entry, "08:13" = 493 minutes; only
     * astroTimeComponentsForJanFirstOffsetHourMinute reads it.
     */
    static int sunriseTimeJanFirst = SUNRISE_MAXIMUM;
    /**
     * Equals the first sunsetTimes entry, "16:48" = 1008 minutes.
     */
    static int sunsetTimeJanFirst = 16*60+48;

    /**
     * Hours from 30 up to 69 are read as 30 plus a clock hour whose time is taken relative to the
     * first-day sunrise.
     */
    public static final int ASTRO_TIME_HOUR_OFFSET_SUNRISE = 30;
    /**
     * Marker stored in DateComponents.hour when minute is an offset from sunrise; it is negative
     * so it cannot clash with a clock hour.
     */
    public static final int ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNRISE = -1;

    /**
     * Hours of 70 and above are read as 70 plus a clock hour whose time is taken relative to the
     * first-day sunset.
     */
    public static final int ASTRO_TIME_HOUR_OFFSET_SUNSET = 70;
    public static final int ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNSET = -2;

    /**
     * 365 day entries, followed by "END" at index 365. Index i is day of year i+1. The parsers
     * read characters 0, 1, 3 and 4, so each entry must stay a zero-padded "HH:mm".
     */
    static String[] sunriseTimes = {
            "08:13","08:13","08:13","08:13","08:12","08:12","08:12","08:12","08:11","08:11",
            "08:10","08:10","08:09","08:09","08:08","08:07","08:07","08:06","08:05","08:04",
            "08:04","08:03","08:02","08:01","08:00","07:59","07:58","07:56","07:55","07:54",
            "07:53","07:52","07:50","07:49","07:48","07:46","07:45","07:43","07:42","07:40",
            "07:39","07:37","07:36","07:34","07:33","07:31","07:29","07:28","07:26","07:24",
            "07:23","07:21","07:19","07:17","07:15","07:14","07:12","07:10","07:08","07:06",
            "07:04","07:02","07:01","06:59","06:57","06:55","06:53","06:51","06:49","06:47",
            "06:45","06:43","06:41","06:39","06:37","06:35","06:33","06:31","06:29","06:27",
            "06:25","06:23","06:21","06:19","06:17","06:15","06:13","06:11","06:09","06:07",
            "06:05","06:03","06:01","05:59","05:57","05:55","05:53","05:52","05:50","05:48",
            "05:46","05:44","05:42","05:40","05:38","05:36","05:35","05:33","05:31","05:29",
            "05:27","05:26","05:24","05:22","05:20","05:19","05:17","05:15","05:14","05:12",
            "05:10","05:09","05:07","05:06","05:04","05:03","05:01","05:00","04:59","04:57",
            "04:56","04:55","04:53","04:52","04:51","04:50","04:48","04:47","04:46","04:45",
            "04:44","04:43","04:42","04:41","04:40","04:39","04:39","04:38","04:37","04:36",
            "04:36","04:35","04:35","04:34","04:34","04:33","04:33","04:32","04:32","04:32",
            "04:31","04:31","04:31","04:31","04:31","04:31","04:31","04:31","04:31","04:31",
            "04:31","04:32","04:32","04:32","04:32","04:33","04:33","04:34","04:34","04:35",
            "04:35","04:36","04:36","04:37","04:38","04:38","04:39","04:40","04:41","04:42",
            "04:43","04:43","04:44","04:45","04:46","04:47","04:48","04:49","04:50","04:51",
            "04:52","04:53","04:55","04:56","04:57","04:58","04:59","05:00","05:02","05:03",
            "05:04","05:05","05:06","05:08","05:09","05:10","05:11","05:13","05:14","05:15",
            "05:17","05:18","05:19","05:20","05:22","05:23","05:24","05:26","05:27","05:28",
            "05:30","05:31","05:32","05:33","05:35","05:36","05:37","05:39","05:40","05:41",
            "05:43","05:44","05:45","05:47","05:48","05:49","05:50","05:52","05:53","05:54",
            "05:56","05:57","05:58","06:00","06:01","06:02","06:03","06:05","06:06","06:07",
            "06:09","06:10","06:11","06:13","06:14","06:15","06:17","06:18","06:19","06:21",
            "06:22","06:23","06:25","06:26","06:27","06:29","06:30","06:31","06:33","06:34",
            "06:35","06:37","06:38","06:40","06:41","06:42","06:44","06:45","06:47","06:48",
            "06:49","06:51","06:52","06:54","06:55","06:57","06:58","07:00","07:01","07:02",
            "07:04","07:05","07:07","07:08","07:10","07:11","07:13","07:14","07:16","07:17",
            "07:19","07:20","07:22","07:23","07:25","07:26","07:28","07:29","07:30","07:32",
            "07:33","07:35","07:36","07:38","07:39","07:40","07:42","07:43","07:44","07:46",
            "07:47","07:48","07:50","07:51","07:52","07:53","07:54","07:56","07:57","07:58",
            "07:59","08:00","08:01","08:02","08:03","08:04","08:05","08:05","08:06","08:07",
            "08:08","08:08","08:09","08:09","08:10","08:10","08:11","08:11","08:12","08:12",
            "08:12","08:12","08:13","08:13","08:13","END"
    };

    /**
     * Same layout as sunriseTimes: 365 zero-padded "HH:mm" sunset entries indexed by day of year
     * minus one, then "END".
     */
    static String[] sunsetTimes = {
            "16:48","16:49","16:50","16:51","16:52","16:53","16:54","16:55","16:57","16:58",
            "16:59","17:00","17:02","17:03","17:04","17:06","17:07","17:08","17:10","17:11",
            "17:13","17:14","17:16","17:17","17:19","17:20","17:22","17:23","17:25","17:26",
            "17:28","17:29","17:31","17:32","17:34","17:35","17:37","17:38","17:40","17:42",
            "17:43","17:45","17:46","17:48","17:49","17:51","17:52","17:54","17:55","17:57",
            "17:58","18:00","18:01","18:03","18:04","18:06","18:07","18:09","18:10","18:12",
            "18:13","18:15","18:16","18:18","18:19","18:21","18:22","18:24","18:25","18:26",
            "18:28","18:29","18:31","18:32","18:34","18:35","18:36","18:38","18:39","18:41",
            "18:42","18:43","18:45","18:46","18:48","18:49","18:50","18:52","18:53","18:54",
            "18:56","18:57","18:59","19:00","19:01","19:03","19:04","19:06","19:07","19:08",
            "19:10","19:11","19:12","19:14","19:15","19:17","19:18","19:19","19:21","19:22",
            "19:23","19:25","19:26","19:28","19:29","19:30","19:32","19:33","19:34","19:36",
            "19:37","19:39","19:40","19:41","19:43","19:44","19:45","19:47","19:48","19:49",
            "19:50","19:52","19:53","19:54","19:55","19:57","19:58","19:59","20:00","20:02",
            "20:03","20:04","20:05","20:06","20:07","20:08","20:09","20:10","20:11","20:12",
            "20:13","20:14","20:15","20:16","20:17","20:18","20:18","20:19","20:20","20:20",
            "20:21","20:22","20:22","20:23","20:23","20:24","20:24","20:25","20:25","20:25",
            "20:25","20:26","20:26","20:26","20:26","20:26","20:26","20:26","20:26","20:26",
            "20:26","20:26","20:25","20:25","20:25","20:24","20:24","20:23","20:23","20:22",
            "20:22","20:21","20:21","20:20","20:19","20:18","20:18","20:17","20:16","20:15",
            "20:14","20:13","20:12","20:11","20:10","20:09","20:07","20:06","20:05","20:04",
            "20:02","20:01","20:00","19:58","19:57","19:55","19:54","19:52","19:51","19:49",
            "19:48","19:46","19:45","19:43","19:41","19:40","19:38","19:36","19:35","19:33",
            "19:31","19:29","19:28","19:26","19:24","19:22","19:20","19:18","19:16","19:15",
            "19:13","19:11","19:09","19:07","19:05","19:03","19:01","18:59","18:57","18:55",
            "18:53","18:51","18:49","18:47","18:45","18:43","18:41","18:39","18:37","18:35",
            "18:33","18:31","18:29","18:27","18:25","18:23","18:21","18:19","18:17","18:15",
            "18:13","18:11","18:09","18:07","18:05","18:03","18:01","17:59","17:57","17:55",
            "17:53","17:51","17:49","17:47","17:45","17:44","17:42","17:40","17:38","17:36",
            "17:34","17:32","17:31","17:29","17:27","17:25","17:24","17:22","17:20","17:19",
            "17:17","17:15","17:14","17:12","17:11","17:09","17:08","17:06","17:05","17:03",
            "17:02","17:01","16:59","16:58","16:57","16:56","16:54","16:53","16:52","16:51",
            "16:50","16:49","16:48","16:47","16:46","16:45","16:45","16:44","16:43","16:42",
            "16:42","16:41","16:41","16:40","16:40","16:39","16:39","16:38","16:38","16:38",
            "16:38","16:38","16:37","16:37","16:37","16:37","16:37","16:38","16:38","16:38",
            "16:38","16:39","16:39","16:39","16:40","16:40","16:41","16:42","16:42","16:43",
            "16:44","16:44","16:45","16:46","16:47","END"
    };

    // accessory data class for astro times
    public static class DateComponents {

        /**
         * Holds either a clock hour or one of the -1/-2 markers; the outer class writes the fields
         * directly, bypassing the setters.
         */
        private int hour;
        /**
         * Clock minute when hour is a clock hour; otherwise a signed offset that can be negative
         * or exceed 59.
         */
        private int minute;

        public int getHour() {
            return hour;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getMinute() {
            return minute;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }
        
    }

    /*
     * Methods for converting a regular hour and minute value into a hour or minute value relative to sunrise or sunset.
     */
    public static DateComponents astroTimeComponentsForJanFirstOffsetHourMinute( int time_hour, int time_minute){
        // The sunset branch must be tested first because every hour of 70 or more also passes the
        // 30 test.
        DateComponents components_astro= new DateComponents();

        // Is this astro time? What time is it?
        if (time_hour >= AstroTimes.ASTRO_TIME_HOUR_OFFSET_SUNSET) {
            //it must be evening star
            components_astro.hour = AstroTimes.ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNSET;
            // Example: hour 87 (70+17), minute 18 gives 17*60+18-1008 = 30, so 30 minutes after
            // the first-day sunset.
            components_astro.minute = (time_hour - AstroTimes.ASTRO_TIME_HOUR_OFFSET_SUNSET) * 60  + time_minute - AstroTimes.sunsetTimeJanFirst;
        }
        else if (time_hour >= AstroTimes.ASTRO_TIME_HOUR_OFFSET_SUNRISE) {
            //it must be morning star
            components_astro.hour = AstroTimes.ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNRISE;
            // Example: hour 38 (30+8), minute 43 gives 8*60+43-493 = 30, i.e. 30 minutes after the
            // first-day sunrise of 08:13.
            components_astro.minute = (time_hour - AstroTimes.ASTRO_TIME_HOUR_OFFSET_SUNRISE) * 60  + time_minute - AstroTimes.sunriseTimeJanFirst;
        }
        else {
            //time_hour is below 30, so it can't be a astro time
            components_astro.hour = time_hour;
            // Ordinary clock hours pass through unchanged, and so do the negative markers -1 and
            // -2.
            components_astro.minute = time_minute;
        }

        return components_astro;
    }


    /**
     * A null date means the current moment. Before noon the time is measured from sunrise, and
     * from noon on from sunset. For the same date, timeComponentsForAstroHourMinuteDate reverses
     * this and returns the original clock time.
     */
    public static DateComponents astroTimeComponentsForHourMinuteDate( int time_hour, int time_minute, Date time){
        if (time == null) {
            time = new Date();
        }

        DateComponents components_astro= new DateComponents();

        // Is it morning star or evening star?... We need to check with which time the calculation must be done
        String[] times;
        // 11:59 is still taken relative to sunrise while 12:00 switches to sunset, so
        // early-morning hours give large negative sunrise offsets.
        if (time_hour < 12) {
            //it must be morning star
            times = sunriseTimes;
            components_astro.hour = ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNRISE;
        }
        else {
            //it must be evening star
            times = sunsetTimes;
            components_astro.hour = ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNSET;
        }

        // Day of year and daylight status both follow the device's default time zone.
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        now.setTime(time);
        int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
        // Clamping keeps the index within 0..364, so day 366 of a leap year reuses the day-365
        // entry and the "END" slot is never parsed.
        if (dayOfYear < 1) {
            dayOfYear = 1;
        }
        else if (dayOfYear > 365) {
            dayOfYear = 365;
        }

        // check for daylight saving
        int daylightSavingOffset = now.getTimeZone().inDaylightTime(time) ? 1 : 0;

        // dayOfYear - 1 converts the 1-based day to the array index.
        String timeString = times[dayOfYear - 1];

        // Calc offset from timeString
        int sunriseOrSunsetMinute;
        // Digits are parsed by subtracting '0' from fixed positions, and the daylight hour is
        // added before scaling, e.g. "07:25" in daylight time gives (7+1)*60 = 480, plus 25 below
        // = 505.
        sunriseOrSunsetMinute  = ((timeString.charAt(0) - '0') * 10 + (timeString.charAt(1) - '0') + daylightSavingOffset) * 60;
        sunriseOrSunsetMinute += (timeString.charAt(3) - '0') * 10 + (timeString.charAt(4) - '0');

        // Time minus sunrise / sunset gives the offset relative to sunrise / sunset
        components_astro.minute = time_hour * 60 + time_minute - sunriseOrSunsetMinute;

        // Example: 09:00 on a day with sunrise "08:13" outside daylight time gives 540 - 493 = 47,
        // so the result is (-1, 47).
        return components_astro;
    }


    /**
     * Inverse of astroTimeComponentsForHourMinuteDate: a -1 or -2 hour selects the table, and the
     * minute offset is added to that day's sunrise or sunset. Any other hour is returned
     * unchanged, and a null date means now.
     */
    public static DateComponents timeComponentsForAstroHourMinuteDate( int time_hour, int time_minute, Date time){
        if (time == null) {
            time = new Date();
        }

        DateComponents components= new DateComponents();

        String[] times;
        if (time_hour == ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNRISE) {
            //it must be morning star
            times = sunriseTimes;
            components.hour = ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNRISE;
        }
        else if (time_hour == ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNSET) {
            //it must be evening star
            times = sunsetTimes;
            components.hour = ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNSET;
        }
        else {
            // Non-astro input returns early, before any calendar lookup.
            components.hour = time_hour;
            components.minute = time_minute;
            return components;
        }

        // Get dayOfYear for representing the day of the year as Jan 1 is day 1 and Dec 31 is day 365
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        now.setTime(time);
        int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
        if (dayOfYear < 1) {
            dayOfYear = 1;
        }
        else if (dayOfYear > 365) {
            dayOfYear = 365;
        }

        // check for daylight saving
        int daylightSavingOffset = now.getTimeZone().inDaylightTime(time) ? 1 : 0;

        // Day clamping and indexing match the forward conversion, so both directions read the same
        // entry for a given date.
        String timeString = times[dayOfYear - 1];

        // Sum up sunrise / sunset time; time_minute shifts the calculated sunrise / sunset time to the correct value
        int sunriseOrSunsetMinute;
        // Parsing and the daylight hour are the same as in the forward method, so the two stay
        // exact inverses.
        sunriseOrSunsetMinute  = ((timeString.charAt(0) - '0') * 10 + (timeString.charAt(1) - '0') + daylightSavingOffset) * 60;
        sunriseOrSunsetMinute += (timeString.charAt(3) - '0') * 10 + (timeString.charAt(4) - '0');
        // Example: (-1, 47) on a day with sunrise "08:13" outside daylight time gives 493 + 47 =
        // 540 minutes.
        sunriseOrSunsetMinute += time_minute;

        // Convert minutes since start of the day to hours and minutes
        components.hour = sunriseOrSunsetMinute / 60;
        // Integer division and remainder split the total, e.g. 540 becomes hour 9, minute 0.
        components.minute = sunriseOrSunsetMinute % 60;

        return components;
    }


    /**
     *
     * @param astroHour -1 for relative to sunrise, -2 for relative to sunset
     * @param astroMinute offset in minutes
     * @param arrows: Arrows pointing up or down if needed
     * @return String: "Astro: 05:49 - 07:25 ↑", or null if astroHour is no astro hour
     */
    public static String rangeStringForHourMinute( int astroHour, int astroMinute, boolean arrows) {
        // Example: sunrise offset 0 gives 271+0+60 = 331 and 493, i.e. "Astro: 05:31 - 08:13 ↑".
        // The extra 60 goes on the sunrise minimum and on the sunset maximum, matching the
        // daylight hour added in the conversions.
        int minMinute = 0, maxMinute = 0;
        String arrow = "";
        if (astroHour == ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNRISE) {
            minMinute = AstroTimes.SUNRISE_MINIMUM + astroMinute + 60;
            maxMinute = AstroTimes.SUNRISE_MAXIMUM + astroMinute;
            if (arrows == true) {
                arrow = " ↑";
            }
        }
        else if (astroHour == ASTRO_TIME_HOUR_IF_RELATIVE_TO_SUNSET) {
            // Example: sunset offset -30 gives 1017-30 = 987 and 1226-30+60 = 1256, i.e. "Astro:
            // 16:27 - 20:56 ↓".
            minMinute = AstroTimes.SUNSET_MINIMUM + astroMinute;
            maxMinute = AstroTimes.SUNSET_MAXIMUM + astroMinute + 60;
            if (arrows == true) {
                arrow = " ↓";
            }
        }
        else {
            // Any hour other than the two markers, such as a plain clock hour, yields null rather
            // than a string.
            return null;
        }

        String string = String.format("Astro: %s - %s%s", displayStringForMinutesSinceStartOfDay(minMinute), displayStringForMinutesSinceStartOfDay(maxMinute), arrow);
        return string;
    }


    /** Convert a time in total minutes since 00:00 to hours and minutes
     * @param minutesSinceStartOfTheDay
     * @return time formatted as "HH:mm"
     */
    private static String displayStringForMinutesSinceStartOfDay(int minutesSinceStartOfTheDay) {
        // Wraps by at most one day in each direction, e.g. -20 becomes 1420 ("23:40") and 1500
        // becomes 60 ("01:00").
        if (minutesSinceStartOfTheDay > 1440) {
            minutesSinceStartOfTheDay -= 1440;
        }
        if (minutesSinceStartOfTheDay < 0) {
            minutesSinceStartOfTheDay += 1440;
        }

        int displayHours = minutesSinceStartOfTheDay / 60;
        int displayMinutes = minutesSinceStartOfTheDay % 60;

        return String.format("%02d:%02d", displayHours, displayMinutes);
    }

    // Logs sample calculations for testing
    public static void test() {
        // Sets a fixed date through Calendar.set, which keeps the current time of day, and logs
        // the table entries and conversions for that day.
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        now.set(2017, 11, 30);
        Date today = now.getTime();
        int time_hour = 9;
        int time_minute = 0;

        // Uses the same clamp as the conversion methods so the logged entries match the ones they
        // read.
        int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
        if (dayOfYear < 1) {
            dayOfYear = 1;
        }
        else if (dayOfYear > 365) {
            dayOfYear = 365;
        }

        String sunrise = sunriseTimes[dayOfYear - 1];
        String sunset = sunsetTimes[dayOfYear - 1];

        Log.i( CommonApplication.LOG_TAG, String.format("AstroTimes 1: today:%s, dayOfYear: %d, sunrise: %s, sunset: %s", today, dayOfYear, sunrise, sunset));

        DateComponents components = astroTimeComponentsForHourMinuteDate(time_hour, time_minute, today);
        DateComponents eveningComponents = astroTimeComponentsForHourMinuteDate(18, 0, today);
        // Feeding each forward result back through the reverse conversion should log the original
        // 09:00 and 18:00.
        DateComponents reverseComponents = timeComponentsForAstroHourMinuteDate(components.getHour(), components.getMinute(), today);
        DateComponents eveningReverseComponents = timeComponentsForAstroHourMinuteDate(eveningComponents.getHour(), eveningComponents.getMinute(), today);

        Log.i( CommonApplication.LOG_TAG, String.format("AstroTimes 2: Todays astro times for 09:00: %d %d", components.getHour(), components.getMinute()));
        Log.i( CommonApplication.LOG_TAG, String.format("AstroTimes 3: Todays astro times for 18:00: %d %d", eveningComponents.getHour(), eveningComponents.getMinute()));
        Log.i( CommonApplication.LOG_TAG, String.format("AstroTimes 4: Reverse calculation for 09:00: %d %d", reverseComponents.getHour(), reverseComponents.getMinute()));
        Log.i( CommonApplication.LOG_TAG, String.format("AstroTimes 5: Reverse calculation for 18:00: %d %d", eveningReverseComponents.getHour(), eveningReverseComponents.getMinute()));

        TimeZone timeZone = now.getTimeZone();
        // Unlike the conversions, which add one hour, this value is in seconds and is only logged.
        int daylightSavingOffset = timeZone.inDaylightTime(today) ? 3600 : 0;
        Log.i( CommonApplication.LOG_TAG, String.format("AstroTimes 6: Daylight saving offset: %d", daylightSavingOffset));

        // Reads index 365 of each table to show the "END" entry that follows the 365 day entries.
        Log.i( CommonApplication.LOG_TAG, String.format("AstroTimes 8: Check end: %s / %s", sunriseTimes[365], sunsetTimes[365]));
    }

}
