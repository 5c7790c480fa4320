/*
 * Lets each analytics part turn itself into a map of keys to values.
 */
package com.fyber.fairbid;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * A part of an analytics event, serialised under its own keys.
 */
public interface MetricParams {
    @NonNull
    Map<String, ?> toMap();
}
