package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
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
 * The rows of a List_Fragment level: each row's icon (md_icon) and title (md_head) in the given
 * row layout. While isScrolling is set, icons are not requested; the fragment redraws the list
 * once scrolling stops.
 */
public class ListAdapter extends BaseAdapter {
    public boolean isScrolling;
    private final Activity activity;
    private final ArrayList<HashMap<String, Object>> items;
    private final int layout;
    private final ImageLoader imageLoader;

    public ListAdapter(Activity activity, ArrayList<HashMap<String, Object>> items, int layout) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(layout, parent, false);
        HashMap<String, Object> item = items.get(position);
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
