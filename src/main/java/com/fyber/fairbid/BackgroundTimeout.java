/*
 * A NamedTimeout preset with the name "Background" and the value 5000.
 */
package com.fyber.fairbid;

public class BackgroundTimeout extends NamedTimeout {

    public BackgroundTimeout() {
        super("Background", 5000);
    }
}
