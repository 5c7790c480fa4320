// Stand-in for the Ogury SDK: callbacks of an opt-in (rewarded) video ad.
package com.ogury.ed;

public interface OguryOptinVideoAdListener extends OguryAdListener {
    void onAdRewarded(OguryReward reward);
}
