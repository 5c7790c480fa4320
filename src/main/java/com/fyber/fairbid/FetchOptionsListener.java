package com.fyber.fairbid;

/**
 * The listener a fetch is built with (see FetchOptions.builder).
 */
public class FetchOptionsListener {
}
