/*
 * Manages a pool of AppLovin MAX rewarded video ads with one instance per ad unit: a fallback unit
 * (tier 0) plus the price tiers given to setTiers. Four concurrent maps keyed by ad unit ID hold
 * each instance, its loaded flag, its last known revenue and its retry count. loadRewardedAd fills
 * these maps, and the SDK listener callbacks it registers keep them current. Revenue from
 * displayed ads is scaled by 1000, kept as a two-entry history in SharedPreferences, and mapped to
 * a target tier. requestByValue and destroyNonFallbackAds load that tier and its neighbours while
 * ensureFallbackLoaded keeps the fallback unit requested. showAd shows the ready ad with the
 * highest recorded revenue, and the display and hide callbacks start the next round of requests.
 */
package ads.reward;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.hw.hwadssdk.HwAdsRewardVideoListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 激励视频广告管理器
 * 负责管理激励视频广告的加载、展示、回调等逻辑
 */
public class RewardAdManager {
    // 主类引用
    private HwAdsManager host;

    // 激励视频广告变量
    private final Map<String, MaxRewardedAd> adInstances = new ConcurrentHashMap<>();
    /**
     * Revenue in dollars per ad unit. It is set to 0.0 on creation, set again on load, and
     * overwritten by the revenue callback. pickBestReadyAd compares these values.
     */
    private final Map<String, Double> revenueByAd = new ConcurrentHashMap<>();
    /**
     * True only between a successful onAdLoaded and the next showAd, reload or load failure. Every
     * readiness check also requires MaxRewardedAd.isReady().
     */
    private final Map<String, Boolean> loadedByAd = new ConcurrentHashMap<>();
    /**
     * Consecutive load failures per ad unit. onAdLoaded resets it to 0, and it is removed once the
     * retry limit is exceeded.
     */
    private final Map<String, Integer> retryCounts = new ConcurrentHashMap<>();
    /**
     * Kept sorted by ascending tier number by setTiers. Lower numbers are the higher-priced tiers,
     * which is why lowestTier() returns the top-priced tier.
     */
    private List<PriceTier> tiers = new ArrayList<>();
    private String fallbackAdUnitId;
    /**
     * Tier number of the most recently displayed or hidden tiered ad; 0 means no tiered ad has
     * been recorded yet. onAdClosed uses it to decide whether the matching tier still needs an ad.
     */
    private int lastShownTier = 0;
    /**
     * While true, displays are treated as a first round: tier-level reporting is skipped and the
     * first fallback close or display failure switches to value-based requests.
     */
    private boolean firstFallback = true;
    private boolean autoLoadEnabled = false;
    /**
     * Checked by the entry points and by scheduled retries, so a purchase made while a retry is
     * pending cancels that retry when it fires.
     */
    private boolean adsRemoved = false;
    // 激励视频价值相关变量
    private List<Double> valueHistory = new ArrayList<>();
    /**
     * Copied from SharedPreferences after checkNewDay may have reset it. When false, an empty
     * latestAdValue falls back to the stored history average.
     */
    private boolean firstLaunchToday = true;
    private SharedPreferences prefs;
    // 最近记录的广告收入价值（美元，乘1000后的值）
    private double latestAdValue = 0.0;
    // 已点击广告记录
    private final Set<String> clickedAdIds = new HashSet<>();
    // 请求轮转计数
    private int rotationCount = 0;
    /**
     * Target tier from the last value-based request; 0 means none yet. A positive value overrides
     * the freshly mapped tier in computeTargetTier and is the reference for tier_level reporting.
     */
    private int targetTier = 0;
    // 用户状态标志
    private boolean lowValueUser = false;
    // 请求重入标志，防止并发请求
    private volatile boolean requestingNewAd = false;

    /**
     * 构造函数
     * @param host 主类引用
     * @param context 应用上下文
     * @param fallbackAdUnitId 兜底广告单元ID
     */
    public RewardAdManager(HwAdsManager host, Context context, String fallbackAdUnitId) {
        // The order below matters: history is loaded before checkNewDay so a new day can clear it,
        // and the first-launch flag is read only after checkNewDay has had a chance to set it back
        // to true.
        this.host = host;
        this.fallbackAdUnitId = fallbackAdUnitId;

        // 初始化SharedPreferences和请求轮转计数
        prefs = context.getSharedPreferences("HwAdvancedAdManager", Context.MODE_PRIVATE);
        // Restored across app launches and reset to 0 by checkNewDay on a new calendar day.
        rotationCount = prefs.getInt("request_rotation_count", 0);

        // 加载并检查用户价值历史
        loadValueHistory();

        // 检查是否新的一天
        boolean resetForNewDay = checkNewDay();

        // 判断是否首次启动应用（当天）
        firstLaunchToday = prefs.getBoolean("is_first_launch_today", true);

        // 只有在不是新的一天且有历史记录时才初始化低价值用户状态
        if (resetForNewDay || valueHistory.isEmpty()) {
            // 新的一天或无历史记录，初始化为正常用户
            lowValueUser = false;
            // A new day or an empty history always starts the user as normal value, whatever the
            // previous day's ads earned.
            Logger2.log("HwAdsMain", "初始化用户状态为正常用户 (新的一天: " + resetForNewDay +
                    ", 无历史记录: " + valueHistory.isEmpty() + ")");
        } else {
            // 根据历史价值初始化用户状态
            double averageValue = averageUserValue() / 1000.0;
            // History is stored in revenue×1000 units, so dividing by 1000 gives dollars again to
            // compare with the threshold. For example, history 10 and 20 averages 15, which
            // becomes 0.015 and is not low against the default 0.01.
            lowValueUser = isLowValue(averageValue);
            Logger2.log("HwAdsMain", "根据历史价值初始化用户状态: " +
                    (lowValueUser ? "低价值" : "正常") + ", 历史价值: " + averageValue);
        }

        // 更新首次启动标记
        if (firstLaunchToday) {
            // Writing false makes every later construction on the same day take the second-launch
            // path until checkNewDay sees a different date and writes true again.
            prefs.edit().putBoolean("is_first_launch_today", false).apply();
            Log.i("HwAdsMain", "当天首次启动应用");
        } else {
            Log.i("HwAdsMain", "当天二次启动应用");
        }

        // 首次请求标记 - 只有在没有历史记录或新的一天或首次启动时才为true
        firstFallback = valueHistory.isEmpty() || resetForNewDay || firstLaunchToday;


        // firstFallback is now true for an empty history, a new day or the day's first launch, so
        // startRequests will begin with the fallback unit only.
        Logger2.log("HwAdsMain", "初始化广告管理器 - 历史记录数: " + valueHistory.size() +
                ", 是否新的一天: " + resetForNewDay + ", 是否为首次请求: " + firstFallback);
    }

    /**
     * 记录用户价值到历史记录
     * 记录最近两次的广告收入，用于后续请求策略计算
     * @param value 广告收入价值（美元，已乘1000）
     */
    private void recordUserValue(double value) {
        // Zero or negative revenue never enters the history, so a failed estimate cannot pull the
        // average down.
        if (value <= 0) return;

        // 只保留最近两次记录
        if (valueHistory.size() >= 2) {
            // With at most two entries the average always covers the last one or two displays; the
            // oldest entry is dropped first.
            valueHistory.remove(0);
        }

        valueHistory.add(value);
        // Saving also stamps last_value_reset_date with the current time, so checkNewDay measures
        // the day from the last saved value, not from the last reset.
        saveValueHistory();

        Logger2.log("HwAdsMain", "添加用户价值记录: " + value + ", 最近两次均值: " + averageUserValue());
    }

    /**
     * 计算重试延迟时间
     * 使用指数退避策略，最长64秒
     * @param count 重试次数
     * @return 延迟毫秒数
     */
    private long computeRetryDelay(int count) {
        int retryCount = count;
        // Clamps the count to 1..10; the exponent cap of 6 below makes anything from 6 to 10 give
        // the same delay.
        if (retryCount <= 0) {
            retryCount = 1;
        } else if (retryCount > 10) {
            retryCount = 10;
        }

        try {
            // 指数退避：2^n 秒，指数上限为6（2^6=64）
            long exponent = Math.min(6, retryCount);
            // Examples: count 1 gives 2 s, 3 gives 8 s, and 6 or more gives 64 s (64000 ms).
            long delaySeconds = (long) Math.pow(2, exponent);

            return TimeUnit.SECONDS.toMillis(delaySeconds);
        } catch (Exception e) {
            Log.i("HwAdsMain", "计算重试延迟时发生异常，使用默认延迟", e);
            // Fixed 5-second delay, used only if the computation above throws.
            return TimeUnit.SECONDS.toMillis(5); // 默认5秒
        }
    }

