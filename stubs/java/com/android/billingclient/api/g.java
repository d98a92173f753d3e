package com.android.billingclient.api;

/** Stand-in (see c_2): the result of a billing call. */
public class g {
    private final int responseCode;

    g(int responseCode) {
        this.responseCode = responseCode;
    }

    /** 0 is OK, 1 cancelled by the user, 7 already owned, 8 not owned. */
    public int a() {
        return responseCode;
    }
}
