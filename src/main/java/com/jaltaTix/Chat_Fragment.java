/*
 * Chat screen for one customer, kept up to date through the session's stored messages and sync
 * token. setupViews runs a first sync on a worker thread, and handler message 1 saves the result
 * and draws the list from AppConfig.getChatMessages. A poll task on uiHandler then syncs every
 * five seconds while the fragment is resumed, and message 2 redraws only when the stored token has
 * changed. Sending adds the text to the list at once, syncs it to the server, and message 3 saves
 * the reply and takes the new token. onPause and onResume stop and restart the poll.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.core.AppSession;
import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ApiClient;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import user.CurrentUser;

public class Chat_Fragment extends extendBaseFragment {

    /**
     * Applies worker-thread results on the fragment's looper by msg.what: 0 error and leave, 1
     * first sync, 2 poll, 3 after a send.
     */
    private static class ChatHandler extends Handler {
        private final WeakReference<Chat_Fragment> fragmentRef;

        public ChatHandler(Chat_Fragment fragment) {
            fragmentRef = new WeakReference<Chat_Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Chat_Fragment fragment = fragmentRef.get();
            // A poll's answer can come after the user has left the chat.
            if (fragment == null || fragment.getActivity() == null)
                return;
            // Message 0 dismisses the progress as well, since it can come before the list has ever
            // been shown.
            if (msg.what == 0) {
                devTools.Utils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                ((BaseActivity) fragment.getActivity()).dismissProgress();
                ((BaseActivity) fragment.getActivity()).goBack(true);
            }
            // Saving before showMessages matters, because the list is read back from stored
            // messages, not from the messages field.
            if (msg.what == 1) {
                try {
                    ((BaseActivity)fragment.getActivity()).session.saveMessages(fragment.messages, fragment.activity);
                    fragment.showMessages();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The poll has already saved what arrived. Comparing the token avoids rebuilding the
            // adapter every five seconds; for example, token "12" against a new "15" redraws,
            // while "15" against "15" does nothing.
            if (msg.what == 2) {
                String newToken = ((BaseActivity)fragment.getActivity()).session.getSyncToken(fragment.custId);

                if (!newToken.equals(fragment.syncToken)) {
                    fragment.showMessages();
                    fragment.syncToken = newToken;
                }
            }
            // After a send, the server's reply is saved and the token taken without comparing, so
            // the locally added row is replaced by the stored list.
            if (msg.what == 3) {
                ((BaseActivity)fragment.getActivity()).session.saveMessages(fragment.messages, fragment.activity);
                fragment.syncToken = ((BaseActivity)fragment.getActivity()).session.getSyncToken(fragment.custId);
                fragment.showMessages();
            }

            super.handleMessage(msg);
        }
    }

    private final ChatHandler handler = new ChatHandler(this);
    /**
     * Starts at "0" and holds the token of the last drawn state; message 2 compares against it.
     */
    public String syncToken = "0";

    ListView listView;

    ArrayList<HashMap<String, Object>> messages = new ArrayList<HashMap<String, Object>>();
    /**
     * Rebuilt from stored messages in showMessages; btn_send_chat appends a pending row to it.
     */
    LinkedList<HashMap<String, Object>> messageList = new LinkedList<HashMap<String, Object>>();
    ChatMessageAdapter messageAdapter = null;

    /**
     * Created with the fragment, so pollTask runs on that thread's looper even when it is posted
     * from a worker thread.
     */
    Handler uiHandler = new Handler();
    // polls every 5 seconds for new messages
    Runnable pollTask = new Runnable() {

        @Override
        public void run() {
            // A poll posted after the user left (the first sync's) stops here; onResume starts it again.
            if (!isResumed())
                return;
            // The network call runs off the main thread; only the handler message returns to it.
            Thread th = new Thread(new Runnable() {
                @SuppressLint("FloatMath")
                @Override
                public void run() {
                    try {

                        if (devTools.Utils.isOnline(activity)) {
                            // What arrived since the stored sync token is stored first, so message 2 shows it.
                            AppSession session = ((BaseActivity) activity).session;
                            session.saveMessages(ApiClient.syncChat(AppConfig.getBizId(), custId,
                                    session.getSyncToken(custId), activity, ""), activity);
                            handler.sendEmptyMessage(2);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            th.start();

            // onResume and the first sync both start the poll; one next poll stays pending.
            uiHandler.removeCallbacks(this);
            uiHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Sets up the screen, then runs the first sync on a worker thread that starts the poll and
     * posts message 1, or posts message 0 on failure.
     */
    private void setupViews() {
        setHeader(bizModName);
        listView = (ListView) rootView.findViewById(R.id.listBtnList);

        LinearLayout mLayout = (LinearLayout) rootView
                .findViewById(R.id.messagetype);
        mLayout.setBackgroundColor(Color.parseColor(AppConfig.getAccentColor()));

        EditText msg = (EditText) rootView.findViewById(R.id.textBox);
        msg.setTextColor(Color.parseColor(AppConfig.getTextColor()));
        msg.getBackground().setColorFilter(Color.parseColor(AppConfig.getTextColor()),
                PorterDuff.Mode.SRC_IN);

        TextView send = (TextView) rootView.findViewById(R.id.bt_send);
        send.setTextColor(Color.parseColor(AppConfig.getButtonColor()));
        send.setText(devTools.Utils.getValue("menu_label_226", activity));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_send_chat();
                devTools.Utils.hideKeyboard(activity.getSystemService(Context.INPUT_METHOD_SERVICE),
                        v.getWindowToken());

            }
        });

        // Without a customer id from the arguments, the chat is with the current user.
        if (custId == null)
            custId = CurrentUser.custId;

        devTools.Utils.setValue("chat_cust_id", custId, activity);

        LinearLayout loader = (LinearLayout) activity.findViewById(R.id.shade);
        if (loader != null) {
            loader.setVisibility(View.GONE);
        }

        // Showing starts with 20 messages; showMessages compares this against
        // CurrentUser.totalMessages.
        CurrentUser.messagesToLoad = 20;

        Thread th = new Thread(new Runnable() {
            @SuppressLint("FloatMath")
            @Override
            public void run() {
                if (!devTools.Utils.isOnline(activity)) {
                    errorMessage = devTools.Utils.getValue("menu_label_230", activity);
                    handler.sendEmptyMessage(0);
                } else {

                    // The first sync asks only for what came after the stored token.
                    syncToken = ((BaseActivity) activity).session.getSyncToken(custId);
                    try {
                        messages = ApiClient
                                .syncChat(AppConfig.getBizId(),
                                        custId, syncToken,
                                        activity, "");

                        // The poll starts as soon as the first sync has succeeded; removeCallbacks
                        // inside pollTask keeps this from doubling the one onResume posted.
                        uiHandler.postDelayed(pollTask, 0);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        errorMessage = devTools.Utils.getValue("menu_label_85", activity);
                        handler.sendEmptyMessage(0);
                        // The return keeps message 1 from following a failed sync.
                        return;
                    }
                    handler.sendEmptyMessage(1);

                }

            }
        });
        th.start();

    }

    /**
     * Rebuilds the adapter from the stored messages for custId and scrolls to the newest row.
     */
    private void showMessages() {

        messageList = AppConfig.getChatMessages(custId);

        // add counter if there are more messages
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The row with msg_id "-99" and empty fields is a placeholder the adapter can tell apart
        // from real messages.
        map.put("msg_id", "-99");
        map.put("msg_text", "");
        map.put("msg_sent", "");
        map.put("msg_time", "");
        map.put("msg_new", "");
        map.put("msg_cust_id", custId);

        // Added at the top only when more messages exist than are loaded; for example, 35 total
        // against 20 loaded adds it.
        if (CurrentUser.totalMessages > CurrentUser.messagesToLoad) {
            messageList.addFirst(map);
        }

        messageAdapter = new ChatMessageAdapter(activity, messageList);

        listView.setAdapter(messageAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

            // While the list moves, the adapter is flagged as scrolling; on idle the flag clears
            // and the rows redraw.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    messageAdapter.isScrolling = true;
                } else {
                    messageAdapter.isScrolling = false;
                    messageAdapter.notifyDataSetChanged();
                }
            }
        });

        // Selecting the last row keeps the newest message in view; the count check skips an empty
        // list.
        if (listView.getCount() > 0) {
            listView.setSelection(listView.getCount() - 1);
        }

        ((BaseActivity) getActivity()).dismissProgress();

    }

    /**
     * Shows the text at once as a local row, then sends it with a sync on a worker thread; message
     * 3 replaces the list with the stored result.
     */
    public void btn_send_chat() {

        EditText msg = (EditText) rootView.findViewById(R.id.textBox);
        final String message_txt = msg.getText().toString();
        // Blank input is ignored; the box is cleared before the online check.
        if (!devTools.Utils.isEmpty(message_txt)) {

            msg.setText("");
            if (!devTools.Utils.isOnline(activity)) {
                devTools.Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                        devTools.Utils.getValue("menu_label_15", activity), "error");
            } else {
                // The time is formatted in UTC as yyyy-MM-dd HH:mm:ss, whatever the device's time
                // zone.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        Locale.getDefault());
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date now = new Date();
                String timeStamp = String.format("%s", df.format(now));
                // msg_sent is "1" when the client-mode user sends and "0" otherwise.
                String sentByUser = AppConfig.isClientMode() ? "1" : "0";

                HashMap<String, Object> map;
                map = new HashMap<String, Object>();
                // The picture is looked up for CurrentUser.custId, the sender, while msg_cust_id
                // holds the chat's custId.
                String custPic = dbHelper
                        .getSingleValue(String.format(
                                "select cust_pic from tbl_customers where cust_id='%s'",
                                CurrentUser.custId));
                map.put("msg_id", "0");
                map.put("msg_text", message_txt);
                map.put("msg_sent", sentByUser);
                map.put("msg_time", timeStamp);
                map.put("msg_new", "");
                map.put("msg_cust_id", custId);
                map.put("cust_pic", custPic);

                // The local row has msg_id "0" and is shown until message 3 redraws from stored
                // data.
                messageList.addLast(map);
                if (messageAdapter != null)
                    messageAdapter.notifyDataSetChanged();

                listView.setSelection(listView.getCount() - 1);

                // The sync sends the text with the stored token, so the reply holds the new
                // message along with anything else that came since.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (devTools.Utils.isOnline(activity)) {
                                syncToken = ((BaseActivity) activity).session
                                        .getSyncToken(custId);
                                messages = ApiClient.syncChat(AppConfig.getBizId(),
                                        custId, syncToken,
                                        activity, message_txt);

                                handler.sendEmptyMessage(3);
                            } else {
                                devTools.Utils.showToast(activity, (ViewGroup) activity
                                                .findViewById(R.id.custom_toast_layout_id),
                                        devTools.Utils.getValue("menu_label_15",
                                                activity), "error");
                            }

                        } catch (Exception ex) {
                            errorMessage = devTools.Utils.getValue(
                                    "menu_label_85", activity);
                            // A failed send posts message 0, which closes the chat screen.
                            handler.sendEmptyMessage(0);
                        }
                    }
                });
                th.start();

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frame_chat, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        dbHelper = new ActivityHelper(activity);

        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.overlay);
        if (AppConfig.getBackgroundType().equals("2")) {
            ll.setBackgroundColor(Color.parseColor(AppConfig.getBackgroundColor()));
            ll.setAlpha(Float.parseFloat(AppConfig.getOverlayAlpha()));
        }

        if (getConnectionState() == 0) {
            ((BaseActivity) getActivity()).goBack(true);

        } else {
            readArguments();
            setupViews();
        }
        return rootView;
    }

    @Override
    public void onPause() {

        super.onPause();
        // Removing the pending run stops the poll; a run already queued also stops on its
        // isResumed check.
        uiHandler.removeCallbacks(pollTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting with no delay syncs at once on return to the screen, and the task then schedules
        // itself every five seconds.
        uiHandler.postDelayed(pollTask, 0);
    }

}
