/*
 * Records each ISyncPurchase callback the dialog makes, in call order, both to Android's log under
 * one tag and to the public callbacks list, so a test can read back which callbacks fired and with
 * what argument.
 */
package com.evrorex.manager;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * The example host: a purchase screen implements CustomAlertDialog.ISyncPurchase, hands itself to
 * the dialog's constructor as the context and shows the dialog. This one logs each callback.
 */
public class ExampleHostActivity extends FragmentActivity implements CustomAlertDialog.ISyncPurchase {

    private static final String TAG = "ExampleHost";

    /**
     * Each callback adds one entry of its method name plus its argument, as in "showOfferPopup 3";
     * this class never clears it, so it keeps every call since construction.
     */
    public final List<String> callbacks = new ArrayList<>();

    public void show(CustomAlertDialog dialog) {
        dialog.show(getSupportFragmentManager(), "purchase_dialog");
    }

    private void log(String callback) {
        Log.i(TAG, callback);
        callbacks.add(callback);
    }

    @Override
    public void retryPayment() {
        log("retryPayment");
    }

    @Override
    public void onInternetConnected(Purchase purchase) {
        // A null purchase throws here, before anything is logged or recorded.
        log("onInternetConnected " + purchase.getOrderId());
    }

    @Override
    public void showOfferPopup(int position) {
        log("showOfferPopup " + position);
    }

    @Override
    public void onSubSyncCompleted(boolean showOffer) {
        log("onSubSyncCompleted " + showOffer);
    }

    @Override
    public void onIssueSyncCompleted(boolean showOffer) {
        log("onIssueSyncCompleted " + showOffer);
    }

    @Override
    public void onInternetNotConnected(Purchase purchase) {
        log("onInternetNotConnected " + purchase.getOrderId());
    }
}
