package com.fyber.fairbid;

/**
 * The "events" part of the SDK configuration: "enabled" and one "&lt;event id&gt;" = false entry for
 * each disabled event.
 */
public class RemoteConfig extends ConfigStore {
}
