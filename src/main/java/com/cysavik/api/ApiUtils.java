package com.cysavik.api;

/**
 * String checks shared with ApiService.
 */
public final class ApiUtils {
    private ApiUtils() {
    }

    /**
     * False for null, for empty strings and for strings made only of whitespace.
     */
    public static boolean isNotBlank(String string) {
        return ApiService.isNotBlank(string);
    }
}
