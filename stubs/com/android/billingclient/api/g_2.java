// Stand-in for Google Play Billing's renamed ConsumeResponseListener (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

public interface g_2 {

    void a(e_2 billingResult, String purchaseToken);
}
