package com.android.billingclient.api;

/** Stand-in (see c_2): listener for the purchase query's answer. */
public interface PurchasesResponseListener {
    void a(g billingResult, java.util.List<Purchase> purchases);
}
