// Stand-in for Google Play Billing's renamed SkuDetailsResponseListener (a billing service, not rebuilt here; see a_2).
package com.android.billingclient.api;

import java.util.List;

public interface r_2 {

    void a(e_2 billingResult, List<SkuDetails> skuDetailsList);
}
