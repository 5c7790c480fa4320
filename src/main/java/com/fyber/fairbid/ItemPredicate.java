package com.fyber.fairbid;

public interface ItemPredicate {
    /**
     * Decides whether the tab item at this position matches.
     */
    boolean matches(int position, TabItem tabItem);
}
