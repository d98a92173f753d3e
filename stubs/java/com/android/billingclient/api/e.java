package com.android.billingclient.api;

/** Stand-in (see c_2): connection state listener. */
public interface e {
    /** The connection is set up, with its result. */
    void a(g billingResult);

    /** The connection was lost. */
    void b();
}
