/*
 * Copies display_timeout and fill_cooldown_time from the JSON into its config section, skipping
 * both when the JSON is null.
 */
package com.fyber.fairbid;

import org.json.JSONObject;

public class DisplayTimeoutSettings extends ConfigSection {
	public DisplayTimeoutSettings(JSONObject json) {
		super(json);
		if (json != null) {
			putValue("display_timeout", json.opt("display_timeout"));
			putValue("fill_cooldown_time", json.opt("fill_cooldown_time"));
		}
	}
}
