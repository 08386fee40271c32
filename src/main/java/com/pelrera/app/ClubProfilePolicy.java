/*
 * Holds static checks on club profile input; it has no state and cannot be instantiated.
 */
package com.pelrera.app;

final class ClubProfilePolicy {
    private ClubProfilePolicy() {}

    /** Any 8-4-4-4-12 hex UUID text, either case; null fails. */
    static boolean uuid(String text) {
        return text != null && text.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }
}
