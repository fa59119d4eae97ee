// Stand-in for Google Play Billing's renamed SkuDetails (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public long a() {
        return priceAmountMicros;
    }

    public String b() {
        return price;
    }

    public String d() {
        return priceCurrencyCode;
    }

    public String e() {
        return sku;
    }
}
