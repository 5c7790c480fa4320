package com.fyber.fairbid;

/**
 * The record of past impressions that capping rules are checked against.
 */
public interface CappingContext {
    /**
     * The impressions recorded since the given time (in seconds) whose column ("placement_id",
     * "ad_unit_id" or "network_id") holds the given id.
     */
    int countImpressions(String idColumn, int id, long sinceSeconds);
}
