// Stand-in for the AdColony SDK banner view: a plain coloured view of its ad size.
package com.adcolony.sdk;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {

    private final AdColonyAdSize adSize;

    AdColonyAdView(Context context, AdColonyAdSize adSize) {
        super(context);
        this.adSize = adSize;
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.width * density));
        setMinimumHeight((int) (adSize.height * density));
        setBackgroundColor(Color.LTGRAY);
    }

    public AdColonyAdSize getAdSize() {
        return adSize;
    }

    public void destroy() {
        removeAllViews();
    }
}
