// Stand-in for the Google Mobile Ads reward handed to the reward listener.
package com.google.android.gms.ads.rewarded;

/**
 * Has no type or amount, unlike the real reward item.
 */
public class RewardItem {

    RewardItem() {
    }
}
