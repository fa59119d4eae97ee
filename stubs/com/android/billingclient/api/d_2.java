// Stand-in for Google Play Billing's renamed BillingFlowParams (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

import java.util.List;

public class d_2 {

    final List<b_2> productDetailsParamsList;
    final SkuDetails skuDetails;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;

    private d_2(Builder builder) {
        productDetailsParamsList = builder.productDetailsParamsList;
        skuDetails = builder.skuDetails;
        obfuscatedAccountId = builder.obfuscatedAccountId;
        obfuscatedProfileId = builder.obfuscatedProfileId;
    }

    /** The id of the product to buy. */
    String productId() {
        return skuDetails != null ? skuDetails.e() : productDetailsParamsList.get(0).productDetails.b();
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {

        private List<b_2> productDetailsParamsList;
        private SkuDetails skuDetails;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        public Builder d(List<b_2> productDetailsParamsList) {
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public Builder e(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder b(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder c(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public d_2 a() {
            return new d_2(this);
        }
    }

    /** One product to buy. */
    public static class b_2 {

        final j_2 productDetails;

        private b_2(j_2 productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {

            private j_2 productDetails;

            public Builder b(j_2 productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public b_2 a() {
                return new b_2(productDetails);
            }
        }
    }
}
