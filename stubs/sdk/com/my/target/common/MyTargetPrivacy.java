// Stand-in for the myTarget SDK: the user consent setting.
package com.my.target.common;

public final class MyTargetPrivacy {
    public static void setUserConsent(boolean consent) {
    }
}
