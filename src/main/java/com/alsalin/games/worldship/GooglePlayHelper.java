/*
 * Handles in-app billing for the game by passing each bought item from the purchase flow to
 * consumption, then to a stored pending record that is re-reported until the server confirms it.
 * initWithKey creates the IabHelper and stores the Lua callback handles. payForProduct hands the
 * order to NicePlayHelper, which leads to payForProductByNicePlay launching the purchase flow.
 * sPurchaseFinishedListener starts consumption, and sConsumeFinishedListener saves the result in
 * the "purchases" preferences and in the in-memory sPurchase list. Heartbeats resend that list
 * until payWebSuccess or CleanPurchases removes the records. sPreferences and sEditor are assigned
 * only after setup succeeds, so every persistence method depends on that.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alsalin.games.worldship.util.Base64;
import com.alsalin.games.worldship.util.IabHelper;
import com.alsalin.games.worldship.util.IabResult;
import com.alsalin.games.worldship.util.Inventory;
import com.alsalin.games.worldship.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayHelper 
{
	private static final String TAG = "GooglePlayHelper";
	/**
	 * Only LogD checks this flag; LogE and the direct Log calls always write.
	 */
	private static boolean bDebug = true;
	protected static void LogE(String msg, Exception e)
	{
	 	Log.e(TAG, msg, e);
	 	e.printStackTrace();
	}
	protected static void LogD(String msg)
	{
		if(bDebug)
			Log.d(TAG, msg);
	}
 	/**
 	 * getActivity casts this to Activity, so initWithKey must be given an Activity.
 	 */
 	private static Context sContext = null;
 	/**
 	 * This is the heartbeat queue of purchases reported but not yet confirmed. It is created in
 	 * initWithKey, and AddPurchase, payWebSuccess, CleanPurchases and onHeatBeat guard it with
 	 * lock.
 	 */
 	private static List<HeatBeatItem> sPurchase;
    public static IabHelper sHelper = null;
 	private static final int RC_REQUEST = 10001; // arbitrary code to identify our request.  
 	
	/**
	 * Only the length of this array is read, in the inventory log line.
	 */
	private static String[] itemids = new String[] { "1", "2", "3", "4", "5", "6", "7"};
 
	private static SharedPreferences  sPreferences ;
	private static SharedPreferences.Editor sEditor ;
 	
 	/**
 	 * This becomes true only after setup succeeds, and until then onHeatBeat sends nothing.
 	 */
 	private static boolean sInit = false;
 	private static Object lock = new Object();
 	/**
 	 * These are Lua function handles, where 0 means none is registered; every call site checks for
 	 * 0 before calling.
 	 */
 	private static int sPaySuccessCallBack = 0;
 	private static int sLoadingShowFunc= 0;
 	public static int sLoadingHideFunc= 0;
 	
 	public static Context getContext()
 	{
		return sContext;
	}

    public static Activity getActivity() {
        return (Activity) sContext;
    }
    
    /**
     * Must run before anything else, because it creates sPurchase and sHelper. Setup is
     * asynchronous. If it fails, sPreferences stays null and sInit stays false, and every later
     * preference access would throw.
     */
    public static void initWithKey(Context context, String base64EncodedPublicKey, int func, int showfunc, int hidefunc)
    {
    	sContext = context;
    	sPurchase = new ArrayList<HeatBeatItem>();// 用来记忆还没有确认发货的支付
    	sPaySuccessCallBack = func;
    	sLoadingShowFunc = showfunc;
    	sLoadingHideFunc = hidefunc;
    	
    	
		Log.d(TAG, "Creating IAB helper. sPaySuccessCallBack=" + func + " sLoadingShowFunc=" + showfunc + " sLoadingHideFunc=" + hidefunc);
        sHelper = new IabHelper(getContext(), base64EncodedPublicKey);
        
        Log.d(TAG, "Starting setup.");
		sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Log.e(TAG, "Problem setting up in-app billing: " + result);
				} else {
					sPreferences = GooglePlayHelper.getActivity().getSharedPreferences("purchases", Context.MODE_APPEND);
					sEditor = sPreferences.edit();
					// Order matters: stored unconfirmed records are re-queued first, then failed
					// consumes are retried, then the inventory query picks up any purchase still
					// owned.
					requestPayDelay();// 先把文件保存的补完
					consumeDelayPurchase();// 再重新消耗之前消耗失败的购买
					Log.d(TAG, "Querying inventory. Setup successful. ");
					// This is set before the inventory query finishes, so heartbeats can start
					// resending while consumes from that query are still running.
					sInit = true;
					sHelper.queryInventoryAsync(sGotInventoryListener);
				}
			}
		});
    }

    /**
     * Starts no billing itself. It replaces the success callback given to initWithKey, hands the
     * item, server and role to NicePlayHelper, and shows the Lua loading indicator.
     */
    public static void payForProduct(String id, String serverid, String roleid, int paySuccessCallBack)
    {
    	LogD("payForProduct invoked " + id);
    	sPaySuccessCallBack = paySuccessCallBack;
   
    	NicePlayHelper.OnPurchaseItem(id, serverid,roleid);

    	if(sLoadingShowFunc!=0)
    	{	 	
		    //转菊花
	    	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLoadingShowFunc, "");
    	} 	
    }
    
	public static void payForProductByNicePlay(String id) {
		// RC_REQUEST is what handleActivityResult matches against, so the Activity must forward
		// this request code to onActivityResult.
		sHelper.launchPurchaseFlow(getActivity(), id, RC_REQUEST,
				sPurchaseFinishedListener);
	}

    public static boolean onActivityResult(int requestCode, int resultCode,     
                   Intent data) {     
		// The return value comes only from handleActivityResult. Everything after it just parses
		// the result for a log line; for example, productId "3" sets cost to 97.40f, while an
		// unlisted id returns early without logging.
		LogD("onActivityResult(" + requestCode + ", " + resultCode + ", data)");  
  
		boolean handled = sHelper.handleActivityResult(requestCode,     
           resultCode, data);     
        if(handled)
        {
        	LogD("handled = TRUE");  
        }
        else
        {
        	LogD("handled = FALSE");  
        }

		if (data == null) {
			return handled;
		}

		// The response code and signature extras are read and then discarded.
		data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		data.getStringExtra("INAPP_DATA_SIGNATURE");

		// If parsing throws, cost stays 0 and transactionId stays empty, and the log line is still
		// written.
		float cost = 0f;
		String productId;
		String transactionId = "";
		if (resultCode == Activity.RESULT_OK) {     
			try {
				JSONObject jo = new JSONObject(purchaseData); 
				productId = jo.optString("productId");
				if(productId.equals("1"))
				{
					cost = 29.22f;
				}
				else if(productId.equals("2"))
				{
					cost = 58.44f;
				}
				else if(productId.equals("3"))
				{
					cost = 97.40f;
				}
				else if(productId.equals("4"))
				{
					cost = 194.80f;
				}
				else if(productId.equals("5"))
				{
					cost = 389.60f;
				}
				else if(productId.equals("6"))
				{
					cost = 584.40f;
				}
				else if(productId.equals("7"))
				{
					cost = 58.44f;
				}
				else
				{
					return handled;
 				}
				transactionId = jo.optString("orderId"); 
			} catch (JSONException e) {  
				LogD("handled = FALSE");  
			}
		}    
		
		
		LogD("mat purchase collect cost="+cost+" purchaseData=" + purchaseData + " orderid=" + transactionId);  

		return handled;     
		}   
        
       //保存支付成功，待确认的状态
 private static void saveItem(Purchase purchase,String tradeid)
  {
	//读取已经存储的条数
	int purchasenum=sPreferences.getInt("purchasenum", 0);
	// Appends one record at slot purchasenum under the keys orderidN, tradeidN, signatureN,
	// originalsN and typeN, then increments the counter. For example, with a counter of 3 it
	// writes orderid3 and so on, then stores 4. The pending window is purchasebeg to
	// purchasenum-1, and purchasebeg is rewritten unchanged.
	int purchasebeg=sPreferences.getInt("purchasebeg", 0);
	String strKey;
	strKey="orderid"+purchasenum;
	sEditor.putString(strKey, purchase.getOrderId());
	strKey="tradeid"+purchasenum;
	sEditor.putString(strKey, tradeid );
	strKey="signature"+purchasenum;
	sEditor.putString(strKey, purchase.getSignature());
	strKey="originals"+purchasenum;
	sEditor.putString(strKey, purchase.getOriginalJson());
	strKey="type"+purchasenum;
	sEditor.putString(strKey, purchase.getItemType());
	sEditor.putInt("purchasenum", purchasenum + 1);
	sEditor.putInt("purchasebeg", purchasebeg);
	sEditor.commit();
	Log.d(TAG, "google play: OrderId=" + purchase.getOrderId()+"   purchasenum="+purchasenum+"1");
  }
  
  
   //把保存的待确认支付重新通知给游戏
    public static void requestPayDelay()
    {
    		Log.d(TAG, "requestPayDelay 3");
    		String strOrderId;
    		String strSignature;
    		String strOriginals;
    		String strType;
    		String strTradeId;
    		// Walks the pending window and replays each record that has an order id, a signature
    		// and original JSON. Each one is rebuilt as a Purchase, sent to Lua and
    		// NicePlayHelper, and queued for heartbeats. Slots cleared by payWebSuccess or
    		// CleanPurchases read as empty strings and are skipped. Records stay stored here until
    		// confirmed. An exception skips only that slot.
    		int purchasenum=sPreferences.getInt("purchasenum", 0);
    		int purchasebeg=sPreferences.getInt("purchasebeg", 0);
    		if(purchasenum<=purchasebeg){
    			Log.d(TAG, "google play: purchasenum<=0");
    		} else {
    		Log.d(TAG, "requestPayDelay purchasenum=" + purchasenum+"purchasebeg="+purchasebeg);
    		for(int i=purchasebeg;i<purchasenum;i++)
    			{
    				String strKey="orderid"+i;
    				strOrderId=sPreferences.getString(strKey, "");
    				strKey="signature"+i;
    				strSignature=sPreferences.getString(strKey, "");
    				strKey="originals"+i;
    				strOriginals=sPreferences.getString(strKey, "");
    				strKey="type"+i;
    				strType=sPreferences.getString(strKey, "");
    				strKey="tradeid"+i;
    				strTradeId=sPreferences.getString(strKey, "");
    			
    				
    				Log.d(TAG, "google play: orderId=" + strOrderId+"signature="+strSignature);
    				 if(!strOrderId.isEmpty() && !strSignature.isEmpty() && !strOriginals.isEmpty()){
    					 
    					Purchase saveValue;
    					try{
    						saveValue = new Purchase(strType,strOriginals,strSignature);
    						succeedPurchaseWithString(strSignature,strOriginals);//callback
    						niceplayPurchaseSuccess(saveValue,strTradeId);
    						AddPurchase(saveValue,strTradeId);	
    					} catch(Exception e){
    						Log.d(TAG, "");
    					}
    				 }
    			}
    	}
    }

    /**
     * Called when an order is confirmed. It clears the matching slot's orderid, tradeid, signature
     * and originals keys, then drops the order from sPurchase so heartbeats stop resending it. If
     * the pending window is empty, nothing is removed, not even from the in-memory list.
     */
    public static void payWebSuccess(String orderId)
    {
		Log.d(TAG, "google play: payWebSuccess");
		int i;
		String strOrderId;
		String strKey;
		int purchasenum=sPreferences.getInt("purchasenum", 0);
		int purchasebeg=sPreferences.getInt("purchasebeg", 0);
		if(purchasenum<=purchasebeg){
			Log.d(TAG, "google play: purchasenum<=" + purchasebeg);
		} else {
			Log.d(TAG, "google play: purchasenum=" + purchasenum);
			// This scan starts at slot 0, not purchasebeg, so a match below the window is also
			// found.
			for(i=0;i<purchasenum;i++)
			{
				strKey="orderid"+i;
				strOrderId=sPreferences.getString(strKey, "");
				if(!strOrderId.isEmpty())
				{
					Log.d(TAG, "google play: strOrderId=" + strOrderId);
					Log.d(TAG, "google play: orderid=" + orderId);
					if(strOrderId.equals(orderId)) 
					{
						strKey="orderid"+i;
						sEditor.remove(strKey);
						strKey="tradeid"+i;
						sEditor.remove(strKey);
						strKey="signature"+i;
						sEditor.remove(strKey);
						strKey="originals"+i;
						sEditor.remove(strKey);
						Log.d(TAG, "google play: orderid=" + orderId);
					
						// purchasebeg becomes the index of the matching slot. For example,
						// confirming slot 1 of slots 0 to 2 makes later scans start at slot 1,
						// which now reads as empty.
						sEditor.putInt("purchasebeg", i);
					}
				}
				
			}
			sEditor.commit();
			//从自动发货列表中删除
			synchronized(lock)
			{
				// Only the first queued item with this order id is removed, and breaking right
				// away avoids stepping over the shifted indices.
				for(i =0; i < sPurchase.size(); i++){
				HeatBeatItem item = sPurchase.get(i);
				if(orderId.equals(item.purchase.getOrderId())){
					sPurchase.remove(item);
					Log.d(TAG, "google play: orderid=" + orderId);
					break;
				}
			}
		}
		}
	}
    
    /**
     * Hides the loading indicator, clears every slot from purchasebeg onward, and empties
     * sPurchase, so nothing is resent. purchasebeg ends at purchasenum-1; for example, beg 2 and
     * num 5 leave beg at 4. With an empty window, the in-memory list is left as it is.
     */
    public static void CleanPurchases() {
        Log.d(TAG, "google play: payWebSuccess");
        
	    if(sLoadingHideFunc!=0)
	    {
	    	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLoadingHideFunc, "");
	    }
		

		String strOrderId;
		String strKey;
		int purchasenum = sPreferences.getInt("purchasenum", 0);
		int purchasebeg = sPreferences.getInt("purchasebeg", 0);
        if (purchasenum <= purchasebeg) {
            Log.d(TAG, "google play: purchasenum<=" + purchasebeg);
        } else {
        	Log.d(TAG, "google play: purchasenum=" + purchasenum);
			for(int i=purchasebeg;i<purchasenum;i++){
				strKey="orderid"+i;
				strOrderId=sPreferences.getString(strKey, "");
				if(strOrderId.isEmpty()){
					sEditor.putInt("purchasebeg", i);
				} else {
					Log.d(TAG, "google play: strOrderId=" + strOrderId);
					strKey="orderid"+i;
					sEditor.remove(strKey);
					strKey="tradeid"+i;
					sEditor.remove(strKey);
					strKey="signature"+i;
					sEditor.remove(strKey);
					strKey="originals"+i;
					sEditor.remove(strKey);
					sEditor.putInt("purchasebeg", i);
				}
			}
			sEditor.commit();

			/// remove heatbeat items
			synchronized (lock) {
				while (!sPurchase.isEmpty()) {
					HeatBeatItem item = sPurchase.remove(0);
					Log.d(TAG, "google play: orderid=" + item.purchase.getOrderId());
				}
			}
      	}
	}

    public static  void payWebFailedWithOpt(String orderId) {
		// A failed order is handled the same way as a success: the record is dropped and resending
		// stops.
		payWebSuccess(orderId);
	}
    public static void dispose() { 
        sHelper.dispose();
    }

    // the developer payload is not checked
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }
 
    public static  void AddPurchase(Purchase purchase,String tradeid) {
    	// A count of 0 makes the next heartbeat send the item at once. Nothing checks whether the
    	// order id is already queued.
    	HeatBeatItem item = new HeatBeatItem();
    	item.purchase =purchase; 
    	item.count = 0 ;
    	item.tradeid = tradeid;
    	synchronized(lock)
    	{
    		sPurchase.add(item);
    	}
    }
    
	public static void onHeatBeat(){
		Log.d(TAG, "ConsumeFinish!!!!!  onResume");
		
		// Holding lock keeps succeedPurchase's iteration from overlapping AddPurchase and the
		// removals.
		synchronized(lock){
			if(sInit)	 
				succeedPurchase();
		}
	}
    // 把未确认的支付重新发送给游戏，每次发送后等待10次心跳再重发
    public static void succeedPurchase() {
      // Called without taking lock itself, so callers must hold it. An item at 0 is sent and set
      // to 10, then decremented once per heartbeat, so it is sent on heartbeats 1, 12, 23 and so
      // on.
      for (int i  = 0; i < sPurchase.size(); i++){
        HeatBeatItem item = sPurchase.get(i);
        if(item.getCount() == 0){
          	succeedPurchaseWithString(item.purchase.getSignature(), item.purchase.getOriginalJson());
          	niceplayPurchaseSuccess(item.purchase,item.tradeid);
          	item.setCount(10);
            Log.d(TAG, "ConsumeFinish SuccessdPurchase sigture:" + item.purchase.getSignature() + "sigture_data:" + item.purchase.getOriginalJson());
        } else {
          item.setCount(item.getCount() -1);
          Log.d(TAG, "ConsumeFinish SuccessdPurchase sigture:" + item.purchase.getSignature() + "sigture_data:" + item.purchase.getOriginalJson() + "count=" + item.getCount());
        }
      }
  }

	private static void succeedPurchaseWithString(String signature,
			String originals) {
		// Sends Lua a JSON object holding the Base64 of the signature's bytes in the platform
		// default charset, plus the raw purchase JSON. With no handle registered, Lua gets
		// nothing, but callers still notify NicePlayHelper.
		if (sPaySuccessCallBack != 0) {
			Log.d(TAG, "succeedPurchaseWithString enter signature:" + signature
					+ "signature_data:" + originals);
			String encodedSignature = Base64.encode(signature.getBytes());

			JSONObject json = new JSONObject();
			try {
				json.put("signature", encodedSignature);
				json.put("originals", originals);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "succeedPurchaseWithString callback string:"
					+ json.toString() + "sPaySuccessCallBack: "
					+ sPaySuccessCallBack);
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sPaySuccessCallBack,
					json.toString());
		}
    }
    
     private static  void saveConsumeFailed(Purchase purchase,String tradeid){
       	// Appends to a second store keyed "purchase<N><field>" with its own counter. The counter
       	// only grows, so removed entries leave gaps.
       	int purchase_consume_num = sPreferences.getInt("purchase_consume_num", 0);
		if(purchase_consume_num >= 0)
		{
			String strkey;
			strkey = "purchase" + purchase_consume_num + "type";
			sEditor.putString(strkey, purchase.getItemType());
			strkey = "purchase" + purchase_consume_num + "orderid";
			sEditor.putString(strkey, purchase.getOrderId());
			strkey = "purchase" + purchase_consume_num + "signature";
			sEditor.putString(strkey, purchase.getSignature());
			strkey = "purchase" + purchase_consume_num + "jsoninfo";
			sEditor.putString(strkey, purchase.getOriginalJson());
			strkey = "purchase" + purchase_consume_num + "tradeid_9s";
			sEditor.putString(strkey, tradeid);

		    purchase_consume_num = purchase_consume_num + 1;
		    sEditor.putInt("purchase_consume_num", purchase_consume_num);
			sEditor.commit();
		}
    }

	private static void consumeDelayPurchase() {
		// Retries consumption for every stored failed consume, with results going to
		// sConsumeFinishedListener, which removes the entry on success. Removed slots yield empty
		// strings, and any exception while rebuilding or consuming is logged and skipped.
		int purchase_consume_num = sPreferences.getInt("purchase_consume_num",
				0);
		for (int i = 0; i < purchase_consume_num; i++) {
			String strkey;
			strkey = "purchase" + i + "type";
			String strType = sPreferences.getString(strkey, "");
			strkey = "purchase" + i + "signature";
			String strSignature = sPreferences.getString(strkey, "");
			strkey = "purchase" + i + "jsoninfo";
			String strJsonInfo = sPreferences.getString(strkey, "");
			Purchase saveValue;
			if (!strkey.isEmpty()) {
				try {
					saveValue = new Purchase(strType, strJsonInfo,
							strSignature);
					sHelper.consumeAsync(saveValue, sConsumeFinishedListener);
				} catch (Exception e) {
					Log.d(TAG, "Error consume again: id" + i
							+ "message" + e.getMessage());
				}
			}
		}
	}
    
  	private static void removeConsumeDelayPurchase(String orderId) {
		// Removes every slot matching the order id. The counter is unchanged, so removed slots
		// stay as empty gaps.
		int purchase_consume_num = sPreferences.getInt("purchase_consume_num",
				0);
		for (int i = 0; i < purchase_consume_num; i++) {
			String strOrderId;
			String strkey;
			strkey = "purchase" + i + "orderid";
			strOrderId = sPreferences.getString(strkey, "");
			if (!strOrderId.isEmpty()) {
				if (strOrderId.equals(orderId)) {
					sEditor.remove(strkey);
					strkey = "purchase" + i + "type";
					sEditor.remove(strkey);
					strkey = "purchase" + i + "signature";
					sEditor.remove(strkey);
					strkey = "purchase" + i + "jsoninfo";
					sEditor.remove(strkey);
					strkey = "purchase" + i + "tradeid_9s";
					sEditor.remove(strkey);
				}
			}
		}
		sEditor.commit();
	}

	private static String findConsumeDelayPurchase(String orderId) {
		int purchase_consume_num = sPreferences.getInt("purchase_consume_num",
				0);
		// Returns the tradeid_9s value of the first matching slot, or "" when no slot matches.
		for (int i = 0; i < purchase_consume_num; i++) {
			String strOrderId;
			String strkey;
			strkey = "purchase" + i + "orderid";
			strOrderId = sPreferences.getString(strkey, "");
			if (!strOrderId.isEmpty()) {
				if (strOrderId.equals(orderId)) {
					strkey = "purchase" + i + "tradeid_9s";
					return sPreferences.getString(strkey, "");
				}
			}
		}
		return "";
	}

    private static void niceplayPurchaseSuccess(Purchase purchase,String tradeid)
    {
    	// Calls OnPurchaseSuccess five times in a row with the same arguments.
    	for(int i=0; i<5;i++)
    	{
    		Log.d(TAG, "niceplayPurchaseSuccess tradeid:"+ tradeid );
        	NicePlayHelper.OnPurchaseSuccess(purchase,tradeid);
    	}
    }
 	   
	/**
	 * Consumes every purchase still owned at setup, and each one then goes through
	 * sConsumeFinishedListener, which saves and reports it like a new purchase.
	 */
	private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener
	   = new IabHelper.QueryInventoryFinishedListener() {
       public void onQueryInventoryFinished(IabResult result,
                                          Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
	
			// Have we been disposed of in the meantime? If so, quit.
			if (sHelper == null || result.isFailure() || result == null) return;
	
			Log.d(TAG, "Query inventory was successful.");
			
			List<Purchase> purchases = inventory.getAllPurchases();
			for ( Purchase purchase : purchases )
			{
				Log.d(TAG, "Query inventory orderid = " + purchase.getOrderId());
				
				sHelper.consumeAsync(purchase, sConsumeFinishedListener);
			}
			
			Log.d(TAG, "Query inventory index = " + itemids.length);
	   }
	};
	
	static private IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// On failure the loading indicator is always hidden. Response 7 also shows a dialog,
			// which is posted to the UI thread through Worldship.instance.
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				final int response = result.getResponse();
				if (response == 7) // item already owned
				{
					Worldship.instance.runOnUiThread(new Runnable() {
					public void run() 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(sContext);
						builder.setTitle("")
							.setMessage("Item Already Owned").setPositiveButton("OK", null)
							.show();  
					}
					});
				}
			if(sLoadingHideFunc != 0)
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLoadingHideFunc, "");
				return;
			}	
			Log.d(TAG, "Success!");
			
			// Delivery happens only after consumption succeeds, so the indicator stays up until
			// sConsumeFinishedListener hides it.
			if(sLoadingShowFunc != 0)
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLoadingShowFunc, "");
	        // consume the purchase
	        sHelper.consumeAsync(purchase, sConsumeFinishedListener);
		}
	};
 
	
	private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
          Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
          
          // The trade id comes from the failed-consume store when this order was saved there,
          // otherwise from NicePlayHelper.mTradeid.
          String realtradeid = findConsumeDelayPurchase(purchase.getOrderId()); // realtradeid always != null
          if(realtradeid.isEmpty())
        	  realtradeid = NicePlayHelper.mTradeid;
          
          if (result.isSuccess()) {
              // successfully consumed, so save it and report it until the server confirms
              Log.d(TAG, "Consumption successful. Provisioning. curitemid=" + NicePlayHelper.sCurItemId);
              
              // The pending record is written before the failed-consume entry is removed, so the
              // purchase is always held in at least one store.
              saveItem(purchase,realtradeid);
              AddPurchase(purchase,realtradeid);
              niceplayPurchaseSuccess(purchase, realtradeid);
              
              removeConsumeDelayPurchase(purchase.getOrderId());
             
              if(sLoadingHideFunc!=0)
              {
            	//关闭菊花
            	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLoadingHideFunc, "");
              }
          } else {
        	  if(sLoadingHideFunc!=0)
              {
            	//关闭菊花
            	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLoadingHideFunc, "");
              }
              
        	  // This is a reference comparison that is true when the fallback was taken, so an
        	  // entry retried from storage is not saved a second time.
        	  if(realtradeid == NicePlayHelper.mTradeid)
              {
                	// save the failed consume so it is retried at the next setup
                    saveConsumeFailed(purchase, realtradeid);
              }
              
              Log.e(TAG, "Error while consuming: " + result);
          }
          
          
          Log.d(TAG, "End consumption flow.");
        }
    };


    
}
