/*
 * Stand-in for the 360 game-centre SDK's entry point (a sign-in and billing service is not
 * rebuilt). It answers each request's "function_code" at once, on the calling thread: a login gets
 * a fresh code, a payment is refused as unpaid, anything else succeeds.
 */
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.UUID;

public class Matrix {
	private static final String TAG = "Matrix";
	private static final int FUNCTION_LOGIN = 1;
	private static final int FUNCTION_PAY = 3;

	public static void init(Activity activity, boolean isLandScape, IDispatcherCallback callback) {
		callback.onFinished("{\"errno\":0,\"errmsg\":\"started\"}");
	}

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		callback.onFinished(answer(intent));
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		callback.onFinished(answer(intent));
	}

	public static void destroy(Context context) {
		Log.i(TAG, "destroy: no session to end here");
	}

	private static String answer(Intent intent) {
		switch (intent.getIntExtra("function_code", 0)) {
		case FUNCTION_LOGIN:
			return "{\"errno\":0,\"data\":{\"code\":\"" + UUID.randomUUID() + "\"}}";
		case FUNCTION_PAY:
			return "{\"errno\":1,\"errmsg\":\"unpaid: no billing service here\"}";
		default:
			return "{\"errno\":0}";
		}
	}
}
