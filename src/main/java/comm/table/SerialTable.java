package comm.table;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A table built in Java for Lua. serialize gives its text, a JSON object.
 */
public class SerialTable {
	final static String TAG = "SerialTable";

	private final JSONObject table = new JSONObject();

	public void put(final String key, final String value) {
		set(key, value);
	}

	public void put(final String key, final int value) {
		set(key, value);
	}

	private void set(final String key, final Object value) {
		try {
			table.put(key, value);
		} catch (JSONException e) {
			Log.e(TAG, "put " + key + " failed", e);
		}
	}

	public String serialize() {
		return table.toString();
	}

	public void dump() {
		Log.d(TAG, serialize());
	}
}
