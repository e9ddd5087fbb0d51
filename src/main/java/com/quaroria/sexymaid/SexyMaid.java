/*
 * Hosts the Cocos2d-x game activity and exposes static entry points that Lua reaches through the
 * bridge. onCreate stores the activity in s_instance, which the dialog, callback and URL methods
 * use, and initSDK must run before the other SDK methods because they call through s_sdk. SDK
 * calls hand BaseSDK a DeserialTable built from the Lua string. Results go back through
 * callLuaFunc, which hops from the UI thread to the GL thread, invokes the Lua function and then
 * releases its handle. The back key and showMessageBox both show two-button dialogs.
 */
package com.quaroria.sexymaid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.qihoopay.insdk.matrix.Matrix;

import comm.table.DeserialTable;
import comm.table.SerialTable;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import sdk.market.BaseSDK;

public class SexyMaid extends Cocos2dxActivity {
	public static final String TAG = "season.lxx";
	
	/**
	 * Set in onCreate; static methods that use it before then would hit null.
	 */
	public static SexyMaid s_instance;
	/**
	 * Null until initSDK runs; registerCallFunc, logIn and the other SDK pass-throughs dereference
	 * it.
	 */
	public static BaseSDK s_sdk;
	
	static {
    	// Loads the native game library when the class is first loaded, before any activity
    	// instance exists.
    	System.loadLibrary("game");
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initialize
		s_instance = this;
		
		//屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Log.e(TAG,"activity oncreate");
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is always consumed (true) because the dialog takes the place of the default
		// behaviour; other keys fall through to Cocos2dxActivity.
		boolean ret = true;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: 
			AlertDialog.Builder normalDia = new AlertDialog.Builder(this);
			normalDia.setIcon(R.drawable.icon);
			normalDia.setTitle(R.string.app_name);
			normalDia.setMessage(R.string.sexymaid_exit);
			normalDia.setPositiveButton(R.string.sexymaid_ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.e(TAG,"确定");
							// Only the confirm button ends the activity; cancel just logs and
							// leaves the game running.
							SexyMaid.this.finish();
						}
					});
			normalDia.setNegativeButton(R.string.sexymaid_cancel,new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					Log.e(TAG,"取消");
				}});
			normalDia.create().show();
		break;
		default:
			ret = super.onKeyDown(keyCode, event);
		break;
		}
		
		return ret;
	}
	
	@Override
    protected void onResume() {
		
		resumeGame();
		
        super.onResume();
    }
	
	@Override
	protected void onDestroy() {
		// Tears down the Matrix SDK before the activity's own teardown.
		Matrix.destroy(this);

        super.onDestroy();
    }
	
	/**
	 * Each handle is released right after its single call, so a handle passed here must not be
	 * used again unless the caller retains it once more, as BaseSDK.callbackLua does. A null table
	 * sends a null string to Lua.
	 */
	public static void callLuaFunc(final int luaCallbackFunction, final SerialTable table) {
		s_instance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The second hop puts the Lua call on the GL thread, where Cocos2d-x runs the Lua
				// engine.
				SexyMaid.s_instance.runOnGLThread(new Runnable()	{
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, table != null? table.serialize() : null);		
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
					}});
			}});
	}

	/**
	 * tableString must deserialize to a table with title and content keys. The Lua function gets
	 * action=clicked with buttonIndex 1 for confirm or 2 for cancel, and is released after that
	 * one call.
	 */
	public static void showMessageBox(final String tableString, final int luaCallbackFunction)
	{
		s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final DeserialTable luaTable = new DeserialTable(tableString);
				
				AlertDialog.Builder normalDia = new AlertDialog.Builder(s_instance);
				normalDia.setIcon(R.drawable.icon);
				normalDia.setTitle(luaTable.getStringValue("title"));
				normalDia.setMessage(luaTable.getStringValue("content"));
				normalDia.setPositiveButton(R.string.sexymaid_ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Log.e(TAG,"确定");
								
								SerialTable resultTable = new SerialTable();
								
								resultTable.put("action", "clicked");
								resultTable.put("buttonIndex", "1");
								
								callLuaFunc(luaCallbackFunction, resultTable);
							}});
				normalDia.setNegativeButton(R.string.sexymaid_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.e(TAG,"取消");
						SerialTable resultTable = new SerialTable();
						
						resultTable.put("action", "clicked");
						resultTable.put("buttonIndex", "2");
						
						callLuaFunc(luaCallbackFunction, resultTable);
					}});
				normalDia.create().show();
			}});
	}
	
	/**
	 * initialize SDK manager
	 * */
	public static void initSDK(final String serializeTable, final int onLuaCallback) {

		// Each call installs a fresh BaseSDK, which starts with no registered callback.
		s_sdk = new BaseSDK(s_instance);
		s_sdk.init(new DeserialTable(serializeTable), onLuaCallback);
	}
	
	/**
	 * 注册回调
	 */
	public static void registerCallFunc(final int onLuaCallback)
	{
		s_sdk.registerCallFunc(onLuaCallback);
	}
	
	public static void unregisterCallFunc()
	{
		s_sdk.unregisterCallFunc();
	}
	
	public static void logIn(final String serializeTable, final int onLuaCallback)
	{
		s_sdk.logIn(new DeserialTable(serializeTable), onLuaCallback);
	}
	
	public static void logOut(final String serializeTable, final int onLuaCallback)
	{
		s_sdk.logOut(new DeserialTable(serializeTable), onLuaCallback);
	}
	
	public static void enterPlatform(final String serializeTable, final int onLuaCallback)
	{
		s_sdk.enterPlatform(new DeserialTable(serializeTable), onLuaCallback);
	}
	
	public static void payForProduct(final String serializeTable, final int onLuaCallback)
	{
		s_sdk.payForProduct(new DeserialTable(serializeTable), onLuaCallback);
	}
	
	public static void openURL(final String url)
	{
		s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SexyMaid.s_instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG,"打开网页");
						// The URL string is parsed as given and opened through the Cocos2dx
						// context.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						Cocos2dxActivity.getContext().startActivity(browserIntent);
					}});
			}});
	}
	
	public static void reserve(final String serializeTable, final int onLuaCallback)
	{
		s_sdk.reserve(new DeserialTable(serializeTable), onLuaCallback);
	}
}
