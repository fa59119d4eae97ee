// Stand-in for Google Play Billing's renamed ProductDetails (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

import java.util.List;

public class j_2 {

    private final String productId;
    private final b_2 oneTimePurchaseOfferDetails;

    j_2(String productId, String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.oneTimePurchaseOfferDetails = new b_2(formattedPrice, priceAmountMicros, priceCurrencyCode);
    }

    public String b() {
        return productId;
    }

    public b_2 a() {
        return oneTimePurchaseOfferDetails;
    }

    /** Subscription offers: a one-time product has none. */
    public List<e_2> d() {
        return null;
    }

    /** A one-time product's price. */
    public static class b_2 {

        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        b_2(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String a() {
            return formattedPrice;
        }

        public long b() {
            return priceAmountMicros;
        }

        public String c() {
            return priceCurrencyCode;
        }
    }

    /** A subscription offer. */
    public static class e_2 {

        private final String offerToken;

        e_2(String offerToken) {
            this.offerToken = offerToken;
        }

        public String a() {
            return offerToken;
        }
    }
}
