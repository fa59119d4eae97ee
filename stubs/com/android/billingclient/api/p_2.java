// Stand-in for Google Play Billing's renamed QueryPurchasesParams (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

public class p_2 {

    final String productType;

    private p_2(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {

        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        public p_2 a() {
            return new p_2(productType);
        }
    }
}
