/*
 * Reports in-app purchases, ad revenue and service errors as Adjust events, and also as Firebase
 * Analytics events when consent is "yes". Event tokens, revenue ratios, AB-test JSON and
 * lifetime-revenue thresholds are all read from the "HwSDK" SharedPreferences, so whatever writes
 * those keys decides which events fire. Most tracking methods log a warning and return early when
 * their token is empty. Revenue reports grow a query-string "unionSub" with version and abTest
 * fields, then attach it as one callback parameter. Ad revenue flows trackMaxAdRevenue →
 * addTotalRevenue → trackAdLifetimeRevenue, and the Firebase methods need
 * setAnalyticsConsent("yes") first, because that call creates the FirebaseAnalytics instance.
 */
package ads.reward;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdValue;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HwAdsTracker {

    /**
     * May be null; then preferences stays null, every getPref* returns its default, getVersionName
     * returns "" and getVersionCode returns 0.
     */
    public Context context;

    /**
     * Null when the context was null or opening failed; every pref helper checks for null instead
     * of throwing.
     */
    public SharedPreferences preferences;

    /**
     * Created lazily by setAnalyticsConsent; the Firebase methods do nothing while it is null.
     */
    public FirebaseAnalytics firebaseAnalytics;

    public String appKey;

    /**
     * The Firebase methods compare with equals, so consent must be stored as lowercase "yes" for
     * them to log.
     */
    public String analyticsConsent = "no";

    public HwAdsTracker(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
        if (context != null) {
            try {
                // Mode 0 is Context.MODE_PRIVATE; a failure here is logged and leaves preferences
                // null.
                this.preferences = context.getSharedPreferences("HwSDK", 0);
            } catch (Exception e) {
                Log.e("HwAdsMain", "初始化SharedPreferences失败: " + e.getMessage());
            }
        }
    }

    /**
     * Returns "" when the lookup throws, for example with a null context.
     */
    public static String getAndroidId(Context ctx) {
        try {
            String ANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return ANDROID_ID;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends unionSub plus "&abTest=..." under callback key "HwNoVerfy" on the hwImportantToken
     * event; nothing is sent without that token. Example: unionSub "a=1" with AB value "t1-v2"
     * gives "a=1&abTest=t1-v2".
     */
    public void trackLtvNoVerify(final String unionSub) {
        try {
            String hwImportantToken = this.getPrefString("hwImportantToken", "");
            if (hwImportantToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }
            //添加abTest参数
            String abTest = "";
            String abTestState = this.getPrefString("abTestState", "yes");
            String abTestParams = this.getPrefString("abTestParams", "");
            // AB values are built only when abTestState is "yes" in any case (default "yes") and
            // abTestParams is non-empty; otherwise abTest is empty but the key is still appended.
            if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
                abTest = buildAbTestParams();
            }
            String unionSubNew = unionSub + "&abTest=" + abTest;
            Log.i("HwAdsMain", "HwAdjustPurchaseLTVNoVerify: " + unionSubNew);
            AdjustEvent adjustEventInNo = new AdjustEvent(hwImportantToken);
            adjustEventInNo.addCallbackParameter("HwNoVerfy", unionSubNew);
            Adjust.trackEvent(adjustEventInNo);
        } catch (Exception e) {
            Log.e("HwAdsMain", "内购LTV无验证统计失败: " + e.getMessage());
        }
    }

    public void trackServiceError(final String error, final String errorId, final String uuid) {
        try {
            String erhwServiceErrorTokenrorId = this.getPrefString("hwServiceErrorToken", "");
            if (erhwServiceErrorTokenrorId.isEmpty()) {
                Log.w("HwAdsMain", "hwServiceErrorToken为空");
                return;
            }

            AdjustEvent adjustEventInNo = new AdjustEvent(erhwServiceErrorTokenrorId);
            // Example: error "timeout" with errorId "" gives "9.8.32_timeout_errorCode"; a null
            // error or errorId throws, and the outer catch logs it.
            String serviceErrorMessage = !error.isEmpty() ? "9.8.32_" + error : "9.8.32_error";
            serviceErrorMessage = !errorId.isEmpty() ? serviceErrorMessage + "_" + errorId : serviceErrorMessage + "_errorCode";
            adjustEventInNo.addCallbackParameter("serviceErrorMessage", serviceErrorMessage);
            adjustEventInNo.addCallbackParameter("serviceErrorType", uuid);
            Adjust.trackEvent(adjustEventInNo);
        } catch (Exception e) {
            Log.e("HwAdsMain", "服务错误统计失败: " + e.getMessage());
        }
    }

    /**
     * Sends unionSub with an added money field on the hwImportantToken event. Unparseable prices
     * count as 0, and a non-numeric stored ratio throws at parse time, so the outer catch logs it
     * and no event is sent.
     */
    public void trackPurchaseLtv(String subscribePrice, final String unionSub, final int purchaseType) {
        try {
            String hwImportantToken = this.getPrefString("hwImportantToken", "");
            if (hwImportantToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }
            double subscribePriceValue = 0.0;
            try {
                subscribePriceValue = Double.parseDouble(subscribePrice);
            } catch (NumberFormatException e) {
                Log.e("HwAdsMain", "金额格式错误: " + subscribePrice);
                subscribePriceValue = 0.0;
            }
            double purchaseRatio = Double.parseDouble(this.getPrefString("purchaseRatio", "0.8"));
            double _purchaseSubscribeRatio = purchaseRatio;
            // purchaseType 1 uses purchaseSubscribeRatio, any other type keeps purchaseRatio; both
            // default to 0.8.
            if (purchaseType == 1) {
                _purchaseSubscribeRatio = Double.parseDouble(this.getPrefString("purchaseSubscribeRatio", "0.8"));
            }
            purchaseRatio = _purchaseSubscribeRatio;
            // Example: price "9.99" with ratio 0.8 gives money of about 7.992, written with Java's
            // double-to-string form.
            String unionSubNew = unionSub + "&money=" + (subscribePriceValue * purchaseRatio);
            //添加abTest参数
            String abTest = "";
            String abTestState = this.getPrefString("abTestState", "yes");
            String abTestParams = this.getPrefString("abTestParams", "");
            if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
                abTest = buildAbTestParams();
            }
            unionSubNew = unionSubNew + "&abTest=" + abTest;
            AdjustEvent adjustEventInYes = new AdjustEvent(hwImportantToken);
            adjustEventInYes.addCallbackParameter("HwLTVPurchaseVerfy", unionSubNew);
            Adjust.trackEvent(adjustEventInYes);
        } catch (Exception e) {
            Log.e("HwAdsMain", "LTV内购统计失败: " + e.getMessage());
        }
    }

    /**
     * createID, six random characters, tells apart events that share a millisecond timestamp.
     * Revenue is fixed to six decimals, and sendLtvRevenue adds the version and AB fields and
     * needs hwImportantToken.
     */
    public void trackAdRevenue(String adPlatform, String adType, String adSource, double adRevenue, String adUnitId) {
        try {
            long currentTime = System.currentTimeMillis();
            String createId = this.randomString(6);
            String params = "adPlatform=" + adPlatform + "&adtype=" + adType +
                    "&adSource=" + adSource + "&adRevenue=" + this.formatRevenue(adRevenue) +
                    "&currentTime=" + currentTime + "&createID=" + createId + "&adUnitId=" + adUnitId;
            this.sendLtvRevenue(params);
        } catch (Exception e) {
            Log.e("HwAdsMain", "广告收入统计失败: " + e.getMessage());
        }
    }

    /**
     * Unlike the other senders it does not check hwAdRecordToken for empty and has no try/catch,
     * so exceptions from the preference, version or Adjust calls reach the caller; it also adds
     * the device ANDROID_ID.
     */
    public void postAdRecord(String unionSub) {
        Log.i("HwAdsMain", "postAdjustAdRecordEvent: " + unionSub);
        //添加abTest参数
        String abTest = "";
        String abTestState = this.getPrefString("abTestState", "yes");
        String abTestParams = this.getPrefString("abTestParams", "");
        if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
            abTest = buildAbTestParams();
        }

        // 获取androidId参数
        String android_id = getAndroidId(context);

        // sdkversion参数
        String sdkVersion = "9.8.32";
        // appversioncode
        int appVersionCode = getVersionCode();
        // appversionName
        String appVersionName = getVersionName();

        String unionSubNew = unionSub + "&sdkVersion=" + sdkVersion + "&appVersionCode=" + appVersionCode + "&appVersionName=" + appVersionName + "&abTest=" + abTest + "&androidId=" + android_id;
        String adRecordToken = this.getPrefString("hwAdRecordToken", "");
        AdjustEvent adjustEvent = new AdjustEvent(adRecordToken);
        adjustEvent.addCallbackParameter("HwAdRecord", unionSubNew);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Runs only while isAdjustPurchase is "1" (the default) and hwPurchaseToken is set. The
     * callback parameter keeps the raw price string, while the Adjust revenue is the scaled value.
     */
    public void trackPurchase(String price, String currencyUnit, int purchaseType) {
        try {
            if ("1".equals(this.getPrefString("isAdjustPurchase", "1"))) {
                String hwPurchaseToken = this.getPrefString("hwPurchaseToken", "");
                if (!hwPurchaseToken.isEmpty()) {
                    double purchasePrice = 0.0;
                    try {
                        purchasePrice = Double.parseDouble(price);
                    } catch (NumberFormatException e) {
                        Log.e("HwAdsMain", "金额格式错误: " + price);
                        purchasePrice = 0.0;
                    }
                    double purchaseRatio = Double.parseDouble(this.getPrefString("purchaseRatio", "0.8"));
                    double _purchaseSubscribeRatio = purchaseRatio;
                    if (purchaseType == 1) {
                        _purchaseSubscribeRatio = Double.parseDouble(this.getPrefString("purchaseSubscribeRatio", "0.8"));
                    }
                    purchaseRatio = _purchaseSubscribeRatio;

                    // 常规金额统计
                    double purchaseLTVBack = Double.parseDouble(this.getPrefString("purchaseLTVBack", "1"));
                    // Example: price 4.99, type 1, purchaseSubscribeRatio 0.5 and purchaseLTVBack
                    // 2 give revenue 4.99.
                    double purchaseLTVBackPrice = purchasePrice * purchaseRatio * purchaseLTVBack;

                    AdjustEvent purchaseAdjustEvent = new AdjustEvent(hwPurchaseToken);
                    purchaseAdjustEvent.addCallbackParameter("HWPurchase", price);
                    purchaseAdjustEvent.setRevenue(purchaseLTVBackPrice, currencyUnit);
                    addFacebookParams(purchaseAdjustEvent);
                    Adjust.trackEvent(purchaseAdjustEvent);
                } else {
                    Log.w("HwAdsMain", "hwPurchaseToken为空");
                }
            } else {
                Log.i("HwAdsMain", "Adjust内购统计已关闭");
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "内购统计失败: " + e.getMessage());
        }
    }

    public final void addFacebookParams(AdjustEvent adjustEvent) {
        try {
            // 添加Facebook相关参数
            String fbEmail = this.getPrefString("fbEmail", "");
            // Values of length 0 or 1 are skipped, as for fb_login_id below.
            if (fbEmail.length() > 1) {
                adjustEvent.addPartnerParameter("em", fbEmail);
            }

            // 添加Facebook 功能参数 fb_login_id
            String fbLoginId = this.getPrefString("fb_login_id", "");
            if (fbLoginId.length() > 1) {
                adjustEvent.addPartnerParameter("fb_login_id", fbLoginId);
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "添加Facebook参数失败: " + e.getMessage());
        }
    }

    /**
     * Draws from 36 lowercase letters and digits; length 0 gives "".
     */
    public final String randomString(int length) {
        try {
            String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
            Random random = new Random();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            return sb.toString();
        } catch (Exception e) {
            return "random";
        }
    }

    public final String formatRevenue(double revenue) {
        try {
            // new BigDecimal(double) keeps the exact binary value before rounding half-up to six
            // places. toPlainString avoids exponent form, so 1.5 gives "1.500000". NaN or infinity
            // make the constructor throw, and String.valueOf is returned instead.
            BigDecimal bigDecimal = new BigDecimal(revenue);
            bigDecimal = bigDecimal.setScale(6, BigDecimal.ROUND_HALF_UP);
            return bigDecimal.toPlainString();
        } catch (Exception e) {
            return String.valueOf(revenue);
        }
    }

    /**
     * The running total is kept as a float, so it holds only about seven significant digits.
     */
    public final void addTotalRevenue(double revenue) {
        try {
            double oldTotal = this.getPrefFloat("totalRevenue", 0);
            double newTotal = oldTotal + revenue;
            this.savePrefFloat("totalRevenue", (float) newTotal);
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加总收入失败: " + e.getMessage());
        }
    }

    public final double getTotalRevenue() {
        try {
            return this.getPrefFloat("totalRevenue", 0);
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取总收入失败: " + e.getMessage());
            return 0;
        }
    }

    /**
     * ads_ltv is a JSON object that maps a revenue threshold key to an Adjust event token. Each
     * threshold the total has reached, and that is not yet in the saved ad_LifetimeRevenue array,
     * fires once and is recorded. Example: {"0.1":"tokA","0.5":"tokB"} with total 0.3 and saved []
     * fires tokA and saves [0.1]. Totals below 0.01 do nothing.
     */
    public final void trackAdLifetimeRevenue(double currentTotalRevenue) {
        try {
            String ads_ltv = this.getPrefString("ads_ltv", "");
            if (currentTotalRevenue >= 0.01 && !ads_ltv.isEmpty()) {
                String ad_LifetimeRevenue = this.getPrefString("ad_LifetimeRevenue", "[]");
                JSONArray jsonArray = new JSONArray(ad_LifetimeRevenue != null ? ad_LifetimeRevenue : "[]");
                JSONObject adsLtvArray = new JSONObject(ads_ltv);

                Iterator<String> iterator = adsLtvArray.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = adsLtvArray.getString(key);
                    // A non-numeric key throws and aborts the loop before the save below, so
                    // events already sent in this call are not recorded and will fire again next
                    // time.
                    double numKey = Double.parseDouble(key);
                    if (currentTotalRevenue >= numKey && !this.containsRevenue(jsonArray, numKey)) {
                        jsonArray.put(numKey);
                        this.sendAdjustEvent(value);
                    }
                }
                String updatedRevenue = jsonArray.toString();
                this.savePrefString("ad_LifetimeRevenue", updatedRevenue);
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加广告LTV失败: " + e.getMessage());
        }
    }

    /**
     * Uses exact double equality; entries that cannot be read as numbers are skipped.
     */
    public final boolean containsRevenue(JSONArray jsonArray, double value) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (jsonArray.getDouble(i) == value) {
                    return true;
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }

    public final void sendAdjustEvent(String accumulateLtvValue) {
        try {
            Log.i("HwAdsMain", "finalSendAdjustEvent=" + accumulateLtvValue);
            // The stored string from ads_ltv is used directly as the event token.
            AdjustEvent adjustEvent = new AdjustEvent(accumulateLtvValue);
            Adjust.trackEvent(adjustEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "发送Adjust事件失败: " + e.getMessage());
        }
    }

    /**
     * Stores consent as given and, on "yes" in any case with a context, creates the Firebase
     * instance once. Setting a different value later keeps the instance, but the Firebase methods
     * check consent again on every call.
     */
    public void setAnalyticsConsent(String consent) {
        this.analyticsConsent = consent;
        if ("yes".equalsIgnoreCase(consent)) {
            if (this.context != null && this.firebaseAnalytics == null) {
                try {
                    this.firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
                } catch (Exception e) {
                    Log.e("HwAdsMain", "初始化Firebase失败: " + e.getMessage());
                }
            }
        }
    }

    public void trackMaxAdRevenue(MaxAd ad) {
        try {
            double revenue = ad.getRevenue();
            // The total is updated before the threshold check, so this impression counts toward
            // any threshold it crosses.
            this.addTotalRevenue(revenue);
            double totalRevenue = this.getTotalRevenue();

            this.trackAdLifetimeRevenue(totalRevenue);
            // LTV 统计
            Double ltvBack = Double.parseDouble(this.getPrefString("adLTVBack", "1"));
            // Adjust receives revenue × adLTVBack in USD; for example, 0.002 with adLTVBack 1.5
            // reports 0.003.
            double ltvBackPrice = revenue * ltvBack;
            String eventAdRevenue = "applovin_max_sdk";
            AdjustAdRevenue ar = new AdjustAdRevenue(eventAdRevenue);
            ar.setRevenue(ltvBackPrice, "USD");
            ar.setAdRevenueNetwork(ad.getNetworkName());
            ar.setAdRevenueUnit(ad.getAdUnitId());
            // A null or empty placement is reported as "Banner".
            if (ad.getPlacement() != null && !ad.getPlacement().isEmpty())
                ar.setAdRevenuePlacement(ad.getPlacement());
            else
                ar.setAdRevenuePlacement("Banner");

            Adjust.trackAdRevenue(ar);

        } catch (Exception e) {
            Log.e("HwAdsMain", "处理Max广告收入失败: " + e.getMessage());
        }
    }

    public void trackFirebaseAdImpression(MaxAd ad) {
        if ("yes".equals(this.analyticsConsent) && this.firebaseAnalytics != null) {
            try {

                double revenue = ad.getRevenue();

                Bundle params = new Bundle();
                params.putDouble("value", revenue);
                params.putString("currency", "USD");
                params.putString("adNetwork", ad.getNetworkName());
                params.putString("adFormat", ad.getFormat().toString());

                // The same bundle is logged under two event names.
                this.firebaseAnalytics.logEvent("Ad_Impression_Revenue1", params);
                this.firebaseAnalytics.logEvent("ad_impression", params);
            } catch (Exception e) {
                Log.e("HwAdsMain", "Firebase广告事件失败: " + e.getMessage());
            }
        }
    }

    /**
     * An unparseable subscribePrice is logged as price 0.
     */
    public void trackFirebasePurchase(String sku, String dollar, String subscribePrice, String currency, String type) {
        if ("yes".equals(this.analyticsConsent) && this.firebaseAnalytics != null) {
            try {
                double price = 0.0;
                try {
                    price = Double.parseDouble(subscribePrice);
                } catch (NumberFormatException e) {
                    Log.e("HwAdsMain", "不是Double类型");
                    price = 0.0;
                }

                Bundle params = new Bundle();
                params.putString("item_id", sku);
                params.putString("item_name", dollar);
                params.putDouble("price", price);
                params.putString("currency", currency);
                params.putString("item_category", type);

                this.firebaseAnalytics.logEvent("purchase", params);
            } catch (Exception e) {
                Log.e("HwAdsMain", "Firebase内购事件失败: " + e.getMessage());
            }
        }
    }

    public void trackAdValueImpression(AdValue adValue, String adNetworkName) {
        if ("yes".equals(this.analyticsConsent) && this.firebaseAnalytics != null) {
            Bundle params = new Bundle();
            // Micros to units, so 12500 becomes 0.0125. Unlike the two methods above, this one has
            // no try/catch.
            params.putDouble("value", adValue.getValueMicros() / 1000000.0);
            params.putString("currency", "USD");
            params.putString("precisionType", "" + adValue.getPrecisionType());
            params.putString("adNetwork", adNetworkName);
            this.firebaseAnalytics.logEvent("Ad_Impression_Revenue1", params);
            this.firebaseAnalytics.logEvent("ad_impression", params);
        }
    }

    /**
     * Returns the default when preferences is null or the read throws, for example when the key
     * holds another type.
     */
    public final String getPrefString(String key, String defaultValue) {
        try {
            if (this.preferences != null) {
                return this.preferences.getString(key, defaultValue);
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取配置失败: " + key + ", " + e.getMessage());
        }
        return defaultValue;
    }

    public final float getPrefFloat(String key, float defaultValue) {
        try {
            if (this.preferences != null) {
                return this.preferences.getFloat(key, defaultValue);
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取配置失败: " + key + ", " + e.getMessage());
        }
        return defaultValue;
    }

    public final void savePrefString(String key, String value) {
        try {
            if (this.preferences != null) {
                // apply() writes to disk asynchronously; the in-memory value is visible to the
                // next read at once.
                this.preferences.edit().putString(key, value).apply();
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "保存配置失败: " + key + ", " + e.getMessage());
        }
    }

    public final void savePrefFloat(String key, float value) {
        try {
            if (this.preferences != null) {
                this.preferences.edit().putFloat(key, value).apply();
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "保存配置失败: " + key + ", " + e.getMessage());
        }
    }

    public final String getVersionName() {
        try {
            if (context != null) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionName;
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取版本名称失败: " + e.getMessage());
        }
        return "";
    }

    /**
     * Returns 0 when the context is null or the package lookup fails.
     */
    public final int getVersionCode() {
        try {
            if (context != null) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionCode;
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取版本号失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * An adid longer than 5 characters becomes the AppLovin user identifier before the token
     * check, so it is set even when no event is sent.
     */
    public final void sendLtvRevenue(String unionSub) {
        try {
            String adid = this.getPrefString("adid", "");
            if (adid != null && adid.length() > 5) {
                Log.i("HwAdsMain", "HwAdjustLTVRevenueEvent: " + adid);
                AppLovinSdk.getInstance(this.context).getSettings().setUserIdentifier(adid);
            }
            String hwImportantToken = this.getPrefString("hwImportantToken", "");
            if (hwImportantToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }
            //添加abTest参数

            String abTest = "";
            String abTestState = this.getPrefString("abTestState", "yes");
            String abTestParams = this.getPrefString("abTestParams", "");
            if ("yes".equalsIgnoreCase(abTestState) && !abTestParams.isEmpty()) {
                abTest = buildAbTestParams();
            }

            // sdkversion参数
            String sdkVersion = "9.8.32";
            // 热升版本参数
            String hotfixVersion = this.getPrefString("hotfix_version", "");
            // appversioncode
            int appVersionCode = getVersionCode();
            // appversionName
            String appVersionName = getVersionName();
            if (hotfixVersion != null && !hotfixVersion.isEmpty()) {
                // the hotfix version is appended to the app version name
                appVersionName = appVersionName + "." + hotfixVersion;
            }
            String unionSubNew = unionSub + "&sdkVersion=" + sdkVersion + "&appVersionCode=" + appVersionCode + "&appVersionName=" + appVersionName + "&abTest=" + abTest;
            AdjustEvent adjustEvent = new AdjustEvent(hwImportantToken);
            adjustEvent.addCallbackParameter("HwV1LTVRevenue", unionSubNew);
            Adjust.trackEvent(adjustEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "Adjust LTV收入事件失败: " + e.getMessage());
        }
    }

    /**
     * Example: [{"test_id":"t1","variant_code":"a"},{"test_id":"t2","variant_code":"b"}] gives
     * "t1-a,t2-b"; the trailing comma is removed. Any malformed entry makes the whole result "".
     */
    public final String buildAbTestParams() {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            String abTestParams = this.getPrefString("abTestParams", "");
            if (!abTestParams.isEmpty()) {
                JSONArray jsonArray = new JSONArray(abTestParams);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String testId = jsonObject.getString("test_id");
                    String variantCode = jsonObject.getString("variant_code");
                    stringBuilder.append(testId).append("-").append(variantCode).append(",");
                }
                if (stringBuilder.length() > 0) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取AB测试值失败: " + e.getMessage());
            return "";
        }
    }
}
