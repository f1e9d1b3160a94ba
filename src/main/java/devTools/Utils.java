package devTools;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil;
import com.paptap.pt151383.R;

import user.CurrentUser;

/**
 * The app's small helpers: stored settings with the string resources as their defaults,
 * toasts, connectivity, dates, language and sharing.
 */
public class Utils {

	private static final String PREFS = "app_prefs";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The stored value of key, else the string resource of that name, else "". */
	public static String getValue(String key, Context context) {
		Object stored = prefs(context).getAll().get(key);
		if (stored != null) {
			return stored.toString();
		}
		int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : "";
	}

	public static void setValue(String key, String value, Context context) {
		prefs(context).edit().putString(key, value).apply();
	}

	/** The stored value of key, whatever its type, else defaultValue. */
	public static Object getPreference(String key, Object defaultValue, Context context) {
		Object stored = prefs(context).getAll().get(key);
		return stored != null ? stored : defaultValue;
	}

	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showToast(Context context, ViewGroup toastRoot, String text, String type) {
		showCustomToast(context, toastRoot, text, type, Toast.LENGTH_SHORT, false);
	}

	/**
	 * A toast whose view is res/layout/custom_toast (root custom_toast_layout_id): red for
	 * "error", green for "ok". centered puts it in the middle of the screen.
	 */
	public static void showCustomToast(Context context, ViewGroup toastRoot, String text, String type,
			int duration, boolean centered) {
		View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, toastRoot, false);
		layout.setBackgroundColor("error".equals(type) ? Color.rgb(0xB0, 0x20, 0x20) : Color.rgb(0x20, 0x80, 0x30));
		((TextView) layout.findViewById(R.id.custom_toast_text)).setText(text);
		Toast toast = new Toast(context.getApplicationContext());
		toast.setDuration(duration);
		toast.setView(layout);
		if (centered) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	/** seconds since the epoch as MM/dd/yyyy when the user's date order is "1", else dd/MM/yyyy. */
	public static String formatDate(long seconds) {
		String pattern = "1".equals(CurrentUser.dateOrder) ? "MM/dd/yyyy" : "dd/MM/yyyy";
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(seconds * 1000));
	}

	/** The language is stored as "lang" and becomes the app's locale. */
	public static void setLanguage(String lang, Context context) {
		if (isEmpty(lang)) {
			return;
		}
		setValue("lang", lang, context);
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	/** The image's own address when name is one already, else url with its spaces encoded. */
	public static String getImageUrl(String url, String name) {
		if (name != null && name.startsWith("http")) {
			return name;
		}
		return url == null ? "" : url.trim().replace(" ", "%20");
	}

	public static void hideKeyboard(Object inputMethodManager, IBinder windowToken) {
		if (inputMethodManager instanceof InputMethodManager && windowToken != null) {
			((InputMethodManager) inputMethodManager).hideSoftInputFromWindow(windowToken, 0);
		}
	}

	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(item);
		}
		return sb.toString();
	}

	/** A chooser of the apps that send text, with the store link; messaging apps get the short text. */
	public static void share(Activity activity, String subject, String text, String shortText, String appUrl) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + appUrl);
		intent.putExtra("sms_body", shortText);
		activity.startActivity(Intent.createChooser(intent, subject));
	}

	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Amazon's maps need its maps service installed on the device. */
	public static boolean isAmazonMapsAvailable(Context context) {
		return AmazonMapsRuntimeUtil.isAmazonMapsRuntimeAvailable(context) == AmazonMapsRuntimeUtil.SUCCESS;
	}

	/** A module this app has no screen for: says so, and closes the screen when asked. */
	public static void handleMissingModule(Activity activity, boolean finish) {
		showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
				getValue("module_missing", activity), "error");
		if (finish) {
			activity.finish();
		}
	}
}
