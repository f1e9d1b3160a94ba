package com.jaltaTix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.paptap.pt151383.R;

import devTools.ImageLoader;
import devTools.Utils;

import java.util.Map;

import org.json.JSONObject;

/**
 * The covers of the business's modules for Menu_Fragment's CoverFlow, in menu position order
 * (modules keyed "0", "1", ...). Each view is tagged with its module id (biz_mod_mod_id), which
 * the menu hands to openModule. loadCovers finds each cover's address; the menu refreshes the
 * adapter afterwards, and each view loads its cover through ImageLoader.
 */
public class CoverAdapter extends BaseAdapter {
    private final Activity activity;
    private final Map<String, ?> modules;
    private final String[] covers;
    private final ImageLoader imageLoader;

    public CoverAdapter(Activity activity, Map<String, ?> modules) {
        this.activity = activity;
        this.modules = modules;
        this.covers = new String[modules.size()];
        this.imageLoader = new ImageLoader(activity);
    }

    private JSONObject module(int position) {
        return (JSONObject) modules.get(String.valueOf(position));
    }

    /** A module without a cover picture keeps the placeholder. */
    public void loadCovers() throws Exception {
        for (int i = 0; i < covers.length; i++) {
            String name = module(i).optString("biz_mod_mod_pic");
            if (!Utils.isEmpty(name))
                covers[i] = Utils.getImageUrl(String.format("%s/bizImages/%s", Utils.getValue("paptapUrl", activity), name), name);
        }
    }

    @Override
    public int getCount() {
        return covers.length;
    }

    @Override
    public Object getItem(int position) {
        return module(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView cover = (ImageView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.menu_cover_item, parent, false));
        imageLoader.loadImage(covers[position], activity, cover, "images", 0, 0, R.drawable.menu_cover_placeholder);
        cover.setTag(module(position).optString("biz_mod_mod_id"));
        return cover;
    }
}
