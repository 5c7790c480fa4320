/*
 * Session state read by every analytics event.
 */
package com.fyber.fairbid;

/**
 * The SDK session shared by every analytics event. initTimestamp is the server's "init_timestamp"
 * from the start event reply, 0 until it arrives.
 */
public class SessionInfo {

    /**
     * Volatile, so a write from one thread is seen by readers on other threads without locking.
     */
    public volatile long initTimestamp;
}
