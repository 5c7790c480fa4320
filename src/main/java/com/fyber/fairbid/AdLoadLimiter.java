/*
 * Holds one slot id string in an atomic reference that can be read and swapped as a single step.
 */
package com.fyber.fairbid;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public final class AdLoadLimiter {
    @NotNull
    public final AtomicReference<String> currentSlotId = new AtomicReference<>();
}
