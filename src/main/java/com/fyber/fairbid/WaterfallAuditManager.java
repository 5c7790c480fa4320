/*
 * Records per-slot audit outcomes in a nested ResultTracker, whose two concurrent maps are keyed
 * by slot index, and holds the audit the slots are currently filled for. The onAudit methods only
 * write debug log lines, so a slot's state changes only through markFilled or markUnfilled.
 */
package com.fyber.fairbid;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks whether each audit slot, by index, ended filled or unfilled.
 */
public class WaterfallAuditManager {

    public final ResultTracker resultTracker = new ResultTracker();
    /**
     * The audit the slots are currently filled for.
     */
    public volatile WaterfallAuditResult currentAudit;

    /**
     * Only logs; resultTracker is not touched here.
     */
    public void onAuditFilled(int index) {
        Logger.debug("WaterfallAuditManager - audit slot " + index + " filled");
    }

    public void onAuditUnfilled(int index) {
        Logger.debug("WaterfallAuditManager - audit slot " + index + " unfilled");
    }

    /**
     * The filled or unfilled state of each slot, and the audit a slot was left unfilled for.
     */
    public static class ResultTracker {
        public final Map<Integer, Boolean> filledSlots = new ConcurrentHashMap<>();
        public final Map<Integer, WaterfallAuditResult> unfilledAudits = new ConcurrentHashMap<>();

        /**
         * Sets the slot to true and clears any audit stored for it.
         */
        public void markFilled(int index) {
            filledSlots.put(index, true);
            // Because a fill removes the stored audit, unfilledAudits only holds slots whose
            // latest state is unfilled.
            unfilledAudits.remove(index);
        }

        public void markUnfilled(WaterfallAuditResult audit, int index) {
            filledSlots.put(index, false);
            // A null audit still records the slot as false, but keeps any audit stored earlier for
            // that index.
            if (audit != null) {
                unfilledAudits.put(index, audit);
            }
        }
    }
}
