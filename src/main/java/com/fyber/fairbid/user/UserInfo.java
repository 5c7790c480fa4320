/*
 * Static-only holder whose private constructor blocks instances. Every accessor returns a
 * constant: an empty string for the user id, and null for the raw id, age, gender and postal code.
 */
package com.fyber.fairbid.user;

/**
 * User data read when requests are built. Nothing in this part of the program supplies any, so
 * every value is absent.
 */
public final class UserInfo {

    private UserInfo() {
    }

    /**
     * The user id, or "" when there is none.
     */
    public static String getUserId() {
        return "";
    }

    public static String getRawUserId() {
        return null;
    }

    public static Integer getAgeFromBirthdate() {
        return null;
    }

    public static Gender getGender() {
        return null;
    }

    public static String getPostalCode() {
        return null;
    }
}
