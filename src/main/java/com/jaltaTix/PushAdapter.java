package com.jaltaTix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.paptap.pt151383.R;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of Push_Fragment: each stored push's header and message. Push_Fragment sets scrolling
 * while the list moves and redraws the rows once it stops; the rows hold text only, so there is
 * nothing to hold back meanwhile.
 */
public class PushAdapter extends ListBaseAdapter<HashMap<String, Object>> {

    public boolean scrolling = false;

    public PushAdapter(Activity activity, List<HashMap<String, Object>> items, int layout) {
        super(activity, items, layout);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = row(convertView, parent);
        HashMap<String, Object> push = rows.get(position);
        ((TextView) convertView.findViewById(R.id.pushHeader)).setText(String.valueOf(push.get("push_header")));
        ((TextView) convertView.findViewById(R.id.pushMessage)).setText(String.valueOf(push.get("push_message")));
        return convertView;
    }
}
