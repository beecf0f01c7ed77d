/*
 * Reduces the device language to a two-letter code the app supports: fr, de and it pass through,
 * and every other language becomes en.
 */
package ch.feller.common.utils.language;

import android.content.Context;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class LanguageUtils {
	
	public static String getLocaleWithTwoLetters(Context context) {
        String currentLocale = context.getResources().getConfiguration().locale.getLanguage();
        // Takes the first two characters, so a three-letter code such as "gsw" becomes "gs" and
        // then "en".
        return filterLocaleSupport(currentLocale.substring(0, 2));
	}

    private static String filterLocaleSupport(String currentLocale) {
        if (!currentLocale.equals("fr") && !currentLocale.equals("de") && !currentLocale.equals("it")) {
            return "en";
        } else {
            return currentLocale;
        }
    }
}
