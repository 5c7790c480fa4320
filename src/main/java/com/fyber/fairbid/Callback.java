/*
 * A single action with no arguments and no result, invoked through execute.
 */
package com.fyber.fairbid;

public interface Callback {
    void execute();
}
