package com.fyber.fairbid

/**
 * The rules the host device must meet for the SDK to start.
 */
class SdkConfig(val minSdkVersion: Int)
