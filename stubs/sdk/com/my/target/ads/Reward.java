// Stand-in for the myTarget SDK: the reward a rewarded ad grants.
package com.my.target.ads;

public class Reward {
    public final String type;

    public Reward(String type) {
        this.type = type;
    }
}
