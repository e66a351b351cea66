// Stand-in for Google Play Billing, which no public registry serves: a result that carries its
// response code. Not the real library.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
