// Stand-in for the HW ads SDK (an ad and analytics service, not rebuilt here). It keeps what it is
// given and logs each call under the tag "HwAdsSDK", as the SDK would send it on. There is no ad
// backend: no AB-test value is assigned and the privacy button is off unless a test sets them, and
// rewarded videos play only when a test drives the kept listener.
package com.hw.hwadssdk;

import android.content.Context;
import android.util.Log;

public class HwAdsInterface {

    private static final String TAG = "HwAdsSDK";
    private static HwAdsRewardVideoListener rewardedVideoListener;
    private static String abTestValue;
    private static boolean privacySettingsButtonEnabled;

    public static void initSDK(Context context, String gbID, String appToken, String packageName,
                               String isFireBaseOK, String isABTestOpen) {
        Log.i(TAG, "initSDK gbID=" + gbID + ", appToken=" + appToken + ", packageName=" + packageName
                + ", isFireBaseOK=" + isFireBaseOK + ", isABTestOpen=" + isABTestOpen);
    }

    public static void hwAdjustAddTa_distinct_id(String distinctID, String accountID) {
        Log.i(TAG, "hwAdjustAddTa_distinct_id distinctID=" + distinctID + ", accountID=" + accountID);
    }

    public static void setHwAdsRewardedVideoListener(HwAdsRewardVideoListener listener) {
        rewardedVideoListener = listener;
        Log.i(TAG, "setHwAdsRewardedVideoListener");
    }

    /** The listener the app gave, through which a test plays a rewarded video. */
    public static HwAdsRewardVideoListener getHwAdsRewardedVideoListener() {
        return rewardedVideoListener;
    }

    public static boolean isPrivacySettingsButtonEnabled() {
        return privacySettingsButtonEnabled;
    }

    /** Test hook: whether the consent backend asks for the privacy button. */
    public static void setPrivacySettingsButtonEnabled(boolean enabled) {
        privacySettingsButtonEnabled = enabled;
    }

    public static void presentCMPForm() {
        Log.i(TAG, "presentCMPForm consent form shown");
    }

    public static String HwABTestValue() {
        return abTestValue;
    }

    /** Test hook: the AB-test value the backend assigned, or null for none. */
    public static void setHwABTestValue(String value) {
        abTestValue = value;
    }

    public static void HwAnalyticsUserNew(String value, String value2, String value3, String value4) {
        Log.i(TAG, "HwAnalyticsUserNew " + value + ", " + value2 + ", " + value3 + ", " + value4);
    }

    public static void HwAnalyticsPurchaseSecondVerify(String name, String price, String currency, String token,
                                                       String productID, int type, String signature, String extra) {
        Log.i(TAG, "HwAnalyticsPurchaseSecondVerify name=" + name + ", price=" + price + ", currency=" + currency
                + ", token=" + token + ", productID=" + productID + ", type=" + type + ", signature=" + signature
                + ", extra=" + extra);
    }

    public static void HwAnalyticsUserFBValue(String fbEmail, String fbLoginID) {
        Log.i(TAG, "HwAnalyticsUserFBValue fbEmail=" + fbEmail + ", fbLoginID=" + fbLoginID);
    }

    public static void HwAnalyticsUserABTestState(String state) {
        Log.i(TAG, "HwAnalyticsUserABTestState state=" + state);
    }

    public static void HwAdjustTrackWithFBValue(String token, String fbEmail, String fbLoginID) {
        Log.i(TAG, "HwAdjustTrackWithFBValue token=" + token + ", fbEmail=" + fbEmail + ", fbLoginID=" + fbLoginID);
    }
}
