/*
 * Three genders, each with a one-letter code kept in the code field.
 */
package com.fyber.fairbid.user;

public enum Gender {
    UNKNOWN("u"),
    MALE("m"),
    FEMALE("f");

    public final String code;

    Gender(String code) {
        this.code = code;
    }
}
