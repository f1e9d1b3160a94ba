/*
 * Draws one news row per article map. The headline takes the primary colour and the date the text
 * colour. The template's clock icon is loaded from templates/<theme> on the server, kept under
 * theme/<theme>, tinted with the text colour and drawn at 16 by 16. The article picture loads from
 * bizImages, or its view is hidden when the article names none.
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

import java.util.HashMap;
import java.util.List;

/**
 * The news feed's rows: picture, headline, and the date beside the template's clock icon, which
 * News_Fragment downloads into theme/<template> before the first page.
 */
public class NewsAdapter extends BizListAdapter {

	/** A null layout gives the plain news row. */
	public NewsAdapter(Activity activity, List<HashMap<String, String>> articles, Integer layout) {
		// Boxing the layout as an Integer lets callers pass null for the default row.
		super(activity, articles, layout == null ? R.layout.layout_news_row : layout);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Either the recycled row or a newly inflated one, so the picture's visibility is set on
		// both branches below.
		view = row(view, parent);
		String baseUrl = Utils.getValue("paptapUrl", activity);
		String theme = AppConfig.getThemeName();
		TextView headline = (TextView) view.findViewById(R.id.newsHeadline);
		headline.setText(text(position, "headLine"));
		headline.setTextColor(Color.parseColor(AppConfig.getPrimaryColor()));
		TextView date = (TextView) view.findViewById(R.id.newsDate);
		date.setText(text(position, "newsDate"));
		date.setTextColor(Color.parseColor(AppConfig.getTextColor()));
		// The clock is requested for every row, since a recycled row's icon view is reused like
		// the rest.
		imageLoader.loadSvg(String.format("%s/templates/%s/clock.svg", baseUrl, theme), "clock.svg",
				(ImageView) view.findViewById(R.id.newsClock), String.format("theme/%s", theme),
				AppConfig.getTextColor(), 16, 16);
		ImageView image = (ImageView) view.findViewById(R.id.newsImage);
		String imageName = text(position, "newsImage");
		if (Utils.isEmpty(imageName)) {
			image.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.VISIBLE);
			// Set visible first because a recycled row may still be hidden from an earlier article
			// with no picture.
			imageLoader.loadImage(Utils.getImageUrl(String.format("%s/bizImages/%s", baseUrl, imageName), imageName),
					activity, image);
		}
		return view;
	}
}
