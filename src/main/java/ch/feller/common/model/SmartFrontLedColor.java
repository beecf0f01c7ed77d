/*
 * Lookup tables of Android ARGB colors for nine LED colors at several intensities, with opaque
 * alpha in every entry. allColors stacks one row per intensity from off to very bright, and each
 * row is indexed by the COLOR_* constants. The full-strength displayColors row is kept outside
 * allColors, so it is reached only through getDisplayColors. Intensity labels are built lazily
 * from string resources.
 */
package ch.feller.common.model;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.R;

/**
 * Lookup table of the Smart Front LED colors per intensity.
 */

public class SmartFrontLedColor {

    public static final int COLOR_WHITE = 0;
    public static final int COLOR_RED = 1;
    public static final int COLOR_GREEN = 2;
    public static final int COLOR_BLUE = 3;
    public static final int COLOR_YELLOW = 4;
    public static final int COLOR_VIOLET = 5;
    public static final int COLOR_ORANGE = 6;
    public static final int COLOR_PINK = 7;
    public static final int COLOR_TURQUOIS = 8;

    public static final int INTENSITY_OFF = 0;
    public static final int INTENSITY_DARK = 1;
    public static final int INTENSITY_MEDIUM = 2;
    public static final int INTENSITY_BRIGHT = 3;
    public static final int INTENSITY_VERY_BRIGHT = 4;
    /**
     * Equals allColors.length, so getLedColorIntensity returns 0 for it; display colors come from
     * getDisplayColors instead.
     */
    public static final int INTENSITY_DISPLAY = 5;

    /**
     * Each row lists its nine colors in COLOR_WHITE..COLOR_TURQUOIS order; every entry here is
     * opaque black.
     */
    public static final Integer[] offColors = {0xFF000000, 0xFF000000, 0xFF000000,
            0xFF000000, 0xFF000000, 0xFF000000,
            0xFF000000, 0xFF000000, 0xFF000000};
    public static final Integer[] darkColors = {0xFF040404, 0xFF040000, 0xFF000400,
            0xFF000006, 0xFF040400, 0xFF040004,
            0xFF040200, 0xFF060003, 0xFF000404};
    public static final Integer[] mediumColors = {0xFF0F0F0F, 0xFF200000, 0xFF001501,
            0xFF000020, 0xFF151300, 0xFF200020,
            0xFF201000, 0xFF15000B, 0xFF001515};
    public static final Integer[] brightColors = {0xFF171717, 0xFF300000, 0xFF002503,
            0xFF000030, 0xFF2A2600, 0xFF300030,
            0xFF301800, 0xFF2A0012, 0xFF002A2A};
    public static final Integer[] veryBrightColors = {0xFF1F1F1F, 0xFF400000, 0xFF003504,
            0xFF000040, 0xFF403800, 0xFF400040,
            0xFF402000, 0xFF40001A, 0xFF004040};
    public static final Integer[] displayColors = {0xFFFFFFFF, 0xFFFF0000, 0xFF00FF15,
            0xFF0000FF, 0xFFFFDC00, 0xFFFF00FF,
            0xFFFF8000, 0xFFFF006B, 0xFF00FFFF};
    /**
     * Row index is the intensity from INTENSITY_OFF to INTENSITY_VERY_BRIGHT; displayColors is
     * deliberately not a row.
     */
    public static final Integer[][] allColors = {offColors, darkColors, mediumColors, brightColors, veryBrightColors};

    public static Integer[] getDisplayColors() {
        return displayColors;
    }

    public static int ledColorCount() {
        return displayColors.length;
    }

    public static int ledIntensityCount() {
        // Returns 5, which counts off through very bright and excludes the display row.
        return allColors.length;
    }

    public static int getLedColorIntensity(int color, int intensity) {
        // Indexes at or past the table sizes return 0, which differs from the opaque black
        // 0xFF000000 used for the off row.
        if (intensity >= allColors.length) return 0;
        if (color >= allColors[intensity].length) return 0;
        return allColors[intensity][color];
    }

    /**
     * Filled on the first getIntensityStrings call from that Context and reused afterwards; one
     * label per allColors row.
     */
    private static String[] intensityStrings = null;

    public static String[] getIntensityStrings(Context context) {
        if (intensityStrings == null) {
            intensityStrings = new String[]{
                    context.getString(R.string.str_off),
                    context.getString(R.string.str_dark),
                    context.getString(R.string.str_medium),
                    context.getString(R.string.str_bright),
                    context.getString(R.string.str_very_bright)
            };
        }

        return intensityStrings;
    }

    // Testing
    public static void printComponents() {
        Log.i(CommonApplication.LOG_TAG, "SmartFrontLed Color Table");
        for (int color = 0;  color <= 8; color++) {
            // Intensity starts at 1, so the off row is skipped, and intensity 5 falls past
            // allColors, so getLedColorIntensity returns 0 and those lines log 0 0 0.
            for (int intensity = 1; intensity <= 5; intensity++) {
                int ledColorIntensity = getLedColorIntensity(color, intensity);
                int red = Color.red(ledColorIntensity);
                int green = Color.green(ledColorIntensity);
                int blue = Color.blue(ledColorIntensity);
                Log.i(CommonApplication.LOG_TAG, "Color(R G B) "
                        + color + " ( " + red + " " + green + " " + blue + " )");
            }
        }

    }
}
