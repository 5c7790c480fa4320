// Stand-in for the InMobi SDK: the listener that InMobiSdk.init answers.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
