package com.android.billingclient.api;

/** Stand-in (see c_2): listener for the product details query's answer. */
public interface SkuDetailsResponseListener {
    void a(g billingResult, java.util.List<SkuDetails> skuDetails);
}
