package com.jaltaTix;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Base of the adapters over a business's rows of strings (news articles, coupons). The list is
 * the caller's own object, which its refresh and load-more tasks fill off the UI thread: the
 * count the list view sees moves only on notifyDataSetChanged, which the tasks call when done.
 */
public abstract class BizListAdapter extends BaseAdapter {
	protected final Activity activity;
	protected final List<HashMap<String, String>> rows;
	protected final LayoutInflater inflater;
	private int count;

	public BizListAdapter(Activity activity, List<HashMap<String, String>> rows) {
		this.activity = activity;
		this.rows = rows;
		this.inflater = activity.getLayoutInflater();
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

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** A row value with the server's escaped quotes turned back into plain ones. */
	protected String text(int position, String key) {
		String value = rows.get(position).get(key);
		return value == null ? "" : value.trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
	}
}
