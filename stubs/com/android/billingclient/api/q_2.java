// Stand-in for Google Play Billing's renamed SkuDetailsParams (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

import java.util.List;

public class q_2 {

    final List<String> skuList;
    final String skuType;

    private q_2(List<String> skuList, String skuType) {
        this.skuList = skuList;
        this.skuType = skuType;
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {

        private List<String> skuList;
        private String skuType;

        public Builder b(List<String> skuList) {
            this.skuList = skuList;
            return this;
        }

        public Builder c(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public q_2 a() {
            return new q_2(skuList, skuType);
        }
    }
}
