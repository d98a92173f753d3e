package com.android.billingclient.api;

/** Stand-in (see c_2): listener for purchases updated by a purchase flow. */
public interface PurchasesUpdatedListener {
    void a(g billingResult, java.util.List<Purchase> purchases);
}
