package com.fyber.fairbid

/**
 * Callback handed on by CachedAdLoadAction.
 */
interface EventCallback
