/*
 * Stand-in for the app store's billing service: one product as the store's catalogue lists it.
 */
package com.inspeero.android.iab.v3;

public class SkuDetails {

    public final String productId;
    public final String title;
    public final String priceText;

    SkuDetails(String productId, String title, String priceText) {
        this.productId = productId;
        this.title = title;
        this.priceText = priceText;
    }
}
