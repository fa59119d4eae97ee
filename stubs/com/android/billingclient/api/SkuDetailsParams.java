// Stand-in for Google Play Billing's SkuDetailsParams (a billing service, not rebuilt here; see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    final List<String> skuList;
    final String skuType;

    private SkuDetailsParams(List<String> skuList, String skuType) {
        this.skuList = skuList;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private List<String> skuList;
        private String skuType;

        public Builder setSkusList(List<String> skuList) {
            this.skuList = skuList;
            return this;
        }

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        /**
         * No checks here; Play Billing throws when the SKU type or list is missing.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skuList, skuType);
        }
    }
}
