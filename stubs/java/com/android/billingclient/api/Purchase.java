package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/** Stand-in (see c_2): a purchase of one product. */
public class Purchase {
    final String sku;
    private final int state;
    private final String token;
    boolean acknowledged;

    /**
     * The real class is built from purchase JSON and a signature instead.
     */
    Purchase(String sku, int state, String token) {
        this.sku = sku;
        this.state = state;
        this.token = token;
    }

    /** The products bought. */
    public ArrayList<String> e() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    /** The state: 0 unknown, 1 purchased, 2 pending. */
    public int b() {
        return state;
    }

    /** The purchase token. */
    public String c() {
        return token;
    }

    /** Whether the purchase has been acknowledged. */
    public boolean f() {
        return acknowledged;
    }
}
