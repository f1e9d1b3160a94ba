package com.jaltaTix;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one coupon row, kept as the row's tag so a reused row skips its lookups.
 */
public class Holder {
	public ImageView image;
	public TextView header;
	public TextView description;
	public TextView info;
}
