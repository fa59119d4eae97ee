// Stand-in for Google Play Billing's BillingClientStateListener (a billing service, not rebuilt here; see BillingClient).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
