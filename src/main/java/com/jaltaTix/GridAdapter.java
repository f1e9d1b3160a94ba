/*
 * Fills each grid cell from its module row: the name text in the configured text colour, the
 * picture from the server's bizImages folder when the row names one, and the module id as the
 * cell's tag.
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
 * The cells of MenuGrid_Fragment: one per module (AppConfig.getModules(true)), its picture over
 * its name. Each cell is tagged with its module id.
 */
public class GridAdapter extends ListBaseAdapter<HashMap<String, String>> {

    public GridAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
        super(activity, items, R.layout.menu_grid_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cell may be a recycled one, so each value below is set again for the new position.
        View cell = row(convertView, parent);
        HashMap<String, String> item = rows.get(position);
        TextView name = (TextView) cell.findViewById(R.id.gridText);
        name.setText(item.get("biz_mod_mod_name"));
        name.setTextColor(Color.parseColor(AppConfig.getTextColor()));
        ImageView icon = (ImageView) cell.findViewById(R.id.gridIcon);
        String pic = item.get("biz_mod_mod_pic");
        if (!Utils.isEmpty(pic)) {
            try {
                // For a picture named a.png, the path built here is <paptapUrl>/bizImages/a.png;
                // Utils.getImageUrl then gets both that path and the bare name.
                imageLoader.loadImage(Utils.getImageUrl(String.format("%s/bizImages/%s", Utils.getValue("paptapUrl", activity), pic), pic), activity, icon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cell.setTag(item.get("biz_mod_mod_id"));
        return cell;
    }
}
