package com.jaltaTix;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.Utils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import user.CurrentUser;

/**
 * Messages of Chat_Fragment as bubbles: this side's (msg_sent "1" from a client, "0" from the
 * business) on the right, the other side's on the left, each with its time (msg_time, UTC) in
 * local time. The row with msg_id "-99", which Chat_Fragment puts first when there are more
 * messages than CurrentUser.messagesToLoad, loads 20 earlier ones on a tap. Chat_Fragment sets
 * isScrolling while the list moves and redraws the rows once it stops; the rows hold text only.
 */
public class ChatMessageAdapter extends ListBaseAdapter<HashMap<String, Object>> {

    public boolean isScrolling = false;

    private final LinkedList<HashMap<String, Object>> messages;

    public ChatMessageAdapter(Activity activity, LinkedList<HashMap<String, Object>> messages) {
        super(activity, messages, R.layout.people_chat_row);
        this.messages = messages;
    }

    /**
     * Raises the number of messages shown by 20 and reloads them from the stored chat, keeping the
     * "-99" row first while still more remain.
     */
    private void loadEarlier(HashMap<String, Object> moreRow) {
        CurrentUser.messagesToLoad += 20;
        LinkedList<HashMap<String, Object>> stored = AppConfig.getChatMessages(String.valueOf(moreRow.get("msg_cust_id")));
        messages.clear();
        messages.addAll(stored);
        if (CurrentUser.totalMessages > CurrentUser.messagesToLoad) {
            messages.addFirst(moreRow);
        }
        notifyDataSetChanged();
    }

    private static String localTime(Object utcTime) {
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long seconds = utc.parse(String.valueOf(utcTime)).getTime() / 1000;
            return String.format("%s %s", Utils.formatDate(seconds),
                    new SimpleDateFormat("HH:mm", Locale.getDefault()).format(seconds * 1000));
        } catch (Exception e) {
            return String.valueOf(utcTime);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = row(convertView, parent);
        final HashMap<String, Object> message = messages.get(position);
        LinearLayout row = (LinearLayout) convertView.findViewById(R.id.chatRow);
        LinearLayout bubble = (LinearLayout) convertView.findViewById(R.id.msgBubble);
        TextView text = (TextView) convertView.findViewById(R.id.msgText);
        TextView time = (TextView) convertView.findViewById(R.id.msgTime);

        if ("-99".equals(String.valueOf(message.get("msg_id")))) {
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            bubble.setBackgroundResource(R.drawable.people_bubble_more);
            text.setText(R.string.people_more_messages);
            time.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadEarlier(message);
                }
            });
            return convertView;
        }
        convertView.setOnClickListener(null);
        convertView.setClickable(false);

        String mine = AppConfig.isClientMode() ? "1" : "0";
        boolean sentHere = mine.equals(String.valueOf(message.get("msg_sent")));
        row.setGravity(sentHere ? Gravity.RIGHT : Gravity.LEFT);
        bubble.setBackgroundResource(sentHere ? R.drawable.people_bubble_mine : R.drawable.people_bubble_other);
        text.setText(String.valueOf(message.get("msg_text")));
        time.setVisibility(View.VISIBLE);
        time.setText(localTime(message.get("msg_time")));
        return convertView;
    }
}
