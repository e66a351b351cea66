/*
 * Shows the single purchase-result dialog of the billing flow and reports the user's choice back
 * to the host activity. Each constructor stores only the facts it is given, and onCreateView picks
 * one of seven layouts from them, checked in a fixed order. Every view wires its buttons to the
 * host through ISyncPurchase, to a background user-data sync, or to a delayed feedback submission.
 * The cancel view and ReasonsListAdapter share prevPosition and prevBtnRadio, which hold the
 * reason chosen in the list. The pending view owns a 30-second countdown that onDestroyView must
 * cancel.
 */
package com.evrorex.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evrorex.googleinapp.billing.TextViewClickMovement;
import com.newstand.db.DbHelper;
import com.newstand.model.UserDetails;
import com.newstand.tasks.PurchaseFailureSendReasonTask;
import com.newstand.tasks.SyncUserData;
import com.newstand.utils.SharedPreferenceUtility;
import com.newstand.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class CustomAlertDialog extends DialogFragment {

    /**
     * Host callback target. Every constructor except the no-argument one fills it by casting the
     * given Context. It stays null when the framework recreates the fragment through the
     * no-argument constructor, which is why click handlers check it before use.
     */
    private ISyncPurchase iSyncPurchase;
    private  View view;
    private TextView txtMagName,txtCancel;
    private CheckBox prevBtnRadio;
    private RecyclerView recyclerView;
    private DbHelper dbHelper;
    private String identifier;
    private EditText edtReason;
    private Button btnStartReading;
    private int responseCode;
    /**
     * Index of the reason currently chosen in the cancel list, or -1 when none is chosen. The
     * adapter writes it and the Continue button reads it.
     */
    private int prevPosition = -1;
    private BillingResult billingResult;
    private Purchase purchase;
    private List<Purchase> purchaseList;
    private String purchaseType;
    private String sku;
    /**
     * Only the value 0 has an effect: getOfferView then shows the pay-via text.
     */
    private int selPosition = -1;
    private boolean isSuccess = false, isOffer = false, isNotInternetConnected = false, isPaymentAcknowledgementPending = false;
    private String currency;
    /**
     * Defaults to empty strings so getSuccessView can call equals and isEmpty on them without a
     * null check when a constructor does not set them.
     */
    private String magName = "", issueName = "";
    /**
     * Created only by getProcessingView. It is kept as a field so onDestroyView can stop it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Used when the framework re-creates the fragment. All flags are then false and all objects
     * null, so onCreateView falls through to the failure view.
     */
    public CustomAlertDialog() {
    }

    /**
     * Every constructor below casts context to ISyncPurchase, so a host that does not implement
     * the interface fails here with a ClassCastException.
     */
    public CustomAlertDialog(BillingResult billingResult, String sku, String purchaseType, boolean isSuccess, Context context) {
        this.billingResult = billingResult;
        this.sku = sku;
        this.isSuccess = isSuccess;
        this.purchaseType = purchaseType;
        iSyncPurchase = (ISyncPurchase)context;
    }

    public CustomAlertDialog(Purchase purchase, boolean isSuccess, boolean isNotInternetConnected, Context context) {
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isNotInternetConnected = isNotInternetConnected;
        iSyncPurchase = (ISyncPurchase)context;
    }

    public CustomAlertDialog(boolean isSuccess, Context context, boolean isPaymentAcknowledgementPending, Purchase purchase) {
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isPaymentAcknowledgementPending = isPaymentAcknowledgementPending;
        iSyncPurchase = (ISyncPurchase)context;
    }

    public CustomAlertDialog(BillingResult billingResult, List<Purchase> purchaseList, boolean isSuccess, Context context) {
        this.billingResult = billingResult;
        this.purchaseList = purchaseList;
        this.isSuccess = isSuccess;
        iSyncPurchase = (ISyncPurchase)context;
    }

    public CustomAlertDialog(String magName, String issueName, boolean isSuccess, Context context) {
        this.isSuccess = isSuccess;
        this.magName = magName;
        this.issueName = issueName;
        iSyncPurchase = (ISyncPurchase)context;
    }

    public CustomAlertDialog(boolean isSuccess, Context context) {
        this.isSuccess = isSuccess;
        iSyncPurchase = (ISyncPurchase)context;
    }

    public CustomAlertDialog(String magName, boolean isOffer, int selPosition, Context context) {
        this.isOffer = isOffer;
        this.magName = magName;
        this.selPosition = selPosition;
        iSyncPurchase = (ISyncPurchase)context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        dbHelper = new DbHelper(getActivity());
        dbHelper.open();

        // The branch order decides the layout when several inputs are set. For example, the offer
        // constructor leaves isSuccess false and billingResult and purchaseList null, and sets
        // isOffer to true, so it reaches getOfferView. A BillingResult with USER_CANCELED wins
        // over every later check.
        if(isSuccess) {
            view = getSuccessView(inflater,container);
        }else {
            if(billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                view = getCancelView(inflater,container);
            }else if(purchaseList != null && purchaseList.size() > 0 && purchaseList.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING){
                view = getProcessingView(inflater,container);
            }else if(isNotInternetConnected){
                view = getCheckNetworkView(inflater,container);
            }else if(isPaymentAcknowledgementPending && purchase != null) {
                view = getPaymentAcknowledgementPendingView(inflater,container);
            }else if(isOffer) {
                view = getOfferView(inflater,container);
            }else {
                view = getFailureView(inflater,container);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown so onFinish cannot update the views of a dialog that has already
        // been dismissed.
        if(countDownTimer != null) countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // A full-width window whose height fits the content. It is applied in onStart because
            // the dialog window exists by then.
            int dialogWindowWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            int dialogWindowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            d.getWindow().setLayout(dialogWindowWidth, dialogWindowHeight);
            // Together with setCancelable(false) in each view builder, this leaves the dialog's
            // own buttons as the only way to close it.
            d.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Host callbacks. The boolean in the two sync-completed methods is true when the user closed
     * the success dialog without syncing, and false after a sync finished.
     */
    public interface ISyncPurchase {
        void retryPayment();
        void onInternetConnected(Purchase purchase);
        void showOfferPopup(int position);
        void onSubSyncCompleted(boolean showOffer);
        void onIssueSyncCompleted(boolean showOffer);
        void onInternetNotConnected(Purchase purchase);
    }

    /**
     * Builds the cancellation survey: a list of fixed reasons, a free-text box for the last
     * reason, and a Continue button that submits the choice through sendReason.
     */
    public View getCancelView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_cancel_lay,container);
        recyclerView = view.findViewById(R.id.recyclerview_reasons);
        edtReason = view.findViewById(R.id.edit_text_reason);
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        txtCancel = view.findViewById(R.id.txt_close);

        // Tints the spinner blue. Versions before Lollipop wrap the drawable and apply a
        // DrawableCompat tint; newer versions apply an SRC_IN color filter directly. The same
        // block is repeated in the other views.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        }else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        final Button continueButton = view.findViewById(R.id.btn_continue);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        getDialog().setCancelable(false);
        // The order matters. Index 0 sets the offer flag on Continue, and the last index ("Other")
        // requires typed text.
        List<String> reasonList = new ArrayList<>();
        reasonList.add("Preferred payment mode unavailable");
        reasonList.add("Technical issues");
        reasonList.add("Too expensive");
        reasonList.add("Switching to another app");
        reasonList.add("Other");
        recyclerView.setAdapter(new ReasonsListAdapter(reasonList));

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With five reasons, index 4 ("Other") is sent only when the text box is not
                // empty, and it sends the typed text instead of the label.
                if(prevPosition == (reasonList.size() - 1)) {
                    if(!edtReason.getText().toString().isEmpty()){
                        continueButton.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        sendReason(prevPosition, edtReason.getText().toString());
                    }else {
                        Toast.makeText(getActivity(),getResources().getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
                    }
                }else if(prevPosition != -1) {
                    // The button is hidden and the spinner shown so the reason cannot be sent
                    // twice while sendReason waits before dismissing.
                    continueButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // The flag is true only for reason 0. Every other listed reason writes false,
                    // while the "Other" branch leaves the flag unchanged.
                    SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup",prevPosition == 0);
                    sendReason(prevPosition, reasonList.get(prevPosition));
                }else {
                    Toast.makeText(getActivity(),getResources().getString(R.string.select_reason), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Shown when a purchase finished without network. Retry checks the connection itself and
     * closes the dialog only once the network works.
     */
    public View getCheckNetworkView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_check_internet_layout,container);
        getDialog().setCancelable(false);
        final Button retryButton = view.findViewById(R.id.btnRetry);
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        }else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(iSyncPurchase != null && getDialog() != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    // The button is blocked while the connectivity check runs. The check is
                    // synchronous, so the button is re-enabled on both paths before the handler
                    // returns.
                    retryButton.setClickable(false);
                    boolean isNetworkConnected = Utility.isActiveNetworkConnectedAndWorking(getContext());
                    // When the check fails, the dialog stays open so the user can retry again, and
                    // the host is not notified.
                    if(isNetworkConnected) {
                        progressBar.setVisibility(View.GONE);
                        retryButton.setClickable(true);
                        // The host is told before dismiss, and it receives the purchase given to
                        // the constructor, which may be null.
                        iSyncPurchase.onInternetConnected(purchase);
                        getDialog().dismiss();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        retryButton.setClickable(true);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Thanks the user for the purchase and offers either to sync the purchase now (Start Reading)
     * or to close and let the host continue.
     */
    public View getSuccessView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_success_layout,container);
        getDialog().setCancelable(false);
        txtCancel = view.findViewById(R.id.close);
        btnStartReading = view.findViewById(R.id.btnStartReading);
        txtMagName = view.findViewById(R.id.txtMagName);
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        // A non-empty issueName selects the single-issue wording; otherwise the magazine name is
        // shown as a subscription.
        txtMagName.setText(Html.fromHtml(!issueName.equals("")?"for purchasing the <b> <font color='#1253B5'>"+issueName+"</font> </b> issue":"for purchasing the <b> <font color='#1253B5'>"+magName+"</font> </b> subscription"));

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        }else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(iSyncPurchase != null) {
                    // Passing true tells the host the user closed without syncing. This is the
                    // same single-issue versus subscription split used for the text above.
                    if (issueName != null && !issueName.isEmpty())
                        iSyncPurchase.onIssueSyncCompleted(true);
                    else
                        iSyncPurchase.onSubSyncCompleted(true);
                    dismiss();
                }
            }
        });
        btnStartReading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStartReading.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // The argument is true when issueName is empty, so an empty issue name runs the
                // subscription sync and any other name runs the single-issue sync.
                syncUserPurchase(issueName != null && issueName.isEmpty());
            }
        });
        return view;
    }

    /**
     * The generic failure view. Retry is offered only when a BillingResult was supplied; otherwise
     * the text asks the user to try again later and only Close is available.
     */
    public View getFailureView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_failure_layout,container);
        getDialog().setCancelable(false);
        txtCancel = view.findViewById(R.id.close);
        Button btnRetry = view.findViewById(R.id.btnRetry);
        TextView txtFailure = view.findViewById(R.id.failureText);
        if(billingResult != null) {
            btnRetry.setVisibility(View.VISIBLE);
            txtFailure.setText(R.string.payment_failure);
        } else {
            btnRetry.setVisibility(View.GONE);
            txtFailure.setText(R.string.payment_tryagain);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start two payment retries before the
                // dialog closes.
                v.setClickable(false);
                if(iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.retryPayment();
                    getDialog().dismiss();
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        return view;
    }

    /**
     * Shown when payment was received but its acknowledgement is pending. Retry and Close run the
     * same handling: check the network, report the result to the host, then close.
     */
    public View getPaymentAcknowledgementPendingView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_payment_received_layout,container);
        getDialog().setCancelable(false);

        final TextView closeText = view.findViewById(R.id.close);
        final Button retryButton = view.findViewById(R.id.btnRetry);
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        }else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iSyncPurchase != null && getDialog() != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    retryButton.setClickable(false);
                    boolean isNetworkConnected = Utility.isActiveNetworkConnectedAndWorking(getContext());
                    // Unlike the no-network view, this view always dismisses after reporting, so a
                    // failed check hands control back to the host through onInternetNotConnected.
                    if(isNetworkConnected) {
                        progressBar.setVisibility(View.GONE);
                        retryButton.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        retryButton.setClickable(true);
                        iSyncPurchase.onInternetNotConnected(purchase);
                    }
                    getDialog().dismiss();
                }
            }
        });
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iSyncPurchase != null && getDialog() != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    closeText.setClickable(false);
                    boolean isNetworkConnected = Utility.isActiveNetworkConnectedAndWorking(getContext());
                    if(isNetworkConnected) {
                        progressBar.setVisibility(View.GONE);
                        closeText.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        closeText.setClickable(true);
                        iSyncPurchase.onInternetNotConnected(purchase);
                    }
                    getDialog().dismiss();
                }
            }
        });
        return view;
    }

    /**
     * Shows a 30-second countdown while the first purchase is pending. When it ends, the view
     * switches to a pending-order message with a mail link and a Close option.
     */
    public View getProcessingView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_pending_layout,container);
        getDialog().setCancelable(false);
        final TextView txtTimer = view.findViewById(R.id.countdownText);
        final TextView txtPaymentState = view.findViewById(R.id.txtPaymentState);
        final TextView txtDesc = view.findViewById(R.id.txtDesc);
        final TextView txtPendingDesc = view.findViewById(R.id.txtPendingDesc);
        final TextView txtPendingMail = view.findViewById(R.id.txtPendingMail);
        final TextView txtClose = view.findViewById(R.id.close);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        final FrameLayout timerLayout = view.findViewById(R.id.timerLayout);
        final ImageView imgPending = view.findViewById(R.id.imgPending);
        // 30000 ms in 1000 ms ticks. At 29400 ms left, seconds = 29, so the text reads "0:29" and
        // the progress bar is set to 29.
        countDownTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                txtTimer.setText(String.format("0:%02d",seconds % 60));
                progressBar.setProgress((int)seconds);
            }

            public void onFinish() {
                // Hides the timer and its description, then shows the pending image, the
                // explanatory text, the mail link and Close. Close stays hidden until this point,
                // so the dialog cannot be closed during the countdown.
                timerLayout.setVisibility(View.GONE);
                txtDesc.setVisibility(View.GONE);
                imgPending.setVisibility(View.VISIBLE);
                txtPendingDesc.setVisibility(View.VISIBLE);
                txtPendingMail.setVisibility(View.VISIBLE);
                txtClose.setVisibility(View.VISIBLE);
                // A tap on a link in the mail text passes its target to sentMail, which uses it as
                // the recipient address. Empty targets are ignored, and long presses do nothing.
                txtPendingMail.setMovementMethod(new TextViewClickMovement(new TextViewClickMovement.OnTextViewClickMovementListener() {
                    @Override
                    public void onLinkClicked(String url, TextViewClickMovement.LinkType type) {
                        if(!url.isEmpty()) {
                            sentMail(url);
                        }
                    }
                    @Override
                    public void onLongClick(String url) {

                    }
                },getContext()));
                // The order ID comes from the first purchase, the same entry whose pending state
                // chose this view.
                txtPendingDesc.setText(Html.fromHtml("Your payment for Order ID-<b>"+purchaseList.get(0).getOrderId()+"</b> is pending." + getString(R.string.payment_pending_dec)));
                txtPaymentState.setText(getString(R.string.payment_pending));
            }
        };
        countDownTimer.start();

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Shows a fixed promotional subscription offer with the latest issue's cover.
     */
    public View getOfferView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_offer,container);
        getDialog().setCancelable(false);
        txtCancel = view.findViewById(R.id.txtClose);
        ImageView imgMagzLogo = view.findViewById(R.id.imgMagzLogo);
        TextView txtPayVia = view.findViewById(R.id.txtPayVia);
        TextView txtOffer = view.findViewById(R.id.txtOffer);
        TextView txtOldPrice = view.findViewById(R.id.txtOldPrice);
        TextView txtNewPrice = view.findViewById(R.id.txtNewPrice);

        if(selPosition == 0) {
            txtPayVia.setVisibility(View.VISIBLE);
        }

        // The offer wording and both prices are fixed strings, not values read from billing.
        txtOffer.setText(String.format("Get a 1-year %s Subscription",getString(R.string.app_name)));
        txtOldPrice.setText(String.format("₹%s","3900"));
        txtNewPrice.setText(String.format("₹%s","3000"));

        // Clears the flag that the cancel survey sets for reason 0, so the offer is not shown
        // again until that reason is chosen again.
        SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup",false);

        // When no thumbnail URL has been stored, the empty string is passed to Glide and the
        // placeholder stays visible.
        String latestIssueImgUrl = SharedPreferenceUtility.getInstance(getActivity()).getString("latest_issue_thumb","");

        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.thumb_image)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

        // The image is cached on disk and loaded at its original size. Both listener methods
        // return false, so Glide still shows the image or its error state itself; failures are
        // only logged in addition.
        Glide.with(this).load(latestIssueImgUrl)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.e("TAG", "Error loading image", e);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imgMagzLogo);

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    /**
     * Lists the cancel reasons as checkboxes that behave like a single-choice group. The choice is
     * written into the outer dialog's prevPosition, prevBtnRadio and edtReason.
     */
    public class ReasonsListAdapter extends RecyclerView.Adapter<ReasonsListAdapter.MyViewHolder> {

        private List<String> reasonsList;

        public ReasonsListAdapter(List<String> reasonsList) {
            this.reasonsList = reasonsList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_cancel_item,parent,false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.txtReason.setText(reasonsList.get(position));
            holder.txtReason.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting a different item unchecks the previously chosen checkbox. Tapping
                    // the chosen item again forces it back to checked, because the tap would
                    // otherwise toggle it off while prevPosition still pointed at it.
                    if(prevPosition != -1 && prevPosition != position) {
                        prevBtnRadio.setChecked(false);
                    }else {
                        if(prevPosition == position)
                            prevBtnRadio.setChecked(true);
                    }
                    // Only the last reason reveals the text box. The text is cleared on every
                    // selection, so text typed for "Other" does not carry over after switching
                    // away and back.
                    if(position == reasonsList.size() - 1) {
                        edtReason.setVisibility(View.VISIBLE);
                        edtReason.setText("");
                    } else if(position != reasonsList.size() - 1){
                        edtReason.setVisibility(View.GONE);
                        edtReason.setText("");
                    }
                    prevPosition = position;
                    // The chosen item's checkbox is remembered so the next selection can uncheck
                    // it.
                    prevBtnRadio = holder.txtReason;
                }
            });
        }

        @Override
        public int getItemCount() {
            return reasonsList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder{
            private CheckBox txtReason;
            public MyViewHolder(View view) {
                super(view);
                txtReason = view.findViewById(R.id.checked_text_single_choice);
            }
        }
    }

    /**
     * Builds the feedback task from the reason, purchase type, SKU, Android device ID and stored
     * user details. After one second on the main thread it confirms with a toast and closes the
     * dialog. The prevPosition parameter hides the field of the same name but is not read.
     */
    private void sendReason(int prevPosition, String reason) {
        final String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        new PurchaseFailureSendReasonTask(reason, purchaseType, sku, deviceId, dbHelper.getUserDetails());

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped when the user has already closed the dialog.
                if(!isAdded()) return;
                Toast.makeText(getActivity(), getResources().getString(R.string.feedback_submitted), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }, 1000);
    }

    /**
     * Runs the user-data sync for either subscriptions or a single issue. Whichever success
     * callback fires tells the host, passing false to signal that no offer is needed, and then
     * closes the dialog.
     */
    private void syncUserPurchase(boolean isSubscription) {
        SyncUserData syncUserData = new SyncUserData(getContext(), new SyncUserData.ISyncUserPurchase() {
            @Override
            public void onSubscriptionSyncSuccess() {
                // The dialog may already be gone when the sync finishes, so the host is notified
                // only while both the host and the dialog still exist.
                if(iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.onSubSyncCompleted(false);
                    getDialog().dismiss();
                }
            }

            @Override
            public void onSingleIssueSyncSuccess() {
                if(iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.onIssueSyncCompleted(false);
                    getDialog().dismiss();
                }
            }
        },dbHelper,"16126",isSubscription);
        if(isSubscription)
            syncUserData.starSyncingSubscriptions();
        else
            syncUserData.starSyncingSingleIssue();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a mail composer addressed to mailId. The body holds a placeholder line followed by
     * diagnostics: order ID, the user's email and ID (or "Guest" when the ID is null or empty),
     * store, app version, device model, OS version and Android ID.
     */
    public void sentMail(String mailId) {
        try {
            StringBuffer intro = new StringBuffer();
            UserDetails userDetails = dbHelper.getUserDetails();

            // This relies on purchaseList being non-empty, which holds because sentMail is only
            // reached from the pending view.
            intro.append("OrderId:"+purchaseList.get(0).getOrderId()+"\n");
            if (userDetails.getUserID()!=null && !userDetails.getUserID().equals("")) {
                intro.append("Email: " + userDetails.getUsrEmail() + " - " + userDetails.getUserID() + "\n");
            } else {
                intro.append("Email: Guest\n");
            }
            intro.append("Store:"+userDetails.getStoreID()+"\n");

            try {
                intro.append("Version: 8.2(823)\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
            intro.append("Build: " + Build.MANUFACTURER + " "+ Build.MODEL +"\n");
            intro.append("OS version: " + Build.VERSION.RELEASE +"\n");

            String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            intro.append("Device id: " + deviceId+"\n");

            // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps, while the
            // recipient is passed in EXTRA_EMAIL.
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailId});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,  getResources().getString(R.string.app_name)+" Android application");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "<Enter your message here>\n\n\n" + intro.toString());
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The dialog is dismissed only after the chooser starts. Any exception in building or
            // launching the mail is printed, and the dialog then stays open.
            startActivity(Intent.createChooser(emailIntent, "Send Email..."));
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
