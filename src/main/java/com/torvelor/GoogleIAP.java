/*
 * Connects a game to the Play Billing library for one-time in-app products. The game sends JSON
 * events to handleGameEvent, which runs on the UI thread and routes each event to a price lookup,
 * a purchase start or a scan for purchases that were paid but not yet consumed. Every result goes
 * back through PlatFormMgr.sendMsgToGame as a JSON string, a response-code string or the literal
 * "null". preInit must run first to build the BillingClient and the product caches, then init
 * opens the connection. Each step checks PRODUCT_DETAILS support to choose between the
 * ProductDetails API with skuDetailsMap and the SkuDetails API with skuDetailsMap_old. A paid
 * purchase is consumed first, then reported to the game together with a price and currency record.
 */
package com.torvelor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * google IAP
 */
public class GoogleIAP {

    // 内部枚举定义 start
    enum IapError {
        /**
         * Code "-1" is sent as the GOOGLEIAP_SDK_ERR_RESP payload when a purchase is requested
         * while disconnected, or when connection retries run out.
         */
        GOOGLEPLAY_DISCONNECT("-1"),  // googlePlay断开连接
        /**
         * Code "1101" is sent when the detail lookup before a purchase fails or does not return
         * the requested product id.
         */
        QUERY_PRODUCT_FAIL("1101");   // 查询商品失败

        /**
         * Each constant carries the string code that is sent to the game as the message body.
         */
        IapError(String message) {
            this.message = message;
        }

        /**
         * The code string itself; the code sends it to the game unchanged.
         */
        public String message;
    }

    // 内部枚举定义 end

    private Context mContext = null;
    private String appID = "";
    private String channelID = "";
    private String TAG = "GoogleIAP";
    /**
     * Created on first use by getInstance, so every caller shares one set of connection flags,
     * caches and counters.
     */
    private static GoogleIAP instance;
    /**
     * Counts disconnect callbacks. It is reset to 0 only when the retry budget is used up, not
     * when setup succeeds. With connectTimesMax = 3, disconnects 1 to 3 during a connect each
     * start a new attempt, and disconnect 4 reports GOOGLEPLAY_DISCONNECT and sets it back to 0.
     */
    private int connectTimesIndex = 0;
    private int connectTimesMax = 3;
    /**
     * True only after onBillingSetupFinished returned OK. Each new connect attempt clears it, and
     * startIAP refuses to buy while it is false.
     */
    private boolean isConnectGooglePlay = false;
    /**
     * Set by startIAP and cleared by onPurchasesUpdated and preInit.
     */
    private boolean isIapPurchasing = false;
    /**
     * Set once any unconsumed-purchase query has answered. The setup callback checks it so that it
     * does not repeat a scan that already got a reply.
     */
    private boolean isCheckUndealPurchase = false;
    /**
     * Set when a scan is sent and cleared when the scan answers. If the connection finishes setup
     * while this is still set and no scan has ever answered, the setup callback sends the scan
     * again.
     */
    private boolean isStartCheckUnFinishPay = false;//标识当前有没有检查未处理验证的内购
    private BillingClient billingClient;
    /**
     * Cache of SkuDetails keyed by product id, used on the 4.x path. It is filled by purchase and
     * recovery lookups and is null until preInit.
     */
    private Map<String, SkuDetails> skuDetailsMap_old = null;
    /**
     * Cache of ProductDetails keyed by product id, used on the 5.x path. reportPurchasePoint reads
     * price and currency from it, so an entry missing at consume time leaves those fields out of
     * the report.
     */
    private Map<String, ProductDetails> skuDetailsMap = null;
    /**
     * The userID from the most recent startIAP message. It is attached to the billing flow as the
     * account id.
     */
    private String userAccountID = "";
    /**
     * Set by exitGame. Once true, connectGooglePlay refuses to start any connection.
     */
    private Boolean isExitGame = false;
    /**
     * True while a startConnection call is waiting for its result. startIAP checks it to avoid
     * starting a second connection, and the disconnect callback uses it to tell a failure during
     * connecting from a later drop.
     */
    private Boolean isGooglePlayInConnecting = false;
    /**
     * Set by init. Until then connectGooglePlay does nothing, so a purchase request before init
     * only gets the disconnect error.
     */
    private Boolean isInitStart = false;
    /**
     * With a value of 2, the first two SERVICE_DISCONNECTED purchase results after a startIAP
     * trigger a reconnect, and a third only reports the code.
     */
    private int autoReconnectMax = 2;           // 支付过程中出现的自动重连的最大次数
    /**
     * Reset by startIAP and onResume, so each purchase attempt and each return to the foreground
     * gets a fresh reconnect budget.
     */
    private int autoReconnectIndex = 0;         // 支付过程中出现的自动重连的当前下标

