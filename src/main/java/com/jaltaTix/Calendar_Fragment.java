/*
 * Shows one customer's event list and keeps it stored in the local tbl_events table. At creation,
 * when the user is neither a customer nor in client mode, only a customer popup opens; otherwise
 * the header is filled and loadEvents fetches events on a worker thread. The worker puts the
 * result in the shared events field and posts message 2. The handler then writes every event into
 * the table, deletes this business's rows the server no longer returned, and redraws the list from
 * AppConfig.getEvents(). The same handler also receives message 1 (offline, redraw only) and
 * message 0 (show errorMessage and leave).
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ApiClient;
import devTools.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import user.CurrentUser;

public class Calendar_Fragment extends extendBaseFragment {

    /**
     * Runs worker-thread results on the looper of the thread that created the fragment, choosing
     * the action by msg.what; several ifs are checked in turn, but each message carries one code.
     */
    private static class CalendarHandler extends Handler {
        /**
         * The weak reference keeps a pending message from holding a closed fragment in memory.
         */
        private final WeakReference<Calendar_Fragment> fragmentRef;

        public CalendarHandler(Calendar_Fragment fragment) {
            fragmentRef = new WeakReference<Calendar_Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Calendar_Fragment fragment = fragmentRef.get();
            // A reply can arrive after the fragment has been dropped or detached; it is then
            // ignored, because every branch below needs the activity.
            if (fragment == null || fragment.getActivity() == null)
                return;

            // Message 0 is posted after errorMessage has been set; it shows that text as an error
            // toast and navigates back.
            if (msg.what == 0) {
                devTools.Utils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                ((BaseActivity) fragment.getActivity()).goBack(true);
            }
            // Message 1 comes from the offline path and redraws the list from what is already
            // stored.
            if (msg.what == 1) {
                fragment.showEventList();
            }
            if (msg.what == 2) {
                try {
                    List<String> events_meet_id = new ArrayList<String>();

                    // If the first entry has no event_data, only the progress is dismissed and
                    // nothing is stored or redrawn. An empty events list throws here and ends in
                    // the catch below, which also navigates back.
                    if (fragment.events.get(0).get("event_data") == null) {
                        ((BaseActivity) fragment.getActivity()).dismissProgress();
                    } else {
                        // store the received events locally
                        for (int i = 0; i < fragment.events.size(); i++) {
                            JSONObject jsonObj = (JSONObject) fragment.events.get(i).get("event_data");

                            // Copies the JSON fields into a map so each value can be read with
                            // get; a key the server omits later yields null.
                            Iterator<String> iter = jsonObj.keys();
                            HashMap<String, Object> event = new HashMap<String, Object>();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                event.put(key, jsonObj.get(key));
                            }

                            // Ids are collected in the same form used in the insert, so the delete
                            // below matches them the same way.
                            events_meet_id.add(sqlValue(event.get("meet_id")));

                            fragment.errorMessage = event.get("meet_id").toString();
                            // meet_id is the replace key. Id columns go through sqlValue, the
                            // timestamps are always quoted, and the three name fields are quoted
                            // by hand with inner quotes doubled. A missing name key throws on
                            // toString and ends in the catch; a JSON null becomes the text 'null'.
                            String sql = String.format(
                                    "insert or replace into tbl_events (meet_id, meet_biz_id, meet_emp_id , meet_emp_name , meet_type_id , meet_type_name , meet_start_timestamp , meet_end_timestamp, meet_cust_name) values (%s,%s,%s,'%s',%s,'%s',%s,%s,'%s')",
                                    sqlValue(event.get("meet_id")), fragment.bizId,
                                    sqlValue(event.get("meet_emp_id")), event.get("meet_emp_name")
                                            .toString().replace("'", "''"),
                                    sqlValue(event.get("meet_type_id")), event.get("meet_type_name")
                                            .toString().replace("'", "''"),
                                    DatabaseUtils.sqlEscapeString(String.valueOf(event.get("meet_start_timestamp"))),
                                    DatabaseUtils.sqlEscapeString(String.valueOf(event.get("meet_end_timestamp")))
                                            , event.get("meet_cust_name").toString().replace("'","''"));
                            fragment.dbHelper.execute(sql);
                        }

                        // remove local events that were not returned anymore
                        if (events_meet_id.size() > 0) {
                            // Example: ids 17 and '18' join into "17,'18'".
                            String receivedIds = devTools.Utils.join(events_meet_id, ",");

                            // Removes rows of this business whose id is not in the received list,
                            // so other businesses' events stay. The step is skipped when nothing
                            // was received, because "not in ()" would be invalid SQL.
                            fragment.dbHelper.execute(String.format(
                                    "delete from tbl_events where meet_id not in (%s) and meet_biz_id=%s",
                                    receivedIds, fragment.bizId));
                        }
                        // Redrawing here comes after both writes, so the list shows the stored
                        // state.
                        fragment.showEventList();
                    }
                } catch (Exception ex) {
                    ((BaseActivity) fragment.getActivity()).dismissProgress();
                    // Any failure while storing, including an empty result, dismisses the progress
                    // and leaves the screen; rows written before the failure stay in the table.
                    ex.printStackTrace();
                    ((BaseActivity) fragment.getActivity()).goBack(true);
                }

            }
            // Handler's own handleMessage does nothing; the call passes the message on to it.
            super.handleMessage(msg);
        }
    }

    /**
     * Created in the field initializer, so it binds to the looper of the thread that constructs
     * the fragment.
     */
    private final CalendarHandler handler = new CalendarHandler(this);

    /**
     * Turns a JSON value into an SQL literal: null or JSONObject.NULL becomes null, numbers stay
     * unquoted (42 becomes 42), and anything else is quoted with inner quotes doubled (O'Hara
     * becomes 'O''Hara').
     */
    private static String sqlValue(Object value) {
        if (value == null || JSONObject.NULL.equals(value))
            return "null";
        if (value instanceof Number)
            return value.toString();
        return DatabaseUtils.sqlEscapeString(value.toString());
    }

    ListView listView;

    String customerName;

    ImageLoader imageLoader2;

    /**
     * Copied when the fragment is created; onActivityResult reads it again after the customer
     * popup returns.
     */
    String customerId = CurrentUser.custId;

    /**
     * Replaced from the worker thread in loadEvents and read by the handler on message 2, which is
     * posted only after that assignment.
     */
    ArrayList<HashMap<String, Object>> events = new ArrayList<HashMap<String, Object>>();

    EventSelectorAdapter eventAdapter = null;

    /**
     * The image loader is created first because both updateHeader and loadEvents use it.
     */
    private void setupViews() {
        imageLoader2 = new ImageLoader(activity);

        setHeader(devTools.Utils.getValue("menu_label_231", activity));

        TextView textView = (TextView) rootView.findViewById(R.id.textAddEvent);
        textView.setText(devTools.Utils.getValue("menu_label_208", activity));
        textView.setTextColor(Color.parseColor(AppConfig.getTextColor()));

        RelativeLayout addEventLayout = (RelativeLayout) rootView
                .findViewById(R.id.addEventLayout);
        addEventLayout.setBackgroundColor(Color.parseColor(AppConfig.getAccentColor()));
        ImageView addEventImage = (ImageView) rootView
                .findViewById(R.id.imgButtonAddEvent);

        if (addEventImage != null) {
            // In client mode the add button is hidden, but its image is still loaded and its click
            // listener still set.
            if (AppConfig.isClientMode())
                addEventImage.setVisibility(View.GONE);
            String imageURL = String.format("%s/templates/%s/add.svg",
                    devTools.Utils.getValue("paptapUrl", activity), AppConfig.getThemeName());
            imageLoader2.loadSvg(imageURL, "add.svg",
                    addEventImage, String.format("theme/%s", AppConfig.getThemeName()),
                    AppConfig.getTextColor(), 25, 25);

            addEventImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opening either popup needs a connection, so offline taps only show an error
                    // toast.
                    if (!devTools.Utils.isOnline(activity)) {
                        devTools.Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                                devTools.Utils.getValue("menu_label_230", activity), "error");
                    } else {

                        // Users who are not customers, outside client mode, pick a customer before
                        // any event can be added.
                        if (!isCustomer() && !AppConfig.isClientMode()) {
                            openAddCustomerPopUp();
                        } else {

                            Intent intent = new Intent(activity, ActionPopUp.class);
                            Bundle b = new Bundle();
                            b.putString("Label",
                                    devTools.Utils.getValue("menu_label_215", activity));
                            b.putString("Layout", "addevent");
                            intent.putExtras(b);
                            // Request code 1 is used for both popups; onActivityResult decides by
                            // resultCode alone.
                            startActivityForResult(intent, 1);
                            activity.overridePendingTransition(
                                    R.anim.slide_in_up, R.anim.stay);
                        }
                    }
                }
            });
        }

        // Without a customer, events are not loaded here. A popup that returns result code 1
        // triggers the header update and the load.
        if (!isCustomer() && !AppConfig.isClientMode()) {
            updateHeader(true);
            ((BaseActivity) getActivity()).dismissProgress();
            openAddCustomerPopUp();
        } else {
            updateHeader(false);
            loadEvents();
        }

    }

    /**
     * With def set, the header shows a default label instead of a customer's name and picture;
     * otherwise both come from tbl_Customers for customerId.
     */
    private void updateHeader(boolean def) {
        TextView top_label;
        top_label = (TextView) rootView.findViewById(R.id.textLabel);
        top_label.setTextColor(Color.parseColor(AppConfig.getTextColor()));

        ImageView cust_image = (ImageView) rootView
                .findViewById(R.id.imgCustBox);
        if (AppConfig.isClientMode())
            cust_image.setVisibility(View.GONE);

        if (def) {
            customerName = devTools.Utils.getValue("menu_label_233", activity);
        } else {
            // Reads the first_name and pic columns straight from the returned cursor and closes it
            // before loading the image.
            Cursor cur = dbHelper.query(String.format(
                    "SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'",
                    AppConfig.getBizId(), customerId));
            customerName = cur.getString(cur.getColumnIndex("cust_first_name"));

            String fileName = cur.getString(cur.getColumnIndex("cust_pic"));
            cur.close();
            if (!devTools.Utils.isEmpty(fileName)) {
                try {

                    // The large variant of the picture is requested by renaming the file, for
                    // example user_12.jpg becomes user_big_12.jpg. A load failure is only logged,
                    // and the name is still shown.
                    String imageURL = devTools.Utils.getImageUrl(String.format(
                            "%s/cust_pic/%s/%s", devTools.Utils.getValue("paptapUrl", activity),
                            AppConfig.getBizId(), fileName.replace("user_",
                                    "user_big_")), fileName.replace("user_",
                            "user_big_"));
                    imageLoader2.loadImage(imageURL, activity, cust_image,
                            String.format("customers/%s", AppConfig.getBizId()), 200,
                            200, R.drawable.nopicture);

                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        Log.e("error", ex.getMessage());
                    }
                }
            }
        }
        // Client mode always shows the app user's name, overriding both cases above.
        if (AppConfig.isClientMode()) {
            customerName = AppConfig.getUserName();
        }
        // The label is the prefix text, a space, then the name.
        top_label.setText(String.format("%s %s",
                devTools.Utils.getValue("menu_label_232", activity), customerName));
    }

    /**
     * Network work runs off the main thread, and every outcome returns through the handler as
     * message 0, 1 or 2.
     */
    private void loadEvents() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Offline, nothing is fetched and the stored events are shown.
                    if (!devTools.Utils.isOnline(activity)) {
                        handler.sendEmptyMessage(1);
                    } else {

                        // If getEvents throws, the catch below posts message 0 and the screen is
                        // closed.
                        events = ApiClient.getEvents(bizId, customerId,
                                activity);

                        // The dots, calendar and clock theme images are pre-downloaded into
                        // theme/<name> for the list rows. Failures are only printed, so the events
                        // are still stored.
                        try{
                            String theme = AppConfig.getThemeName();
                            String imageURL = String.format(
                                    "%s/templates/%s/dots.svg",
                                    devTools.Utils.getValue("paptapUrl", activity),
                                    theme);
                            imageLoader2.downloadSvg(imageURL, String.format("theme/%s",
                                    theme));

                            imageURL = String.format(
                                    "%s/templates/%s/calendar.svg",
                                    devTools.Utils.getValue("paptapUrl", activity),
                                    theme);
                            imageLoader2.downloadSvg(imageURL, String.format("theme/%s",
                                    theme));

                            imageURL = String.format(
                                    "%s/templates/%s/clock.svg",
                                    devTools.Utils.getValue("paptapUrl", activity),
                                    theme);
                            imageLoader2.downloadSvg(imageURL, String.format("theme/%s",
                                    theme));
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        handler.sendEmptyMessage(2);
                    }

                } catch (Exception ex) {
                    // errorMessage is set before the message is sent, because message 0 shows it.
                    errorMessage = devTools.Utils.getValue("menu_label_85", activity);
                    handler.sendEmptyMessage(0);
                }
            }
        });
        th.start();
    }

    private void openAddCustomerPopUp() {
        Intent intent = new Intent(activity, ActionPopUp.class);
        Bundle b = new Bundle();
        b.putString("Label", devTools.Utils.getValue("menu_label_108",
                activity));
        b.putString("Layout", "customers");
        intent.putExtras(b);
        startActivityForResult(intent, 1);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

    }

    /**
     * Rebuilds the adapter each time from AppConfig.getEvents(), not from the events field, so the
     * list shows stored data.
     */
    private void showEventList() {
        eventAdapter = new EventSelectorAdapter(
                activity, AppConfig.getEvents(),
                R.layout.event_selector);

        listView.setAdapter(eventAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping a row expands or collapses its details through the inherited
                // toggleDetails.
                toggleDetails(parent, view);
            }
        });

        ((BaseActivity) getActivity()).dismissProgress();
    }

    /**
     * Result code 1 refreshes customer, header and events; 2 only redraws the list; 3 shows an
     * error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1) {
            // the popup may have just made the user a customer
            customerId = CurrentUser.custId;
            updateHeader(false);
            loadEvents();
        }

        if (resultCode == 2) {
            showEventList();
        }

        if (resultCode == 3) {
            devTools.Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    devTools.Utils.getValue("menu_label_85", activity), "error");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // activity and dbHelper are set before setupViews, because updateHeader queries the
        // database and the views use the activity.
        rootView = inflater.inflate(R.layout.frame_events, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        dbHelper = new ActivityHelper(activity);

        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.overlay);
        // Background type "2" tints the overlay with the configured color and a float alpha such
        // as "0.5".
        if (AppConfig.getBackgroundType().equals("2")) {
            ll.setBackgroundColor(Color.parseColor(AppConfig.getBackgroundColor()));
            ll.setAlpha(Float.parseFloat(AppConfig.getOverlayAlpha()));
        }

        listView = (ListView) rootView.findViewById(R.id.listBtnList);

        ColorDrawable divider = new ColorDrawable(Color.parseColor(AppConfig
                .getAccentColor()));
        listView.setDivider(divider);
        listView.setDividerHeight(1);

        // Connection state 0 closes the screen before any views are set up or events loaded.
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

        // Pauses the inherited web views through reflection; any failure is only logged, so
        // super.onPause still runs.
        if (webView != null) {
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);
            } catch (Exception ex) {

                if (ex.getMessage() != null)
                    Log.e("error", ex.getMessage());

            }
        }
        if (secondWebView != null) {
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(secondWebView, (Object[]) null);
            } catch (Exception ex) {

                if (ex.getMessage() != null)
                    Log.e("error", ex.getMessage());

            }
        }

        super.onPause();
    }

}
