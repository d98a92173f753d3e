package com.android.billingclient.api;

/** Stand-in (see c_2): the parameters to consume a purchase. */
public class h {
    final String token;

    private h(String token) {
        this.token = token;
    }

    public static a_2 b() {
        return new a_2();
    }

    /** Builder. */
    public static class a_2 {
        private String token;

        /** Sets the purchase token. */
        public a_2 b(String token) {
            this.token = token;
            return this;
        }

        public h a() {
            // A null token still builds here; Play Billing throws.
            return new h(token);
        }
    }
}
