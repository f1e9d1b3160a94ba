/*
 * Runs one of five small forms in a popup activity, picked by the "Layout" extra. Server calls run
 * on plain threads: each puts its answer in a field (joined, orderId, choices) or in errorMessage
 * and posts a code to PopUpHandler, which dismisses the progress dialog and finishes the step on
 * the UI thread. The result code set before finish() tells the opening screen what happened: 1 for
 * joined or booked, 2 for a coupon bought or booking closed, 3 for a failed booking, 4 for a
 * product order placed. The purchase form reads either the one-line coupon cart from BizDetails or
 * the business's open tbl_cart rows.
 */
package com.jaltaTix;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amazon.geo.mapsv2.AmazonMap;
import com.core.AppSession;
import com.core.AppSession.AppConfig;
import com.core.BizDetails;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.AmazonBitmapInfoAdapter;
import devTools.AmazonMarkerInfoAdapter;
import devTools.ApiClient;
import devTools.GoogleBitmapInfoAdapter;
import devTools.GoogleMarkerInfoAdapter;
import devTools.JsonSpinnerAdapter;
import devTools.Utils;

import user.CurrentUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The popup the host screens open over themselves (slide_in_up / stay), titled by the "Label" extra,
 * its screen chosen by "Layout": customers (the join form, or with cust_id that customer's card),
 * push, purchase, map and addevent. btn_close_click (BaseActivity) closes it with result 4.
 */
public class ActionPopUp extends BaseActivity {
    /**
     * onCreate requires "Layout"; the forms also read cust_id, html, push_message and Address from
     * these extras.
     */
    Bundle extras;
    ActivityHelper dbHelper;
    /**
     * Written by the join thread and read by saveCustomer after message 1.
     */
    HashMap<String, Object> joined;
    /**
     * One JSON object per line shown by showCart, sent as the order's items.
     */
    JSONArray cartItems = new JSONArray();
    /**
     * True when showCart found a non-empty coupon cart; it decides orderPlaced's result code and
     * whether onDestroy clears the coupon cart.
     */
    boolean couponCart = false;
    /**
     * The cart sum with two decimals and a dot, e.g. "11.00"; it stays "0" until showCart runs.
     */
    String total = "0";
    /**
     * The digits-only answer of placeOrder, which orderPlaced writes into cart_order_id.
     */
    String orderId;
    /**
     * The server's "types" and "employees" arrays, read by showChoices.
     */
    JSONObject choices;
    /**
     * The time button last clicked; the picker's listener writes into it.
     */
    TextView timeView;
    /**
     * Created with the activity on the UI thread, so messages from the worker threads are handled
     * there.
     */
    private final PopUpHandler handler = new PopUpHandler(this);

    /**
     * Messages from the worker threads: 0 an error text to show, 1 joined, 2 order placed,
     * 3 appointment choices loaded, 4 the server unreachable for an appointment, 5 appointment booked.
     */
    private static class PopUpHandler extends Handler {
        /**
         * Held weakly, so a message that arrives after the popup is gone does not keep it in
         * memory; handleMessage then drops it.
         */
        private final WeakReference<ActionPopUp> ref;

        PopUpHandler(ActionPopUp popUp) {
            ref = new WeakReference<ActionPopUp>(popUp);
        }

        @Override
        public void handleMessage(Message msg) {
            ActionPopUp popUp = ref.get();
            if (popUp == null)
                return;
            // Every code ends the wait, so the dialog is gone before the toast, the next form step
            // or finish.
            popUp.dismissProgress();
            switch (msg.what) {
                case 0:
                    // The worker thread set errorMessage before posting 0.
                    popUp.toast(popUp.errorMessage, "error");
                    break;
                case 1:
                    popUp.saveCustomer();
                    break;
                case 2:
                    popUp.orderPlaced();
                    break;
                case 3:
                    popUp.showChoices();
                    break;
                case 4:
                    // Result 3 tells Calendar that the booking failed.
                    popUp.setResult(3, null);
                    popUp.finish();
                    break;
                case 5:
                    popUp.setResult(1, null);
                    popUp.finish();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        // Read once here and used by every server call of the popup.
        bizId = AppConfig.getBizId();
        dbHelper = new ActivityHelper(this);
        // Each branch sets its own content view, and the title below can be found only after that.
        String layout = extras.getString("Layout");
        if (layout.equals("customers")) {
            // Without cust_id the user fills in the join form; with one, an admin sees that
            // customer's card.
            if (extras.getString("cust_id") == null)
                setContentView(R.layout.popup_customers);
            else
                showCustomer(extras.getString("cust_id"));
        } else if (layout.equals("push")) {
            showPush();
        } else if (layout.equals("purchase")) {
            showCart();
        } else if (layout.equals("map")) {
            showMap();
        } else if (layout.equals("addevent")) {
            loadChoices();
        }
        ((TextView) findViewById(R.id.popupTitle)).setText(extras.getString("Label"));
        // For addevent the dismissal waits for message 3 or 4 from loadChoices; every other layout
        // is complete here.
        if (!layout.equals("addevent"))
            dismissProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onPickedImage(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The coupon cart is for this one purchase, so the header's cart button finds the tbl_cart cart again.
        if (couponCart && isFinishing())
            BizDetails.clearCouponCart();
        super.onDestroy();
    }

    void toast(String text, String type) {
        Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), text, type);
    }

    void showProgress() {
        // Indeterminate and not cancelable, so back does not dismiss it; only the handler does.
        progressDialog = android.app.ProgressDialog.show(this, "", Utils.getValue("menu_label_26", this), true, false);
    }

    /** Takes a text field's trimmed value into fields; false (and a toast) when it is empty. */
    boolean required(int id, String key, HashMap<String, String> fields) {
        // Trimming means a field of spaces counts as empty.
        String value = ((TextView) findViewById(id)).getText().toString().trim();
        if (value.isEmpty()) {
            toast(getString(R.string.popup_required), "error");
            return false;
        }
        fields.put(key, value);
        return true;
    }

    // ---- customers: the join form (without cust_id)

    public void btn_join_Click(View v) {
        final HashMap<String, String> fields = new HashMap<String, String>();
        // The || chain stops at the first empty field, so at most one toast shows and later fields
        // are not read.
        if (!required(R.id.custFirstName, "cust_first_name", fields) || !required(R.id.custLastName, "cust_last_name", fields)
                || !required(R.id.custEmail, "cust_email", fields) || !required(R.id.custPhone, "cust_phone", fields))
            return;
        String birthday = ((TextView) findViewById(R.id.custBirthday)).getText().toString();
        // Text without a "/" is sent as "".
        fields.put("cust_birthday", birthday.contains("/") ? birthday : "");
        String picture = "";
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG at quality 85, Base64 without line breaks so it travels as one form value; ""
            // when no picture was chosen.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            picture = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
        fields.put("cust_pic_data", picture);
        showProgress();
        new Thread(new Runnable() {
            public void run() {
                try {
                    joined = ApiClient.joinCustomer(bizId, fields, ActionPopUp.this);
                    // An "error" key means the join was refused, and its text is shown.
                    if (joined.containsKey("error")) {
                        errorMessage = String.valueOf(joined.get("error"));
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } catch (IOException e) {
                    // A network failure shows the app's label text, not the exception.
                    errorMessage = Utils.getValue("menu_label_85", ActionPopUp.this);
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /** The new customer becomes this user, so Chat and Calendar open for them; result 1 makes Calendar reload. */
    void saveCustomer() {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        rows.add(joined);
        // Stored locally first, so getUserName and the customer list find the row at once.
        session.saveCustomers(rows, this);
        // Also persists the id under "user_id", so the next AppSession constructor keeps this
        // user.
        AppSession.setCustomer(String.valueOf(joined.get("cust_id")));
        setResult(1, null);
        finish();
    }

    // ---- customers: a customer's card for the admin (with cust_id)

    void showCustomer(String custId) {
        setContentView(R.layout.popup_customer_card);
        for (HashMap<String, Object> row : AppConfig.getCustomers()) {
            // Compared as text, since cursorRows gives every column as a String; no match leaves
            // the card empty.
            if (!custId.equals(String.valueOf(row.get("cust_id"))))
                continue;
            ((TextView) findViewById(R.id.cardName)).setText(String.format("%s %s", row.get("cust_first_name"), row.get("cust_last_name")));
            ((TextView) findViewById(R.id.cardBirthday)).setText(String.valueOf(row.get("cust_birthday")));
            TextView email = (TextView) findViewById(R.id.cardEmail);
            email.setText(String.valueOf(row.get("cust_email")));
            if (!Utils.isEmpty(String.valueOf(row.get("cust_email")))) email.setTag(row.get("cust_email"));
            TextView phone = (TextView) findViewById(R.id.cardPhone);
            phone.setText(String.valueOf(row.get("cust_phone")));
            if (!Utils.isEmpty(String.valueOf(row.get("cust_phone")))) phone.setTag(row.get("cust_phone"));
            // Example: "user_152.jpg" becomes "user_big_152.jpg". The null check below is needed
            // because String.valueOf(null) gives "null", which is not empty.
            String pic = String.valueOf(row.get("cust_pic")).replace("user_", "user_big_");
            if (row.get("cust_pic") != null && !Utils.isEmpty(pic))
                imageLoader.loadImage(Utils.getImageUrl(String.format("%s/cust_pic/%s/%s", Utils.getValue("paptapUrl", this), bizId, pic), pic),
                        this, (ImageView) findViewById(R.id.cardPic), String.format("customers/%s", bizId), 200, 200, true);
        }
    }

    // ---- push

    void showPush() {
        setContentView(R.layout.popup_push);
        String html = extras.getString("html");
        // HTML wins; without it the plain push_message is shown.
        if (!Utils.isEmpty(html)) {
            WebView web = (WebView) findViewById(R.id.pushHtml);
            web.setVisibility(View.VISIBLE);
            // paptapUrl is the base URL, so relative links and images in the push resolve against
            // that server.
            web.loadDataWithBaseURL(Utils.getValue("paptapUrl", this), html, "text/html", "UTF-8", null);
            findViewById(R.id.pushMessage).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.pushMessage)).setText(extras.getString("push_message"));
        }
    }

    // ---- purchase

    /** The coupon cart when Coupons_Info_Fragment set one up, else the business's open cart with each line's variant. */
    void showCart() {
        setContentView(R.layout.popup_purchase);
        ArrayList<HashMap<String, String>> rows = BizDetails.getCouponCart();
        // A coupon cart that is set up but empty counts as none, and the open tbl_cart cart is
        // shown.
        couponCart = rows != null && !rows.isEmpty();
        if (!couponCart) {
            rows = new ArrayList<HashMap<String, String>>();
            BizDetails.refreshCart();
            for (HashMap<String, String> item : BizDetails.cart) {
                HashMap<String, String> row = new HashMap<String, String>();
                row.put("item_id", item.get("cart_item_id"));
                row.put("name", item.get("cart_item_name"));
                row.put("quantity", item.get("cart_quantity"));
                row.put("price", item.get("cart_price"));
                row.put("sku", item.get("cart_item_sku"));
                row.put("variant_id", item.get("cart_variant_id"));
                row.put("variant_values", item.get("cart_variant_values"));
                rows.add(row);
            }
        }
        LinearLayout list = (LinearLayout) findViewById(R.id.cartItems);
        double sum = 0;
        for (HashMap<String, String> row : rows) {
            double quantity = Double.parseDouble(row.get("quantity"));
            double price = Double.parseDouble(row.get("price"));
            sum += quantity * price;
            View line = getLayoutInflater().inflate(R.layout.popup_cart_row, list, false);
            String values = row.get("variant_values");
            ((TextView) line.findViewById(R.id.cartItemName)).setText(Utils.isEmpty(values) ? row.get("name") : String.format("%s (%s)", row.get("name"), values));
            ((TextView) line.findViewById(R.id.cartItemPrice)).setText(String.format(Locale.US, "%s x %.2f", row.get("quantity"), price));
            list.addView(line);
            // Coupon lines carry only item_id, name, quantity and price; cart lines add sku and
            // variant fields.
            cartItems.put(new JSONObject(row));
        }
        // Locale.US keeps "." as the decimal separator whatever the device locale, since total is
        // sent to the server.
        total = String.format(Locale.US, "%.2f", sum);
        ((TextView) findViewById(R.id.cartTotal)).setText(String.format("%s: %s %s", getString(R.string.popup_total), total, AppConfig.getCurrency()));
        // An empty cart hides the order button, so this form never sends an empty order.
        if (rows.isEmpty()) {
            findViewById(R.id.cartEmpty).setVisibility(View.VISIBLE);
            findViewById(R.id.btnOrder).setVisibility(View.GONE);
        }
    }

    public void btn_order_Click(View v) {
        showProgress();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // CurrentUser.custId is "0" for a user who has not joined, and placeOrder gets
                    // it as it is.
                    orderId = ApiClient.placeOrder(bizId, CurrentUser.custId, cartItems, total, AppConfig.getCurrency(), ActionPopUp.this);
                    // Only an all-digit answer is an order id; any other text is shown as an
                    // error. Example: "1532" posts 2, "Out of stock" posts 0.
                    if (orderId.matches("\\d+")) {
                        handler.sendEmptyMessage(2);
                        return;
                    }
                    errorMessage = orderId;
                } catch (IOException e) {
                    errorMessage = Utils.getValue("menu_label_85", ActionPopUp.this);
                }
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * A bought coupon answers 2 (Coupons_Info_Fragment leaves the coupon); the tbl_cart rows join
     * their order and the popup answers 4, on which BaseActivity recounts its cart badge.
     */
    void orderPlaced() {
        if (couponCart) {
            setResult(2, null);
        } else {
            // Moves every open line (order 0) into the new order, so refreshCart no longer reads
            // them; a coupon purchase leaves tbl_cart alone.
            dbHelper.execute("update tbl_cart set cart_order_id=? where cart_biz_id=? and cart_order_id=0", new Object[]{orderId, bizId});
            setResult(4, null);
        }
        toast(getString(R.string.popup_ordered), "ok");
        finish();
    }

    // ---- map

    /**
     * The business as one marker on the map, its popup through the marker adapter with the business's
     * logo, or through the bitmap adapter (no picture) when it has none; Amazon's map on an Amazon device.
     */
    void showMap() {
        setContentView(R.layout.popup_map);
        ViewGroup holder = (ViewGroup) findViewById(R.id.mapHolder);
        String logo = AppConfig.getLogoName();
        ArrayList<HashMap<String, String>> bizList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> biz = new HashMap<String, String>();
        // The icon URL is built from paptapUrl and the logo name and is read only by the marker
        // adapters.
        biz.put("biz_icon", String.format("%s/bizImages/%s", Utils.getValue("paptapUrl", this), logo));
        bizList.add(biz);
        HashMap<String, String> markerIndex = new HashMap<String, String>();
        if (Utils.isAmazonDevice()) {
            AmazonMap map = new AmazonMap(holder);
            com.amazon.geo.mapsv2.model.Marker marker = map.addMarker(new com.amazon.geo.mapsv2.model.MarkerOptions()
                    .title(AppConfig.getBizName()).snippet(extras.getString("Address")));
            // Maps the marker's id to "0", the index of the only entry in bizList.
            markerIndex.put(marker.getId(), "0");
            map.setInfoWindowAdapter(Utils.isEmpty(logo) ? new AmazonBitmapInfoAdapter(getLayoutInflater(), null)
                    : new AmazonMarkerInfoAdapter(getLayoutInflater(), bizList, markerIndex, this));
            // Opens the info window at once, without a tap.
            marker.showInfoWindow();
        } else {
            GoogleMap map = new GoogleMap(holder);
            Marker marker = map.addMarker(new MarkerOptions().title(AppConfig.getBizName()).snippet(extras.getString("Address")));
            markerIndex.put(marker.getId(), "0");
            map.setInfoWindowAdapter(Utils.isEmpty(logo) ? new GoogleBitmapInfoAdapter(getLayoutInflater(), null)
                    : new GoogleMarkerInfoAdapter(getLayoutInflater(), bizList, markerIndex, this));
            marker.showInfoWindow();
        }
    }

    // ---- addevent: a new appointment; Calendar_Fragment reads 1 (booked: reload), 2 (closed: list as it is), 3 (error)

    void loadChoices() {
        setContentView(R.layout.popup_addevent);
        // Set first, so closing the form before booking reports 2.
        setResult(2, null);
        new Thread(new Runnable() {
            public void run() {
                try {
                    choices = ApiClient.getEventChoices(bizId, ActionPopUp.this);
                    handler.sendEmptyMessage(3);
                } catch (IOException e) {
                    // An unreachable server posts 4, which ends the popup with result 3.
                    handler.sendEmptyMessage(4);
                }
            }
        }).start();
    }

    /** Each list starts with a "choose" row of value "0", which the adapter greys and the booking refuses. */
    void showChoices() {
        try {
            // A missing or non-array key throws JSONException and ends the popup with result 3.
            setChoices(R.id.eventType, choices.getJSONArray("types"));
            setChoices(R.id.eventEmployee, choices.getJSONArray("employees"));
        } catch (JSONException e) {
            setResult(3, null);
            finish();
        }
    }

    void setChoices(int spinnerId, JSONArray items) throws JSONException {
        // Example: types [a, b] become [choose with id "0", a, b], so position 0 is always the
        // placeholder.
        JSONArray list = new JSONArray().put(new JSONObject().put("id", "0").put("name", getString(R.string.popup_choose)));
        for (int i = 0; i < items.length(); i++)
            list.put(items.get(i));
        ((Spinner) findViewById(spinnerId)).setAdapter(new JsonSpinnerAdapter(this, list, "id", "name"));
    }

    String chosen(int spinnerId) {
        Object item = ((Spinner) findViewById(spinnerId)).getSelectedItem();
        // No selection or a missing id counts as "0", which the booking refuses.
        return item == null ? "0" : ((JSONObject) item).optString("id", "0");
    }

    public void btn_time_Click(View v) {
        timeView = (TextView) v;
        // The picker opens at 09:00 in 24-hour mode, and the listener writes zero-padded "HH:mm",
        // e.g. hour 9 and minute 5 give "09:05".
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                timeView.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
            }
        }, 9, 0, true).show();
    }

    public void btn_addevent_Click(View v) {
        final String typeId = chosen(R.id.eventType), empId = chosen(R.id.eventEmployee);
        String date = ((TextView) findViewById(R.id.eventDate)).getText().toString();
        String time = ((TextView) findViewById(R.id.eventTime)).getText().toString();
        // Both lists must be past their placeholder, the date text must hold a "/" and the time
        // text a ":".
        if (typeId.equals("0") || empId.equals("0") || !date.contains("/") || !time.contains(":")) {
            toast(getString(R.string.popup_required), "error");
            return;
        }
        // The date field holds what BaseActivity.onDateSet wrote, in CurrentUser.dateOrder.
        final long start;
        try {
            // dateOrder "1" parses month first, otherwise day first, in the device's default time
            // zone; getTime() / 1000 turns milliseconds into Unix seconds.
            start = new SimpleDateFormat(CurrentUser.dateOrder.equals("1") ? "MM/dd/yyyy HH:mm" : "dd/MM/yyyy HH:mm", Locale.US)
                    .parse(date + " " + time).getTime() / 1000;
        } catch (java.text.ParseException e) {
            toast(getString(R.string.popup_required), "error");
            return;
        }
        showProgress();
        new Thread(new Runnable() {
            public void run() {
                try {
                    String answer = ApiClient.addEvent(bizId, CurrentUser.custId, typeId, empId, start, ActionPopUp.this);
                    // Only the exact answer "ok" counts as booked; any other text is shown and the
                    // popup stays open.
                    if (answer.equals("ok")) {
                        handler.sendEmptyMessage(5);
                    } else {
                        errorMessage = answer;
                        handler.sendEmptyMessage(0);
                    }
                } catch (IOException e) {
                    // A network failure ends the popup with result 3.
                    handler.sendEmptyMessage(4);
                }
            }
        }).start();
    }
}
