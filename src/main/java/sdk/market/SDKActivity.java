/*
 * Turns one Lua request, sent as intent extras, into an SDK call and a single answer to that
 * request's Lua handler. For pay and enterPlatform, onCreate builds a ContainerActivity intent
 * carrying a function code and passes it to Matrix.invokeActivity, whose callback feeds answer.
 * answer sends eventID, result and resultMsg through SexyMaid.callLuaFunc and then finishes.
 */
package sdk.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.quaroria.sexymaid.SexyMaid;

import comm.table.DeserialTable;
import comm.table.SerialTable;

/**
 * Handles the event that BaseSDK.showSDKActivity sends: "logout", "enterPlatform" or "pay". The
 * event's Lua handler is answered once, then the activity finishes.
 */
public class SDKActivity extends Activity {

	final static String TAG = "Market_SDK";

	/**
	 * Set by BaseSDK.reserve; the pay request carries it to the SDK.
	 */
	public static String refreshToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String event = intent.getStringExtra("event");
		DeserialTable table = new DeserialTable(intent.getStringExtra("table"));
		int luaFunc = intent.getIntExtra("luaFunc", 0);
		Log.e(TAG, "===========SDKActivity " + event + "===========");

		if ("pay".equals(event)) {
			Intent payIntent = getContainerIntent(false, 3);// 支付
			payIntent.putExtra("product_id", table.getStringValue("productId"));
			payIntent.putExtra("product_name", table.getStringValue("productName"));
			payIntent.putExtra("amount", table.getStringValue("amount"));
			// refreshToken stays null until reserve has stored one, so a pay request made before
			// that sends a null extra.
			payIntent.putExtra("refresh_token", refreshToken);
			invoke(payIntent, "SDK_PAY", luaFunc);
		} else if ("enterPlatform".equals(event)) {
			invoke(getContainerIntent(false, 4), "SDK_ENTER_PLATFORM", luaFunc);// 社区
		} else if ("logout".equals(event)) {
			// The answer goes out and the activity finishes before doLogOut runs.
			answer(luaFunc, "SDK_LOGOUT", 0, "Logout Success");
			SexyMaid.s_sdk.doLogOut();
		} else {
			// An unknown or missing event finishes without answering any Lua handler.
			finish();
		}
	}

	/**
	 * Hands the request to the SDK; the reply's errno and errmsg become result and resultMsg.
	 */
	private void invoke(final Intent request, final String eventID, final int luaFunc) {
		Matrix.invokeActivity(this, request, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				DeserialTable reply = new DeserialTable(data);
				String errno = reply.getStringValue("errno");
				// An absent errno gives -1; otherwise the text is parsed, so
				// {"errno":-1,"errmsg":"cancelled"} gives result -1 and resultMsg "cancelled".
				// Non-numeric errno text would throw NumberFormatException.
				answer(luaFunc, eventID, errno == null ? -1 : Integer.parseInt(errno), reply.getStringValue("errmsg"));
			}
		});
	}

	private void answer(final int luaFunc, final String eventID, final int result, final String resultMsg) {
		SerialTable resultTable = new SerialTable();
		resultTable.put("eventID", eventID);
		resultTable.put("result", result);
		// With a null resultMsg the key is left out of the text, because org.json's put removes a
		// key whose value is null.
		resultTable.put("resultMsg", resultMsg);
		resultTable.dump();

		SexyMaid.callLuaFunc(luaFunc, resultTable);
		finish();
	}

	/**
	 * 悬浮窗设置, executed by BaseSDK.init once the SDK has started.
	 */
	public static Intent getSettingIntent(boolean isLandScape) {
		return getContainerIntent(isLandScape, 2);
	}

	/**
	 * The function codes used here are 2 for settings, 3 for pay and 4 for the platform; the
	 * intent takes SexyMaid.s_instance as its context.
	 */
	private static Intent getContainerIntent(boolean isLandScape, int functionCode) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", functionCode);
		Intent intent = new Intent(SexyMaid.s_instance, ContainerActivity.class);
		intent.putExtras(bundle);

		return intent;
	}
}
