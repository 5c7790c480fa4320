/*
 * Implemented per banner: reports size and refresh ability, exposes the real view, forwards size
 * changes to a listener, and tears the banner down.
 */
package com.fyber.fairbid.common.banner;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * The contract for one shown banner view.
 */
public interface BannerWrapper {

    boolean isUsingFullWidth();

    int getAdWidth();

    int getAdHeight();

    boolean canRefresh();

    View getRealBannerView();

    void setSizeChangeListener(@Nullable OnSizeChangeListener listener);

    boolean destroyBanner(boolean removeFromParent);

    /**
     * Receives the banner's new width and height.
     */
    interface OnSizeChangeListener {
        void onSizeChange(int width, int height);
    }
}
