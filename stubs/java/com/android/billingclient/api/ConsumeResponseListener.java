package com.android.billingclient.api;

/** Stand-in (see c_2): listener for a consumed purchase. */
public interface ConsumeResponseListener {
    void a(g billingResult, String purchaseToken);
}
