/*
 * Stand-in for the store's in-app billing (see IabHelper): one paid item.
 */
package com.android.inappbilling;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String toString() {
        return "Purchase: " + sku;
    }
}
