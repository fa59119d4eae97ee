// Stand-in for Google Play Billing's renamed Purchase (a billing service, not rebuilt here; see a_2).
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

    public String a() {
        return orderId;
    }

    public List<String> c() {
        return Collections.singletonList(productId);
    }

    public List<String> g() {
        return c();
    }

    public int d() {
        return purchaseState;
    }

    public String e() {
        return purchaseToken;
    }
}
