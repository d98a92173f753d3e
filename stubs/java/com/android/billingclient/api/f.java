package com.android.billingclient.api;

/** Stand-in (see c_2): the parameters of a purchase flow. */
public class f {
    final SkuDetails skuDetails;

    private f(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static a_2 b() {
        return new a_2();
    }

    /** Builder. */
    public static class a_2 {
        private SkuDetails skuDetails;

        /** Sets the product to buy. */
        public a_2 b(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public f a() {
            return new f(skuDetails);
        }
    }
}
