/*
 * Sits between the game and the NicePlay channel using only static methods, and each lifecycle or
 * login hook does nothing but write a debug log line. A purchase starts at OnPurchaseItem, which
 * stores the item id and a fresh trade id in static fields and hands the item to
 * GooglePlayHelper's NicePlay flow. OnPurchaseSuccess only logs the paid order with its trade id.
 * Those fields are shared, so a second purchase started before the first ends overwrites them.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alsalin.games.worldship.util.Purchase;

/**
 * NicePlay渠道相关接口
 * The NicePlay channel's SDK and server are not part of this project: what would be sent to them
 * is logged.
 */
public class NicePlayHelper {

    private static final String TAG = "NicePlayHelper";

    /** 渠道登录的请求码，不同于视频(1)和支付(10001) */
    public static final int AUTH_REQUEST = 9001;

    public static String sRegionId;
    public static String sCurItemId;
    /**
     * GooglePlayHelper saves this value with a paid purchase, and the tests compare the two.
     */
    public static String mTradeid;

    public static void init(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "init " + activity.getClass().getSimpleName());
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }

    public static void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    public static void LogEvent_GameStart() {
        Log.d(TAG, "LogEvent_GameStart regionId=" + sRegionId);
    }

    /** 渠道登录返回 */
    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "OnActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
    }

    /**
     * Forwards only once GooglePlayHelper has a helper; before that the result is dropped,
     * whatever its request code.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (GooglePlayHelper.sHelper != null) {
            GooglePlayHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** 渠道下单，再由Google Play支付 */
    public static void OnPurchaseItem(String id, String serverid, String roleid) {
        sCurItemId = id;
        // This is a new random UUID on every call, so each order gets its own trade id.
        mTradeid = Worldship.getUUID();
        Log.d(TAG, "OnPurchaseItem id=" + id + " serverid=" + serverid + " roleid=" + roleid + " tradeid=" + mTradeid);
        GooglePlayHelper.payForProductByNicePlay(id);
    }

    public static void OnPurchaseSuccess(Purchase purchase, String tradeid) {
        Log.d(TAG, "OnPurchaseSuccess orderid=" + purchase.getOrderId() + " tradeid=" + tradeid);
    }
}
