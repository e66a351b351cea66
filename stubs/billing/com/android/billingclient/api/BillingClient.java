// Stand-in for Google Play Billing, which no public registry serves: only the response codes that
// this project's code and tests name. Not the real library.
package com.android.billingclient.api;

public abstract class BillingClient {

    public @interface BillingResponseCode {
        int USER_CANCELED = 1;
        int ERROR = 6;
    }
}
