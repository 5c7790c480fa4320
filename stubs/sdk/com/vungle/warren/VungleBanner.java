// Stand-in for the Vungle SDK banner view: a plain 320x50 dp coloured view.
package com.vungle.warren;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class VungleBanner extends FrameLayout {

    VungleBanner(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (320 * density));
        setMinimumHeight((int) (50 * density));
        setBackgroundColor(Color.LTGRAY);
    }

    public void destroyAd() {
        removeAllViews();
    }
}
