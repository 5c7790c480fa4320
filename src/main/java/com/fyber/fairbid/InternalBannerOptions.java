/*
 * Carries the container that a banner view is to be added to.
 */
package com.fyber.fairbid;

import android.view.ViewGroup;

/**
 * Where a banner is to be placed.
 */
public class InternalBannerOptions {

    public ViewGroup container;
}
