/*
 * Stand-in for the Google Play store's in-app billing, which is not here. Setup and the inventory
 * query succeed, and the store holds nothing owned. A purchase stays pending and the store answers
 * it unpaid (cancelled) on the main looper, unless a paid result reaches handleActivityResult
 * first. A consume succeeds when the purchase has a purchase token.
 */
package com.alsalin.games.worldship.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

public class IabHelper {

    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_MISSING_TOKEN = -1007;

    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Ignores the key, so no purchase signature is ever checked, unlike the sample helper, which
     * verifies each purchase against it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * Answers synchronously with success, whereas the real helper answers only after binding to
     * the billing service.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
    }

    public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
            OnIabPurchaseFinishedListener listener) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // Opens no purchase screen; the real flow launches the store's purchase activity, whose
        // result arrives through onActivityResult.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || response != 0) {
            listener.onIabPurchaseFinished(new IabResult(response == 0 ? BILLING_RESPONSE_RESULT_USER_CANCELED : response,
                    "Purchase failed."), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase("inapp", data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (purchase.getToken().isEmpty()) {
            listener.onConsumeFinished(purchase, new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing a token."));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume."));
        }
    }

    public void dispose() {
        mPurchaseListener = null;
    }
}
