// Stand-in for Google Play Billing's renamed BillingClient (a billing service and its store, not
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

public class a_2 {

    private static final String TAG = "BillingStandIn";
    private static final String INAPP = "inapp";
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int FEATURE_NOT_SUPPORTED = -2;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int PURCHASED = 1;

    private static Map<String, String[]> catalog;
    private static boolean productDetailsSupported = true;
    private static boolean serviceDisconnected = false;
    private static int[] nextPurchaseResults = {USER_CANCELED};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final n_2 purchasesUpdatedListener;
    private final List<Purchase> ownedPurchases = new ArrayList<>();
    private boolean connected = false;
    private int orderCount = 0;

    private a_2(n_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder d(Context context) {
        return new Builder();
    }

    public static class Builder {

        private n_2 listener;

        public Builder d(n_2 listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases: the store has none, so there is nothing to set. */
        public Builder b() {
            return this;
        }

        public a_2 a() {
            return new a_2(listener);
        }
    }

    /** Test hook: whether the store offers product details ("fff"); off, only SkuDetails work. */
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

    public e_2 b(String feature) {
        return productDetailsSupported ? result(OK) : result(FEATURE_NOT_SUPPORTED);
    }

    public void i(final c_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connected = !serviceDisconnected;
                if (connected) {
                    listener.a(result(OK));
                } else {
                    listener.onBillingServiceDisconnected();
                }
            }
        });
    }

    public void e(final o_2 params, final k_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<j_2> found = new ArrayList<>();
                if (online()) {
                    for (o_2.b_2 product : params.productList) {
                        String[] row = catalogRow(product.productId, product.productType);
                        if (row != null) {
                            found.add(new j_2(row[0], row[1], Long.parseLong(row[2]), row[3]));
                        }
                    }
                }
                listener.a(answer(OK), found);
            }
        });
    }

    public void h(final q_2 params, final r_2 listener) {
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
                listener.a(answer(OK), found);
            }
        });
    }

    public e_2 c(Activity activity, d_2 params) {
        if (!online()) {
            return result(SERVICE_DISCONNECTED);
        }
        final String productId = params.productId();
        for (Purchase owned : ownedPurchases) {
            if (owned.c().contains(productId)) {
                return result(ITEM_ALREADY_OWNED);
            }
        }
        final int[] responseCodes = nextPurchaseResults;
        nextPurchaseResults = new int[] {USER_CANCELED};
        Log.i(TAG, "purchase screen product=" + productId + ", account=" + params.obfuscatedAccountId
                + ", profile=" + params.obfuscatedProfileId + ", answers=" + Arrays.toString(responseCodes));
        for (final int responseCode : responseCodes) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<Purchase> purchases = null;
                    if (responseCode == OK) {
                        orderCount += 1;
                        Purchase purchase = new Purchase("GPA.0000-" + orderCount, UUID.randomUUID().toString(), productId, PURCHASED);
                        ownedPurchases.add(purchase);
                        purchases = new ArrayList<>();
                        purchases.add(purchase);
                    }
                    purchasesUpdatedListener.a(result(responseCode), purchases);
                }
            });
        }
        return result(OK);
    }

    public void f(final p_2 params, final m_2 listener) {
        g(params.productType, listener);
    }

    public void g(final String productType, final m_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> owned = new ArrayList<>();
                if (online() && INAPP.equals(productType)) {
                    owned.addAll(ownedPurchases);
                }
                listener.a(answer(OK), owned);
            }
        });
    }

    public void a(final f params, final g_2 listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Purchase owned : ownedPurchases) {
                    if (online() && owned.e().equals(params.purchaseToken)) {
                        ownedPurchases.remove(owned);
                        listener.a(result(OK), params.purchaseToken);
                        return;
                    }
                }
                listener.a(answer(ITEM_NOT_OWNED), params.purchaseToken);
            }
        });
    }

    private boolean online() {
        return connected && !serviceDisconnected;
    }

    /** The given code while online, SERVICE_DISCONNECTED otherwise. */
    private e_2 answer(int responseCode) {
        return online() ? result(responseCode) : result(SERVICE_DISCONNECTED);
    }

    private static e_2 result(int responseCode) {
        return new e_2(responseCode, responseCode == OK ? "" : "response code " + responseCode);
    }

    /** The store's row for a product of the given type, or null when the store has none. */
    private static synchronized String[] catalogRow(String productId, String productType) {
        if (catalog == null) {
            catalog = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    a_2.class.getResourceAsStream("products.csv"), StandardCharsets.UTF_8))) {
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
