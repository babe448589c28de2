/*
 * Stand-in for the app store's billing service: a completed purchase, as the store's answer carried it.
 */
package com.inspeero.android.iab.v3;

public class TransactionDetails {

    public final String productId;
    public final String orderId;
    public final long purchaseTime;

    TransactionDetails(String productId, String orderId, long purchaseTime) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }
}
