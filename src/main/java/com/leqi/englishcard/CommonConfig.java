package com.leqi.englishcard;

/**
 * Build settings of the store the app is published to. A store's build sets them; by default
 * neither OPPO nor SAMSUMG.
 */
public class CommonConfig {
    public static boolean isOppo = false;
    public static String AppStoreName = "";
}
