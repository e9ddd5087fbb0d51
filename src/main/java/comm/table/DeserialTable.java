package comm.table;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A table that Lua sent as text, a JSON object. Null, empty or malformed text gives an empty table.
 */
public class DeserialTable {
	final static String TAG = "DeserialTable";

	private JSONObject table;

	public DeserialTable(final String text) {
		try {
			table = new JSONObject(text == null ? "" : text);
		} catch (JSONException e) {
			Log.e(TAG, "not a table: " + text, e);
			table = new JSONObject();
		}
	}

	/**
	 * The value as a string, or null where the key is absent.
	 */
	public String getStringValue(final String key) {
		return table.isNull(key) ? null : table.optString(key);
	}

	public void dump() {
		Log.d(TAG, table.toString());
	}

	@Override
	public String toString() {
		return table.toString();
	}
}
