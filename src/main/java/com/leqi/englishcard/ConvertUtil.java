package com.leqi.englishcard;

/**
 * Reads numbers from the strings kept in the PlayerPrefs file.
 */
public class ConvertUtil {
    // The number that the string holds, else the given default
    public static long convertToLong(String value, long _default) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return _default;
        }
    }

    public static int convertToInt(String value, int _default) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return _default;
        }
    }
}
