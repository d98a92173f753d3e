package com.android.billingclient.api;

/** Stand-in (see c_2): the details of a product for sale. */
public class SkuDetails {
    final String sku;
    final String type;

    /**
     * Unlike the real class, this holds only the SKU and type, with no price.
     */
    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }
}
