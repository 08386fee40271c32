/*
 * Validates JSON numbers as exact integers for table management.
 */
package com.pelrera.app;

final class TableManagementPolicy {
    /** 2^53 - 1, the largest integer a JSON number keeps exactly. */
    private static final long MAX = 9_007_199_254_740_991L;
    private TableManagementPolicy() {}

    /**
     * True only for a Number with no fractional part, within ±(2^53 - 1) and at least min, so
     * callers may cast to Number after a true result. Strings, null and JSONObject.NULL fail.
     */
    static boolean integer(Object value, long min) {
        if (!(value instanceof Number)) return false;
        // Example: 3.5 gives 3, and 3.5 == 3.0 fails. 2^53 passes the equality but exceeds MAX.
        long whole = ((Number) value).longValue();
        // NaN, infinities and fractions differ from their long value.
        return ((Number) value).doubleValue() == whole && whole >= -MAX && whole <= MAX && whole >= min;
    }
}
