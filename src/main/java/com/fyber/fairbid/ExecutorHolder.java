/*
 * Holds one ExecutorService, fixed at construction, in a public final field.
 */
package com.fyber.fairbid;

import java.util.concurrent.ExecutorService;

public class ExecutorHolder {

    public final ExecutorService executor;

    public ExecutorHolder(ExecutorService executor) {
        this.executor = executor;
    }
}
