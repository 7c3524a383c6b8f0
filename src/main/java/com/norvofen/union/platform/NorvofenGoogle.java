/*
 * Bridges a game to Facebook login, sharing and invites and to IabHelper in-app purchases, with a
 * remote billing server standing between them. init reads configuration and starts the Facebook
 * SDK. On a worker thread it then fetches the SKU map from the server, and sets up IabHelper on
 * the UI thread once that map is filled. The success code reaches the init callback only after
 * both sides report ready, and each failure on the way schedules a delayed retry. A payment runs
 * createLtOrder, then platformPay, then the purchase listener; that listener posts the receipt to
 * the server and, when the server answers, consumes the purchase and reports through mPayCallback.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.fxlib.util.FAApk;
import com.fxlib.util.FADevice;
import com.fxlib.util.FJHttp;
import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.PropertyUtil;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds per-session login and payment state in instance fields, while the SKU map and server URLs
 * are static and so shared by every instance and kept across retries of init.
 */
public class NorvofenGoogle extends NorvofenAdapter {
	private CallbackManager mCallbackManager;
	private String mFbAppId;
	/**
	 * Set by platformPay and read by the purchase and consume listeners; it stays null until the
	 * first payment, so consumes done during init are only logged.
	 */
	private DefaultCallback mPayCallback;//支付回调
	/**
	 * The two readiness flags are set by separate asynchronous paths; whichever path finishes
	 * second sees both true and sends the success code 10.
	 */
	private boolean isFbInitSuccess = false;
	private boolean isGgInitSuccess = false;
	private DefaultCallback initCallback;
	/**
	 * Compared with the exact string "true" in ltuserLogin; any other value, including "TRUE",
	 * keeps the server-side login.
	 */
	private String closeLtLogin = "false";//是否关闭乐堂登录
	/**
	 * Request code passed to launchPurchaseFlow; it identifies the purchase result when
	 * onActivityResult hands it to mHelper.
	 */
	private final static int RC_REQUEST = 10001;
	/**
	 * Amount string taken from MoneyAmount at payment time; it is divided by 100 when the purchase
	 * event is logged.
	 */
	private String mGameMoney;
	/**
	 * Public and mutable so UpdateServerName can replace it; the URL fields below are built from
	 * it once at class load and must be rebuilt whenever it changes.
	 */
	public static String NORVOFEN_SERVER_NAME = "sdk-server.example";//默认乐堂接口计费服务器地址
	private static String NORVOFEN_LOGIN_URL = "http://" + NORVOFEN_SERVER_NAME
			+ "/user/platlogin";//用户认证接口
	private static String NORVOFEN_BINDING_URL = "http://" + NORVOFEN_SERVER_NAME
			+ "/user/binding";//用户绑定接口		
	private static String NORVOFEN_PRODUCTLIST_URL = "http://"
			+ NORVOFEN_SERVER_NAME + "/charge_google/productlist";//商品列表接口
	private static String NORVOFEN_ORDER_URL = "http://" + NORVOFEN_SERVER_NAME
			+ "/order/allplat";	//下单接口
	private static String NORVOFEN_CALLBACK_URL = "http://" + NORVOFEN_SERVER_NAME
			+ "/charge_google/notify";//计费服务器回调接口		
	private AccessToken mAccessToken;
	private IabHelper mHelper;
	private String mLtUserId;//乐堂用户ID
	private String mUserId;//facebook userid
	private String mToken;//令牌
    /**
     * Order id returned by createLtOrder and sent as the extra payload of launchPurchaseFlow, so
     * createLtOrder has to finish before platformPay.
     */
    private String mLtOrderId;// 订单ID
    /**
     * Maps keys of the form "id_<ProductId>" to store SKUs, e.g. "id_25" to "paid.card.2"; filled
     * from the server during init, and put replaces a repeated key.
     */
    private static HashMap<String, String> mProductList = new HashMap<String, String>();

	public static void UpdateServerName(String serverName) {

		if (serverName != null && !serverName.equals("")) {
			NORVOFEN_SERVER_NAME = serverName;
			NORVOFEN_LOGIN_URL = "http://" + NORVOFEN_SERVER_NAME
					+ "/user/platlogin";
			NORVOFEN_BINDING_URL = "http://" + NORVOFEN_SERVER_NAME
					+ "/user/binding";
			NORVOFEN_PRODUCTLIST_URL = "http://"
					+ NORVOFEN_SERVER_NAME + "/charge_google/productlist";
			NORVOFEN_ORDER_URL = "http://" + NORVOFEN_SERVER_NAME
					+ "/order/allplat";
			NORVOFEN_CALLBACK_URL = "http://" + NORVOFEN_SERVER_NAME
					+ "/charge_google/notify";
		}
	}
	
