// Stand-in for Google Play Billing's Purchase (a billing service, not rebuilt here; see BillingClient).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    private final String orderId;
    private final String purchaseToken;
    private final String productId;
    private final int purchaseState;

    Purchase(String orderId, String purchaseToken, String productId, int purchaseState) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
        this.purchaseState = purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public List<String> getSkus() {
        return getProducts();
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** The states a purchase can be in; the store's purchases are all paid. */
    public interface PurchaseState {
        /**
         * This stub defines only PURCHASED, while the real interface also has PENDING and
         * UNSPECIFIED_STATE.
         */
        int PURCHASED = 1;
    }
}
