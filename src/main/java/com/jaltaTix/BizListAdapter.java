package com.jaltaTix;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;

/**
 * Base of the adapters over a business's rows of strings (news articles, coupons). The list is
 * the caller's own object, which its refresh and load-more tasks fill off the UI thread: the
 * count the list view sees moves only on notifyDataSetChanged, which the tasks call when done.
 */
public abstract class BizListAdapter extends ListBaseAdapter<HashMap<String, String>> {
	private int count;

	public BizListAdapter(Activity activity, List<HashMap<String, String>> rows, int layout) {
		super(activity, rows, layout);
		this.count = rows.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public void notifyDataSetChanged() {
		count = rows.size();
		super.notifyDataSetChanged();
	}

	/** A row value with the server's escaped quotes turned back into plain ones. */
	protected String text(int position, String key) {
		return unescaped(rows.get(position), key);
	}
}
