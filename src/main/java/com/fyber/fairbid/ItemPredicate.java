package com.fyber.fairbid;

public interface ItemPredicate {
    /**
     * Decides whether the item with this id is capped in the given capping context.
     */
    boolean matches(int id, CappingContext cappingContext);
}
