/*
 * Runs CustomAlertDialog inside ExampleHostActivity under Robolectric. The tests check which view
 * each constructor shows and what its buttons report to the host's callbacks list, the database,
 * the preferences and a local MagazineServer stub. The stub's URL goes into the system property
 * that Utility.getServerUrl reads, so SyncUserData and PurchaseFailureSendReasonTask reach it over
 * real HTTP on their own threads. The main looper runs posted work only when a test idles it, so
 * the helpers idle after each step, and waitFor polls for background results while idling.
 */
package com.evrorex.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evrorex.googleinapp.billing.TextViewClickMovement;
import com.newstand.db.DbHelper;
import com.newstand.stub.MagazineServer;
import com.newstand.utils.Utility;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertDialogTest {

    private static MagazineServer server;
    private ExampleHostActivity host;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, serving purchases from the tsv file. Its URL is set
        // before any test runs, so every task built later uses it.
        server = new MagazineServer(0, Paths.get("stubs/server/purchases.tsv"));
        System.setProperty(Utility.SERVER_URL_PROPERTY, server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        host = Robolectric.setupActivity(ExampleHostActivity.class);
        // The stub keeps the reasons it receives across tests; clearing them lets counts such as
        // size() == 1 start from zero.
        server.reasons().clear();
    }

    @Test
    public void showAddsAFullWidthDialogThatOnlyItsButtonsClose() {
        CustomAlertDialog dialog = open(new CustomAlertDialog());
        assertSame(dialog, host.getSupportFragmentManager().findFragmentByTag("purchase_dialog"));
        WindowManager.LayoutParams window = dialog.getDialog().getWindow().getAttributes();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, window.height);
        // Neither the back key nor a touch outside may close it, only its own buttons.
        assertFalse(shadowOf(dialog.getDialog()).isCancelable());
        assertFalse(shadowOf(dialog.getDialog()).isCancelableOnTouchOutside());
        // Without a billing result the failure view offers no retry.
        assertEquals(View.GONE, find(dialog, R.id.btnRetry).getVisibility());
        assertEquals(host.getString(R.string.payment_tryagain), text(dialog, R.id.failureText));
        find(dialog, R.id.close).performClick();
        assertFalse(showing(dialog));

        // Showing the dialog on a host that is already stopped must still add the fragment rather
        // than throw.
        ExampleHostActivity stopped = Robolectric.buildActivity(ExampleHostActivity.class).setup().pause().stop().get();
        stopped.show(new CustomAlertDialog());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(stopped.getSupportFragmentManager().findFragmentByTag("purchase_dialog"));
    }

    @Test
    public void theFirstMatchingViewWins() {
        BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED);
        BillingResult error = new BillingResult(BillingResponseCode.ERROR);
        List<Purchase> pending = List.of(new Purchase("GPA.7", Purchase.PurchaseState.PENDING));
        // A cancel result with the success flag set shows the start-reading view.
        assertNotNull(find(open(new CustomAlertDialog(canceled, "sku", "subscription", true, host)), R.id.btnStartReading));
        // A cancel outranks a pending purchase, so the reasons list appears instead of the
        // countdown.
        assertNotNull(find(open(new CustomAlertDialog(canceled, pending, false, host)), R.id.recyclerview_reasons));
        // A non-cancel error with a pending purchase shows the countdown. A purchase already in
        // the purchased state falls through to the plain failure view.
        assertNotNull(find(open(new CustomAlertDialog(error, pending, false, host)), R.id.countdownText));
        assertNotNull(find(open(new CustomAlertDialog(error, List.of(new Purchase("GPA.8", Purchase.PurchaseState.PURCHASED)), false, host)), R.id.failureText));
    }

    @Test
    public void successCloseReportsThatAnOfferMayFollow() {
        // An empty issue name marks a subscription, which picks the wording checked next.
        CustomAlertDialog subscription = open(new CustomAlertDialog("Weekly", "", true, host));
        assertEquals("for purchasing the Weekly subscription", text(subscription, R.id.txtMagName));
        find(subscription, R.id.close).performClick();
        CustomAlertDialog issue = open(new CustomAlertDialog("Weekly", "December", true, host));
        assertEquals("for purchasing the December issue", text(issue, R.id.txtMagName));
        find(issue, R.id.close).performClick();
        // Closing a success dialog reports true for each kind, in the order the dialogs were
        // closed.
        assertEquals(List.of("onSubSyncCompleted true", "onIssueSyncCompleted true"), host.callbacks);
        assertFalse(showing(subscription) || showing(issue));
    }

    @Test
    public void startReadingStoresOnlyTheUsersPurchasesOfThatMagazineAndKind() throws Exception {
        // The stored user id is what SyncUserData sends. The returned helper opens the same
        // database file the dialog's sync writes to.
        DbHelper db = storeUser("u1001");
        CustomAlertDialog subscription = open(new CustomAlertDialog("Weekly", "", true, host));
        find(subscription, R.id.btnStartReading).performClick();
        // While syncing, the button is swapped for the progress bar.
        assertEquals(View.GONE, find(subscription, R.id.btnStartReading).getVisibility());
        assertEquals(View.VISIBLE, find(subscription, R.id.progress_bar).getVisibility());
        // The sync runs on a background thread, so the test polls. Start reading reports false,
        // unlike close.
        waitFor(() -> host.callbacks.contains("onSubSyncCompleted false"));
        // Exactly one row for the subscription query. orderIds sorts by order id, so the list
        // order is fixed.
        assertEquals(List.of("GPA.3301-1001"), orderIds(db));
        assertFalse(showing(subscription));

        CustomAlertDialog issue = open(new CustomAlertDialog("Weekly", "December", true, host));
        find(issue, R.id.btnStartReading).performClick();
        waitFor(() -> host.callbacks.contains("onIssueSyncCompleted false"));
        // The issue sync adds its row next to the subscription row, which stays.
        assertEquals(List.of("GPA.3301-1001", "GPA.3301-1002"), orderIds(db));
    }

    @Test
    public void cancelNeedsOneReasonAndTextForOther() {
        CustomAlertDialog dialog = openCancel();
        EditText feedback = find(dialog, R.id.edit_text_reason);
        // Continue with nothing selected only shows a toast.
        find(dialog, R.id.btn_continue).performClick();
        assertEquals(host.getString(R.string.select_reason), ShadowToast.getTextOfLatestToast());
        // Position 4 reveals the free-text box, and an empty box blocks continue with a toast of
        // its own.
        reason(dialog, 4).performClick();
        assertEquals(View.VISIBLE, feedback.getVisibility());
        find(dialog, R.id.btn_continue).performClick();
        assertEquals(host.getString(R.string.enter_feedback), ShadowToast.getTextOfLatestToast());

        feedback.setText("stale");
        // Picking another reason must uncheck position 4, hide the box and clear the text typed
        // into it, leaving one reason checked.
        reason(dialog, 1).performClick();
        assertTrue(reason(dialog, 1).isChecked());
        assertFalse(reason(dialog, 4).isChecked());
        assertEquals(View.GONE, feedback.getVisibility());
        assertEquals("", feedback.getText().toString());
        assertTrue(showing(dialog));
        // Nothing is sent while the checks fail.
        assertTrue(server.reasons().isEmpty());
    }

    @Test
    public void continueSendsTheReasonAndOnlyTheFirstReasonAsksForTheOffer() throws Exception {
        storeUser("u1001");
        CustomAlertDialog dialog = openCancel();
        reason(dialog, 0).performClick();
        find(dialog, R.id.btn_continue).performClick();
        // The flag is written as soon as continue is clicked, before the send finishes.
        assertTrue(preferences().getBoolean("show_offer_popup", false));
        // The reason goes out on the task's own thread, so the test waits for the stub to record
        // it.
        waitFor(() -> server.reasons().size() == 1);
        Map<String, String> sent = server.reasons().get(0);
        // The text of the reason at position 0 is sent, not its position. With it go the dialog's
        // sku and purchase type and the stored user's id and email.
        assertEquals("Preferred payment mode unavailable", sent.get("reason"));
        assertEquals("subscription", sent.get("purchase_type"));
        assertEquals("sub_yearly", sent.get("sku"));
        assertEquals("u1001", sent.get("user_id"));
        assertEquals("reader@example.com", sent.get("email"));
        // Device id is checked only for presence, since the task always sends that field, empty
        // when the value is null.
        assertTrue(sent.containsKey("device_id"));
        // The toast and the dismiss are posted with a delay, and one idled second runs both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(host.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
        assertFalse(showing(dialog));

        dialog = openCancel();
        reason(dialog, 2).performClick();
        find(dialog, R.id.btn_continue).performClick();
        // The default here is true, so false means the reason at position 2 wrote false over the
        // true stored earlier.
        assertFalse(preferences().getBoolean("show_offer_popup", true));

        // Preset to true, so the next check shows that the free-text path ends with the flag still
        // true.
        preferences().edit().putBoolean("show_offer_popup", true).commit();
        dialog = openCancel();
        reason(dialog, 4).performClick();
        ((EditText) find(dialog, R.id.edit_text_reason)).setText("Too slow");
        find(dialog, R.id.btn_continue).performClick();
        assertTrue(preferences().getBoolean("show_offer_popup", false));
        waitFor(() -> server.reasons().size() == 3);
        // For the free-text choice, the typed text is sent as the reason.
        assertEquals("Too slow", server.reasons().get(2).get("reason"));

        // Closing within the second before the delayed toast and dismiss.
        dialog = openCancel();
        reason(dialog, 1).performClick();
        find(dialog, R.id.btn_continue).performClick();
        // Closing before the delayed work runs must not break it. After the second passes, the
        // dialog is gone and the reason is still sent, the fourth since setUp.
        find(dialog, R.id.txt_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(showing(dialog));
        waitFor(() -> server.reasons().size() == 4);
    }

    @Test
    public void pendingCountsDownThenMailsSupportForAGuest() {
        // An empty user id makes the stored user a guest, which the support mail shows as Guest.
        storeUser("");
        CustomAlertDialog dialog = open(new CustomAlertDialog(new BillingResult(BillingResponseCode.ERROR),
                List.of(new Purchase("GPA.7", Purchase.PurchaseState.PENDING)), false, host));
        // Five idled seconds leave 24 or 25 on the bar, depending on whether a tick falls on the
        // boundary. The label shows the same seconds after 0:.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int secondsLeft = ((ProgressBar) find(dialog, R.id.progressBar)).getProgress();
        assertTrue(secondsLeft == 24 || secondsLeft == 25);
        assertEquals("0:" + secondsLeft, text(dialog, R.id.countdownText));

        // Twenty-six more seconds, 31 in all, run the countdown out, after which the pending texts
        // and a close button show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertEquals(host.getString(R.string.payment_pending), text(dialog, R.id.txtPaymentState));
        assertEquals("Your payment for Order ID-GPA.7 is pending." + host.getString(R.string.payment_pending_dec),
                text(dialog, R.id.txtPendingDesc));
        assertEquals(View.VISIBLE, find(dialog, R.id.close).getVisibility());
        // Tapping the mail link opens a chooser around a SENDTO mail to support and dismisses the
        // dialog.
        tap(find(dialog, R.id.txtPendingMail));
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("OrderId:GPA.7\nEmail: Guest\n"));
        assertFalse(showing(dialog));

        // The host goes away during the countdown.
        ActivityController<ExampleHostActivity> gone = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        gone.get().show(new CustomAlertDialog(new BillingResult(BillingResponseCode.ERROR),
                List.of(new Purchase("GPA.8", Purchase.PurchaseState.PENDING)), false, gone.get()));
        shadowOf(Looper.getMainLooper()).idle();
        gone.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void noNetworkRetryReportsOnlyOnceConnected() {
        Purchase purchase = new Purchase("GPA.9", Purchase.PurchaseState.PURCHASED);
        CustomAlertDialog dialog = open(new CustomAlertDialog(purchase, false, true, host));
        // Connectivity is read from getActiveNetworkInfo, so a null network means offline.
        setConnected(false);
        find(dialog, R.id.btnRetry).performClick();
        // While offline, retry reports nothing and leaves the dialog open.
        assertTrue(host.callbacks.isEmpty());
        assertTrue(showing(dialog));
        setConnected(true);
        find(dialog, R.id.btnRetry).performClick();
        assertEquals(List.of("onInternetConnected GPA.9"), host.callbacks);
        assertFalse(showing(dialog));
    }

    @Test
    public void acknowledgementPendingReportsConnectivityOnRetryAndClose() {
        Purchase purchase = new Purchase("GPA.9", Purchase.PurchaseState.PURCHASED);
        setConnected(true);
        // In this acknowledgement-pending form, retry and close each report the network state read
        // at that moment, together with the order id.
        CustomAlertDialog retried = open(new CustomAlertDialog(false, host, true, purchase));
        find(retried, R.id.btnRetry).performClick();
        setConnected(false);
        CustomAlertDialog closed = open(new CustomAlertDialog(false, host, true, purchase));
        find(closed, R.id.close).performClick();
        assertEquals(List.of("onInternetConnected GPA.9", "onInternetNotConnected GPA.9"), host.callbacks);
        assertFalse(showing(retried) || showing(closed));
    }

    @Test
    public void offerShowsTheYearlyPricesAndClearsTheOfferFlag() {
        // Set beforehand so the dialog's clearing of it shows.
        preferences().edit().putBoolean("show_offer_popup", true).commit();
        // Index 0 shows the pay-via line, and index 1, checked at the end, hides it.
        CustomAlertDialog dialog = open(new CustomAlertDialog("Weekly", true, 0, host));
        assertEquals(View.VISIBLE, find(dialog, R.id.txtPayVia).getVisibility());
        assertEquals("Get a 1-year Magazines Subscription", text(dialog, R.id.txtOffer));
        assertEquals("₹3900", text(dialog, R.id.txtOldPrice));
        assertEquals("₹3000", text(dialog, R.id.txtNewPrice));
        assertFalse(preferences().getBoolean("show_offer_popup", true));
        assertNotNull(((ImageView) find(dialog, R.id.imgMagzLogo)).getDrawable());
        find(dialog, R.id.txtClose).performClick();
        assertFalse(showing(dialog));
        assertEquals(View.GONE, find(open(new CustomAlertDialog("Weekly", true, 1, host)), R.id.txtPayVia).getVisibility());
    }

    @Test
    public void failureWithABillingResultRetriesThePayment() {
        // With a billing result, the failure text changes and retry goes back to the host as
        // retryPayment.
        CustomAlertDialog dialog = open(new CustomAlertDialog(new BillingResult(BillingResponseCode.ERROR), "sku", "subscription", false, host));
        assertEquals(host.getString(R.string.payment_failure), text(dialog, R.id.failureText));
        find(dialog, R.id.btnRetry).performClick();
        assertEquals(List.of("retryPayment"), host.callbacks);
        assertFalse(showing(dialog));
    }

    @Test
    public void aLinkTapHandsOnItsKindAndUrl() {
        List<String> clicks = new ArrayList<>();
        // Linkify turns the address into a mailto: span, which the movement strips, and keeps the
        // web URL whole.
        for (String link : new String[]{"support@example.com", "https://example.com/help"}) {
            TextView view = new TextView(host);
            view.setText(link);
            Linkify.addLinks(view, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
            view.setMovementMethod(new TextViewClickMovement(new TextViewClickMovement.OnTextViewClickMovementListener() {
                @Override
                public void onLinkClicked(String url, TextViewClickMovement.LinkType type) {
                    clicks.add(type + " " + url);
                }

                @Override
                public void onLongClick(String url) {
                }
            }, host));
            // Measuring and laying out gives the view a Layout. Without one, linkAt finds no link
            // and the tap is reported as NONE with an empty url.
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, 400, view.getMeasuredHeight());
            tap(view);
        }
        assertEquals(List.of("EMAIL_ADDRESS support@example.com", "WEB_URL https://example.com/help"), clicks);
    }

    /**
     * Idling runs the fragment transaction, so the dialog's view exists before any lookup.
     */
    private CustomAlertDialog open(CustomAlertDialog dialog) {
        host.show(dialog);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private CustomAlertDialog openCancel() {
        return open(new CustomAlertDialog(new BillingResult(BillingResponseCode.USER_CANCELED), "sub_yearly", "subscription", false, host));
    }

    /**
     * The generic return lets callers assign to EditText, CheckBox and other types without a cast.
     */
    private static <T extends View> T find(CustomAlertDialog dialog, int id) {
        return dialog.getView().findViewById(id);
    }

    private static String text(CustomAlertDialog dialog, int id) {
        return ((TextView) find(dialog, id)).getText().toString();
    }

    /**
     * findViewHolderForAdapterPosition sees only bound rows, so the row must already be laid out.
     * Each row's item view is the CheckBox itself.
     */
    private static CheckBox reason(CustomAlertDialog dialog, int position) {
        RecyclerView reasons = find(dialog, R.id.recyclerview_reasons);
        return (CheckBox) reasons.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Idles first so that a posted dismiss has run. A fragment that has gone has no dialog.
     */
    private static boolean showing(CustomAlertDialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    /**
     * Up to 500 rounds of 20 ms, about ten seconds. Each round idles the main looper so callbacks
     * posted from background threads can run. The final assert fails if time ran out.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Sends down and up 50 ms apart, a quarter of the way across and halfway down. That is quick
     * enough for GestureDetector to see a single tap, and the point must fall on the link text.
     */
    private static void tap(TextView view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 4f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void setConnected(boolean connected) {
        shadowOf(host.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private SharedPreferences preferences() {
        // Uses the same file name as SharedPreferenceUtility, so the test sees the app's writes.
        return host.getSharedPreferences("newstand_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Writes the user row straight into the table, with a fixed email and store id.
     */
    private DbHelper storeUser(String userId) {
        DbHelper db = new DbHelper(host).open();
        ContentValues user = new ContentValues();
        user.put(DbHelper.COLUMN_USER_ID, userId);
        user.put(DbHelper.COLUMN_EMAIL, "reader@example.com");
        user.put(DbHelper.COLUMN_STORE_ID, "play");
        db.getWritableDatabase().insert(DbHelper.TABLE_USER, null, user);
        return db;
    }

    private static List<String> orderIds(DbHelper db) {
        List<String> ids = new ArrayList<>();
        // Sorted by order id, so comparisons do not depend on insert order.
        try (Cursor cursor = db.getReadableDatabase().query(DbHelper.TABLE_PURCHASES, new String[]{DbHelper.COLUMN_ORDER_ID},
                null, null, null, null, DbHelper.COLUMN_ORDER_ID)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }
}
