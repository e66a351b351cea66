// Stand-in for Google Play Billing, which no public registry serves: a purchase made from its order
// id and state. Not the real library.
package com.android.billingclient.api;

public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String orderId;
    private final int purchaseState;

    public Purchase(String orderId, int purchaseState) {
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
