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
 * The rows of a List_Fragment level: each row's icon (md_icon) and title (md_head) in the given
 * row layout. While isScrolling is set, icons are not requested; the fragment redraws the list
 * once scrolling stops.
 */
public class ListAdapter extends ListBaseAdapter<HashMap<String, Object>> {
    public boolean isScrolling;

    public ListAdapter(Activity activity, ArrayList<HashMap<String, Object>> items, int layout) {
        super(activity, items, layout);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = row(convertView, parent);
        HashMap<String, Object> item = rows.get(position);
        TextView head = (TextView) row.findViewById(R.id.listHead);
        // stripslashes, as the fragment does for the next screen's header
        head.setText(String.valueOf(item.get("md_head")).trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        head.setTextColor(Color.parseColor(AppConfig.getTextColor()));
        ImageView icon = (ImageView) row.findViewById(R.id.listIcon);
        String iconName = item.get("md_icon") == null ? "" : item.get("md_icon").toString();
        if (Utils.isEmpty(iconName) || iconName.equals("no_icon_levels.png")) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            if (!isScrolling) {
                try {
                    imageLoader.loadImage(Utils.getImageUrl(String.format("%s/bizImages/%s", Utils.getValue("paptapUrl", activity), iconName), iconName), activity, icon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return row;
    }
}
