package com.torrotix.commons.util;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True when the string is null or has no characters.
     */
    public static boolean isEmpty(String value) {
        // Whitespace counts as content, so " " is not empty.
        return value == null || value.isEmpty();
    }
}
