// Stand-in for Google Play Billing's BillingClient (a billing service and its store, not
// rebuilt here). The store sells the one-time ("inapp") products listed in products.csv beside this
// file (id, price text, price in micros, currency). Every answer reaches its listener once the main
// looper runs. A purchase is unpaid: it answers code 1 (user cancelled) unless a test's own call
// sets the next purchase's answers; code 0 makes it paid, and the paid purchase stays owned until it
// is consumed. Test hooks: setNextPurchaseResult, setServiceDisconnected and
// setProductDetailsSupported.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    /** The codes a BillingResult carries. */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** The features isFeatureSupported answers for. */
    public interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    private static final String TAG = "BillingStandIn";
    private static final String INAPP = "inapp";

    private static Map<String, String[]> catalog;
    private static boolean productDetailsSupported = true;
    private static boolean serviceDisconnected = false;
    private static int[] nextPurchaseResults = {BillingResponseCode.USER_CANCELED};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final List<Purchase> ownedPurchases = new ArrayList<>();
    private boolean connected = false;
    private int orderCount = 0;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * This stub ignores the context, while the real builder keeps it to bind to Google Play's
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases: the store has none, so there is nothing to set. */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This build never checks that pending purchases were enabled, while the real builder
         * throws in that case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Test hook: whether the store offers product details (FeatureType.PRODUCT_DETAILS); off, only SkuDetails work. */
    public static void setProductDetailsSupported(boolean supported) {
        productDetailsSupported = supported;
    }

    /**
     * Test hook: while set, the service is down: a connection answers onBillingServiceDisconnected,
     * and a request answers SERVICE_DISCONNECTED.
     */
    public static void setServiceDisconnected(boolean disconnected) {
        serviceDisconnected = disconnected;
    }

    /**
     * Test hook: the codes the next purchase answers with, in turn, as a purchase screen whose
     * connection drops (-1) may answer more than once; 0 makes it paid.
     */
    public static void setNextPurchaseResult(int... responseCodes) {
        nextPurchaseResults = responseCodes;
    }

    /**
     * This stub ignores the feature argument and gives every feature the same answer, while the
     * real client answers for each feature separately.
     */
    public BillingResult isFeatureSupported(String feature) {
        return productDetailsSupported ? result(BillingResponseCode.OK) : result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connected = !serviceDisconnected;
                if (connected) {
                    listener.onBillingSetupFinished(result(BillingResponseCode.OK));
                } else {
                    listener.onBillingServiceDisconnected();
                }
            }
        });
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ProductDetails> found = new ArrayList<>();
                if (online()) {
                    for (QueryProductDetailsParams.Product product : params.productList) {
                        String[] row = catalogRow(product.productId, product.productType);
                        if (row != null) {
                            found.add(new ProductDetails(row[0], row[1], Long.parseLong(row[2]), row[3]));
                        }
                    }
                }
                listener.onProductDetailsResponse(answer(BillingResponseCode.OK), found);
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> found = new ArrayList<>();
                if (online()) {
                    for (String sku : params.skuList) {
                        String[] row = catalogRow(sku, params.skuType);
                        if (row != null) {
                            found.add(new SkuDetails(row[0], row[1], Long.parseLong(row[2]), row[3]));
                        }
                    }
                }
                listener.onSkuDetailsResponse(answer(BillingResponseCode.OK), found);
            }
        });
    }

    /**
     * This stub never uses the activity and shows no purchase screen, while the real client opens
     * Google Play's purchase flow over it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!online()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final String productId = params.productId();
        for (Purchase owned : ownedPurchases) {
            if (owned.getProducts().contains(productId)) {
                return result(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
        final int[] responseCodes = nextPurchaseResults;
        nextPurchaseResults = new int[] {BillingResponseCode.USER_CANCELED};
        Log.i(TAG, "purchase screen product=" + productId + ", account=" + params.obfuscatedAccountId
                + ", profile=" + params.obfuscatedProfileId + ", answers=" + Arrays.toString(responseCodes));
        for (final int responseCode : responseCodes) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<Purchase> purchases = null;
                    if (responseCode == BillingResponseCode.OK) {
                        orderCount += 1;
                        Purchase purchase = new Purchase("GPA.0000-" + orderCount, UUID.randomUUID().toString(), productId, Purchase.PurchaseState.PURCHASED);
                        ownedPurchases.add(purchase);
                        purchases = new ArrayList<>();
                        purchases.add(purchase);
                    }
                    purchasesUpdatedListener.onPurchasesUpdated(result(responseCode), purchases);
                }
            });
        }
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        queryPurchasesAsync(params.productType, listener);
    }

    public void queryPurchasesAsync(final String productType, final PurchasesResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> owned = new ArrayList<>();
                if (online() && INAPP.equals(productType)) {
                    owned.addAll(ownedPurchases);
                }
                listener.onQueryPurchasesResponse(answer(BillingResponseCode.OK), owned);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Purchase owned : ownedPurchases) {
                    if (online() && owned.getPurchaseToken().equals(params.purchaseToken)) {
                        ownedPurchases.remove(owned);
                        listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
                        return;
                    }
                }
                listener.onConsumeResponse(answer(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
            }
        });
    }

    private boolean online() {
        return connected && !serviceDisconnected;
    }

    /** The given code while online, SERVICE_DISCONNECTED otherwise. */
    private BillingResult answer(int responseCode) {
        return online() ? result(responseCode) : result(BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "response code " + responseCode);
    }

    /** The store's row for a product of the given type, or null when the store has none. */
    private static synchronized String[] catalogRow(String productId, String productType) {
        if (catalog == null) {
            catalog = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    BillingClient.class.getResourceAsStream("products.csv"), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] row = line.split(",");
                    catalog.put(row[0], row);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return INAPP.equals(productType) ? catalog.get(productId) : null;
    }
}
