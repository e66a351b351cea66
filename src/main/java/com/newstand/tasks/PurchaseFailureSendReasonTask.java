/*
 * Builds a form-encoded body on the calling thread, then opens the connection, writes the body and
 * reads the status on a new thread. Because of that split, an encoding error reaches the caller,
 * while network errors stay on the worker thread. All six fields are always present. Null values,
 * and every user field when UserDetails is null, go out empty.
 */
package com.newstand.tasks;

import android.util.Log;

import com.newstand.model.UserDetails;
import com.newstand.utils.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends why a purchase was cancelled to the server as soon as it is constructed, by HTTP POST off
 * the main thread. A null UserDetails is a guest and sends no user id or email. A failure is only
 * logged.
 */
public class PurchaseFailureSendReasonTask {

    private static final String TAG = "SendReasonTask";

    public PurchaseFailureSendReasonTask(String reason, String purchaseType, String sku, String deviceId, UserDetails userDetails) {
        final String body;
        try {
            body = field("reason", reason) + "&" + field("purchase_type", purchaseType) + "&" + field("sku", sku)
                    + "&" + field("device_id", deviceId)
                    + "&" + field("user_id", userDetails == null ? null : userDetails.getUserID())
                    + "&" + field("email", userDetails == null ? null : userDetails.getUsrEmail());
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to happen; it turns
            // the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Utility.getServerUrl() + "purchase_failure_reason").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The body must be written and the stream closed before getResponseCode, which
                    // completes the request and reads the reply.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "Server answered " + connection.getResponseCode());
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e(TAG, "Sending the reason failed", e);
                }
            }
        }).start();
    }

    /**
     * Example: field("reason", "Too slow") gives reason=Too+slow, and a null value gives just
     * reason= with nothing after it.
     */
    private static String field(String name, String value) throws UnsupportedEncodingException {
        return name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