    /**
     * 获取广告单元的重试次数
     * 从服务器配置读取，支持0-6次重试
     * @param adUnitId 广告单元ID
     * @return 重试次数
     */
    private int retryLimitFor(String adUnitId) {
        // The result always lies in 0..6; a missing ID, missing host or exception gives 6, and the
        // server value is clamped into that range.
        final int DEFAULT = 6;
        final int MIN = 0;
        final int MAX = 6;
        try {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                Logger2.log("HwAdsMain", "广告ID为空，使用默认重试次数: " + DEFAULT); return DEFAULT;
            }

            if (host == null) { Logger2.log("HwAdsMain", "hwAdsMain为null，使用默认重试次数: " + DEFAULT); return DEFAULT; }

            // Takes the per-unit value from the host, then clamps it. With a value of 0, the first
            // failure already exceeds the limit and goes straight to final failure handling.
            int serverRetryCount = host.getAdRetryCount(adUnitId);
            if (serverRetryCount < MIN) {
                Logger2.log("HwAdsMain", "服务端配置重试次数小于0，使用0: " + adUnitId); return MIN;
            }
            if (serverRetryCount > MAX) { Logger2.log("HwAdsMain", "服务端配置重试次数过大，限制为" + MAX + ": " + adUnitId); return MAX; }

            Logger2.log("HwAdsMain", "使用服务端配置重试次数: " + adUnitId + " -> " + serverRetryCount);
            return serverRetryCount;
        } catch (Exception e) {
            Log.i("HwAdsMain", "获取重试次数时发生异常，使用默认值: " + adUnitId, e);
            return DEFAULT;
        }
    }

    /**
     * 调度延迟重试
     * 使用Handler延迟执行重试操作
     * 添加安全检查，避免空指针和无效操作
     * @param adUnitId 广告单元ID
     * @param delayMs 延迟毫秒数
     */
    private void scheduleRetry(String adUnitId, long delayMs) {
        // Delays the reload of an existing instance. Its outcome comes back through the same
        // listener's onAdLoaded or onAdLoadFailed, which continues the retry count.
        try {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                Logger2.log("HwAdsMain", "重试调度: 广告ID为空");
                return;
            }

            // 延迟时间安全验证：负数使用1秒，最大5分钟
            if (delayMs < 0) {
                // Negative delays become 1 s and delays over 5 minutes become 300000 ms.
                delayMs = 1000L;
            } else if (delayMs > 300000L) {
                delayMs = 300000L;
            }

            // 使用Handler延迟执行重试
            Handler handler = new Handler();
            // A no-argument Handler binds to the calling thread's Looper. If that thread has none
            // the constructor throws, and the catch block below reloads at once instead of
            // waiting.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // State is checked again when the retry fires because the ad may have been
                    // destroyed, loaded by another path, or ads removed during the delay.
                    try {
                        // 检查用户是否已移除广告
                        if (adsRemoved) {
                            Logger2.log("HwAdsMain", "用户已购买去广告，取消重试: " + adUnitId);
                            return;
                        }

                        // 重新检查广告实例是否仍然存在
                        MaxRewardedAd ad = adInstances.get(adUnitId);
                        if (ad == null) {
                            Logger2.log("HwAdsMain", "广告实例不存在，取消重试: " + adUnitId);
                            return;
                        }

                        // 检查广告状态，如果已经加载成功则不需要重试
                        Boolean isLoaded = loadedByAd.get(adUnitId);
                        if (Boolean.TRUE.equals(isLoaded)) {
                            Logger2.log("HwAdsMain", "广告已加载成功，取消重试: " + adUnitId);
                            return;
                        }

                        Logger2.log("HwAdsMain", "执行延迟重试: " + adUnitId);
                        // Reuses the instance and its existing listeners, so the tier captured
                        // when the instance was created still applies.
                        ad.loadAd();
                    } catch (Exception e) {
                        Log.e("HwAdsMain", "执行延迟重试时发生异常: " + adUnitId, e);
                    }
                }
            }, delayMs);

        } catch (Exception e) {
            Log.e("HwAdsMain", "调度延迟重试时发生异常: " + adUnitId, e);
            // 发生异常时尝试立即重试
            try {
                // Fallback when scheduling itself failed: the load is attempted immediately,
                // without a delay.
                MaxRewardedAd ad = adInstances.get(adUnitId);
                if (ad != null) {
                    ad.loadAd();
                }
            } catch (Exception retryException) {
                Log.e("HwAdsMain", "立即重试也失败: " + adUnitId, retryException);
            }
        }
    }

    /**
     * 处理最大重试次数达到后的统一逻辑
     * 根据广告类型进行相应的错误处理
     * 添加安全检查，避免空指针异常
     * @param adUnitId 广告单元ID
     * @param error 错误信息
     */
    private void handleFinalFailure(String adUnitId, MaxError error) {
        // Runs once an ad unit's failures exceed its retry limit. After this nothing reloads the
        // unit until another request path calls loadRewardedAd or loadAd for it.
        try {
            // 如果是兜底广告，通知监听器失败
            if (adUnitId != null && adUnitId.equals(fallbackAdUnitId)) {
                Log.e("HwAdsMain", "兜底广告重试失败，通知监听器: " + adUnitId);
                if (host != null) {
                    // Only the fallback unit reports a load failure to the app listener; tiered
                    // units fail silently because the fallback is expected to cover them.
                    HwAdsRewardVideoListener listener = host.rewardVideoListener;
                    if (listener != null) {
                        listener.onRewardedVideoLoadFailure();
                    }
                }
            }
            
            // 清理重试计数
            if (adUnitId != null) {
                // Removing the count means a later failure on this unit starts counting again from
                // 1.
                retryCounts.remove(adUnitId);
            }
            
            Logger2.log("HwAdsMain", "广告加载最终失败处理完成: " + adUnitId);
            
        } catch (Exception e) {
            Log.e("HwAdsMain", "处理最大重试次数时发生异常: " + adUnitId, e);
        }
    }

    /**
     * 广告展示或关闭后的补充请求处理
     * 根据当前缓存状态决定是否重新映射层级、补充兜底广告或按价值请求
     * @param tier 广告层级
     * @param adUnitId 广告单元ID
     * @param showingAdUnitId 正在展示的广告单元ID，可为null
     */
    private void onAdClosed(int tier, String adUnitId, String showingAdUnitId) {
        // The flag stops onAdClosed from running again while a replenishment round is in progress,
        // for example when onAdHidden checks the cache during a round started from onAdDisplayed.
        if (requestingNewAd) {
            Logger2.log("HwAdsMain", "已在请求新广告中，跳过重复请求");
            return;
        }
        // Low-value users never get tiered requests here, only the fallback check, and the flag is
        // not set on this path.
        if (lowValueUser) {
            Logger2.log("HwAdsMain", "低价值用户，只处理兜底广告逻辑");
            ensureFallbackLoaded();
            return;
        }
        // Set only after both early returns and cleared in finally, so an exception in any branch
        // cannot leave later calls blocked.
        requestingNewAd = true;
        try {
            // 统计已就绪的广告，以及兜底广告和上次展示层级广告是否就绪
            int readyCount = 0;
            boolean fallbackReady = false;
            boolean targetTierReady = false;
            // An ad counts as ready only if the SDK reports isReady and the loaded flag is true.
            // Instances mid-show have their flag set to false by showAd, so they are not counted.
            for (Map.Entry<String, MaxRewardedAd> entry : adInstances.entrySet()) {
                String key = entry.getKey();
                MaxRewardedAd ad = entry.getValue();
                if (ad != null && ad.isReady() && Boolean.TRUE.equals(loadedByAd.get(key))) {
                    readyCount++;
                    if (key.equals(fallbackAdUnitId)) {
                        fallbackReady = true;
                    }
                    // targetTierReady is true when a ready ad belongs to the tier recorded in
                    // lastShownTier; without a recorded tier it stays false.
                    int shownTier = lastShownTier;
                    if (shownTier > 0) {
                        PriceTier priceTier = findTierByLevel(shownTier);
                        if (priceTier != null && key.equals(priceTier.getAdUnitId())) {
                            targetTierReady = true;
                        }
                    }
                }
            }
            Logger2.log("HwAdsMain", "广告关闭后检查 - 准备好的广告数: " + readyCount +
                    ", 兜底广告就绪: " + fallbackReady + ", 目标层级就绪: " + targetTierReady);

            // A tiered ad triggers a full reshuffle around the new target tier. A fallback ad
            // either starts value-based requests (first round) or reshuffles. Any other tier-0
            // unit only tops up missing ads.
            if (tier > 0) {
                destroyNonFallbackAds(showingAdUnitId);
            } else if (adUnitId.equals(fallbackAdUnitId)) {
                // Clearing firstFallback before requestByValue means the next display is reported
                // with its tier level.
                if (firstFallback) {
                    Logger2.log("HwAdsMain", "首次兜底广告展示完成，请求对应层级广告");
                    firstFallback = false;
                    requestByValue();
                } else {
                    Logger2.log("HwAdsMain", "非首次兜底广告关闭，清理并请求新广告");
                    destroyNonFallbackAds(showingAdUnitId);
                }
            } else if (readyCount < 2 || !fallbackReady) {
                Logger2.log("HwAdsMain", "广告不足，补充加载");
                // Reloads the fallback only when it is not ready, and requests tiers only if a
                // tier has been shown and its ad is not already ready.
                if (!fallbackReady) {
                    autoLoadEnabled = false;
                    loadRewardedAd(fallbackAdUnitId, 0);
                    autoLoadEnabled = true;
                }
                if (lastShownTier > 0 && !targetTierReady) {
                    requestByValue();
                }
            }
        } finally {
            // Always cleared, even when a request path throws.
            requestingNewAd = false;
        }
    }

    /**
     * 加载激励广告
     * 创建广告实例并设置各种监听器，处理广告加载、展示、点击等事件
     * 添加安全检查，避免空指针异常和重复加载
     * @param adUnitId 广告单元ID
     * @param tier 广告层级
     */
    private void loadRewardedAd(String adUnitId, int tier) {
        // 检查广告ID是否有效
        if (adUnitId == null || adUnitId.isEmpty() || adUnitId.length() < 5) {
            // IDs that are null, empty or shorter than five characters are rejected without
            // creating an instance.
            Log.w("HwAdsMain", "无效的广告ID: " + adUnitId);
            return;
        }

        // 检查广告是否已经加载，避免重复加载
        if (adInstances.containsKey(adUnitId) && Boolean.TRUE.equals(loadedByAd.get(adUnitId))) {
            // An instance that is both present and flagged loaded is left alone; callers that need
            // a fresh load first set the flag to false, as reloadShownAd and showAd do.
            Logger2.log("HwAdsMain", "广告已加载，跳过创建: " + adUnitId);
            return;
        }

        Logger2.log("HwAdsMain", "创建激励广告: " + adUnitId + ", 层级: " + tier);

        // 检查是否已有广告实例，避免重复创建
        if (adInstances.containsKey(adUnitId)) {
            // Reloading an existing instance keeps the listeners registered at creation, so the
            // tier they log and report is the one from the first call, not the tier passed now.
            MaxRewardedAd existingAd = adInstances.get(adUnitId);
            if (existingAd != null) {
                existingAd.loadAd();
                return;
            }
        }

        // 创建新的激励视频广告实例
        final MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(adUnitId);

        // 设置收入监听器
        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            // Fires per paid impression. The revenue stored here replaces the load-time value in
            // revenueByAd for later price comparisons.
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                double revenue = ad.getRevenue();
                Logger2.log("HwAdsMain", "激励广告收入: " + adUnitId + ", 层级: " + tier + ", 收入: " + revenue);

                // Facebook网络收入修复：如果收入为0，使用该广告单元的底价估算收入
                if (revenue == 0) {
                    // Each name test carries its own null check, so the mixed && / || chain cannot
                    // dereference a null name.
                    String networkName = ad.getNetworkName();
                    if (networkName != null && networkName.toLowerCase().contains("facebook") ||
                        networkName != null && networkName.toLowerCase().contains("meta") ||
                        networkName != null && networkName.toLowerCase().contains("audience network")) {
                        
                        // 从层级配置获取该广告单元的底价
                        double estimatedRevenue = lookupFloorPrice(adUnitId);
                        if (estimatedRevenue > 0) {
                            // The tier's floor price is in the ×1000 unit, so dividing gives
                            // dollars. For example, a floor of 20 yields 0.02; the fallback unit
                            // and unknown units return 0 and keep revenue at 0.
                            revenue = estimatedRevenue / 1000.0; // 转换为美元
                        }
                    }
                }

                // 记录收入到Map中
                revenueByAd.put(adUnitId, revenue);

                // 上报广告收入
                if (host.reporter != null) {
                    // All three reports are skipped when the host has no reporter.
                    host.reporter.trackAdRevenue("AppLovin", "Reward", ad.getNetworkName(), revenue, adUnitId);
                    host.reporter.trackMaxAdRevenue(ad);
                    host.reporter.trackFirebaseAdImpression(ad);
                }
            }
        });

        // 设置加载和交互监听器
        rewardedAd.setListener(new MaxRewardedAdListener() {
            // The click record is posted at most once per ad unit and creative pair; the app's
            // click callback fires on every click.
            @Override
            public void onAdClicked(MaxAd ad) {
                Logger2.log("HwAdsMain", "激励广告点击: " + adUnitId + ", 层级: " + tier);

                // 使用adUnitId和creativeId作为唯一标识，避免重复点击统计
                String creativeId = ad.getAdUnitId() + "_" + ad.getCreativeId();
                // The set persists for the life of this manager and is cleared by checkNewDay only
                // on a new calendar day.
                if (!clickedAdIds.contains(creativeId)) {
                    clickedAdIds.add(creativeId);
                    // 上报广告点击统计
                    if (host.reporter != null) {
                        String url = "adType=adClicked&adUnitId=" + adUnitId;
                        host.reporter.postAdRecord(url);
                    }
                }
                
                // 触发广告点击回调
                if (host.rewardVideoListener != null) {
                    // Called even for repeated clicks on the same creative.
                    host.rewardVideoListener.onRewardedVideoClicked();
                }
            }

            // A failed display is reported to the app as a close with no reward, and the same
            // instance is reloaded.
            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.e("HwAdsMain", "激励广告播放失败: " + adUnitId + ", 层级: " + tier + ", 错误: " + error.getMessage());
                // Clears the host's loaded and watched flags so the app does not treat this
                // attempt as rewarded.
                host.rewardAdLoaded = false;
                host.rewardWatched = false;
                
                // 触发广告关闭回调
                if (host.rewardVideoListener != null) {
                    host.rewardVideoListener.onRewardedVideoClosed();
                }
                
                // 如果是兜底广告播放失败，且是首次兜底广告，尝试请求层级广告
                if (adUnitId.equals(fallbackAdUnitId) && firstFallback) {
                    // The first fallback display failing switches to value-based requests, the
                    // same as a successful first fallback close does in onAdClosed.
                    Log.w("HwAdsMain", "首次兜底广告展示失败，尝试请求其他层级");
                    firstFallback = false;
                    requestByValue();
                }
                
                // 重新加载广告
                rewardedAd.loadAd();
            }

            // Display is where user value is measured. It records the revenue, reclassifies the
            // user, reports the start event, then replenishes the cache before telling the app
            // playback started.
            @Override
            public void onAdDisplayed(MaxAd ad) {
                Logger2.log("HwAdsMain", "激励广告开始播放: " + adUnitId + ", 层级: " + tier);

                // 获取广告收入
                double revenue = ad.getRevenue();

                // Facebook网络收入修复：如果收入为0，使用该广告单元的底价估算收入
                if (revenue == 0) {
                    String networkName = ad.getNetworkName();
                    if (networkName != null && networkName.toLowerCase().contains("facebook") ||
                        networkName != null && networkName.toLowerCase().contains("meta") ||
                        networkName != null && networkName.toLowerCase().contains("audience network")) {
                        
                        // 从层级配置获取该广告单元的底价
                        double estimatedRevenue = lookupFloorPrice(adUnitId);
                        if (estimatedRevenue > 0) {
                            revenue = estimatedRevenue / 1000.0; // 转换为美元
                        }
                    }
                }

                // 记录最新广告收入（转换为与事件跟踪一致的单位，乘1000）
                if (revenue > 0) {
                    // Scaling matches the history and tier prices. For example, revenue 0.015
                    // becomes 15, which then maps against tier floor prices.
                    latestAdValue = revenue * 1000;
                    recordUserValue(latestAdValue);
                    Logger2.log("HwAdsMain", "广告开始展示，保存最新广告价值: " + revenue + ", 转换后价值: " + latestAdValue);
                }

                // 检查用户价值并设置状态
                lowValueUser = isLowValue(revenue);
                // isLowValue is re-evaluated on every display in dollars, so a single display with
                // zero revenue marks the user low value whenever the threshold is positive.
                if (lowValueUser) {
                    Logger2.log("HwAdsMain", "展示价值过低(" + revenue + ")，标记为低价值用户，仅请求兜底组");
                } else {
                    Logger2.log("HwAdsMain", "展示价值正常(" + revenue + ")，后续可请求其他层级");
                }

                // 计算当前层级：0表示目标层级，1表示N+1，-1表示N-1，-2表示其他
                int currentTierLevel = 0;

                // 检测低价值用户首轮情况（兜底组广告且lowValueUser为true）
                boolean isLowValueFirstRound = lowValueUser && tier == 0;

                // tier_level compares the shown tier with targetTier. With targetTier 3, tier 3
                // reports 0, tier 4 reports 1, tier 2 reports −1, and tier 5 or any fallback
                // display reports −2.
                if (host.reporter != null) {
                    // 跳过首轮广告的层级记录，避免干扰价值体系
                    if (!firstFallback && !isLowValueFirstRound) {
                        if (tier > 0) {
                            if (tier == targetTier){
                                currentTierLevel = 0;
                            } else if (tier == targetTier + 1) {
                                currentTierLevel = 1;
                            } else if (tier == targetTier - 1){
                                currentTierLevel = -1;
                            } else {
                                currentTierLevel = -2;
                            }
                        } else {
                            // 兜底组广告，tier为0，不是首次兜底广告或低价值用户首轮广告
                            currentTierLevel = -2;
                        }

                        // 上报广告开始统计，包含层级信息
                        String url = "adType=adStart" + "&adUnitId=" + adUnitId + "&adRevenue=" + revenue + "&adNetworkName=" + ad.getNetworkName() + "&tier_level=" + String.valueOf(currentTierLevel);
                        // Posted only when a reporter exists; in the first-round case the same
                        // event is posted without tier_level.
                        host.reporter.postAdRecord(url);
                    } else {
                        // 首次兜底广告展示、低价值用户首轮广告，不记录层级信息
                        Logger2.log("HwAdsMain", "首轮广告展示，不记录层级信息");
                        if (tier > 0) {
                            // The first tiered display of a round becomes the baseline tier even
                            // though its level is not reported.
                            lastShownTier = tier;
                            Logger2.log("HwAdsMain", "记录首轮基准层级: " + lastShownTier);
                        }
                        // 仍然上报广告开始统计，但不包含层级信息
                        String url = "adType=adStart" + "&adUnitId=" + adUnitId + "&adRevenue=" + revenue + "&adNetworkName=" + ad.getNetworkName();
                        host.reporter.postAdRecord(url);
                    }
                }

                // 设置最后展示的层级
                if (tier > 0) {
                    // Recorded before the replenishment below so onAdClosed checks whether this
                    // tier still has a ready ad.
                    lastShownTier = tier;
                }

                // 处理展示后的补充请求
                onAdClosed(tier, adUnitId, adUnitId);

                // 触发广告开始播放回调
                host.rewardCloseCallbackPending = true;
                // Set after replenishment. Whichever of onUserRewarded or onAdHidden runs first
                // fires the post-reward callback and clears the flag, so it fires once per
                // display.
                if (host.rewardVideoListener != null) {
                    host.rewardVideoListener.onRewardedVideoStarted();
                }
                host.updateLastShowTime();
            }

            // After a close, the fallback is checked first; for normal-value users the shown unit
            // may be reloaded and the cache topped up.
            @Override
            public void onAdHidden(MaxAd ad) {
                Logger2.log("HwAdsMain", "激励广告关闭: " + adUnitId + ", 层级: " + tier);

                // 设置最后展示的层级
                if (tier > 0) {
                    lastShownTier = tier;
                }

                // 执行关闭回调
                if (host.rewardCloseCallbackPending) {
                    // Fires here only if onUserRewarded has not already consumed the pending flag.
                    host.firePostRewardCallback(ad);
                    host.rewardCloseCallbackPending = false;
                }
                // Recorded on both display and hide, so the host's last show time reflects the end
                // of the ad.
                host.updateLastShowTime();

                // 确保兜底广告可用
                ensureFallbackLoaded();

                // 如果不是低价值用户，进行普通广告重新加载
                if (!lowValueUser) {
                    // 检查是否需要重新加载
                    if (tier > 0 && shouldReload(adUnitId, tier)) {
                        // The shown unit is reloaded only when its tier is the target tier or
                        // adjacent to it; other tiers are left unloaded.
                        reloadShownAd(adUnitId, tier);
                    }

                    // 检查广告准备状态，如果就绪广告少于1个，立即补充
                    if (!requestingNewAd && countReadyAds() < 1) {
                        // A null showing ID means no instance is protected, so a reshuffle may
                        // destroy every non-fallback ad.
                        Logger2.log("HwAdsMain", "广告关闭时发现缓存严重不足，紧急补充");
                        onAdClosed(tier, adUnitId, null);
                    }
                }
            }

            // Failures are retried with exponential backoff up to the unit's retry limit. Past the
            // limit, handleFinalFailure runs and the count is dropped.
            @Override
            public void onAdLoadFailed(String failedAdUnitId, MaxError error) {
                Log.e("HwAdsMain", "激励广告加载失败: " + failedAdUnitId + ", 错误: " + error.getMessage());
                
                // 标记为未加载
                if (failedAdUnitId != null) {
                    // Marked unloaded so pick, show and readiness checks skip this unit until a
                    // retry succeeds.
                    loadedByAd.put(failedAdUnitId, false);
                }
                
                // 获取该广告单元的重试次数
                int retryLimit = retryLimitFor(failedAdUnitId);
                // A unit with no stored count, for example after final failure cleanup, starts
                // from 0.
                Integer storedRetryCount = retryCounts.get(failedAdUnitId);
                int currentRetryCount = storedRetryCount != null ? storedRetryCount : 0;
                
                // 尝试次数递增，确保不会出现负数或异常值
                int newRetryCount = currentRetryCount + 1;

                // Only reachable if the count overflowed Integer.MAX_VALUE; it restarts the
                // sequence at 1.
                if (newRetryCount < 0) {
                    newRetryCount = 1; // 防止负数，从1开始
                    Logger2.log("HwAdsMain", "重试次数异常，重置为1: " + failedAdUnitId);
                }
                retryCounts.put(failedAdUnitId, newRetryCount);

                Logger2.log("HwAdsMain", "广告加载失败重试: " + failedAdUnitId +
                         ", 当前重试次数: " + newRetryCount +
                         ", 最大重试次数: " + retryLimit +
                         ", 错误信息: " + error.getMessage());
                
                // 检查是否需要重试
                if (newRetryCount <= retryLimit) {
                    // 按重试次数计算指数退避延迟
                    long delay = computeRetryDelay(newRetryCount);
                    
                    Logger2.log("HwAdsMain", "准备重试广告: " + failedAdUnitId + 
                             ", 第" + newRetryCount + "次重试" +
                             ", 延迟" + delay + "ms");
                    // With the default limit of 6, failures 1 through 6 wait 2, 4, 8, 16, 32 and
                    // 64 seconds, and the seventh failure goes to final handling.
                    scheduleRetry(failedAdUnitId, delay);
                } else {
                    // 达到最大重试次数，处理最终失败
                    Logger2.log("HwAdsMain", "广告重试次数已达上限: " + failedAdUnitId + 
                               ", 重试次数: " + newRetryCount + 
                               ", 上限: " + retryLimit);
                    // Reached when newRetryCount exceeds the limit, for example 7 against a limit
                    // of 6.
                    handleFinalFailure(failedAdUnitId, error);
                }
            }

            // A successful load makes the unit eligible for pickBestReadyAd, using the revenue
            // recorded here until an impression reports its own.
            @Override
            public void onAdLoaded(MaxAd ad) {
                Logger2.log("HwAdsMain", "激励广告加载成功: " + adUnitId + ", 收入: " + ad.getRevenue() + ", 网络: " + ad.getNetworkName());

                // 获取广告收入
                double revenue = ad.getRevenue();

                // Facebook网络收入修复：如果收入为0，使用该广告单元的底价估算收入
                if (revenue == 0) {
                    String networkName = ad.getNetworkName();
                    if (networkName != null && networkName.toLowerCase().contains("facebook") ||
                        networkName != null && networkName.toLowerCase().contains("meta") ||
                        networkName != null && networkName.toLowerCase().contains("audience network")) {
                        
                        // 从层级配置获取该广告单元的底价
                        double estimatedRevenue = lookupFloorPrice(adUnitId);
                        if (estimatedRevenue > 0) {
                            revenue = estimatedRevenue / 1000.0; // 转换为美元
                        }
                    }
                }

                // 记录加载状态和收入
                loadedByAd.put(adUnitId, true);
                // Stored in dollars, with the same zero-revenue estimate used in the other
                // callbacks.
                revenueByAd.put(adUnitId, revenue);

                // 重置重试计数
                Integer previousRetries = retryCounts.get(adUnitId);
                // A fresh success gives the unit its full retry allowance again.
                retryCounts.put(adUnitId, 0);

                // 上报广告加载成功
                if (host.reporter != null) {
                    String url = "adType=adLoaded" + "&adUnitId=" + adUnitId + "&adNetworkName=" + ad.getNetworkName() + "&adRevenue=" + revenue;
                    host.reporter.postAdRecord(url);
                }
                
                // 触发广告加载成功回调
                if (host.rewardVideoListener != null) {
                    // Called for every tier that loads, not only the first ad to become available.
                    host.rewardVideoListener.onRewardedVideoLoadSuccess();
                }
            }

            // Marks the reward as earned on the host, then fires the post-reward callback if
            // onAdHidden has not already done so.
            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                Logger2.log("HwAdsMain", "激励广告奖励: " + adUnitId + ", 层级: " + tier);
                host.rewardWatched = true;

                // 执行奖励回调
                if (host.rewardCloseCallbackPending) {
                    host.firePostRewardCallback(ad);
                    host.rewardCloseCallbackPending = false;
                }
            }
        });

        // 保存广告实例和状态
        adInstances.put(adUnitId, rewardedAd);
        // The maps are filled before loadAd so that callbacks arriving early find an entry. New
        // instances start unloaded, at 0.0 revenue and 0 retries.
        loadedByAd.put(adUnitId, false);
        revenueByAd.put(adUnitId, 0.0);
        retryCounts.put(adUnitId, 0);

        // 开始加载广告
        rewardedAd.loadAd();
    }

    /**
     * 确保兜底广告已加载
     * 检查兜底广告状态，如果未加载则重新请求
     */
    private void ensureFallbackLoaded() {
        // 检查兜底广告状态
        boolean needsReload = false;
        // Three cases trigger a request: no instance, an instance not flagged loaded, or a loaded
        // flag whose instance reports not ready.
        String reason = "";
        
        if (!adInstances.containsKey(fallbackAdUnitId)) {
            needsReload = true;
            reason = "兜底广告不存在";
        } else if (!Boolean.TRUE.equals(loadedByAd.get(fallbackAdUnitId))) {
            needsReload = true;
            reason = "兜底广告未加载";
        } else {
            MaxRewardedAd ad = adInstances.get(fallbackAdUnitId);
            if (ad == null || !ad.isReady()) {
                needsReload = true;
                reason = "兜底广告状态异常";
            }
        }
        
        // 如果兜底广告需要重新加载，进行预请求
        if (needsReload) {
            // The log names which of the three cases triggered the request.
            Logger2.log("HwAdsMain", reason + "，重新请求兜底广告: " + fallbackAdUnitId);
            
            // 请求期间关闭自动加载标记
            autoLoadEnabled = false;
            
            // 重新请求兜底广告
            loadRewardedAd(fallbackAdUnitId, 0);
            
            // 恢复自动加载状态
            autoLoadEnabled = true;

            if (lowValueUser){
                // Low-value users never reach requestByValue's rotation count, so each fallback
                // request is counted here instead.
                recordRotation();
            }
            
        } else {
            Logger2.log("HwAdsMain", "兜底广告状态正常: " + fallbackAdUnitId);
        }
    }

    /**
     * 销毁所有广告实例
     */
    public void destroyAllAds() {
        // Collects instances first and clears all four maps before destroying, so nothing in the
        // maps refers to a destroyed instance.
        Logger2.log("HwAdsMain", "清理所有广告实例");
        List<MaxRewardedAd> destroyList = new ArrayList<>();
        for (MaxRewardedAd ad : adInstances.values()) {
            if (ad != null) {
                destroyList.add(ad);
            }
        }

        adInstances.clear();
        revenueByAd.clear();
        loadedByAd.clear();
        retryCounts.clear();

        for (MaxRewardedAd ad : destroyList) {
            try {
                // Each destroy is wrapped separately so one failure does not stop the others.
                ad.destroy();
            } catch (Exception e) {
                Log.e("HwAdsMain", "销毁广告实例失败", e);
            }
        }
    }

    /**
     * 清理点击过的广告记录
     */
    private void clearClickedIds() {
        // 清除已点击广告记录
        clickedAdIds.clear();
        // Called only from checkNewDay, so click de-duplication lasts for one calendar day.
        Logger2.log("HwAdsMain", "已清理点击广告ID记录");
    }

    /**
     * 销毁兜底组之外的所有广告实例
     * 智能保留逻辑：保留N-1层广告（如果有缓存），便于展示后的价值降级
     * 请求策略：重新映射目标层级，请求目标层级及相邻层级广告
     */
    private void destroyNonFallbackAds(String showingAdUnitId) {
        // Remaps the target tier, destroys tiered ads outside the keep set, and requests the
        // target tier and its neighbours. It always ends with a fallback check.
        Logger2.log("HwAdsMain", "销毁非兜底层广告并请求新层级，保留N-1层广告，保留正在展示的广告: " + showingAdUnitId);
        
        // 1. 基于最新广告价值重新映射目标层级
        double latestValue = latestAdValue;
        // Value source order: the latest display value, then the history average on a later launch
        // the same day, otherwise 0.
        if (latestValue > 0) {
            Logger2.log("HwAdsMain", "使用最新广告价值: " + latestValue);
        } else if (!firstLaunchToday && !valueHistory.isEmpty()) {
            latestValue = averageUserValue();
            Logger2.log("HwAdsMain", "当天二次启动，使用历史广告价值: " + latestValue);
        } else {
            // latestAdValue is not positive here, so mapValueToTier receives 0 or less and returns
            // lowestTier().
            latestValue = latestAdValue;
            Logger2.log("HwAdsMain", "无有效价值记录，使用默认值: " + latestValue);
        }

        // Stored in the field so computeTargetTier and tier_level reporting use the same target.
        int currentTargetTier = mapValueToTier(latestValue);
        targetTier = currentTargetTier;
        Logger2.log("HwAdsMain", "根据最新价值(" + latestValue + ")重新映射的目标层级: " + currentTargetTier);

        // 2. 判断N-1层是否需要保留
        boolean shouldKeepNMinus1 = false;
        String nMinus1AdUnitId = null;
        int lowestTier = lowestTier();

        // The N−1 unit is kept only if it is loaded and ready. For target 3, tier 2's ad survives
        // the purge when cached.
        if (currentTargetTier > lowestTier) {
            // 如果目标层级大于最小层级编号，检查N-1层
            PriceTier nMinus1Tier = findTierByLevel(currentTargetTier - 1);
            if (nMinus1Tier != null) {
                nMinus1AdUnitId = nMinus1Tier.getAdUnitId();
                if (adInstances.containsKey(nMinus1AdUnitId) && Boolean.TRUE.equals(loadedByAd.get(nMinus1AdUnitId))) {
                    // N-1层有广告且已加载，检查广告实例是否有效
                    MaxRewardedAd nMinus1Ad = adInstances.get(nMinus1AdUnitId);
                    if (nMinus1Ad != null && nMinus1Ad.isReady()) {
                        shouldKeepNMinus1 = true;
                        Logger2.log("HwAdsMain", "N-1层广告有可用缓存: " + nMinus1AdUnitId);
                    } else {
                        Logger2.log("HwAdsMain", "N-1层广告状态异常，不保留: " + nMinus1AdUnitId);
                    }
                } else {
                    Logger2.log("HwAdsMain", "N-1层广告无缓存或未加载: " + nMinus1AdUnitId);
                }
            }
        }

        // 3. 销毁非兜底层广告（保留兜底层广告和正在展示的广告）
        List<String> keys = new ArrayList<>();
        List<MaxRewardedAd> destroyList = new ArrayList<>();
        
        // Only the fallback unit, the ad being shown and a ready N−1 unit survive; every other
        // entry is collected for removal.
        for (Map.Entry<String, MaxRewardedAd> entry : adInstances.entrySet()) {
            String adUnitId = entry.getKey();

            // 保留兜底层广告
            if (adUnitId.equals(fallbackAdUnitId)) {
                Logger2.log("HwAdsMain", "保留兜底广告: " + adUnitId);
                continue;
            }

            // 保留正在展示的广告
            if (showingAdUnitId != null && adUnitId.equals(showingAdUnitId)) {
                Logger2.log("HwAdsMain", "保留正在展示的广告: " + adUnitId);
                continue;
            }

            // 条件性保留N-1层广告
            if (shouldKeepNMinus1 && adUnitId.equals(nMinus1AdUnitId)) {
                Logger2.log("HwAdsMain", "保留N-1层广告（有缓存）: " + adUnitId);
                continue;
            }

            // 其他非兜底广告需要销毁
            MaxRewardedAd ad = entry.getValue();
            if (ad != null) {
                destroyList.add(ad);
                Logger2.log("HwAdsMain", "标记销毁广告: " + adUnitId);
            }
            // The key is collected even when its instance is null, so stale map entries are also
            // removed.
            keys.add(adUnitId);
        }
        
        // 从Map中移除需要销毁的广告
        for (String key : keys) {
            // Removal happens after the loop, keeping all four maps in step for each removed unit.
            adInstances.remove(key);
            loadedByAd.remove(key);
            revenueByAd.remove(key);
            retryCounts.remove(key);
        }

        // 执行销毁操作
        for (MaxRewardedAd ad : destroyList) {
            try {
                // Destroyed after removal from the maps, so any later lookup for these units finds
                // nothing.
                ad.destroy();
                Logger2.log("HwAdsMain", "成功销毁广告实例");
            } catch (Exception e) {
                Log.e("HwAdsMain", "销毁广告实例失败", e);
            }
        }

        Logger2.log("HwAdsMain", "已清理非兜底广告，基于层级 " + currentTargetTier + " 请求新广告");

        // 4. 请求策略 - 根据用户状态决定请求范围
        lastShownTier = currentTargetTier;
        // lastShownTier is set to the new target just before this, so the next onAdClosed checks
        // readiness for the target tier.
        recordRotation();
        List<Integer> tiersToRequest = new ArrayList<>();

        // 检查用户是否为低价值用户
        boolean isLowValue = isBelowLowestTier(latestValue);

        // 添加目标层级（总是请求）
        tiersToRequest.add(currentTargetTier);

        // 根据用户价值决定是否请求相邻层级
        if (isLowValue) {
            // 低价值用户：只请求目标层级，不请求相邻层级
            Logger2.log("HwAdsMain", "低价值情况(" + latestValue + ")，只请求最低层级: " + currentTargetTier);
        } else {
            // 正常用户：请求目标层级+1（N+1）和目标层级-1（N-1）（如果在有效范围内）
            if (currentTargetTier < highestTier()) {
                // N+1 is added only when its unit is not already loaded; N−1 below is always added
                // and filtered in the request loop.
                int nPlus1Tier = currentTargetTier + 1;
                PriceTier nPlus1PriceTier = findTierByLevel(nPlus1Tier);
                if (nPlus1PriceTier != null) {
                    // 检查是否已经存在且已加载
                    boolean shouldSkipN1 = adInstances.containsKey(nPlus1PriceTier.getAdUnitId()) && 
                                          Boolean.TRUE.equals(loadedByAd.get(nPlus1PriceTier.getAdUnitId()));
                    if (shouldSkipN1) {
                        Logger2.log("HwAdsMain", "N+1层广告已存在且已加载，跳过请求: " + nPlus1Tier);
                    } else {
                        tiersToRequest.add(nPlus1Tier);
                        Logger2.log("HwAdsMain", "添加N+1层请求: " + nPlus1Tier);
                    }
                }
            }
            
            // Example: target 3 with tiers 1–5 requests 3, 4 and 2; a value below every floor
            // requests the target alone.
            if (currentTargetTier > lowestTier()) {
                int nMinus1Tier = currentTargetTier - 1;
                tiersToRequest.add(nMinus1Tier);
                Logger2.log("HwAdsMain", "添加N-1层请求: " + nMinus1Tier);
            }
        }

        // 发起广告请求（跳过已缓存的广告）
        for (Integer tier : tiersToRequest) {
            // Tier numbers with no configured unit are skipped, so gaps in numbering simply reduce
            // the request set.
            PriceTier priceTier = findTierByLevel(tier);
            if (priceTier != null) {
                // 检查广告是否已经存在且已加载
                boolean shouldSkip = adInstances.containsKey(priceTier.getAdUnitId()) && 
                                   Boolean.TRUE.equals(loadedByAd.get(priceTier.getAdUnitId()));
                
                if (shouldSkip) {
                    Logger2.log("HwAdsMain", "层级 " + tier + " 广告已缓存，跳过请求: " + priceTier.getAdUnitId());
                } else {
                    Logger2.log("HwAdsMain", "请求层级 " + tier + " 广告: " + priceTier.getAdUnitId());
                    loadRewardedAd(priceTier.getAdUnitId(), tier);
                }
            }
        }

        // 确保兜底广告可用
        ensureFallbackLoaded();
    }

    /**
     * 根据层级查找对应的PriceTier
     * @param tier 目标层级
     * @return 对应的PriceTier对象，未找到返回null
     */
    private PriceTier findTierByLevel(int tier) {
        // Returns the first configured tier with this number; with duplicate numbers later entries
        // are never found.
        for (PriceTier t : tiers) {
            if (t.getTier() == tier) {
                return t;
            }
        }
        return null;
    }

    /**
     * 将广告收入价值映射到层级
     * 根据层级配置将广告收入映射到对应的层级
     * @param value 广告收入价值（美元，已乘1000）
     * @return 对应的层级编号
     */
    private int mapValueToTier(double value) {
        // Example with tier 1 at 50, tier 2 at 20 and tier 3 at 5: value 0 gives 1, 3 gives 3, 25
        // gives 2, and 100 (above 1.5×50) gives 1.
        if (value <= 0 || tiers.isEmpty()) {
            int topTier = lowestTier();
            Logger2.log("HwAdsMain", "无价值记录，返回最高层级: " + topTier);
            return topTier;
        }

        // 检查是否低于最低层级
        if (isBelowLowestTier(value)) {
            // highestTier() is the largest tier number, which is the cheapest tier.
            int bottomTier = highestTier();
            Logger2.log("HwAdsMain", "价值低于所有层级(" + value + ")，返回最低层级: " + bottomTier);
            return bottomTier;
        }

        // 检查是否高于最高层级
        if (isAboveTopTier(value)) {
            // Only values above 150% of the top tier's price take this early return; values
            // between the price and 1.5× match in the loop.
            int topTier = lowestTier();
            Logger2.log("HwAdsMain", "价值高于所有层级(" + value + ")，返回最高层级: " + topTier);
            return topTier;
        }

        // 按层级编号从小到大排序
        List<PriceTier> sortedTiers = new ArrayList<>(tiers);
        // Sorted copy so the scan starts at the highest-priced tier and returns the first floor
        // the value reaches.
        Collections.sort(sortedTiers, new Comparator<PriceTier>() {
            @Override
            public int compare(PriceTier t1, PriceTier t2) {
                return Integer.compare(t1.getTier(), t2.getTier());
            }
        });

        // 遍历层级，找到合适的层级
        for (int i = 0; i < sortedTiers.size(); i++) {
            // The first tier whose floor is at or below the value wins, so a value of 25 skips 50
            // and matches 20.
            PriceTier t = sortedTiers.get(i);

            // 检查当前层级
            if (value >= t.getPriceRange()) {
                Logger2.log("HwAdsMain", "找到匹配层级: 用户价值=" + value + ", 层级=" + t.getTier() + ", 最低价=" + t.getPriceRange());
                return t.getTier();
            }
        }

        // 如果没找到合适层级，返回最低层级
        int bottomTier = highestTier();
        // Reachable only if no floor is met, for example when the tier with the lowest price is
        // numbered above another configured price.
        Logger2.log("HwAdsMain", "未找到匹配层级，返回最低层级: " + bottomTier);
        return bottomTier;
    }

    /**
     * 查找广告单位的底价（eCPM）
     * 用于Facebook网络等收入为0的情况时的估算
     * @param adUnitId 广告单元ID
     * @return 底价（eCPM），未找到返回0
     */
    private double lookupFloorPrice(String adUnitId) {
        // 检查是否为兜底广告
        if (adUnitId.equals(fallbackAdUnitId)) {
            // The fallback unit never gets an estimate, so its zero revenue stays zero.
            return 0.0; // 兜底广告没有底价，返回0
        }
        
        // 在层级配置中查找该广告单元
        for (PriceTier tier : tiers) {
            // Returns the first matching tier's floor in ×1000 units; callers divide by 1000.
            if (tier.getAdUnitId().equals(adUnitId)) {
                return tier.getPriceRange(); // 返回该层级的最低价格作为底价
            }
        }
        
        // 如果没有找到，返回0
        Log.w("HwAdsMain", "未找到广告单元对应的底价: " + adUnitId);
        return 0.0;
    }

    /**
     * 从可用广告中选择最佳广告
     * 简化版比价：按事件回调收入高低选择
     * 添加安全检查，避免空指针异常
     * @return 选中的广告单元ID，无可用广告返回null
     */
    public String pickBestReadyAd() {
        // 检查用户状态
        if (adsRemoved) {
            // Returns null when ads are removed or nothing is both flagged loaded and ready.
            return null;
        }

        // 收集可用广告
        List<String> readyAds = new ArrayList<>();

        // The loaded flag is checked first, then the instance's own isReady, so a flag left set
        // after expiry does not count.
        for (Map.Entry<String, Boolean> entry : loadedByAd.entrySet()) {
            String adId = entry.getKey();
            Boolean isLoaded = entry.getValue();

            if (Boolean.TRUE.equals(isLoaded) && adInstances.containsKey(adId)) {
                // 额外检查广告实例是否真的可用
                MaxRewardedAd ad = adInstances.get(adId);
                if (ad != null && ad.isReady()) {
                    readyAds.add(adId);
                }
            }
        }

        if (readyAds.isEmpty()) {
            Log.w("HwAdsMain", "没有可用的广告");
            return null;
        }

        // 只有一个可用广告，直接返回
        if (readyAds.size() == 1) {
            // With a single candidate no revenue comparison is needed.
            return readyAds.get(0);
        }

        // 多个可用广告时进行比价选择
        Logger2.log("HwAdsMain", "检测到 " + readyAds.size() + " 个可用广告，开始比价");

        String bestAd = null;
        // Starting at −1 lets an ad with 0.0 revenue still be chosen.
        double highestRevenue = -1.0;

        // 选择收入最高的广告
        for (String adId : readyAds) {
            Double storedRevenue = revenueByAd.get(adId);
            double revenue = storedRevenue != null ? storedRevenue : 0.0;
            Logger2.log("HwAdsMain", "比价检查广告: " + adId + ", 收入: " + revenue);

            // Strict comparison keeps the first candidate on ties. Candidate order follows the
            // map's iteration order.
            if (revenue > highestRevenue) {
                highestRevenue = revenue;
                bestAd = adId;
            }
        }

        // 记录比价结果
        if (bestAd != null) {
            // Logging only; the returned value is not affected.
            if (bestAd.equals(fallbackAdUnitId)) {
                Logger2.log("HwAdsMain", "比价结果 - 选择兜底广告: " + bestAd + ", 收入: " + highestRevenue);
            } else {
                // 找到对应的层级信息
                for (PriceTier tier : tiers) {
                    if (tier.getAdUnitId().equals(bestAd)) {
                        Logger2.log("HwAdsMain", "比价结果 - 选择层级 " + tier.getTier() + " 广告: " + bestAd + ", 收入: " + highestRevenue);
                        break;
                    }
                }
            }
        } else {
            Log.w("HwAdsMain", "比价完成但未找到合适的广告");
        }

        return bestAd;
    }

    /**
     * 计算目标层级
     * 与mapValueToTier逻辑一致
     * @return 目标层级编号
     */
    private int computeTargetTier() {
        // 使用最新广告价值，如果没有最新记录且非当天首次启动，使用历史价值，否则使用默认值
        double currentValue = latestAdValue;
        // Same value source order as requestByValue and destroyNonFallbackAds.
        if (currentValue > 0) {
            Logger2.log("HwAdsMain", "使用最新广告价值计算目标层级: " + currentValue);
        } else if (!firstLaunchToday && !valueHistory.isEmpty()) {
            currentValue = averageUserValue();
            Logger2.log("HwAdsMain", "使用历史广告价值计算目标层级: " + currentValue);
        } else {
            currentValue = latestAdValue;
            Logger2.log("HwAdsMain", "无有效价值记录，使用默认值计算目标层级: " + currentValue);
        }

        // 使用与mapValueToTier相同的逻辑
        int targetTier = mapValueToTier(currentValue);

        // 如果当前已有目标层级，使用当前目标层级
        if (this.targetTier > 0){
            Logger2.log("HwAdsMain", "使用当前请求目标层级: " + this.targetTier);
            // Any positive stored target replaces the mapped tier, so once a value-based request
            // has run, this returns that target.
            targetTier = this.targetTier;
        }

        return targetTier;
    }

    /**
     * 计算用户最近两次收入平均值
     * @return 平均收入价值，无记录返回0
     */
    public double averageUserValue() {
        // 无历史记录，返回0
        if (valueHistory.isEmpty()) {
            // Returns 0 for no history, which downstream mapping treats as no value.
            return 0.0;
        }

        // 只有一个记录，返回该记录
        if (valueHistory.size() == 1) {
            return valueHistory.get(0);
        }

        // 计算平均值
        double sum = 0.0;
        for (Double value : valueHistory) {
            sum += value;
        }
        // Example: entries 10 and 20 give 15.
        return sum / valueHistory.size();
    }

    /**
     * 记录广告请求轮转
     */
    private void recordRotation() {
        // Incremented and saved even without a reporter; only the report and its log need one.
        rotationCount++;

        // 保存到SharedPreferences
        prefs.edit().putInt("request_rotation_count", rotationCount).apply();

        // 上报轮转数据
        if (host.reporter != null) {
            // Posted as a query-style record with the running count.
            String url = "adType=requestRotationCount" + "&request_rotation=" + String.valueOf(rotationCount);
            host.reporter.postAdRecord(url);
            Logger2.log("HwAdsMain", "记录广告请求轮转: " + rotationCount);
        }
    }

    /**
     * 获取最小层级编号（价格最高的层级）
     * @return 最小层级编号，无层级返回1
     */
    private int lowestTier() {
        // Smallest tier number, i.e. the highest-priced tier; 1 when no tiers are set.
        int lowest = Integer.MAX_VALUE;
        for (PriceTier t : tiers) {
            if (t.getTier() < lowest) {
                lowest = t.getTier();
            }
        }
        // Integer.MAX_VALUE remains only when the list is empty.
        return lowest == Integer.MAX_VALUE ? 1 : lowest;
    }

    /**
     * 获取低价值阈值
     * 解析失败时使用0.01
     * @return 低价值阈值
     */
    private double getThresholdValue() {
        // The host's threshold is a string in dollars; text that does not parse as a double gives
        // 0.01.
        try {
            String thresholdStr = host.getLowValueThreshold();
            return Double.parseDouble(thresholdStr);
        } catch (NumberFormatException e) {
            Log.e("HwAdsMain", "解析低价值阈值失败，使用默认值0.01", e);
            return 0.01; // 确保总是有有效值
        }
    }

    /**
     * 广告发起请求
     */
    public void startRequests() {
        // 检查用户是否已购买去广告
        if (adsRemoved) {
            // With firstFallback set, only the fallback unit is loaded; tiered requests wait for
            // the first fallback close or display failure.
            Logger2.log("HwAdsMain", "用户已购买去广告，跳过广告初始化");
            return;
        }

        // Otherwise value-based requests start at once using stored history.
        if (firstFallback) {
            // 首次请求兜底广告
            recordRotation();
            Logger2.log("HwAdsMain", "首次请求，加载兜底广告: " + fallbackAdUnitId);
            loadRewardedAd(fallbackAdUnitId, 0);
            autoLoadEnabled = true;
        } else {
            // 非首次请求，立即根据用户价值请求
            Logger2.log("HwAdsMain", "非首次请求，根据历史价值请求广告");
            requestByValue();
        }
    }


    /**
     * 获取最大层级编号（价格最低的层级）
     * @return 最大层级编号，至少为1
     */
    private int highestTier() {
        // Largest tier number, i.e. the cheapest tier, but never below 1, including for an empty
        // list.
        int highest = 1;
        for (PriceTier t : tiers) {
            if (t.getTier() > highest) {
                highest = t.getTier();
            }
        }
        return highest;
    }

    /**
     * 按用户价值发起请求
     * 根据用户价值和层级配置，对目标广告层级以及N+1、N-1广告层级进行请求
     * 同时确保兜底广告可用
     */
    private void requestByValue() {
        // Does nothing once ads are removed.
        if (adsRemoved) {
            return;
        }

        // 检查用户状态，低价值用户只请求兜底组
        if (lowValueUser) {
            // Low-value users get only the fallback check, with no target tier update and no
            // rotation count here.
            Logger2.log("HwAdsMain", "低价值用户，只请求兜底广告");
            ensureFallbackLoaded();
            return;
        }

        // 重新加载兜底广告
        ensureFallbackLoaded();
        
        // 使用最新广告价值，如果没有最新记录且非当天首次启动，使用历史价值，否则使用默认值
        double currentValue = latestAdValue;
        // Value source order: the latest display value, then the same-day history average,
        // otherwise 0.
        if (currentValue > 0) {
            Logger2.log("HwAdsMain", "使用最新广告价值: " + currentValue);
        } else if (!firstLaunchToday && !valueHistory.isEmpty()) {
            currentValue = averageUserValue();
            Logger2.log("HwAdsMain", "当天二次启动，使用历史广告价值: " + currentValue);
        } else {
            currentValue = latestAdValue;
            Logger2.log("HwAdsMain", "无有效价值记录，使用默认值: " + currentValue);
        }

        // 确定目标层级
        int targetTier = mapValueToTier(currentValue);
        // Stored for computeTargetTier, shouldReload and tier_level reporting.
        this.targetTier = targetTier;

        Logger2.log("HwAdsMain", "根据用户价值请求广告 - 当前价值: " + currentValue +
                ", 目标层级: " + targetTier + ", 上次展示层级: " + lastShownTier);

        // 记录轮转
        recordRotation();

        // 发起广告请求
        List<Integer> tiersToRequest = new ArrayList<>();

        // 添加目标层级（总是请求）
        tiersToRequest.add(targetTier);

        // 检查是否低值用户
        boolean isLowValue = isBelowLowestTier(currentValue);

        // A value below every tier floor, including 0, requests only the target tier, which
        // mapValueToTier has already mapped to the cheapest or the top tier.
        if (isLowValue) {
            // 低价值情况：只请求最低层级
            Logger2.log("HwAdsMain", "低价值情况(" + currentValue + ")，只请求最低层级: " + targetTier);
        } else {
            // 正常情况：请求目标层级+1（如果在有效范围内）
            if (targetTier < highestTier()) {
                int nPlus1Tier = targetTier + 1;
                // Unlike destroyNonFallbackAds, N+1 is always added here and filtered in the loop
                // below.
                tiersToRequest.add(nPlus1Tier);
                Logger2.log("HwAdsMain", "添加N+1层请求: " + nPlus1Tier);
            }

            // 请求目标层级-1
            if (targetTier > lowestTier()) {
                int nMinus1Tier = targetTier - 1;
                tiersToRequest.add(nMinus1Tier);
                Logger2.log("HwAdsMain", "添加N-1层请求: " + nMinus1Tier);
            }
        }

        // 发起广告请求（跳过已缓存的广告）
        for (Integer tier : tiersToRequest) {
            // Units already present and loaded are skipped; any other unit, including one flagged
            // unloaded after showing, is loaded or reloaded.
            PriceTier priceTier = findTierByLevel(tier);
            if (priceTier != null) {
                // 检查广告是否已经存在且已加载
                boolean shouldSkip = adInstances.containsKey(priceTier.getAdUnitId()) && 
                                   Boolean.TRUE.equals(loadedByAd.get(priceTier.getAdUnitId()));
                
                if (shouldSkip) {
                    Logger2.log("HwAdsMain", "层级 " + tier + " 广告已缓存: " + priceTier.getAdUnitId());
                } else {
                    Logger2.log("HwAdsMain", "请求层级 " + tier + " 广告: " + priceTier.getAdUnitId());
                    loadRewardedAd(priceTier.getAdUnitId(), tier);
                }
            }
        }
    }

    /**
     * 检测用户收入价值是否低于最低层级
     * 低值用户检测，影响广告请求和层级映射
     * @param value 广告收入价值（美元，已乘1000）
     * @return true表示低于最低层级（或无层级、无价值），false表示高于或等于最低层级
     */
    private boolean isBelowLowestTier(double value) {
        // With no tiers or no value, every caller treats the user as below the lowest tier.
        if (tiers.isEmpty() || value <= 0) {
            return true;
        }

        // 找到所有层级中的最低价格
        double lowestPrice = Double.MAX_VALUE;
        // Finds the smallest floor price regardless of tier number. Example: floors 50, 20 and 5
        // make any value under 5 low.
        for (PriceTier t : tiers) {
            if (t.getPriceRange() < lowestPrice) {
                lowestPrice = t.getPriceRange();
            }
        }

        // 检查是否低于最低层级
        boolean result = value < lowestPrice;

        return result;
    }

    /**
     * 检测用户收入价值是否高于最高层级50%
     * 超值用户检测，影响广告请求策略
     * @param value 广告收入价值（美元，已乘1000）
     * @return true表示高于最高层级50%，false表示低于或等于
     */
    private boolean isAboveTopTier(double value) {
        // Uses the price of the smallest tier number. Example: a floor of 50 makes values above 75
        // count as above the top tier.
        if (tiers.isEmpty() || value <= 0) {
            return false;
        }

        // 找到最高层级（层级编号最小）的价格
        double topPrice = 0;
        int topTierNumber = Integer.MAX_VALUE;
        // The first tier with the minimum number sets the price; duplicates of that number are
        // ignored.
        for (PriceTier t : tiers) {
            if (t.getTier() < topTierNumber) {
                topTierNumber = t.getTier();
                topPrice = t.getPriceRange();
            }
        }

        // 检查是否高于最高层级50%
        boolean result = value > (topPrice * 1.5);

        return result;
    }

    /**
     * 检测是否有可用的广告
     * @return true表示有可用广告，false表示无
     */
    public boolean hasReadyAd() {
        // Same readiness rule as pickBestReadyAd, returning as soon as one ad qualifies.
        if (adsRemoved) {
            return false;
        }
        // A null flag is treated as not loaded.
        for (Map.Entry<String, Boolean> entry : loadedByAd.entrySet()) {
            Boolean ok = entry.getValue();
            if (ok != null && ok) {
                String adId = entry.getKey();
                MaxRewardedAd ad = adInstances.get(adId);
                if (ad != null && ad.isReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 加载价值历史记录
     * 从SharedPreferences加载用户收入历史记录
     */
    private void loadValueHistory() {
        // Entries that fail to parse are skipped one by one, so one bad value does not drop the
        // others.
        valueHistory.clear();
        String historyStr = prefs.getString("reward_user_value", "");

        if (!historyStr.isEmpty()) {
            String[] values = historyStr.split(",");
            // An empty stored string skips parsing, leaving the history empty.
            for (String val : values) {
                try {
                    valueHistory.add(Double.parseDouble(val));
                } catch (NumberFormatException e) {
                    Log.e("HwAdsMain", "解析用户价值失败", e);
                }
            }
        }

        Logger2.log("HwAdsMain", "从本地加载用户价值历史: " + valueHistory.size() + " 条记录");
    }

    /**
     * 智能重加载判断
     * 兜底组广告总是重新加载，非兜底层级根据目标层级轮转范围判断
     * @param adUnitId 广告ID
     * @param tier 广告层级
     * @return true表示需要重新加载，false表示不需要
     */
    private boolean shouldReload(String adUnitId, int tier) {
        // 兜底组广告总是重新加载
        if (tier == 0) {
            // Tier 0 always reloads; onAdHidden calls this only for tier > 0, so that branch is
            // not reached from there.
            Logger2.log("HwAdsMain", "兜底广告总是重新加载: " + adUnitId);
            return true;
        }

        // 获取当前目标层级
        int targetTier = computeTargetTier();

        // 检查刚展示的广告是否在目标层级+1、目标层级、目标层级-1范围内
        if (isTierInRange(tier, targetTier)) {
            // The comparison uses computeTargetTier, so the stored target tier decides the range
            // once it is set.
            Logger2.log("HwAdsMain", "展示的广告属于目标层级范围，重新加载: " +
                      adUnitId + ", 展示层级: " + tier + ", 目标层级: " + targetTier);
            return true;
        }

        Logger2.log("HwAdsMain", "展示的广告不在目标层级范围内，不重新加载: " +
                  adUnitId + ", 展示层级: " + tier + ", 目标层级: " + targetTier);
        return false;
    }

    /**
     * 重新加载刚展示完的广告
     * @param adUnitId 广告ID
     * @param tier 广告层级
     */
    private void reloadShownAd(String adUnitId, int tier) {
        // Clearing the flag first is required, because loadRewardedAd skips units already flagged
        // loaded.
        Logger2.log("HwAdsMain", "重新加载刚展示完的广告: " + adUnitId + ", 层级: " + tier);

        // 更新加载状态为false
        loadedByAd.put(adUnitId, Boolean.FALSE);

        // 重新加载广告
        loadRewardedAd(adUnitId, tier);
    }

    /**
     * 检查广告层级是否在目标层级范围内
     * 范围：目标层级+1、目标层级、目标层级-1
     * @param adTier 要检查的广告层级
     * @param targetTier 目标层级
     * @return true表示在范围内，false表示不在
     */
    private boolean isTierInRange(int adTier, int targetTier) {
        // 检查是否为目标层级
        if (adTier == targetTier) {
            // Example: target 3 with tiers 1–5 accepts 2, 3 and 4; at the cheapest tier only
            // target and target−1 qualify.
            Logger2.log("HwAdsMain", "广告属于目标层级: " + adTier);
            return true;
        }

        // 检查是否为目标层级+1
        if (adTier == targetTier + 1 && targetTier < highestTier()) {
            // Edge guards drop N+1 at the cheapest tier and N−1 at the top tier.
            Logger2.log("HwAdsMain", "广告属于目标层级+1: " + adTier + " (目标: " + targetTier + ")");
            return true;
        }

        // 检查是否为目标层级-1
        if (adTier == targetTier - 1 && targetTier > lowestTier()) {
            Logger2.log("HwAdsMain", "广告属于目标层级-1: " + adTier + " (目标: " + targetTier + ")");
            return true;
        }

        // The logged range is clamped to the configured tier numbers.
        Logger2.log("HwAdsMain", "广告不在目标层级范围内: 广告层级=" + adTier +
                  ", 目标层级=" + targetTier + " (范围: " + Math.max(targetTier - 1, lowestTier()) +
                  " - " + Math.min(targetTier + 1, highestTier()) + ")");
        return false;
    }

    /**
     * 统计当前已就绪的广告数量
     * @return 当前已就绪广告数量
     */
    private int countReadyAds() {
        // Requires both the SDK's isReady and the loaded flag; onAdHidden compares this count with
        // 1.
        int count = 0;
        for (Map.Entry<String, MaxRewardedAd> entry : adInstances.entrySet()) {
            MaxRewardedAd ad = entry.getValue();
            String adUnitId = entry.getKey();
            if (ad != null && ad.isReady() && Boolean.TRUE.equals(loadedByAd.get(adUnitId))) {
                count++;
            }
        }
        return count;
    }

    /**
     * 检测日期是否不同
     */
    private boolean isDifferentDay(long lastResetDate, long currentTimeMillis) {
        // Compares year and day of year in the device's default time zone. A stored 0 falls on a
        // different day, so the first run counts as a new day.
        java.util.Calendar lastCal = java.util.Calendar.getInstance();
        lastCal.setTimeInMillis(lastResetDate);

        java.util.Calendar currentCal = java.util.Calendar.getInstance();
        currentCal.setTimeInMillis(currentTimeMillis);

        // 检查年份和一年中的天数是否相同
        return lastCal.get(java.util.Calendar.YEAR) != currentCal.get(java.util.Calendar.YEAR) ||
                lastCal.get(java.util.Calendar.DAY_OF_YEAR) != currentCal.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /**
     * 检测用户收入价值是否低于阈值
     * 低值用户检测，使用可配置的阈值
     * @param value 广告收入价值
     * @return true表示低于阈值，false表示高于或等于阈值
     */
    private boolean isLowValue(double value) {
        // Value is in dollars and the test is strict: revenue equal to the threshold is not low.
        double threshold = getThresholdValue();
        boolean result = value < threshold;
        Logger2.log("HwAdsMain", "检查用户价值: 广告收入=" + value + ", 阈值=" + threshold + ", 是否低价值=" + result);
        return result;
    }

    /**
     * 检查新的一天
     * 如果是新的一天，重置历史记录
     * @return true表示是新的一天，false表示不是
     */
    private boolean checkNewDay() {
        // The stored date is written by saveValueHistory, so it reflects the last history save
        // rather than only the last reset.
        long lastResetDate = prefs.getLong("last_value_reset_date", 0);
        long currentTimeMillis = System.currentTimeMillis();

        // 检查是否是新的一天
        boolean isNewDay = isDifferentDay(lastResetDate, currentTimeMillis);

        // A new day clears history (which also saves the new date), marks the first launch, zeroes
        // the rotation count and clears the click records.
        if (isNewDay) {
            Logger2.log("HwAdsMain", "新的一天，重置用户价值历史");
            // 清除价值历史
            valueHistory.clear();
            // 保存到SharedPreferences
            saveValueHistory();
            // 更新首次启动标记
            prefs.edit().putBoolean("is_first_launch_today", true).apply();
            // 重置请求轮转计数
            rotationCount = 0;
            // Saved at once so a restart the same day does not bring back the previous count.
            prefs.edit().putInt("request_rotation_count", rotationCount).apply();
            Logger2.log("HwAdsMain", "重置请求轮转计数为0");

            // 清理点击广告ID记录
            clearClickedIds();
        }

        return isNewDay;
    }

    /**
     * 设置价格层级列表
     * 用于配置广告的价格层级，用于比价和层级管理
     * @param tiers 价格层级列表，包含层级和对应的最低价格
     */
    public void setTiers(List<PriceTier> tiers) {
        // Copies the given elements into this manager's own list, then sorts by tier number so
        // lookups and the lowest and highest tier helpers see a consistent order.
        this.tiers.clear();
        this.tiers.addAll(tiers);

        // 按层级排序
        Collections.sort(this.tiers, new Comparator<PriceTier>() {
            // Ascending by tier number; tiers with equal numbers keep no particular priority among
            // themselves.
            @Override
            public int compare(PriceTier t1, PriceTier t2) {
                return Integer.compare(t1.getTier(), t2.getTier());
            }
        });

        Logger2.log("HwAdsMain", "设置价格层级: " + this.tiers.size() + " 个层级");
    }

    /**
     * 设置去广告状态
     * @param removed true表示用户已购买去广告，false表示未购买
     */
    public void setAdsRemoved(boolean removed) {
        // Setting true destroys every instance; setting false only lifts the block, and ads load
        // again only on a later request.
        this.adsRemoved = removed;
        if (removed) {
            Logger2.log("HwAdsMain", "用户已购买去广告，将不再加载广告");
            destroyAllAds();
        }
    }

    /**
     * 保存价值历史
     * 将用户收入历史记录保存到SharedPreferences
     */
    private void saveValueHistory() {
        // Comma-joined with the trailing comma removed; null entries are skipped. Example: 10.0
        // and 20.0 are stored as "10.0,20.0".
        StringBuilder sb = new StringBuilder();
        for (Double value : valueHistory) {
            if (value != null) {
                sb.append(value).append(",");
            }
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1); // 去掉最后一个逗号
        }

        // The history and the timestamp are written in one edit, so they change together.
        prefs.edit().putString("reward_user_value", sb.toString())
                .putLong("last_value_reset_date", System.currentTimeMillis())
                .apply();
    }

    /**
     * 显示激励视频广告
     * 从可用广告中选择最佳广告进行展示
     * @param placement 广告位标识，用于区分不同位置
     * @return true表示已发起展示，false表示无可用广告或无可用activity
     */
    public boolean showAd(String placement) {
        // Returns true once a show has been started or scheduled on the UI thread; display results
        // arrive through the listener callbacks.
        if (adsRemoved) {
            return false;
        }

        // 从所有可用层级广告中选择最优广告
        String selectedAdUnitId = pickBestReadyAd();

        // No ready ad means nothing is shown and the app is not notified.
        if (selectedAdUnitId == null) {
            Log.w("HwAdsMain", "没有可用的广告可展示");
            return false;
        }

        // 获取广告实例并验证是否可用
        MaxRewardedAd selectedAd = adInstances.get(selectedAdUnitId);
        // Checked again because readiness can change between picking and showing.
        if (selectedAd == null || !selectedAd.isReady()) {
            return false;
        }

        // The flag is cleared before showing so the same ad cannot be picked twice and later
        // reload paths will load it again.
        Logger2.log("HwAdsMain", "展示广告: " + selectedAdUnitId + ", 标签: " + placement);

        // 展示前标记为未加载状态
        loadedByAd.put(selectedAdUnitId, Boolean.FALSE);

        // 在主线程中展示广告
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 已经在UI线程，直接展示
            selectedAd.showAd(placement, host.activity);
        } else {
            // 不在UI线程，使用runOnUiThread切换到UI线程
            final MaxRewardedAd finalSelectedAd = selectedAd;
            
            // 检查host和activity是否可用
            if (host != null && host.activity != null) {
                // Off the main thread, the show is posted to the host activity's UI thread.
                host.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalSelectedAd.showAd(placement, host.activity);
                    }
                });
            } else {
                // 无法展示：恢复加载状态，告知调用方未发起展示
                loadedByAd.put(selectedAdUnitId, Boolean.TRUE);
                // Without an activity the ad stays cached: the loaded flag is restored before
                // returning false.
                return false;
            }
        }

        // True here means the show was started or queued, not that it succeeded.
        return true;
    }
}
