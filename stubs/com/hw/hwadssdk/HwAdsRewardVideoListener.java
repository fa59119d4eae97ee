// Stand-in for the HW ads SDK's rewarded video listener (an ad service, not rebuilt here).
package com.hw.hwadssdk;

public interface HwAdsRewardVideoListener {

    void onRewardedVideoStarted();

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();

    void onRewardedVideoLoadSuccess();

    void onRewardedVideoLoadFailure();

    void onRewardedVideoPlaybackError();

    void onRewardedVideoClicked();
}
