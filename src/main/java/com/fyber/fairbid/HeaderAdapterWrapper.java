/*
 * Header/footer list adapter that reports one view type more than the adapter it wraps.
 */
package com.fyber.fairbid;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class HeaderAdapterWrapper extends HeaderViewListAdapter {

    public HeaderAdapterWrapper(
            ArrayList<ListView.FixedViewInfo> headerViewInfos,
            ArrayList<ListView.FixedViewInfo> footerViewInfos,
            ListAdapter adapter) {
        super(headerViewInfos, footerViewInfos, adapter);
    }

    @Override
    public int getViewTypeCount() {
        // Starts at one extra type; for example, a wrapped adapter with 3 view types gives 4, and
        // no wrapped adapter gives 1.
        int typeCount = 1;
        if (getWrappedAdapter() != null) {
            typeCount += getWrappedAdapter().getViewTypeCount();
        }
        return typeCount;
    }
}
