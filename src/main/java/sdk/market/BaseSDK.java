/*
 * Implements the market SDK bridge on top of the Matrix SDK for the SexyMaid activity. Lua calls
 * arrive through SexyMaid's static methods with a DeserialTable and a Lua function handle. init
 * and logIn drive Matrix directly on the UI thread, while logOut, enterPlatform and payForProduct
 * launch SDKActivity with an event name. Per-call handles are answered once through
 * SexyMaid.callLuaFunc, whereas the handle kept in m_luaCallbackFunction serves repeated events
 * such as logout and is retained again before each use.
 */
package sdk.market;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.quaroria.sexymaid.SexyMaid;

import comm.table.DeserialTable;
import comm.table.SerialTable;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseSDK  implements SDKInterface{

	final static String TAG = "Market_SDK";
	
	/**
	 * The owning activity; runOnUiThread and startActivity go through it.
	 */
	protected SexyMaid context;
	
	/**
	 * Handle used for repeated events; 0 means none is registered, and callbackLua then drops the
	 * event.
	 */
	protected int m_luaCallbackFunction = 0;
	
	/**
	 * 构造
	 * @param _context 上下文
	 */
	public BaseSDK(final SexyMaid _context)
	{
		context = _context;
	}
	
	@Override
	public void registerCallFunc(int onLuaCallback)
	{
		Log.e(TAG,"registerCallFunc:" + onLuaCallback);
		
		// 释放之前注册的引用
		if(m_luaCallbackFunction != 0)
		{
			Cocos2dxLuaJavaBridge.releaseLuaFunction(m_luaCallbackFunction);
		}
		m_luaCallbackFunction = onLuaCallback;
		
		// 使用这个函数保留引用名，避免被GC回收掉
		Cocos2dxLuaJavaBridge.retainLuaFunction(onLuaCallback);
	}
	
	@Override
	public void unregisterCallFunc()
	{
		Log.e(TAG,"unregisterCallFunc:");
		
		// 释放保留的引用，之后可被lua的GC回收
		Cocos2dxLuaJavaBridge.releaseLuaFunction(m_luaCallbackFunction);
		// Resetting to 0 makes callbackLua ignore later events.
		m_luaCallbackFunction = 0;
	}
	
	@Override
	public void callbackLua(final SerialTable table)
	{
		// Events are dropped silently when nothing is registered.
		if(m_luaCallbackFunction != 0)
		{
			Log.e(TAG,"callbackLua:");
			// callLuaFunc releases the handler after the call, so retain it once more to keep it registered.
			Cocos2dxLuaJavaBridge.retainLuaFunction(m_luaCallbackFunction);
			SexyMaid.callLuaFunc(m_luaCallbackFunction, table);
		}
	}
	
	@Override
	public void init(final DeserialTable params, final int onLuaCallback)
	{
		// 登录之前初始化SDK
        context.runOnUiThread(new Runnable() {
        	@Override
    		public void run() {	    
				Log.e(TAG,"========================init============================");
				
				// Matrix.init runs on the UI thread. Its completion callback opens the settings
				// flow from SDKActivity.getSettingIntent(false), then reports to Lua with a null
				// table without waiting for that flow's own callback.
				Matrix.init(SexyMaid.s_instance, false, new IDispatcherCallback() {
		            @Override
		            public void onFinished(String data) {
		                Log.d(TAG, "matrix startup callback,result is " + data);
		                Intent intent = SDKActivity.getSettingIntent(false);
		                Matrix.execute(SexyMaid.s_instance, intent, new IDispatcherCallback()
		                {
		                    @Override
		                    public void onFinished(String data) {
		                        Log.d(TAG, "悬浮窗" + data);
		                    }
		                });
		                
		                SexyMaid.callLuaFunc(onLuaCallback, null);
		            }
		        });
    		}});
	}
	
	@Override
	public void logIn(final DeserialTable params, final int onLuaCallback)
	{
		Log.e(TAG,"===========sdk_login===========");
		
		context.runOnUiThread(new Runnable() {
        	@Override
    		public void run() {
				
		        // Portrait, opaque background, and a request for an authorization code.
		        Intent intent = BaseSDK.getLoginIntent(false, false);
		        Matrix.invokeActivity(SexyMaid.s_instance, intent, new IDispatcherCallback(){
		        	@Override
		            public void onFinished(String data) {
		                // With null data Lua is never called back and onLuaCallback is not
		                // released.
		                if (data == null) {
		                    return;
		                }
		                
		                Log.d(TAG, "mLoginCallback, data received");
		
		                // 登录处理数据	
		                Log.e(TAG,"===========sdk_login success===========");
						SerialTable resultTable = new SerialTable();
						// Lua receives eventID SDK_LOGIN, result 0 or -1, resultMsg, and sessionId
						// holding the authorization code, which is null on failure.
						resultTable.put("eventID", "SDK_LOGIN");
						// Failure (-1) is reported when no code could be parsed. userId and userName
						// are the literal strings, not account data.
						String authorizationCode = parseAuthorizationCode(data);
						resultTable.put("result", authorizationCode != null ? 0 : -1);
						resultTable.put("resultMsg", authorizationCode != null ? "Login Success" : "Login Failed");
						Log.e(TAG,"authorizationCode received:" + (authorizationCode != null));
						resultTable.put("sessionId", authorizationCode);
						resultTable.put("userId", "userId");
						resultTable.put("userName", "userName");
						resultTable.dump();
						
						SexyMaid.callLuaFunc(onLuaCallback, resultTable);
		            }
		        });
        	}});
	}
	
	@Override
	public void reserve(final DeserialTable params, final int onLuaReserveFunc)
	{
		Log.e(TAG,"===========refresh token===========");
		
		params.dump();
		
		// Only stores the token for SDKActivity; no Lua callback is made here.
		SDKActivity.refreshToken = params.getStringValue("refreshToken");
	}
	
	public void doLogOut()
	{
		// 注销帐号
        SerialTable resultTable = new SerialTable();
		// Sent through the registered handle rather than a per-call one, so it reaches Lua only
		// after registerCallFunc.
		resultTable.put("eventID", "SDK_LOGOUT");
		
		resultTable.dump();
		callbackLua(resultTable);
	}
	
	/**
	 * 用户登出
	 * @param params 参数
	 * @param onLuaCallback lua回调函数
	 */
	@Override
	public void logOut(final DeserialTable params, final int onLuaCallback)
	{
		Log.e(TAG,"===========sdk_logout===========");
		
		// The strings logout, enterPlatform and pay are what SDKActivity receives as its event
		// extra.
		showSDKActivity("logout", params, onLuaCallback);
	}
	
	@Override
	/**
	 * 进入平台对应的社区
	 * @param params 参数
	 * @param onLuaCallback lua回调函数
	 */
	public void enterPlatform(final DeserialTable params, final int onLuaCallback)
	{
		Log.e(TAG,"===========sdk_enterPlatform===========");
		
		showSDKActivity("enterPlatform", params, onLuaCallback);
	}
	
	@Override
	/**
	 * 进入支付界面
	 * @param params 参数
	 * @param onLuaCallback lua回调函数
	 */
	public void payForProduct(final DeserialTable params, final int onLuaCallback)
	{
		Log.e(TAG,"===========sdk_payForProduct===========");
		
		showSDKActivity("pay", params, onLuaCallback);
	}
	
    /**
     * isLandScape maps to screen_orientation and isBgTransparent to login_bg_transparent. The
     * intent targets ContainerActivity and needs s_instance to be set.
     */
    public static Intent getLoginIntent(boolean isLandScape, boolean isBgTransparent) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putBoolean("login_bg_transparent", isBgTransparent);
        bundle.putString("response_type", "code");
        bundle.putInt("function_code", 1);// 调用登录接口
        Intent intent = new Intent(SexyMaid.s_instance, ContainerActivity.class);
        intent.putExtras(bundle);
        
        return intent;
    }
    
    /**
     * 处理client回调 
     * @param data the data from callback
     */
    public static String parseAuthorizationCode(final String data) {
        // Example: {"errno":0,"data":{"code":"abc"}} returns abc. {"errno":1} or malformed JSON
        // shows a toast and returns null. Null or empty data returns null with no toast.
        String authorizationCode = null;
        if (!TextUtils.isEmpty(data)) {
            boolean isCallbackParseOk = false;
            // A missing errno key throws JSONException, which is caught here and leads to the
            // toast.
            try {
                JSONObject json = new JSONObject(data);
                int errCode = json.getInt("errno");
                if (errCode == 0) {
                    JSONObject content = json.getJSONObject("data");
                    if (content != null) {
                        // getString throws when code is absent, so the flag stays false and the
                        // toast shows.
                        authorizationCode = content.getString("code");
                        isCallbackParseOk = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!isCallbackParseOk) {
                Toast.makeText(SexyMaid.s_instance, "数据格式异常", Toast.LENGTH_LONG).show();
            }
        }
        
        // Logs only whether a code was found, not the code itself.
        Log.d(TAG, "parseAuthorizationCode ok="+(authorizationCode != null));
        
        return authorizationCode;
    }
	
    public void showSDKActivity(final String funcName, final DeserialTable table, final int luaFunc)
    {
    	// 在SDKActivity中处理对应的事件
    	context.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			// The table travels as its toString form and the Lua handle as an int extra; the
    			// launch happens on the UI thread.
    			Intent intent = new Intent(context, SDKActivity.class);
    			intent.putExtra("event", funcName);
    			intent.putExtra("table", table.toString());
    			intent.putExtra("luaFunc", luaFunc);
    			context.startActivity(intent);
    		}});
    }
}
