package com.android.billingclient.api;

/** Stand-in (see c_2): listener for an acknowledged purchase. */
public interface b_2 {
    void a(g billingResult);
}
