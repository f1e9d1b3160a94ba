/*
 * Keeps app ids mapped to names as one JSON object string in private preferences. Each save or
 * delete reads the whole object, changes one key and writes the whole string back.
 */
package devTools;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/** The list of businesses' apps this device has added, kept as id to name. */
public class ShareHelper {

	private static final String PREFS = "added_apps";
	private static final String KEY = "apps";

	private final SharedPreferences prefs;

	public ShareHelper(Activity activity) {
		prefs = activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void saveApp(String name, String id) {
		JSONObject apps = apps();
		try {
			// Saving an id that is already there replaces its earlier name.
			apps.put(id, name);
		} catch (JSONException e) {
			return;
		}
		prefs.edit().putString(KEY, apps.toString()).apply();
	}

	public void deleteApp(String name, String id) {
		JSONObject apps = apps();
		apps.remove(id);
		prefs.edit().putString(KEY, apps.toString()).apply();
	}

	private JSONObject apps() {
		try {
			// An absent key gives an empty object. Unparsable stored text is also treated as
			// empty, so the next save overwrites it.
			return new JSONObject(prefs.getString(KEY, "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
