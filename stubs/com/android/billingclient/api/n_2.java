// Stand-in for Google Play Billing's renamed PurchasesUpdatedListener (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

import java.util.List;

public interface n_2 {

    void a(e_2 billingResult, List<Purchase> purchases);
}
