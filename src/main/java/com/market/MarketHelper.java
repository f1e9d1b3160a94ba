package com.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.paptap.pt151383.R;

/** Asks the user to rate the app, and opens its page in the store when they agree. */
public class MarketHelper {

	private final Activity activity;

	public MarketHelper(Activity activity) {
		this.activity = activity;
	}

	/** message replaces the usual request text when given. */
	public void showRateDialog(String bizId, String bizName, String message) {
		String text = message != null ? message : activity.getString(R.string.rate_message, bizName);
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.rate_title, bizName))
				.setMessage(text)
				.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						Intent store = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName()));
						try {
							activity.startActivity(store);
						} catch (android.content.ActivityNotFoundException e) {
							Log.e("MarketHelper", "no store app: " + e.getMessage());
						}
					}
				})
				.setNegativeButton(R.string.rate_later, null)
				.show();
	}
}
