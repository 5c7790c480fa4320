package com.fyber.fairbid

/**
 * Fetch options handed on by CachedAdLoadAction.
 */
class OguryFetchOptions
