// Stand-in for Google Play Billing's renamed PurchasesResponseListener (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

import java.util.List;

public interface m_2 {

    void a(e_2 billingResult, List<Purchase> purchases);
}
