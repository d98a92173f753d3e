package com.android.billingclient.api;

/** Stand-in (see c_2): the parameters to acknowledge a purchase. */
public class a_2 {
    final String token;

    private a_2(String token) {
        this.token = token;
    }

    public static a_3 b() {
        return new a_3();
    }

    /** Builder. */
    public static class a_3 {
        private String token;

        /** Sets the purchase token. */
        public a_3 b(String token) {
            this.token = token;
            return this;
        }

        public a_2 a() {
            // A missing token is accepted here, while the real builder throws.
            return new a_2(token);
        }
    }
}
