/*
 * Binds each category row: the name from md_head, with escapes undone, in the app's text color,
 * and an icon shown only when md_icon holds a non-empty value.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A shop level's categories: name and icon. While the list scrolls (MobileShop_Fragment sets
 * scrolling) icons are not fetched; the fragment rebinds the rows when scrolling stops.
 */
public class CategoryAdapter extends ListBaseAdapter<HashMap<String, Object>> {
	/**
	 * This flag is public so the fragment can flip it. It is read on each bind, so a change only
	 * affects rows bound after it.
	 */
	public boolean scrolling = false;

	public CategoryAdapter(Activity activity, ArrayList<HashMap<String, Object>> items, int layout) {
		super(activity, items, layout);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		view = row(view, parent);
		HashMap<String, Object> item = rows.get(position);
		TextView name = (TextView) view.findViewById(R.id.catName);
		name.setText(unescaped(item, "md_head"));
		name.setTextColor(Color.parseColor(AppConfig.getTextColor()));
		ImageView icon = (ImageView) view.findViewById(R.id.catIcon);
		Object image = item.get("md_icon");
		// A missing or empty md_icon hides the icon. A recycled row may come back hidden, so the
		// other branch sets VISIBLE again before any load.
		if (image == null || Utils.isEmpty(image.toString())) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.VISIBLE);
			// While scrolling, the icon stays visible and keeps whatever image the reused view
			// last held until the fragment rebinds the rows.
			if (!scrolling) {
				imageLoader.loadImage(image.toString(), activity, icon);
			}
		}
		return view;
	}
}
