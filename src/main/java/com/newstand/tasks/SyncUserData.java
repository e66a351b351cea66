/*
 * Pulls one magazine's purchases of one kind for the locally stored user from the server and
 * writes each one into DbHelper. Each start method passes sync its type constant and a listener
 * callback. On a new thread, sync reads the user, sends the GET, parses the JSON array and inserts
 * the rows. It posts the callback to the main looper only after the last row is saved. A network
 * or parse failure skips the callback, and any rows saved before the failure stay.
 */
package com.newstand.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.newstand.db.DbHelper;
import com.newstand.model.UserDetails;
import com.newstand.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the stored user's purchases of one magazine from the server, off the main thread, stores
 * them through DbHelper and reports success on the main thread. A failed sync is only logged.
 */
public class SyncUserData {

    private static final String TAG = "SyncUserData";
    private static final String TYPE_SUBSCRIPTION = "subscription";
    private static final String TYPE_ISSUE = "issue";

    public interface ISyncUserPurchase {
        void onSubscriptionSyncSuccess();
        void onSingleIssueSyncSuccess();
    }

    private final ISyncUserPurchase iSyncUserPurchase;
    private final DbHelper dbHelper;
    /**
     * Used both in the query string and as the magazine id of every saved row.
     */
    private final String magazineId;

    /** The kind of purchase to fetch is chosen by the start method that is called. */
    public SyncUserData(Context context, ISyncUserPurchase iSyncUserPurchase, DbHelper dbHelper, String magazineId, boolean isSubscription) {
        this.iSyncUserPurchase = iSyncUserPurchase;
        this.dbHelper = dbHelper;
        this.magazineId = magazineId;
    }

    public void starSyncingSubscriptions() {
        sync(TYPE_SUBSCRIPTION, new Runnable() {
            @Override
            public void run() {
                iSyncUserPurchase.onSubscriptionSyncSuccess();
            }
        });
    }

    public void starSyncingSingleIssue() {
        sync(TYPE_ISSUE, new Runnable() {
            @Override
            public void run() {
                iSyncUserPurchase.onSingleIssueSyncSuccess();
            }
        });
    }

    /**
     * Example: for user u1001 and type subscription, the request goes to the server URL plus
     * purchases?user_id=u1001, then the URL-encoded magazine id, then &type=subscription.
     */
    private void sync(final String type, final Runnable onSuccess) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserDetails userDetails = dbHelper.getUserDetails();
                    // A missing user, or a user without an id, is queried and stored with an empty
                    // user id.
                    String userId = userDetails == null || userDetails.getUserID() == null ? "" : userDetails.getUserID();
                    // The type is always one of the two constants, which need no encoding. The
                    // reply must be a JSON array whose elements each carry order_id and sku.
                    JSONArray purchases = new JSONArray(get(Utility.getServerUrl() + "purchases?user_id=" + URLEncoder.encode(userId, "UTF-8")
                            + "&magazine_id=" + URLEncoder.encode(magazineId, "UTF-8") + "&type=" + type));
                    for (int i = 0; i < purchases.length(); i++) {
                        JSONObject purchase = purchases.getJSONObject(i);
                        // The saved row takes its user, magazine and type from this request, not
                        // from the reply, and an order id already stored is replaced. A missing
                        // field throws JSONException and stops the loop part-way.
                        dbHelper.savePurchase(purchase.getString("order_id"), userId, magazineId, type, purchase.getString("sku"));
                    }
                    // Posting to the main looper makes the listener run on the UI thread.
                    new Handler(Looper.getMainLooper()).post(onSuccess);
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Purchase sync failed", e);
                }
            }
        }).start();
    }

    /**
     * Any status other than 200 becomes an IOException, so sync handles it like a network error.
     * Lines are joined without separators, which does not change a JSON value.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            return body.toString();
        } finally {
            // Runs on every path, including the thrown IOException.
            connection.disconnect();
        }
    }
}
