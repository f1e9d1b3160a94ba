package com.jaltaTix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import devTools.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * Base of the module adapters over a list of rows: each row is drawn in one layout, its images
 * come through one ImageLoader, and the count and items are read straight from the caller's list.
 * Also the type of Gallery_Fragment's listAdapter field, which its handler refreshes on message 1.
 */
public abstract class ListBaseAdapter<T> extends BaseAdapter {
	protected final Activity activity;
	protected final List<? extends T> rows;
	protected final int layout;
	protected final ImageLoader imageLoader;

	protected ListBaseAdapter(Activity activity, List<? extends T> rows, int layout) {
		this.activity = activity;
		this.rows = rows;
		this.layout = layout;
		this.imageLoader = new ImageLoader(activity);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** A row's value as trimmed text, "" when it is missing. */
	protected static String text(Map<String, ?> row, String key) {
		Object value = row.get(key);
		return value == null ? "" : value.toString().trim();
	}

	/** As text, with the server's escaped quotes turned back into plain ones. */
	protected static String unescaped(Map<String, ?> row, String key) {
		return text(row, key).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
	}

	/** convertView, or else a new row of the layout. */
	protected View row(View convertView, ViewGroup parent) {
		return convertView != null ? convertView : activity.getLayoutInflater().inflate(layout, parent, false);
	}
}
