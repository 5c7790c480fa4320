package com.fyber.fairbid.user;

/**
 * UNKNOWN stays first so MALE and FEMALE keep ordinals 1 and 2.
 */
public enum Gender {
    UNKNOWN("u"),
    MALE("m"),
    FEMALE("f");

    public final String code;

    Gender(String code) {
        this.code = code;
    }
}
