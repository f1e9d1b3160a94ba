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
 * The cells of MenuGrid_Fragment: one per module (AppConfig.getModules(true)), its picture over
 * its name. Each cell is tagged with its module id.
 */
public class GridAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<HashMap<String, String>> items;
    private final ImageLoader imageLoader;

    public GridAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
        this.activity = activity;
        this.items = items;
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
        View cell = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.menu_grid_item, parent, false);
        HashMap<String, String> item = items.get(position);
        TextView name = (TextView) cell.findViewById(R.id.gridText);
        name.setText(item.get("biz_mod_mod_name"));
        name.setTextColor(Color.parseColor(AppConfig.getTextColor()));
        ImageView icon = (ImageView) cell.findViewById(R.id.gridIcon);
        String pic = item.get("biz_mod_mod_pic");
        if (!Utils.isEmpty(pic)) {
            try {
                imageLoader.loadImage(Utils.getImageUrl(String.format("%s/bizImages/%s", Utils.getValue("paptapUrl", activity), pic), pic), activity, icon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cell.setTag(item.get("biz_mod_mod_id"));
        return cell;
    }
}
