/*
 * Offers a one-slot stopwatch, in which t1 and t2 share static state, and RFC 1123 date formatting
 * and parsing.
 */
package ch.feller.common.utils.data;

import android.util.Log;

import ch.feller.common.CommonApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private final static String RFC1123_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    private static String userText;
    private static long startNanoTime;

    /**
     * Starts the stopwatch. Only one measurement runs at a time, because a second t1 overwrites
     * both the label and the start time.
     */
    public static void t1(String aText) {
        userText = aText;
        startNanoTime = System.nanoTime();
    }

    public static void t2(String aText) {
        // Logs only when the label matches the last t1; otherwise the call does nothing.
        if(aText.equals(userText)) {
            long endNanoTime = System.nanoTime();
            // The nanosecond difference is divided into milliseconds as a float; 2,500,000 ns logs
            // as 2.5ms.
            float diffMillis = (endNanoTime - startNanoTime) / 1000000.0f;
            Log.i(CommonApplication.LOG_TAG, "Measurement " + aText + " took " + diffMillis + "ms");
        }
    }

    public static String dateToRfc1123(Date aDate, TimeZone aTimeZone){
        // Locale.US keeps day and month names in English whatever the device locale is. A new
        // formatter is made on each call because SimpleDateFormat holds mutable state.
        SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat(RFC1123_DATE_PATTERN, Locale.US);
        aSimpleDateFormat.setTimeZone(aTimeZone);
        return aSimpleDateFormat.format(aDate);
    }

    public static Date rfc1123ToDate(String aDateString) throws ParseException {
        SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat(RFC1123_DATE_PATTERN, Locale.US);
        // No time zone is set here; the zone comes from the "z" field of the parsed string.
        return aSimpleDateFormat.parse(aDateString);
    }
}
