/*
 * Holds a static string check and cannot be instantiated.
 */
package com.ai.aif.msgframe.common.util;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Returns false for null, for the empty string and for strings made only of spaces or control
     * characters; one visible character makes it true.
     */
    public static boolean isNotBlank(String str) {
        return str != null && str.trim().length() > 0;
    }
}
