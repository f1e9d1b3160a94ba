package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.ImageLoader;
import devTools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A shop level's categories: name and icon. While the list scrolls (MobileShop_Fragment sets
 * scrolling) icons are not fetched; the fragment rebinds the rows when scrolling stops.
 */
public class CategoryAdapter extends BaseAdapter {
	public boolean scrolling = false;
	private final Activity activity;
	private final ArrayList<HashMap<String, Object>> items;
	private final int layout;
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;

	public CategoryAdapter(Activity activity, ArrayList<HashMap<String, Object>> items, int layout) {
		this.activity = activity;
		this.items = items;
		this.layout = layout;
		this.inflater = activity.getLayoutInflater();
		this.imageLoader = new ImageLoader(activity);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(layout, parent, false);
		}
		HashMap<String, Object> item = items.get(position);
		TextView name = (TextView) view.findViewById(R.id.catName);
		name.setText(String.valueOf(item.get("md_head")).trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		name.setTextColor(Color.parseColor(AppConfig.getTextColor()));
		ImageView icon = (ImageView) view.findViewById(R.id.catIcon);
		Object image = item.get("md_icon");
		if (image == null || Utils.isEmpty(image.toString())) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.VISIBLE);
			if (!scrolling) {
				imageLoader.loadImage(image.toString(), activity, icon);
			}
		}
		return view;
	}
}
