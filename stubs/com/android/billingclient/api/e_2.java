// Stand-in for Google Play Billing's renamed BillingResult (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

public class e_2 {

    private final int responseCode;
    private final String debugMessage;

    e_2(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int b() {
        return responseCode;
    }

    public String a() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
