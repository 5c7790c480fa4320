/*
 * Reports one waterfall audit entry, identified by index, back to its WaterfallAuditManager,
 * marking it filled or unfilled; a non-null result must be a WaterfallAuditResult or the cast
 * fails.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.concurrent.Future;

public class WaterfallAuditCallback extends AdapterInitializer.Callback {
    public final WaterfallAuditManager manager;
    public final int index;

    public WaterfallAuditCallback(WaterfallAuditManager manager, Future<WaterfallAuditResult> listener, int index) {
        super(listener);
        this.manager = manager;
        this.index = index;
    }

    @Override
    public void onResult(Object result, Exception error) {
        // The order differs by branch: unfilled notifies the manager before marking the tracker
        // with currentAudit, while filled marks first. E.g. a null result at index 2 calls
        // onAuditUnfilled(2), then markUnfilled(currentAudit, 2).
        if (result == null || !((WaterfallAuditResult) result).isFilled()) {
            manager.onAuditUnfilled(index);
            manager.resultTracker.markUnfilled(manager.currentAudit, index);
        } else {
            manager.resultTracker.markFilled(index);
            manager.onAuditFilled(index);
        }
    }
}
