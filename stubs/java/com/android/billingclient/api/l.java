package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in (see c_2): the parameters to query product details. */
public class l {
    final List<String> skus;
    final String type;

    private l(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static a_2 c() {
        return new a_2();
    }

    /** Builder. */
    public static class a_2 {
        private List<String> skus = new ArrayList<>();
        private String type;

        /** Sets the products to query. */
        public a_2 b(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** Sets the product type. */
        public a_2 c(String type) {
            this.type = type;
            return this;
        }

        public l a() {
            // A null type still builds here, unlike Play Billing, which throws.
            return new l(skus, type);
        }
    }
}
