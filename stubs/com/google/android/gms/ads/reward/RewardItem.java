// Stand-in for the Google Mobile Ads SDK: the reward handed to onRewarded, which nothing here ever grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
