package com.ixtelix.turkeyweather.Utils;

public class Extensions {

    /**
     * Returns the text with its first letter upper-cased, e.g. "partly cloudy" as "Partly cloudy".
     */
    public static String UpperCase(String text) {
        // Throws on an empty string, and upper-casing follows the default locale.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