    /**
     * Not synchronized; the first call creates the instance, and preInit must still be called on
     * it before any other method.
     */
    public static GoogleIAP getInstance() {
        if (instance == null) {
            instance = new GoogleIAP();
        }
        return instance;
    }

    /**
     * 检查是否支持google IAP 5.x
     *
     * @return
     */
    private boolean checkIsSupportIAP_5() {
        // Called at the start of every branch point. It needs the billingClient built by preInit,
        // and the answer decides which API family and which cache the caller uses.
        return billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }


    /**
     * 消耗已支付的商品并通知游戏
     *
     * @param purchase
     * @param isBudan :是否补单的标识
     */
    private void IAPPurchaseConfirm(final Purchase purchase, final boolean isBudan) {

        //消耗商品
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // The game hears about the purchase only inside this callback, after the consume has
        // finished. If the consume fails, the purchase stays owned and unconsumed, so a later
        // checkUnDealPurchase finds it and handles it again as a recovered purchase.
        ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {

                Log.i(TAG, "googleIAP IAPPurchaseConfirm state=" + billingResult.getResponseCode() +
                        ",token=" + billingResult.getDebugMessage());
                // On success the reply is a flat JSON object. For example
                // {"orderSN":"GPA.1","token":"abc","productID":"gem_1","budan":"YES"}, where budan
                // appears only for recovered purchases.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "iap confirm ok");
                    //购买结果数据
                    Map<String, String> reportSever = new HashMap<>();

                    // Only the first product id is reported. A purchase with no ids gives a reply
                    // without productID.
                    List<String> productIds = purchase.getSkus();
                    reportSever.put("orderSN", purchase.getOrderId());
                    reportSever.put("token", purchase.getPurchaseToken());

                    if (productIds != null && productIds.size() > 0)
                        reportSever.put("productID", productIds.get(0));

                    // isBudan is true only when the purchase came in through queryUnFinishPay, so
                    // fresh purchases never carry this key.
                    if (isBudan)
                        reportSever.put("budan", "YES");

                    // HashMap gives no fixed key order, so the game has to read the fields by
                    // name.
                    String reportJsonSever = JSON.toJSONString(reportSever);

                    //game confirm
                    PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_BUY_PRODUCT_RESP.getValue(), reportJsonSever);

                    //上报数据点
                    reportPurchasePoint(purchase);

                } else {
                    //confirm失败
                    if (!isBudan) {//不是补单的情况下
                        // A failed consume of a fresh purchase sends "null" on the
                        // purchase-response event. A failed consume of a recovered purchase sends
                        // nothing.
                        PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_BUY_PRODUCT_RESP.getValue(), "null");
                    }
                }

            }
        };
        // Asynchronous; the listener above runs when the consume finishes.
        billingClient.consumeAsync(consumeParams, consumeListener);

    }

    /**
     * 查询未验证的内购
     */
    private void checkUnDealPurchase() {

        // Marked before the query goes out, so a connection that finishes setup before any scan
        // reply can send the scan again from onBillingSetupFinished.
        isStartCheckUnFinishPay = true;

        if (checkIsSupportIAP_5()) {//IAP 5.x版本逻辑
            // Only "inapp" purchases are requested; subscriptions are never scanned here.
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(
                    "inapp").build(), new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                    Log.i(TAG, "checkUnDealPurchase \u68c0\u67e5\u7ed3\u679c,code: " + billingResult.getResponseCode() + ",msg:" + billingResult.getDebugMessage());
                    // Any reply, OK or not, counts as answered and ends the pending state.
                    isCheckUndealPurchase = true;
                    isStartCheckUnFinishPay = false;

                    // A non-OK reply sends nothing to the game, so a caller waiting for
                    // CHECK_PAY_UNFINISH_RESP gets no answer in that case.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        // CHECK_PAY_UNFINISH_RESP is sent only when the list is empty. When
                        // purchases exist, each one ends in a GOOGLEIAP_SDK_BUY_PRODUCT_RESP
                        // instead.
                        if (purchases.size() == 0) {
                            PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH_RESP.getValue(), "null");
                        }

                        for (Purchase purchase : purchases) {
                            // Each purchase first makes sure its product details are cached, then
                            // is consumed and reported as recovered.
                            queryUnFinishPay(purchase);
                        }

                    }
                }
            });
        } else {//IAP 4.x版本逻辑

            // The older overload that takes the product type as a string; the reply is handled the
            // same way as the branch above.
            billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                    Log.i(TAG, "checkUnDealPurchase \u68c0\u67e5\u7ed3\u679c,code: " + billingResult.getResponseCode() + ",msg:" + billingResult.getDebugMessage());
                    isCheckUndealPurchase = true;
                    isStartCheckUnFinishPay = false;

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        if (purchases.size() == 0) {
                            PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH_RESP.getValue(), "null");
                        }

                        for (Purchase purchase : purchases) {
                            queryUnFinishPay(purchase);
                        }

                    }
                }
            });
        }


    }

    /**
     * 连接googlePlay
     */
    private void connectGooglePlay() {

        // 如果没有收到游戏初始化信息、或者游戏收到了退出指令时，不再启动IAP初始化
        if (!isInitStart || isExitGame) {
            // The guard clears both flags, so startIAP keeps answering GOOGLEPLAY_DISCONNECT until
            // init has been called and the game has not exited.
            Log.i(TAG, "\u6e38\u620f\u672a\u521d\u59cb\u5316\u6216\u8005\u9000\u51fa\u4e86\uff0c\u4e0d\u518d\u8fde\u63a5googlePlay");
            isConnectGooglePlay = false;
            isGooglePlayInConnecting = false;
            return;
        }

        // Cleared before connecting, so no purchase starts until setup reports OK.
        isConnectGooglePlay = false;
        isGooglePlayInConnecting = true;
        Log.i(TAG, "\u5f00\u59cb\u5c1d\u8bd5\u4e0egooglePlay\u8fde\u63a5,connectGooglePlay,connectTimesIndex = " + connectTimesIndex);
        // The result arrives asynchronously. A non-OK setup result leaves isConnectGooglePlay
        // false and sends the game nothing.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.i(TAG, "\u8fde\u63a5googlePlay\u7ed3\u679c BillingResult:" + billingResult);
                isGooglePlayInConnecting = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isConnectGooglePlay = true;
                    // 如果等待检查支付的回调，则发起检查未验证订单查询
                    if (isStartCheckUnFinishPay && !isCheckUndealPurchase) {
                        // Sends again a scan that was asked for while the connection was not yet
                        // usable.
                        checkUnDealPurchase();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "googlePlay\u5931\u53bb\u8fde\u63a5 onBillingServiceDisconnected");

                // Counts every disconnect, including one that happens long after a successful
                // setup.
                connectTimesIndex += 1;

                // 连接过程中断开且未超过最大次数时重连
                if (isGooglePlayInConnecting && connectTimesIndex <= connectTimesMax) {
                    isGooglePlayInConnecting = false;
                    // Retries only while a connect is still in progress. A drop after setup
                    // finished has isGooglePlayInConnecting false, so it goes straight to the
                    // error report and resets the counter.
                    connectGooglePlay();
                } else {
                    isGooglePlayInConnecting = false;
                    connectTimesIndex = 0;
                    // The game is told that the connection gave up. The next startIAP starts a new
                    // connection attempt.
                    PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), IapError.GOOGLEPLAY_DISCONNECT.message);
                }
            }
        });

    }

    /**
     * A PURCHASED purchase is consumed, and IAPPurchaseConfirm sends the report once the consume
     * finishes. Any other state, such as pending, gets "null" on the purchase-response event, and
     * this applies to recovered purchases too.
     */
    private void handlePurchase(Purchase purchase, boolean isBudan) {

        Log.i(TAG, "googleIAP handlePurchase state=" + purchase.getPurchaseState() + ",token=" + purchase.getPurchaseToken());
        // 1 = 已支付
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            //如果商品已经是支付状态，则需要消耗商品
            IAPPurchaseConfirm(purchase, isBudan);
            // Logged right after the consume request, before its result is known; the value under
            // the productID label is the order id.
            Log.i(TAG, "googleIAP IAPPurchaseConfirm productID:" + purchase.getOrderId() + ",token:" + purchase.getPurchaseToken());
        } else {
            PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_BUY_PRODUCT_RESP.getValue(), "null");
        }
    }

    /**
     * 查询商品信息（供游戏端页面展示）
     *
     * @param msg
     */
    private void queryGoogleIAPInfo(String msg) {

        // msg is expected to look like {"list":["gem_1","gem_2"]}. The list is written back to
        // JSON and parsed again to get a List<String>.
        JSONObject jsonMap = JSON.parseObject(msg);
        List<String> listProduct = JSON.parseArray(JSON.toJSONString(jsonMap.get("list"), SerializerFeature.WriteClassName), String.class);
        // An empty or missing list sends no query and no reply.
        if (listProduct != null && listProduct.size() > 0) {
            if (checkIsSupportIAP_5()) {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String proId : listProduct) {
                    // Each id is looked up as a one-time "inapp" product in a single request.
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(proId)
                            .setProductType("inapp").build());
                }
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                // The results here are not stored in skuDetailsMap, so a later purchase still
                // makes its own detail lookup.
                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                          @NonNull List<ProductDetails> productDetailsList) {
                                // check billingResult
                                Log.i(TAG, "googleIAP \u67e5\u8be2\u5546\u54c1\u7ed3\u679c code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage());
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Log.i(TAG, "googleIAP proList length = " + productDetailsList.size());
                                    if (productDetailsList.size() > 0) {

                                        List<Map<String, String>> mapLists = new ArrayList<>();
                                        for (ProductDetails pro : productDetailsList) {
                                            Map<String, String> mapTmp = new HashMap<>();
                                            mapTmp.put("proID", pro.getProductId());
                                            // The formatted price comes from the one-time offer
                                            // and is already localised by the store, for example
                                            // "$0.99".
                                            mapTmp.put("price", pro.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                            mapLists.add(mapTmp);
                                        }

                                        // Example reply: [{"proID":"gem_1","price":"$0.99"}], one
                                        // entry per product the store returned. Unknown ids are
                                        // simply left out.
                                        String storeCfg = JSON.toJSONString(mapLists);
                                        Log.i(TAG, "storeCfg=" + storeCfg);
                                        PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), storeCfg);
                                    } else {
                                        // An empty result and a failed query (below) both send the
                                        // literal "null".
                                        PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), "null");
                                    }

                                } else {
                                    PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), "null");
                                }
                            }
                        }
                );
            } else {
                // 4.x path: same reply format, built from SkuDetails.getSku and getPrice.
                final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(listProduct)
                        .setType("inapp")
                        .build();

                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> proList) {
                        Log.i(TAG, "googleIAP \u67e5\u8be2\u5546\u54c1\u7ed3\u679c code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "googleIAP proList length = " + proList.size());
                            if (proList.size() > 0) {

                                List<Map<String, String>> mapLists = new ArrayList<>();
                                for (SkuDetails pro : proList) {
                                    Map<String, String> mapTmp = new HashMap<>();
                                    mapTmp.put("proID", pro.getSku());
                                    mapTmp.put("price", pro.getPrice());
                                    mapLists.add(mapTmp);
                                }

                                String storeCfg = JSON.toJSONString(mapLists);
                                Log.i(TAG, "storeCfg=" + storeCfg);
                                PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), storeCfg);
                            } else {
                                PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), "null");
                            }

                        } else {
                            PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), "null");
                        }
                    }
                });
            }
        }

    }


    /**
     * 请求googleIAP
     *
     * @param productID
     * @param orderSN
     */
    private void queryIAP(final String productID, final String orderSN) {

        // Uses a cached product when there is one. Otherwise it looks up this single id, caches
        // the match and then starts the purchase.
        if (checkIsSupportIAP_5()) {
            ProductDetails proSku = skuDetailsMap.get(productID);
            if (proSku != null) {
                Log.i(TAG, "skuDetailsMap find pro exist,proSku = " + proSku + "orderID = " + orderSN + ",productID = " + productID);
                startPurchase(proSku, orderSN);
            } else {
                Log.i(TAG, "skuDetailsMap empty,request orderID = " + orderSN + ",productID = " + productID);

                // A one-element request, so the reply should contain at most this product. The
                // loop below still checks for an exact id match.
                ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(productID)
                                .setProductType("inapp")
                                .build());

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                          @NonNull List<ProductDetails> productDetailsList) {
                                // check billingResult
                                Log.i(TAG, "googleIAP \u67e5\u8be2\u5546\u54c1\u7ed3\u679c code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage() + ",orderSN=" + orderSN);
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    ProductDetails productDeatils = null;
                                    Log.i(TAG, "googleIAP proList length = " + productDetailsList.size() + ", productID=" + productID);
                                    for (ProductDetails product : productDetailsList) {
                                        if (product.getProductId().equals(productID)) {
                                            // Cached so that reportPurchasePoint can read price
                                            // and currency after the consume, and so later
                                            // purchases skip the lookup.
                                            skuDetailsMap.put(productID, product);
                                            productDeatils = product;
                                            break;
                                        }
                                    }
                                    if (productDeatils != null) {
                                        startPurchase(productDeatils, orderSN);
                                    } else {
                                        // OK but no matching id (for example an inactive product)
                                        // gives the same QUERY_PRODUCT_FAIL code as a failed
                                        // query.
                                        PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), IapError.QUERY_PRODUCT_FAIL.message);
                                    }
                                } else {
                                    PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), IapError.QUERY_PRODUCT_FAIL.message);
                                }
                            }
                        }
                );

            }
        } else {
            // 4.x path. On a cache miss it hands off to queryIAP_old, which checks the cache again
            // before querying.
            SkuDetails proSku = skuDetailsMap_old.get(productID);
            if (proSku != null) {
                Log.i(TAG, "skuDetailsMap find pro exist,proSku = " + proSku + "orderID = " + orderSN + ",productID = " + productID);
                startPurchase_old(proSku, orderSN);
            } else {
                queryIAP_old(productID, orderSN);
            }
        }
    }

    /**
     * 请求googleIAP v4.x
     *
     * @param productID
     * @param orderSN
     */
    private void queryIAP_old(final String productID, final String orderSN) {

        // A one-element id list for the SkuDetails request below.
        List<String> proList = new ArrayList<>();
        proList.add(productID);
        SkuDetails proSku = skuDetailsMap_old.get(productID);
        if (proSku != null) {
            Log.i(TAG, "skuDetailsMap find pro exist,proSku = " + proSku + "orderID = " + orderSN + ",productID = " + productID);
            startPurchase_old(proSku, orderSN);
        } else {
            Log.i(TAG, "skuDetailsMap empty,request orderID = " + orderSN + ",productID = " + productID);

            final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(proList)
                    .setType("inapp")
                    .build();

            // Same flow as the 5.x branch of queryIAP: match the id exactly, cache it, start the
            // purchase, or send QUERY_PRODUCT_FAIL.
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> proList) {

                    Log.i(TAG, "googleIAP \u67e5\u8be2\u5546\u54c1\u7ed3\u679c code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage() + ",orderSN=" + orderSN);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        SkuDetails productDeatils = null;
                        Log.i(TAG, "googleIAP proList length = " + proList.size() + ", productID=" + productID);
                        for (SkuDetails product : proList) {
                            if (product.getSku().equals(productID)) {
                                skuDetailsMap_old.put(productID, product);
                                productDeatils = product;
                                break;
                            }
                        }
                        if (productDeatils != null) {
                            startPurchase_old(productDeatils, orderSN);
                        } else {
                            PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), IapError.QUERY_PRODUCT_FAIL.message);
                        }
                    } else {
                        PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), IapError.QUERY_PRODUCT_FAIL.message);
                    }
                }

            });
        }

    }


    /**
     * Makes sure a recovered purchase's product details are cached before handlePurchase, so the
     * price report after the consume can include currency and price. Only the first product id is
     * used. A purchase with no ids is skipped, and a failed detail query leaves the purchase
     * unconsumed until the next scan.
     */
    private void queryUnFinishPay(Purchase purchase) {

        if (checkIsSupportIAP_5()) {

            final List<String> productIds = purchase.getProducts();
            if (productIds != null && productIds.size() > 0) {
                final String productId = productIds.get(0);
                ProductDetails productDeatils = skuDetailsMap.get(productId);
                if (productDeatils != null) {
                    handlePurchase(purchase, true);
                } else {
                    ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                                    .setProductType("inapp")
                                    .build());

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();

                    billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                              @NonNull List<ProductDetails> productDetailsList) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        Log.i(TAG, "googleIAP proList length = " + productDetailsList.size() + ", productID=" + productId);
                                        for (ProductDetails product : productDetailsList) {
                                            if (product.getProductId().equals(productId)) {
                                                skuDetailsMap.put(productId, product);
                                                break;
                                            }
                                        }
                                        // Runs after any OK reply, even when no matching product
                                        // was cached; the report then simply leaves out price and
                                        // currency.
                                        handlePurchase(purchase, true);
                                    }
                                }
                            }
                    );
                }
            }
        } else {
            // 4.x path: same steps using getSkus, SkuDetails and skuDetailsMap_old.
            List<String> productIds = purchase.getSkus();
            if (productIds != null && productIds.size() > 0) {
                final String productId = productIds.get(0);
                List<String> proList = new ArrayList<>();
                proList.add(productId);
                SkuDetails productDeatils = skuDetailsMap_old.get(productId);
                if (productDeatils != null) {
                    handlePurchase(purchase, true);
                } else {
                    final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(proList)
                            .setType("inapp")
                            .build();

                    billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> proList) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.i(TAG, "googleIAP proList length = " + proList.size() + ", productID=" + productId);
                                for (SkuDetails product : proList) {
                                    if (product.getSku().equals(productId)) {
                                        skuDetailsMap_old.put(productId, product);
                                        break;
                                    }
                                }
                                // As in the 5.x branch, a non-OK detail reply skips
                                // handlePurchase, so nothing is consumed or reported.
                                handlePurchase(purchase, true);
                            }
                        }

                    });
                }
            }
        }
    }


    /**
     * Receives the outcome of every billing flow this client launches. It is registered on the
     * BillingClient in preInit.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            Log.i(TAG, "onPurchasesUpdated, code = " + billingResult.getResponseCode() + ", DebugMessage:" + billingResult.getDebugMessage());
            isIapPurchasing = false;//内购完毕
            // The raw response code as a string is the error payload. For example, a cancelled
            // purchase (USER_CANCELED) sends "1".
            String respData = billingResult.getResponseCode() + "";
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                // 对于IAP支付过程中失去连接，自动重连
                PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), respData);

                autoReconnectIndex += 1;
                if (autoReconnectIndex <= autoReconnectMax) {
                    // SERVICE_DISCONNECTED reports the code and then reconnects, at most
                    // autoReconnectMax times per startIAP or onResume.
                    connectGooglePlay();
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    // Every purchase in the update is treated as fresh (isBudan false), so a
                    // consume failure sends "null".
                    handlePurchase(purchase, false);
                }
            } else {
                PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), respData);
            }

        }
    };


    /**
     * 正式发起购买
     */
    private void startPurchase(ProductDetails proSku, final String orderSN) {

        String offerToken = "";
        if (proSku.getSubscriptionOfferDetails() != null && proSku.getSubscriptionOfferDetails().size() > 0) {
            offerToken = proSku.getSubscriptionOfferDetails().get(0).getOfferToken();
        }

        // One product per billing flow.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams
                                .newBuilder()
                                .setProductDetails(proSku)
                                .build()
                );

        // Attaches the game's user id and order number to the purchase as its account id and
        // profile id.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(userAccountID)
                .setObfuscatedProfileId(orderSN)
                .build();

        // mContext must be the Activity given to preInit, otherwise the cast throws. OK here only
        // means the purchase UI was launched; the outcome arrives later in
        // purchasesUpdatedListener.
        BillingResult billingResult = billingClient.launchBillingFlow((Activity) mContext, flowParams);

        Log.i(TAG, "googleIAP \u53d1\u8d77\u8d2d\u4e70\u7ed3\u679c code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage() + ",orderSN=" + orderSN + ",userAccountID=" + userAccountID);

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String respData = billingResult.getResponseCode() + "";
            // A launch failure sends its response code right away, and no purchase update follows.
            PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), respData);

            // 7 = 商品已拥有
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Log.i(TAG, "wowo,order has owned, check checkUnDealPurchase() now");
                // ITEM_ALREADY_OWNED means an earlier purchase of this product is still
                // unconsumed. The scan consumes it and reports it as a recovered purchase.
                checkUnDealPurchase();
            }
        }
    }

    /**
     * 4.x version of startPurchase. It builds the flow from SkuDetails and handles the launch
     * result the same way.
     */
    private void startPurchase_old(SkuDetails proSku, final String orderSN) {

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(proSku)
                .setObfuscatedAccountId(userAccountID)
                .setObfuscatedProfileId(orderSN)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow((Activity) mContext, flowParams);

        Log.i(TAG, "googleIAP \u53d1\u8d77\u8d2d\u4e70\u7ed3\u679c code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage() + ",orderSN=" + orderSN + ",userAccountID=" + userAccountID);

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String respData = billingResult.getResponseCode() + "";
            PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), respData);

            // 7 = 商品已拥有
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Log.i(TAG, "wowo,order has owned, check checkUnDealPurchase() now");
                checkUnDealPurchase();
            }
        }

    }

    /**
     * msg looks like {"productID":"gem_1","orderSN":"...","userID":"..."}. When not connected, it
     * reports GOOGLEPLAY_DISCONNECT and starts a connection unless one is already running. The
     * request is not queued, so the game must send it again once connected.
     */
    private void startIAP(final String msg) {
        isIapPurchasing = true;//内购刚开始
        // Each new purchase attempt gets the full reconnect budget again.
        autoReconnectIndex = 0;
        if (isConnectGooglePlay) {
            JSONObject jsonMap = JSON.parseObject(msg);
            String productID = jsonMap.getString("productID");
            String orderSN = jsonMap.getString("orderSN");
            // Overwrites the shared account id that the billing flow reads.
            userAccountID = jsonMap.getString("userID");
            queryIAP(productID, orderSN);
        } else {
            PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), IapError.GOOGLEPLAY_DISCONNECT.message);
            if (!isGooglePlayInConnecting) {
                connectGooglePlay();
            }
        }

    }

    /**
     * 初始化googleIAP
     *
     * @param context
     */
    public void preInit(Context context) {
        // Calling preInit again replaces the client and empties both caches.
        isIapPurchasing = false;
        // Kept as a Context but cast to Activity in startPurchase and handleGameEvent, so an
        // Activity must be passed.
        mContext = context;

        skuDetailsMap = new HashMap<>();
        skuDetailsMap_old = new HashMap<>();
        // The purchase listener is bound here; enablePendingPurchases is required by the library
        // before build.
        billingClient = BillingClient.newBuilder(mContext)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();
    }

    /**
     * Allows connections (isInitStart) and starts the first one. It must follow preInit, because
     * connectGooglePlay uses billingClient.
     */
    public void init() {
        isInitStart = true;
        connectGooglePlay();
    }

    /**
     * 上报数据点
     */
    private void reportPurchasePoint(Purchase purchase) {

        // The report carries token, orderID and productID, plus currency and price when the
        // product's details are cached.
        Map<String, String> reportDDa = new HashMap<>();

        List<String> productIds = purchase.getSkus();

        reportDDa.put("token", purchase.getPurchaseToken());
        reportDDa.put("orderID", purchase.getOrderId());
        if (productIds != null && productIds.size() > 0) {
            reportDDa.put("productID", productIds.get(0));

            // Reads the same cache family that queryIAP and queryUnFinishPay filled for this API
            // level.
            if (checkIsSupportIAP_5()) {
                ProductDetails proSku = skuDetailsMap.get(productIds.get(0));
                if (proSku != null) {

                    reportDDa.put("currency", proSku.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());

                    double priceNum = proSku.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    // The price arrives in micro-units. 990000 becomes 0.99 and 4990000 becomes
                    // 4.99, while 1000000 becomes 1.0 and is sent as "1.0".
                    double originPrice = priceNum / 1000000;


                    reportDDa.put("price", "" + originPrice);

                    Log.i(TAG, "iap 5 price = " + proSku.getOneTimePurchaseOfferDetails().getFormattedPrice() + ",priceNum = " + priceNum + ", originPrice = " + originPrice);

                }
            } else {
                SkuDetails proSku = skuDetailsMap_old.get(productIds.get(0));
                if (proSku != null) {

                    reportDDa.put("currency", proSku.getPriceCurrencyCode());

                    double priceNum = proSku.getPriceAmountMicros();
                    // Same micro-unit conversion on the 4.x SkuDetails path.
                    double originPrice = priceNum / 1000000;


                    reportDDa.put("price", "" + originPrice);

                    Log.i(TAG, "price = " + proSku.getPrice() + ",priceNum = " + priceNum + ", originPrice = " + originPrice);

                }
            }

        }

        String dataReportStr = JSON.toJSONString(reportDDa);

        // Sent on its own event, separate from the purchase response. It follows a successful
        // consume, because IAPPurchaseConfirm calls this from its success branch.
        PlatFormMgr.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_REPORT_PURCHASE_POINT.getValue(), dataReportStr);

    }


    /**
     * jsonStr looks like {"eventType":"...","msg":...}. msg is taken as a string and parsed again
     * by each handler. All work moves to the UI thread of the Activity in mContext.
     */
    public void handleGameEvent(String jsonStr) {
        JSONObject jsonMap = JSON.parseObject(jsonStr);
        final String eventType = jsonMap.getString("eventType");
        final String msg = jsonMap.getString("msg");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unknown event types are ignored. The confirm event does nothing because
                // consumption already happens inside handlePurchase.
                if (eventType.equals(GameEventType.GOOGLEIAP_SDK_START_PAY.getValue())) {
                    startIAP(msg);
                } else if (eventType.equals(GameEventType.GOOGLEIAP_SDK_IAP_CONFIRM.getValue())) {
                    // 不做处理
                } else if (eventType.equals(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH.getValue())) {
                    // When the client is not connected yet, the pending flag set by the scan lets
                    // onBillingSetupFinished send it again.
                    checkUnDealPurchase();
                } else if (eventType.equals(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT.getValue())) {
                    queryGoogleIAPInfo(msg);
                }
            }
        });

    }

    /**
     * Stops future connect attempts, including the automatic retries; the existing client is left
     * as it is.
     */
    public void exitGame() {
        isExitGame = true;
    }

    public void onResume() {
        // Coming back to the foreground restores the reconnect budget used by
        // purchasesUpdatedListener.
        autoReconnectIndex = 0;
    }

    public void onPause() {
    }

}
