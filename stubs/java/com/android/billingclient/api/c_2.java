package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play billing client (a store service, not rebuilt). It answers as for a user
 * who has paid for nothing: the connection succeeds, the purchase query returns no purchase and a
 * launched purchase flow buys nothing (it reports response 1, cancelled). Only a test may give the
 * user a product, through {@link #ownForTest(String)}. Replies are posted to the main thread, as
 * the real service answers asynchronously.
 */
public class c_2 {

    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;
    private final Handler main = new Handler(Looper.getMainLooper());

    private c_2(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** For tests only: from now on the user owns this product, bought and not yet acknowledged. */
    public static void ownForTest(String sku) {
        owned.put(sku, new Purchase(sku, 1, "token-" + sku));
    }

    /** For tests only: forget every product the tests gave. */
    public static void resetForTest() {
        owned.clear();
    }

    public static a_2 f(Context context) {
        return new a_2();
    }

    /** Builder. */
    public static class a_2 {
        private PurchasesUpdatedListener listener;

        /** Enables pending purchases; nothing to do here. */
        public a_2 b() {
            return this;
        }

        public a_2 c(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public c_2 a() {
            return new c_2(listener);
        }
    }

    /** Starts the connection. */
    public void i(e listener) {
        main.post(() -> {
            ready = true;
            listener.a(new g(0));
        });
    }

    /** Whether the connection is up. */
    public boolean d() {
        return ready;
    }

    /** Ends the connection. */
    public void c() {
        ready = false;
    }

    /** Queries the purchases of a product type ("inapp"). */
    public void g(String type, PurchasesResponseListener listener) {
        // The type is ignored and readiness is never checked, unlike the real client, which
        // answers SERVICE_DISCONNECTED before a connection is made.
        List<Purchase> purchases = new ArrayList<>(owned.values());
        main.post(() -> listener.a(new g(0), purchases));
    }

    /** Acknowledges a purchase by its token. */
    public void a(com.android.billingclient.api.a_2 params, b_2 listener) {
        Purchase purchase = find(params.token);
        if (purchase != null) purchase.acknowledged = true;
        main.post(() -> listener.a(new g(purchase != null ? 0 : 8)));
    }

    /** Consumes a purchase by its token, so that it can be bought again. */
    public void b(h params, ConsumeResponseListener listener) {
        Purchase purchase = find(params.token);
        if (purchase != null) owned.remove(purchase.sku);
        main.post(() -> listener.a(new g(purchase != null ? 0 : 8), params.token));
    }

    /** Fetches the details of the products asked for. */
    public void h(l params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        // Details come back for any SKU asked for, even one the store does not sell.
        for (String sku : params.skus) details.add(new SkuDetails(sku, params.type));
        main.post(() -> listener.a(new g(0), details));
    }

    /** Launches the purchase flow: only a product a test gave is bought; otherwise cancelled. */
    public g e(Activity activity, f params) {
        // The activity is ignored and no purchase screen opens. The real client shows one and
        // reports a user's cancel through the listener, not in the returned result.
        Purchase purchase = owned.get(params.skuDetails.sku);
        g result = new g(purchase != null ? 0 : 1);
        List<Purchase> purchases = new ArrayList<>();
        if (purchase != null) purchases.add(purchase);
        main.post(() -> purchasesListener.a(result, purchase != null ? purchases : null));
        return result;
    }

    private static Purchase find(String token) {
        for (Purchase purchase : owned.values()) {
            if (purchase.c().equals(token)) return purchase;
        }
        return null;
    }
}
