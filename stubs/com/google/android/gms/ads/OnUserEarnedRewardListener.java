// Stand-in for the Google Mobile Ads SDK (AdMob), which is not served here: only the members the tree calls; every load reports no fill.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