    @Override
    protected void init(final DefaultCallback callback) {
        // A null callback keeps the previously stored one, which reInitOnDelay passes back into
        // init on a retry; the local parameter is still what the code below calls.
        if (callback != null) {
        	initCallback = callback;
        }
        
        //计费服务器地址，可通过配置项 NorvofenServerName 指定
		String serverName = PropertyUtil.getConfig(getActivity(), "NorvofenServerName", NORVOFEN_SERVER_NAME).trim();
		// The configured host is applied first so the notifyUrl default read next already points
		// at it; a configured notifyUrl then overrides only the callback address.
		UpdateServerName(serverName);
		
		//支付回调地址，可通过配置项 notifyUrl 指定
		NORVOFEN_CALLBACK_URL = PropertyUtil.getConfig(getActivity(),"notifyUrl",NORVOFEN_CALLBACK_URL).trim();
		Log.i("NorvofenAdapter", "支付回调地址："+NORVOFEN_CALLBACK_URL);
				       
		// 是否关闭乐堂登录，配置项 ColseLTLogin 为 true 时关闭乐堂登录，向游戏发送FaceBook登录成功信息
		closeLtLogin = PropertyUtil.getConfig(getActivity(),"ColseLTLogin",closeLtLogin).trim();
	    Log.i("NorvofenAdapter", "是否关闭乐堂登录，向游戏发送FaceBook登录成功信息："+closeLtLogin);


		// Reads the Facebook application id from the manifest meta-data; if the lookup throws, the
		// trace is printed and mFbAppId stays as it was, which is null on a first run.
		try {
			ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);  
	    	mFbAppId = ai.metaData.getString("com.facebook.sdk.ApplicationId");//获取Facebook AppId 
		    Log.i("NorvofenAdapter", "FbAppId:"+mFbAppId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The SDK calls back asynchronously; the success code is sent from here only if IabHelper
		// setup has already finished, otherwise the IabHelper path sends it.
		FacebookSdk.sdkInitialize(getAppContext(), new FacebookSdk.InitializeCallback() {  
		    @Override  
		    public void onInitialized() {  
		    	isFbInitSuccess = true;
		    	if (isFbInitSuccess && isGgInitSuccess ) {
    				Log.i("NorvofenAdapter", "FaceBook SDK 初始化成功！");
                    callback.onCallback(10, "FaceBook SDK 初始化成功！", null);
    			}      
		    }  
		});  
		// Shared by the login, share, invite and binding callbacks; onActivityResult feeds it the
		// results of those activities.
		mCallbackManager = CallbackManager.Factory.create();
	
        if (isDebug()) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);            
        }
        		
