package com.valdanix.common.util;

/**
 * Stand-in for the maker's string helpers, which cannot be had here; holds only what the code calls.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
