// Stand-in for Google Play Billing's renamed BillingClientStateListener (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

public interface c_2 {

    void a(e_2 billingResult);

    void onBillingServiceDisconnected();
}