		// Logs the Base64 SHA-1 digest of each signing certificate ("SHA" names SHA-1 in the Java
		// security providers), the form used for an app's Facebook key hash; an error here only
		// prints a stack trace.
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);  
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
			    md.update(signature.toByteArray());
			    Log.i("NorvofenAdapter", "sha:"+Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
		
		
    	// Fetches the SKU map off the UI thread. An empty reply, a status other than 1, an empty
    	// product_list or a parse error each end in code 11 and a delayed retry; only a non-empty
    	// map moves on to IabHelper setup.
    	final Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
            	try{
            		String userData = "";
					try {
						// When the request throws, userData keeps its empty value, so after the
						// toast the check below handles it as a failed fetch.
						userData = FJHttp.request(NORVOFEN_PRODUCTLIST_URL,"package="+getAppContext().getPackageName(), "post");
					} catch (Exception ex) {	
					
						String info = "NorvofenGoogle.获取商品列表信息 ->> "
								+ NORVOFEN_PRODUCTLIST_URL + "?" + "package=" + getAppContext().getPackageName();// 请求地址
						info += "\r\nNorvofenGoogle.获取商品列表信息异常！-> \r\n"+ex.toString();
						showToast(info);
					}
					Log.d("NorvofenAdapter", "NorvofenGoogle.获取商品列表信息 ->> "+"request:"+NORVOFEN_PRODUCTLIST_URL+ "?" + "package=" + getAppContext().getPackageName());
					Log.d("NorvofenAdapter", "服务器返回信息 ->> "+"userData:"+userData);	
            		if (userData == null || userData.equals("")) {	
	       				callback.onCallback(11, "获取商品列表信息，初始化失败", null);
	       				reInitOnDelay();
            		}else{
	        		
		    			// Expected reply: status 1 and a product_list object of key-to-SKU
		    			// strings; getInt and getJSONObject throw on missing keys, which lands in
		    			// the outer catch.
		    			JSONObject userJson = new JSONObject(userData);
		    			
		    			if (userJson.getInt("status") == 1) {	    				
		    				JSONObject product_list = userJson.getJSONObject("product_list");
		    				Iterator<String> it = product_list.keys();
		    				while (it.hasNext()) {
		    				    String key = it.next();
		    				    mProductList.put(key, product_list.getString(key));
		    				}			    					    				
		    				Log.d("NorvofenAdapter", "ProductList:"+mProductList);	
		    				
		    				// Returning here skips the failure report below, which also covers a
		    				// status other than 1.
		    				if (!mProductList.isEmpty()) {
		    					runOnUi(callback);
		    					return;
		    				}
		    			}
		    			callback.onCallback(11, "获取商品列表信息，初始化失败", null);
		    			reInitOnDelay();
            	
            		}
        	
            	}catch(Exception exception){
            		exception.printStackTrace();
    				callback.onCallback(11, "获取商品列表信息，初始化失败", null);
    				reInitOnDelay();
            	}
            }

			// IabHelper is created and started on the UI thread with the google_publickey
			// configuration value, and debug logging follows isDebug().
			private void runOnUi(final DefaultCallback callback) {
				getActivity().runOnUiThread( new Runnable(){
					@Override
					public void run() {
    					String publickey = PropertyUtil.getConfig(getAppContext(),"google_publickey","");
                		Log.i("NorvofenAdapter", "google_publickey:" + publickey);
                		mHelper=new IabHelper(getActivity(), publickey);                       		
                		mHelper.enableDebugLogging(isDebug());
                		
    					// Setup failure reports 11 and schedules a retry. On success it first
    					// queries owned purchases so that orders left unconsumed are finished,
    					// then marks Google ready.
    					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    			        	public void onIabSetupFinished(IabResult result) {
    			        	   if (!result.isSuccess()) {
    			        		   Log.d("NorvofenAdapter", "onIabSetupFinished() -> IabHelper，初始化失败");
                            	   callback.onCallback(11, "IabHelper，初始化失败", null);
                            	   reInitOnDelay();
                            	   Log.d("NorvofenAdapter", "result:" + result.toString());
                            	   Log.d("NorvofenAdapter", "google init end");
                            	   
    			        	   }else{ //同步消耗没完成订单
    			        		   queryInventoryAsync();
    			        		   isGgInitSuccess = true;			        		   
    			        	   	   if (isFbInitSuccess && isGgInitSuccess ) {   			        		   
				        	   		   Log.d("NorvofenAdapter", "IabHelper，初始化成功");
				        	   		   callback.onCallback(10, "IabHelper，初始化成功", null);
    			        	   	   }
    			            } 
    			        }});						
					}
				});
			}  	
    	});  
    	thread.start();

    }
      
    //查询未完结订单
	private void queryInventoryAsync() {
		// Runs on the UI thread, where IabHelper is driven; the SKU list takes every value in the
		// map, so details of all known products load with the inventory.
		getActivity().runOnUiThread( new Runnable(){
			@Override
			public void run() {
				try {
        			final ArrayList<String> moreSkus = new ArrayList<String>(); 
        			 for (String key: mProductList.keySet()) { 
        				 moreSkus.add(mProductList.get(key)); 
        			 }
        			 
					mHelper.queryInventoryAsync(true, moreSkus, 
							new IabHelper.QueryInventoryFinishedListener() {	
								public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
									// mHelper becomes null in onDestroy, so a result arriving
									// after that is dropped.
									if (mHelper == null) return;
									
									if (result.isFailure()) {
										Log.e("NorvofenAdapter", "Failed to query inventory: " + result);
										return;
									}
									Log.d("NorvofenAdapter", "Query inventory was successful.");
									final List<Purchase> purchases = inventory.getAllPurchases(); 
									if (purchases == null || purchases.isEmpty()) return;
									// Each owned purchase is reported to the billing server from a
									// worker thread. Only a non-empty reply leads to consumption,
									// so a purchase the server did not acknowledge stays owned and
									// the next inventory query finds it again.
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												for(Purchase purchase: purchases) {
													HashMap<String,String> params = new HashMap<String,String>();
													params.put("item_type", purchase.getItemType());
													params.put("purchase", purchase.getOriginalJson());
													params.put("signature", purchase.getSignature());
													
													String reqData = FJHttp.request(NORVOFEN_CALLBACK_URL,params, "post");
													Log.d("NorvofenAdapter", "Google支付回调 ->> "+NORVOFEN_CALLBACK_URL +"?"+ FJHttp.praseMap(params, "UTF-8"));			
													Log.d("NorvofenAdapter", "乐堂计费服务器返回信息 ->> " + reqData);
													if (reqData == null || "".equals(reqData))
														continue;
													consumeAsync(purchase);
									    		}
								            } catch (Exception exception) {
								        	}
										}
								      }
									).start();
								}	
							}
					);
				}catch(Exception ex) {
        			Log.d("NorvofenAdapter", "queryInventoryAsync异常！");
	        		ex.printStackTrace();
	        	}
			}});	
    }

	/**
	 * isReInit stops a second retry from being scheduled while one is pending. delayMillis grows
	 * by 5000 per scheduled retry and is never reset, so retries wait 6000, 11000, 16000 ms and so
	 * on.
	 */
	boolean isReInit = false;
	long delayMillis = 1000;
	//初始化失败后，尝试重新初始化操作
	private void reInitOnDelay() {
		if (!isReInit) {
			getActivity().runOnUiThread( new Runnable(){
				@Override
				public void run() {	
					isReInit = true;
	                delayMillis = delayMillis + 5000;
		            // The Handler is created on the UI thread, so the delayed init also runs
		            // there; clearing isReInit before calling init lets a failure in that attempt
		            // schedule the next retry.
		            new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							isReInit = false;
			        	  	init(initCallback);
						}}, delayMillis);					
				}});
		}
	}
	
    //消费未完结订单
	private void consumeAsync(final Purchase purchase) {
		// Posted to the UI thread because the callers are worker threads; the outcome goes to
		// mConsumeFinishedListener.
		getActivity().runOnUiThread( new Runnable(){
			@Override
			public void run() {		
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);	
				Log.d("NorvofenAdapter", "Purchase:"+purchase.toString());
			}});	
	}
    
    
    /**
     * Receives the purchase flow result. On success the receipt (item type, original JSON and
     * signature) is posted to the notify URL from a worker thread. A non-empty reply starts
     * consumption, whose listener reports 20 or 21, and logs a Facebook purchase event.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    														= new IabHelper.OnIabPurchaseFinishedListener() {
    	public void onIabPurchaseFinished(IabResult result, 
    									  final Purchase purchase)
    	{      	
           String msg = "result=" + result.getResponse()+"|"+result.getMessage();	    	
    	   Log.i("NorvofenAdapter", msg);
    	   
					    	   
    	   if (mHelper == null)
    		return;
    	   
           if (result.isSuccess()) {
               Thread thread = new Thread(new Runnable(){
                   @Override
                   public void run() {
                   	   // notified guards the 21 report: once the server has answered, a later
                   	   // exception such as an unparsable amount is left to the consume listener to
                   	   // report.
                   	   boolean notified = false;
                   	   try {
       					   HashMap<String,String> params = new HashMap<String,String>();
       					   params.put("item_type", purchase.getItemType());
       					   params.put("purchase", purchase.getOriginalJson());
       					   params.put("signature", purchase.getSignature());				   
       					   
       		    		   String reqData = FJHttp.request(NORVOFEN_CALLBACK_URL,params, "post");
       					   Log.d("NorvofenAdapter", "Google支付回调 ->> "+NORVOFEN_CALLBACK_URL +"?"+ FJHttp.praseMap(params, "UTF-8"));			
       					   Log.d("NorvofenAdapter", "乐堂计费服务器返回信息 ->> "+reqData);
       					   if (reqData != null && !"".equals(reqData)) {
	                   		   notified = true;
	                   		   consumeAsync(purchase);
	                   		   // MoneyAmount is taken as hundredths: "1990" becomes 19.9, logged
	                   		   // in currency TWD with the token from login, which is null if login
	                   		   // never succeeded.
	                   		   double money = Double.parseDouble(mGameMoney);
	                   		   money = money/100;
	               			   AppEventsLogger logger = AppEventsLogger.newLogger(getActivity(), mFbAppId, mAccessToken);
	               			   logger.logPurchase(BigDecimal.valueOf(money),Currency.getInstance("TWD"));
       					   }
       					  
       			       }catch (Exception e) { 
       			    	   e.printStackTrace();  
       					}
                   	   if (!notified && mPayCallback != null)
                   		   mPayCallback.onCallback(21, "支付失败-计费服务器通知失败", getNorvofenInfo().get("LtReserve"));
                   }
                 }
               );
               thread.start();        
           }else {
               // A failed flow reports 21 with the IabResult code and message and the reserve
               // value from the game's info.
               String ltReserve = (String)getNorvofenInfo().get("LtReserve"); 
               if (mPayCallback != null)
            	   mPayCallback.onCallback(21, "支付失败-IabResult-fail:"+msg, ltReserve);
           }                           
    	}
    };
        
    /**
     * Last step of a payment: reports 20 or 21 with the reserve value. For purchases consumed
     * during init before any payment, mPayCallback is null and the outcome is only logged.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener
    												= new IabHelper.OnConsumeFinishedListener() {
    	public void onConsumeFinished(Purchase purchase, IabResult result) {
           String msg = "Consumption finished. Purchase: " + purchase + ", result: " + result;
    	   Log.d("NorvofenAdapter", msg);
    	   if (mHelper == null) 
    		return;
	   	   String ltReserve = (String)getNorvofenInfo().get("LtReserve");
           if (result.isSuccess()) {     	            	 
        	   if (mPayCallback != null)
            	   mPayCallback.onCallback(20, "支付成功", ltReserve);
           }else {
        	   if (mPayCallback != null)        		   
            	   mPayCallback.onCallback(21, "支付失败:"+msg, ltReserve);
           }
         }
       };
              

    @Override
    protected void platformLogin(final DefaultCallback callback) {  	
     	// Only Facebook readiness is checked; the IabHelper state does not affect login.
     	if (isFbInitSuccess) {
     		getActivity().runOnUiThread( new Runnable(){
					@Override
					public void run() {
						Log.d("NorvofenAdapter", "FaceBook已初始化2");
						// Logging out first forces a fresh login with the requested read
						// permissions instead of keeping an existing session.
						LoginManager.getInstance().logOut();
						LoginManager.getInstance().logInWithReadPermissions(getActivity(),Arrays.asList("public_profile", "user_friends", "email"));
						// The result comes back later through onActivityResult and
						// mCallbackManager, so registering right after the login call is still in
						// time.
						LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {		
								@Override
								public void onSuccess(LoginResult result) {
									// ltuserLogin and the purchase event logger read these fields;
									// each successful login overwrites them.
									mAccessToken = result.getAccessToken();
									mUserId = mAccessToken.getUserId();
									mToken = mAccessToken.getToken();
	
									Log.d("NorvofenAdapter", "result:" + result.getAccessToken().toString());
									Log.d("NorvofenAdapter", "mAccessToken:" + mAccessToken);
									Log.d("NorvofenAdapter", "mUserId" + mUserId);
									Log.d("NorvofenAdapter", "mToken:" + (mToken == null ? "null" : "******"));   
									Log.d("NorvofenAdapter", "FaceBook登陆成功");
			                        callback.onCallback(10, "登陆成功", null);
								}
								
								@Override
								public void onCancel() {
									Log.d("NorvofenAdapter", "FaceBook登陆取消");
			                        callback.onCallback(12, "登陆取消", null);
								}
								
								@Override
								public void onError(FacebookException error) {
									Log.d("NorvofenAdapter", "FaceBook登陆失败");
			                        error.printStackTrace();
			                        callback.onCallback(11, "登陆失败", null);
			                       
								}});	            	                
					}});				
     		// Logged as soon as the login is queued on the UI thread, before the user has finished
     		// it.
     		Log.d("NorvofenAdapter", "FaceBook已初始化");
     				
        } else {
        	Log.d("NorvofenAdapter", "FaceBook未初始化");
            callback.onCallback(11, "未初始化", null);
        }
    }

    @Override
    protected void ltuserLogin(final DefaultCallback callback) {
    	// Requires a prior successful platformLogin; otherwise only a toast is shown and the
    	// callback is never invoked.
    	if (mUserId == null || mToken == null) {  
            printToast("请先登录");
    		return;
        }
    	try {
    		// With the flag on, no request is made: the Facebook user id serves as both uid and
    		// uname in a locally built reply with status 1 and a content object.
    		if (closeLtLogin.equals("true")) {
				JSONObject userJson = new JSONObject();
				userJson.put("status", 1);
				userJson.put("msg", "登陆成功");
				
				JSONObject content = new JSONObject();
				content.put("uid", mUserId );
				content.put("uname", mUserId);
				content.put("备注：", "uid对应Facebook用户Id, uname对应Facebook用户Id");
				content.put("FacebookAppId", mFbAppId);
				
				userJson.putOpt("content", content);				
				callback.onCallback(10, "登录成功", userJson);
				Log.d("NorvofenAdapter", "userJson ->>  " + userJson.toString());
				Log.d("NorvofenAdapter", "Facebook应用ID: " + mFbAppId);
				Log.d("NorvofenAdapter", "Facebook用户ID: " + mUserId );
    		}else{   		
				// plat_data carries the Facebook credentials as a JSON string inside the form
				// parameters, while the top-level plat_type names the server's own auth scheme.
				JSONObject platform_data = new JSONObject();  
				platform_data.put("version", "1");  
				platform_data.put("plat_type", "facebook");  
				platform_data.put("user_id", mUserId);  			//Facebook用户ID
				platform_data.put("token", mToken);  
								
				HashMap<String,String> params = new HashMap<String,String>();  
				params.put("app_id", getLtAppId());  
				params.put("channel_id", getLtChannelId());				//渠道
				params.put("uuid", FADevice.getUUID(getAppContext()));				//唯一标识
				params.put("plat_type", "letang");					//认证方式: 乐堂认证方式(固定)
				params.put("plat_data", platform_data.toString());  
	
												
				String userData = FJHttp.request(NORVOFEN_LOGIN_URL, params, "post");     
								
				Log.d("NorvofenAdapter", "ltuserLogin() ->> request:" + params.toString());
				Log.d("NorvofenAdapter", "ltuserLogin() ->> userData:" + userData);
				Log.d("NorvofenAdapter", "登录请求 ->> " + NORVOFEN_LOGIN_URL +"?"+ FJHttp.praseMap(params, "UTF-8"));
	   
				// A null or non-JSON reply throws here and is reported as 11 with the exception
				// message.
				JSONObject userJson = new JSONObject(userData); 
				int status = userJson.getInt("status");	
								    			
				// Only status 1 counts as success: content.uid becomes mLtUserId, and the reply
				// minus any platform_data key is passed to the game.
				switch (status) {
					case 1:				
						mLtUserId = userJson.getJSONObject("content").getString("uid");
						userJson.remove("platform_data");								
						Log.d("NorvofenAdapter", "乐堂用户ID: " + mLtUserId );
						Log.d("NorvofenAdapter", "Facebook用户ID: " + mUserId );
						callback.onCallback(10, "登录成功", userJson);						
						break;
	
					default:
						callback.onCallback(11, "登录失败", null);	
						break;
				}
    		}
						
		}catch (Exception e) {  
			e.printStackTrace();  
			callback.onCallback(11, "登录失败，Exception: "+e.getMessage(), null);			
		}
	}

    @Override
    public void switchAccount() {
    }

    @Override
    protected void createLtOrder(DefaultCallback callback) {
        // Builds the order request from the game's info map. LtJoyId and LtInstantId are passed as
        // given, even when null. A missing LtReserve is replaced by a fixed placeholder in the
        // request only, while the callback receives the original value.
        try {
        	Log.d("NorvofenAdapter", "createLtOrder()");
        	
        	HashMap<String,String> params = new HashMap<String,String>();
        	params.put("userid", (String)getNorvofenInfo().get("LtJoyId")); 		//乐堂Userid
            params.put("appId",getLtAppId()); 									//应用平台标识(appId)
            params.put("instantid", (String)getNorvofenInfo().get("LtInstantId"));  
            String lt_reserve = (String)getNorvofenInfo().get("LtReserve");        
            params.put("reserve", (lt_reserve == null?"reserve值":lt_reserve));
        	
    		JSONObject plat_data = new JSONObject();
			plat_data.put("version", "1");
			
			params.put("plat_type", "google");
			params.put("plat_data", plat_data.toString());  //谷歌平台所需数据
        	
			Log.d("NorvofenAdapter", "createLtOrder() ->> request: " + params.toString());
			Log.d("NorvofenAdapter", "创建订单请求 ->> " + NORVOFEN_ORDER_URL +"?"+ FJHttp.praseMap(params, "UTF-8"));
            			
			String rdata = FJHttp.request(NORVOFEN_ORDER_URL, params, "post");
			Log.d("NorvofenAdapter", "createLtOrder() ->> rdata:" + rdata);
    		JSONObject orderJson = new JSONObject(rdata);    
			// getString throws when orderId is absent, which reaches the catch; an empty id takes
			// the else branch.
			mLtOrderId = orderJson.getString("orderId");
						
			Log.d("NorvofenAdapter", "ltUserId: " + (String)getNorvofenInfo().get("LtJoyId"));
			Log.d("NorvofenAdapter", "orderId: " + mLtOrderId);
			if (mLtOrderId != null && mLtOrderId.length() > 0) {
				callback.onCallback(10, "订单创建成功", lt_reserve);		
			} else {
				callback.onCallback(11, "订单创建失败, orderid=0", lt_reserve);
				Log.d("NorvofenAdapter", "创建订单失败!");
			}
		}catch (Exception e) {
			String lt_reserve = (String)getNorvofenInfo().get("LtReserve");
			callback.onCallback(11, "订单创建失败", lt_reserve);
			e.printStackTrace();  
			
		}
    }

    @Override
    protected void platformPay(DefaultCallback callback) {	
        // Stored before any check, so every later result of this payment, including the listeners'
        // 20 and 21, goes to this callback.
        mPayCallback=callback;	
    	try {
    		mGameMoney = (String)getNorvofenInfo().get("MoneyAmount");
			String productId = (String)getNorvofenInfo().get("ProductId");
			
			Log.d("NorvofenAdapter", "支付商品id: id_" + productId );
	        // ProductId is looked up with an "id_" prefix: ProductId 25 maps to key "id_25" and
	        // from there to the SKU requested from the store.
	        if(!mProductList.containsKey("id_"+productId)){ 	        	
				String info = "服务器商品列表中不含有: id_" + productId + "，游戏接入时，ProductId请使用计费服务器中配置的商品id信息"+"\r\n 如商品： \"id_25\":\"paid.card.2\"，" 
		        		+  " 游戏传参数：ProductId=25 ";
				info += "\r\nNorvofenGoogle.获取服务器商品列表信息 ->> " 
						+ NORVOFEN_PRODUCTLIST_URL + "?" + "package=" + getAppContext().getPackageName();// 请求地址
				showToast(info);
				callback.onCallback(21, "支付失败-商品不存在: id_" + productId, getNorvofenInfo().get("LtReserve"));
	        	return;
	        }
						
	    	// mLtOrderId travels as the purchase's extra payload. If IabHelper setup never
	    	// succeeded, mHelper is null and the resulting exception is reported as 21 below.
	    	mHelper.launchPurchaseFlow(getActivity(), mProductList.get("id_"+productId), RC_REQUEST,
								mPurchaseFinishedListener, mLtOrderId);

		}catch(Exception e) {
			e.printStackTrace();  			
			callback.onCallback(21, "支付失败:" + e, getNorvofenInfo().get("LtReserve"));
		}
	}
    

	/**
	 * Always logs the text; the toast appears only when isDebug() is true and is posted to the
	 * main handler so worker threads can call this.
	 */
	public void showToast(final String info) {
    	FAApk.getMainHandler().post(
    			new Runnable() {
    				@Override
    				public void run() {
                        Log.d("NorvofenAdapter", info);
    					if (isDebug()) {
    						Toast.makeText(getActivity().getApplicationContext(),
    								info, Toast.LENGTH_SHORT).show();
    					}
    				}
    			});
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both handlers receive every result. Facebook login, share and invite results go through
        // mCallbackManager and the purchase flow's RC_REQUEST result through mHelper; each is
        // skipped while it is still null before init.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (mHelper != null) {
        	mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume(Activity act) {
        // Records app activation for Facebook app events under the manifest app id; onPause
        // records the matching deactivation.
        AppEventsLogger.activateApp(getActivity(), mFbAppId);
    }

    @Override
    public void onPause() {
        AppEventsLogger.deactivateApp(getActivity(), mFbAppId);
    }

	@Override
	protected void extension(final String action, final String json, final DefaultCallback callback) {
		
		// Off the main thread, the call posts itself to the UI thread and returns, so the dialogs
		// and LoginManager calls below run there.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				extension(action, json, callback);
			}});
			return;
		}
		
		// Actions are matched without regard to case and checked one after another; an unknown
		// action does nothing and never calls back.
		if (action.equalsIgnoreCase("SHARE")) {
			
			// The share callback reports 10, 11 or 12 with a small JSON status string of type
			// SHARE.
			final ShareDialog shareDialog = new ShareDialog(getActivity());	
			shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>(){
					@Override
					public void onSuccess(Sharer.Result result) {
						// 分享成功
						try {
							JSONObject data = new JSONObject();
							data.put("status", "SUCCESS");
							data.put("type", "SHARE");
							Log.d("NorvofenAdapter", "分享成功"+data.toString());
							callback.onCallback(10, "分享成功", data.toString());
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onError(FacebookException error) {
						// 分享错误
						error.printStackTrace();
						try {
							JSONObject data = new JSONObject();
							data.put("status", "FAIL");
							data.put("type", "SHARE");
							Log.d("NorvofenAdapter", "分享失败"+data.toString());	
							callback.onCallback(11, "分享失败", data.toString());
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onCancel() {
						// 取消分享
						try {
							JSONObject data = new JSONObject();
							data.put("status", "CANCEL");
							data.put("type", "SHARE");
							Log.d("NorvofenAdapter", "分享取消"+data.toString());	
							callback.onCallback(12, "分享取消", data.toString());
						}catch(Exception e) {
							e.printStackTrace();
							Log.d("NorvofenAdapter", "分享取消执行异常");	
						}
					}});
			
			// All four keys must be present in json; a missing key or bad JSON is only printed and
			// no callback fires. If the dialog cannot show link content, nothing is reported
			// either.
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				try {
					JSONObject data = new JSONObject(json);
					ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
					builder.setContentTitle(data.getString("ContentTitle"));
					builder.setContentDescription(data.getString("ContentDescription"));
					builder.setContentUrl(Uri.parse(data.getString("ContentUrl")));
					builder.setImageUrl(Uri.parse(data.getString("ImageUrl")));
					shareDialog.show(builder.build());
					Log.d("NorvofenAdapter", "跳转分享界面");
				}catch (Exception e) {
					e.printStackTrace();
				}
			}	

			
		}
		
		// Same pattern as SHARE with type INVITE; json must supply ApplinkUrl and PreviewImageUrl.
		if (action.equalsIgnoreCase("INVITES")) {
			try {
				AppInviteDialog appInviteDialog = new AppInviteDialog(getActivity());
				appInviteDialog.registerCallback(mCallbackManager, 
							new FacebookCallback<AppInviteDialog.Result>(){
						@Override
						public void onSuccess(AppInviteDialog.Result result) {				
							try {
								JSONObject data = new JSONObject();
								data.put("status", "SUCCESS");
								data.put("type", "INVITE");
								Log.d("NorvofenAdapter", "邀请成功"+data.toString());	
								callback.onCallback(10, "邀请成功", data.toString());
							}catch (Exception e) {
								e.printStackTrace();
							}						
						}
						@Override
						public void onError(FacebookException error) {
							// 邀请错误
							error.printStackTrace();
							try {
								JSONObject data = new JSONObject();
								data.put("status", "FAIL");
								data.put("type", "INVITE");
								Log.d("NorvofenAdapter", "邀请失败"+data.toString());								
								callback.onCallback(11, "邀请失败", data.toString());
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
						@Override
						public void onCancel() {
							// 取消邀请
							try {
								JSONObject data = new JSONObject();
								data.put("status", "CANCEL");
								data.put("type", "INVITE");
								Log.d("NorvofenAdapter", "邀请取消"+data.toString());								
								callback.onCallback(12, "邀请取消", data.toString());
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
				});
				
				if (AppInviteDialog.canShow()) {
			        JSONObject data = new JSONObject(json);
					AppInviteContent.Builder builder = new AppInviteContent.Builder();
					builder.setApplinkUrl(data.getString("ApplinkUrl"));
					builder.setPreviewImageUrl(data.getString("PreviewImageUrl"));
					appInviteDialog.show(builder.build());
				}
				
			} catch(Exception e) {  
			     e.printStackTrace();  
			}
			
		}
		
		// Links a new Facebook login to an existing account: json must hold lt_userid and
		// lt_token, which are posted with the Facebook user id to the binding URL. Results are
		// shown only as toasts.
		if (action.equalsIgnoreCase("BINDING")) {
			try {
				LoginManager.getInstance().logOut();
				LoginManager.getInstance().logInWithReadPermissions(getActivity(),Arrays.asList("public_profile", "user_friends", "email"));
				LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {		
						@Override
						public void onSuccess(LoginResult result)  {
							
								final AccessToken accessToken = result.getAccessToken();
								final String userId = accessToken.getUserId();		
								if (userId != null) {	
									// The request runs on a worker thread; the toast shows the
									// server's msg, or "请求失败" when the reply lacks one.
									Thread thread = new Thread(new Runnable(){
						                   @Override
						                   public void run() {
						                   	   try {
						                   		   JSONObject data = new JSONObject(json);
						                   		HashMap<String,String> params  = new HashMap<String,String>();
						                   		params.put("lt_userid", data.getString("lt_userid"));
						                   		params.put("lt_token", data.getString("lt_token"));
						                   		params.put("plat_type", "facebook");
						                   		params.put("plat_uid", userId);
						        
						    		    		   String userData = FJHttp.request(NORVOFEN_BINDING_URL, params, "post");						    			
										    		   JSONObject userJson = new JSONObject(userData);		
										    		   String msg = userJson.optString("msg", "请求失败");	
										    		   printToast(msg);
						    			       }catch (Exception e) { 
						    			    	   e.printStackTrace();  
						    					}
						                   }
						                 }
						               );
						               thread.start();  
									
								}else{
									printToast("绑定失败");
									Log.d("NorvofenAdapter", "绑定失败");								
								}
									   
							}
							
							@Override
							public void onCancel() {
								printToast("取消绑定");
								Log.d("NorvofenAdapter", "取消绑定");								
							}
							
							@Override
							public void onError(FacebookException error) {
								error.printStackTrace();
								printToast("绑定失败");
								Log.d("NorvofenAdapter", "绑定失败");	      
							}});	    
				
			}catch(Exception e) {
				e.printStackTrace();  
			}			
		}	
	    
	}
	
    @Override
    public void onDestroy() {       
        // dispose releases the helper, and nulling it makes the listeners that check mHelper drop
        // any result that arrives later.
        if (mHelper != null)  
	    	mHelper.dispose();
     
    	mHelper = null;
    	super.onDestroy();
    }

}
