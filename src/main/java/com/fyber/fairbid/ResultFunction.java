/*
 * One-method callback that receives a value and returns a result of type R.
 */
package com.fyber.fairbid;

/**
 * A callback fired with one value, returning a result (often Void).
 */
public interface ResultFunction<A, R> {
    R onFetch(A value);
}
