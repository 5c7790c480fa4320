/*
 * Wraps the user_sessions JSON section, leaving the reading of its values to NestedConfiguration.
 */
package com.fyber.fairbid;

import org.json.JSONObject;

/**
 * The "user_sessions" section of the SDK configuration ("background_timeout", "max_num_sessions").
 */
public class UserSessionsConfig extends NestedConfiguration {
    public UserSessionsConfig(JSONObject json) {
        super(json);
    }
}
