package com.jaltaTix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.paptap.pt151383.R;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of Push_Fragment: each stored push's header and message. Push_Fragment sets scrolling
 * while the list moves and redraws the rows once it stops; the rows hold text only, so there is
 * nothing to hold back meanwhile.
 */
public class PushAdapter extends BaseAdapter {

    public boolean scrolling = false;

    private final Activity activity;
    private final List<HashMap<String, Object>> items;
    private final int layout;

    public PushAdapter(Activity activity, List<HashMap<String, Object>> items, int layout) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(layout, parent, false);
        }
        HashMap<String, Object> push = items.get(position);
        ((TextView) convertView.findViewById(R.id.pushHeader)).setText(String.valueOf(push.get("push_header")));
        ((TextView) convertView.findViewById(R.id.pushMessage)).setText(String.valueOf(push.get("push_message")));
        return convertView;
    }
}
