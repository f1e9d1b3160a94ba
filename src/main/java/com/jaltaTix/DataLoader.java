/*
 * Fills coupon rows through a view holder that is built once per inflated view. The header uses
 * the primary color, the description and info line use the text color, and an image appears when
 * the row names one. The info line joins a label from Utils.getValue with a row value, and source
 * decides which value and in what order.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.Utils;

import java.util.HashMap;
import java.util.List;

/**
 * The coupon list's rows. source is Coupons_Fragment's: 0 for the server's coupons, whose rows
 * show how many claimed them, 1 for the coupons kept on the device, whose rows show their code.
 */
public class DataLoader extends BizListAdapter {
	/**
	 * source is read at each bind, so rows already on screen keep their old info text until the
	 * list redraws them.
	 */
	public int source = 0;

	public DataLoader(Activity activity, List<HashMap<String, String>> coupons) {
		super(activity, coupons, R.layout.layout_coupon_row);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		// A new view stores its Holder as the tag, and a recycled view reuses it, so the four
		// findViewById lookups run once per view rather than on every bind.
		if (view == null) {
			view = row(null, parent);
			holder = new Holder();
			holder.image = view.findViewById(R.id.couponRowImage);
			holder.header = (TextView) view.findViewById(R.id.couponRowHeader);
			holder.description = (TextView) view.findViewById(R.id.couponRowDescription);
			holder.info = (TextView) view.findViewById(R.id.couponRowInfo);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		holder.header.setText(text(position, "cuponHeader"));
		holder.header.setTextColor(Color.parseColor(AppConfig.getPrimaryColor()));
		holder.description.setText(text(position, "shortDescription"));
		holder.description.setTextColor(Color.parseColor(AppConfig.getTextColor()));
		holder.info.setTextColor(Color.parseColor(AppConfig.getTextColor()));
		// Any value other than 1 takes the claimed-count form. For example, cuponClaimed "5" gives
		// "5" followed by the menu_label_116 text, while source 1 puts the menu_label_123 text
		// before redeem_code.
		if (source == 1) {
			holder.info.setText(String.format("%s %s", Utils.getValue("menu_label_123", activity), text(position, "redeem_code")));
		} else {
			holder.info.setText(String.format("%s %s", text(position, "cuponClaimed"), Utils.getValue("menu_label_116", activity)));
		}
		String imageName = text(position, "cuponImage");
		// An empty image name skips the load. Otherwise the address is paptapUrl/bizImages/name,
		// passed through Utils.getImageUrl together with the name.
		if (!Utils.isEmpty(imageName)) {
			imageLoader.loadImage(Utils.getImageUrl(String.format("%s/bizImages/%s",
					Utils.getValue("paptapUrl", activity), imageName), imageName), activity, holder.image);
		}
		return view;
	}
}
