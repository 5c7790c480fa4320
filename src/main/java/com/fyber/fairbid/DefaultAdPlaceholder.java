/*
 * Shared single instance of a ConfigStore subclass adding nothing.
 */
package com.fyber.fairbid;

public class DefaultAdPlaceholder extends ConfigStore {

    public static final DefaultAdPlaceholder INSTANCE = new DefaultAdPlaceholder();

}
