/*
 * Holds a JSON object that is filled in for a request body, plus one shared formatter for
 * timestamps.
 */
package com.fyber.fairbid;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A JSON body that is built up field by field before it is posted.
 */
public class JsonRequestBody {

    /**
     * Formats the date that goes into the completion hash, in UTC to the second.
     */
    public static final DateFormat dateFormat = createDateFormat();

    public final JSONObject json = new JSONObject();

    private static DateFormat createDateFormat() {
        // Locale.US keeps the digits and text fixed whatever the device locale is. The quoted Z is
        // a literal, so the output is the UTC time followed by Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
