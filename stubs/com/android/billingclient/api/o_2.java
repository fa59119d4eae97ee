// Stand-in for Google Play Billing's renamed QueryProductDetailsParams (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

import java.util.List;

public class o_2 {

    final List<b_2> productList;

    private o_2(List<b_2> productList) {
        this.productList = productList;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {

        private List<b_2> productList;

        public Builder b(List<b_2> productList) {
            this.productList = productList;
            return this;
        }

        public o_2 a() {
            return new o_2(productList);
        }
    }

    /** One product asked for. */
    public static class b_2 {

        final String productId;
        final String productType;

        private b_2(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {

            private String productId;
            private String productType;

            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder c(String productType) {
                this.productType = productType;
                return this;
            }

            public b_2 a() {
                return new b_2(productId, productType);
            }
        }
    }
}
