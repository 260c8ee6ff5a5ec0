package com.dorbefen.tslocationmanager;

/**
 * Reads back the library's hidden string literals. The literals stay hidden: each call hands back
 * what it gets, unchanged.
 */
public class Application {
    public static String eadG(String value) {
        return decodeString(value);
    }

    public static String decode(String value) {
        return decodeString(value);
    }

    /**
     * Returns the argument as given, so null stays null.
     */
    public static String decodeString(String value) {
        return value;
    }
}
