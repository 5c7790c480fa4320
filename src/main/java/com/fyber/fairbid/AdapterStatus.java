/*
 * Immutable status record pairing a Level with display data: a string resource, a drawable
 * resource, a literal title and a dismissible flag, all fixed once by the constructor.
 */
package com.fyber.fairbid;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

public class AdapterStatus {

    public AdapterStatus(@StringRes int titleRes, @DrawableRes int iconRes, Level status, boolean dismissible, String title)
    {
        this.title = title;
        this.dismissible = dismissible;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.status = status;
    }

    public enum Level {
        ok, warning, failure
    }

    public final String title;
    public final boolean dismissible;
    public final int titleRes;
    public final int iconRes;
    public final Level status;
}
