/*
 * Robolectric tests drive SexyMaid's static entry points and read back what it sent to Lua by
 * scanning log lines under the bridge tag, which take the forms "call id value", "retain id" and
 * "release id". Each test starts from a freshly set up activity, with the ShadowMatrix refusal
 * cleared. Flows that open SDKActivity build it from the recorded intent with startSDKActivity
 * before their answers are checked. Dialog tests click a button and then idle the main looper so
 * posted work runs before the assertions.
 */
package com.quaroria.sexymaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.matrix.Matrix;

import comm.table.DeserialTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import sdk.market.BaseSDK;
import sdk.market.SDKActivity;

/** The entry points that Lua and the system call on SexyMaid, seen in the Lua bridge stand-in's log. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SexyMaidTest.ShadowMatrix.class)
public class SexyMaidTest {
	private SexyMaid activity;

	@Before
	public void launch() {
		// refusal is static, so a value set by an earlier test would still be in place; null lets
		// invokeActivity run the real Matrix code.
		ShadowMatrix.refusal = null;
		// setup() runs the create, start and resume steps, so s_instance and the window flags are
		// already set when a test begins.
		activity = Robolectric.buildActivity(SexyMaid.class).setup().get();
	}

	/**
	 * Keeps the message text of every item under the tag, in the order it was logged.
	 */
	private static List<String> bridge() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** What handler id last received, or null where it received nothing. */
	private static String received(int id) {
		// The last matching line wins, so a handler called twice gives its newest value: "call 4
		// {a}" then "call 4 {b}" yields "{b}".
		String value = null;
		for (String line : bridge()) {
			// The trailing space in the prefix keeps id 1 from matching a line such as "call 12
			// ...".
			if (line.startsWith("call " + id + " ")) {
				value = line.substring(("call " + id + " ").length());
			}
		}
		return value;
	}

	private static JSONObject answer(int id) throws Exception {
		String value = received(id);
		// Fails with the handler id rather than a JSON parse error when nothing arrived.
		assertNotNull("handler " + id + " got no answer", value);
		return new JSONObject(value);
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Without idling, work the click posted to the main looper, such as the reply to Lua,
		// would not have run yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Robolectric starts the SDKActivity that BaseSDK.showSDKActivity asked for. */
	private static SDKActivity startSDKActivity() {
		// getNextStartedActivity removes the intent from the queue, so each call handles one
		// start.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SDKActivity.class.getName(), intent.getComponent().getClassName());
		// Building from the recorded intent gives SDKActivity the same extras that were sent.
		return Robolectric.buildActivity(SDKActivity.class, intent).setup().get();
	}

	@Test
	public void start() {
		assertSame(activity, SexyMaid.s_instance);
		int flags = activity.getWindow().getAttributes().flags;
		// Masks the flag out of the combined flags word.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void backKeyAsksBeforeLeaving() {
		// A true return means the back key was consumed instead of closing the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.app_name), dialog.getTitle().toString());
		assertEquals(activity.getString(R.string.sexymaid_exit), dialog.getMessage().toString());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		// The first dialog was dismissed by the negative click, so a second press is needed to get
		// a new one.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openURLStartsBrowser() {
		SexyMaid.openURL("http://localhost/news");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/news", intent.getDataString());
	}

	@Test
	public void showMessageBoxAnswersTheButton() throws Exception {
		SexyMaid.showMessageBox("{\"title\":\"Notice\",\"content\":\"Gold +10\"}", 5);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Notice", dialog.getTitle().toString());
		assertEquals("Gold +10", dialog.getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("clicked", answer(5).getString("action"));
		// Indices come back as strings, "1" for the positive button and "2" for the negative one.
		assertEquals("1", answer(5).getString("buttonIndex"));
		assertTrue(bridge().contains("release 5"));

		// With no content key, the dialog still shows, with an empty message.
		SexyMaid.showMessageBox("{\"title\":\"Notice\"}", 7);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("2", answer(7).getString("buttonIndex"));
	}

	@Test
	public void callLuaFuncPassesNullAndReleases() {
		SexyMaid.callLuaFunc(6, null);
		// The exact list shows that a null value is logged as the text "null", that the handler is
		// released at once, and that nothing else is logged.
		assertEquals(List.of("call 6 null", "release 6"), bridge());
	}

	@Test
	public void tableTextThatIsNoTableGivesEmptyTable() {
		// Null, empty text, truncated JSON and a JSON array each end up as an empty table.
		for (String text : new String[] {null, "", "{\"title\":", "[1]"}) {
			DeserialTable table = new DeserialTable(text);
			assertNull(table.getStringValue("title"));
			assertEquals("{}", table.toString());
		}
	}

	@Test
	public void initSDKAnswersWithNoTable() {
		SexyMaid.initSDK("{}", 3);
		// The literal text "null" is received, not a missing entry.
		assertEquals("null", received(3));
		assertTrue(ShadowLog.getLogsForTag("Market_SDK").stream().anyMatch(l -> l.msg.startsWith("悬浮窗")));
	}

	@Test
	public void logInGivesFreshSessionIds() throws Exception {
		SexyMaid.initSDK("{}", 3);
		SexyMaid.logIn("{}", 4);
		JSONObject first = answer(4);
		assertEquals("SDK_LOGIN", first.getString("eventID"));
		assertEquals(0, first.getInt("result"));
		// The same handler is answered again; answer reads only the newest line, so the two
		// session ids are compared.
		SexyMaid.logIn("{}", 4);
		assertNotEquals(first.getString("sessionId"), answer(4).getString("sessionId"));
	}

	/** Lets a test have the SDK turn a request down, as when the player cancels a login. */
	@Implements(Matrix.class)
	public static class ShadowMatrix {
		/**
		 * When this is non-null, invokeActivity hands this text straight to the callback and the
		 * real activity never runs.
		 */
		static String refusal;

		@Implementation
		protected static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
			if (refusal != null) {
				callback.onFinished(refusal);
			} else {
				// Going through the reflector calls Matrix's own code instead of re-entering this
				// shadow.
				reflector(MatrixReflector.class).invokeActivity(context, intent, callback);
			}
		}
	}

	@ForType(Matrix.class)
	interface MatrixReflector {
		@Static
		@Direct
		void invokeActivity(Context context, Intent intent, IDispatcherCallback callback);
	}

	@Test
	public void logInRefusedIsNoSuccess() throws Exception {
		SexyMaid.initSDK("{}", 3);
		ShadowMatrix.refusal = "{\"errno\":-1,\"errmsg\":\"cancelled\"}";
		SexyMaid.logIn("{}", 4);
		assertEquals(-1, answer(4).getInt("result"));
		// isNull holds for a missing key as well as an explicit JSON null.
		assertTrue(answer(4).isNull("sessionId"));
	}

	@Test
	public void parseAuthorizationCodeRejectsBadReplies() {
		assertEquals("abc", BaseSDK.parseAuthorizationCode("{\"errno\":0,\"data\":{\"code\":\"abc\"}}"));
		assertNull(ShadowToast.getTextOfLatestToast());
		// The failing replies are a nonzero errno, no data, data without a code, and text that is
		// not JSON.
		for (String reply : new String[] {"{\"errno\":1,\"data\":{\"code\":\"abc\"}}", "{\"errno\":0}",
				"{\"errno\":0,\"data\":{}}", "not json"}) {
			// Reset before each reply so that a toast from the previous one cannot satisfy the
			// check.
			ShadowToast.reset();
			assertNull(BaseSDK.parseAuthorizationCode(reply));
			assertEquals(reply, "数据格式异常", ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		// Null and empty replies give null with no toast at all.
		assertNull(BaseSDK.parseAuthorizationCode(null));
		assertNull(BaseSDK.parseAuthorizationCode(""));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reserveKeepsRefreshTokenWithoutAnswer() {
		SexyMaid.initSDK("{}", 3);
		// Handler 0 is passed so the test can confirm that reserve sends nothing back.
		SexyMaid.reserve("{\"refreshToken\":\"r1\"}", 0);
		assertEquals("r1", SDKActivity.refreshToken);
		assertNull(received(0));
	}

	@Test
	public void logOutTellsBothHandlersUntilUnregistered() throws Exception {
		SexyMaid.initSDK("{}", 3);
		SexyMaid.registerCallFunc(9);
		assertTrue(bridge().contains("retain 9"));
		SexyMaid.logOut("{}", 11);
		SDKActivity sdkActivity = startSDKActivity();
		assertEquals("SDK_LOGOUT", answer(11).getString("eventID"));
		assertEquals(0, answer(11).getInt("result"));
		assertEquals("SDK_LOGOUT", answer(9).getString("eventID"));
		assertTrue(sdkActivity.isFinishing());
		// One more retain than release means handler 9 is still held after the logout.
		assertEquals(Collections.frequency(bridge(), "retain 9"), Collections.frequency(bridge(), "release 9") + 1);

		SexyMaid.unregisterCallFunc();
		assertEquals(Collections.frequency(bridge(), "retain 9"), Collections.frequency(bridge(), "release 9"));
		// Clearing the log makes received see only lines from the second logout.
		ShadowLog.clear();
		SexyMaid.logOut("{}", 11);
		startSDKActivity();
		assertNotNull(received(11));
		assertNull(received(9));
	}

	@Test
	public void enterPlatformAnswers() throws Exception {
		SexyMaid.initSDK("{}", 3);
		SexyMaid.enterPlatform("{}", 12);
		startSDKActivity();
		assertEquals("SDK_ENTER_PLATFORM", answer(12).getString("eventID"));
		assertEquals(0, answer(12).getInt("result"));
	}

	@Test
	public void payForProductIsUnpaid() throws Exception {
		SexyMaid.initSDK("{}", 3);
		// The refresh token is stored before paying, as in the reserve test.
		SexyMaid.reserve("{\"refreshToken\":\"r1\"}", 0);
		SexyMaid.payForProduct("{\"productId\":\"p1\",\"productName\":\"Gems\",\"amount\":\"600\"}", 13);
		startSDKActivity();
		assertEquals("SDK_PAY", answer(13).getString("eventID"));
		assertNotEquals(0, answer(13).getInt("result"));
	}
}
