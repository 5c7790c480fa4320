package com.fyber.fairbid.user;

import java.util.Calendar;
import java.util.Date;

/**
 * User data the app supplies, read when requests are built.
 */
public final class UserInfo {

    private static volatile String userId;
    private static volatile Date birthDate;
    private static volatile Gender gender;
    private static volatile String postalCode;

    private UserInfo() {
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setBirthDate(Date date) {
        birthDate = date;
    }

    public static void setGender(Gender value) {
        gender = value;
    }

    public static void setPostalCode(String value) {
        postalCode = value;
    }

    /**
     * The user id, or "" when none was set.
     */
    public static String getUserId() {
        String id = userId;
        return id != null ? id : "";
    }

    /**
     * The user id exactly as set, or null.
     */
    public static String getRawUserId() {
        return userId;
    }

    /**
     * Whole years since the birth date, or null when none was set.
     */
    public static Integer getAgeFromBirthdate() {
        Date date = birthDate;
        if (date == null) {
            return null;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    public static Gender getGender() {
        return gender;
    }

    public static String getPostalCode() {
        return postalCode;
    }
}
