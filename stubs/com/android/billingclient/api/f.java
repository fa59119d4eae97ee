// Stand-in for Google Play Billing's renamed ConsumeParams (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

public class f {

    final String purchaseToken;

    private f(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {

        private String purchaseToken;

        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public f a() {
            return new f(purchaseToken);
        }
    }
}
