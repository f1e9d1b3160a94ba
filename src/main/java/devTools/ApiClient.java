package devTools;

import android.content.Context;
import android.provider.Settings;

import com.core.AppSession;
import com.core.AppSession.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import user.CurrentUser;

/**
 * The business's server, over HTTP at the address in the setting paptapUrl. Every call blocks,
 * so the app makes them off the UI thread; a server that can't be reached or answers with an
 * error status throws IOException.
 */
public class ApiClient {
    private static final int TIMEOUT_MS = 15000;

    /** POSTs the name/value pairs to <paptapUrl>/api/<call> and answers the reply's text. */
    private static String post(Context ctx, String call, String... params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(String.format("%s/api/%s", Utils.getValue("paptapUrl", ctx), call)).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format("server answered %d to %s", status, call));
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static JSONArray postArray(Context ctx, String call, String... params) throws IOException {
        try {
            return new JSONArray(post(ctx, call, params));
        } catch (JSONException e) {
            throw new IOException("bad reply to " + call, e);
        }
    }

    private static JSONObject postObject(Context ctx, String call, String... params) throws IOException {
        try {
            return new JSONObject(post(ctx, call, params));
        } catch (JSONException e) {
            throw new IOException("bad reply to " + call, e);
        }
    }

    /** The device's ANDROID_ID ("" when there is none). */
    public static String deviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The array's objects as rows; an empty array gives one row holding only the marker pair. */
    private static ArrayList<HashMap<String, Object>> rows(JSONArray list, String markerKey, String marker) {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < list.length(); i++) {
            rows.add(AppSession.toRow(list.optJSONObject(i)));
        }
        if (rows.isEmpty() && markerKey != null) {
            HashMap<String, Object> empty = new HashMap<String, Object>();
            empty.put(markerKey, marker);
            rows.add(empty);
        }
        return rows;
    }

    /** Text rows for the paged lists; an empty page is one row with recordID "error". */
    private static LinkedList<HashMap<String, String>> page(JSONArray list) {
        LinkedList<HashMap<String, String>> rows = new LinkedList<HashMap<String, String>>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            HashMap<String, String> row = new HashMap<String, String>();
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                row.put(key, o.isNull(key) ? "" : o.optString(key));
            }
            rows.add(row);
        }
        if (rows.isEmpty()) {
            HashMap<String, String> error = new HashMap<String, String>();
            error.put("recordID", "error");
            rows.add(error);
        }
        return rows;
    }

    /** The whole business as one row: biz, theme, modules, actions, levels, pushes and the device's state. */
    public static ArrayList<HashMap<String, Object>> getBizRows(String bizId, Context ctx) throws IOException {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        rows.add(AppSession.toRow(postObject(ctx, "biz", "biz_id", bizId, "device", deviceId(ctx), "cust_id", CurrentUser.custId)));
        return rows;
    }

    /** Fetches the business's details (no level rows) and stores them; offline the stored ones stay. */
    public static void updateBizInfo(String bizId, Context ctx) throws IOException {
        if (!Utils.isOnline(ctx)) return;
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        rows.add(AppSession.toRow(postObject(ctx, "bizinfo", "biz_id", bizId, "device", deviceId(ctx), "cust_id", CurrentUser.custId)));
        try {
            new AppSession(bizId, ctx).saveRows(rows, ctx);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** "1" when the server wants this device to reload everything. */
    public static String getRefreshFlag(String bizId, String deviceId, Context ctx) throws IOException {
        return post(ctx, "refresh_flag", "biz_id", bizId, "device", deviceId);
    }

    public static String clearRefreshFlag(String bizId, String deviceId, Context ctx) throws IOException {
        return post(ctx, "clear_refresh_flag", "biz_id", bizId, "device", deviceId);
    }

    /** The rows of one module level under one parent; none gives one row with sub_cat_id "error". */
    public static ArrayList<HashMap<String, Object>> getModuleItems(String bizId, String modId, String levelNo, String parent,
                                                                    String catId, String subCatId, Context ctx) throws IOException {
        return rows(postArray(ctx, "levels", "biz_id", bizId, "mod_id", modId, "level_no", levelNo, "parent", parent,
                "cat_id", catId, "sub_cat_id", subCatId), "sub_cat_id", "error");
    }

    /** The products under a shop level, or (parent "-1") those whose name holds search. */
    public static ArrayList<HashMap<String, Object>> getProducts(String bizId, String modId, String levelNo, String parent,
                                                                 String catId, String subCatId, String search, Context ctx) throws IOException {
        return rows(postArray(ctx, "products", "biz_id", bizId, "mod_id", modId, "level_no", levelNo, "parent", parent,
                "cat_id", catId, "sub_cat_id", subCatId, "search", search), "sub_cat_id", "error");
    }

    /** A page of news: the newest with no cursor, those newer than newer, or those older than older. */
    public static LinkedList<HashMap<String, String>> getNews(String bizId, String newer, String older, Context ctx) throws IOException {
        return page(postArray(ctx, "news", "biz_id", bizId, "newer", newer, "older", older));
    }

    public static LinkedList<HashMap<String, String>> getCoupons(String bizId, String newer, String older, Context ctx) throws IOException {
        return page(postArray(ctx, "coupons", "biz_id", bizId, "newer", newer, "older", older));
    }

    public static ArrayList<HashMap<String, Object>> getCustomers(String bizId, Context ctx) throws IOException {
        return rows(postArray(ctx, "customers", "biz_id", bizId), null, null);
    }

    /** The customer's appointments, each row's event_data a JSONObject; none gives one empty row. */
    public static ArrayList<HashMap<String, Object>> getEvents(String bizId, String custId, Context ctx) throws IOException {
        ArrayList<HashMap<String, Object>> rows = rows(postArray(ctx, "events", "biz_id", bizId, "cust_id", custId), null, null);
        if (rows.isEmpty()) {
            rows.add(new HashMap<String, Object>());
        }
        return rows;
    }

    /**
     * Sends message (when not empty) to the customer's chat, as the customer or, in admin mode,
     * as the business, and answers the messages newer than syncToken.
     */
    public static ArrayList<HashMap<String, Object>> syncChat(String bizId, String custId, String syncToken, Context ctx,
                                                              String message) throws IOException {
        return rows(postArray(ctx, "chat", "biz_id", bizId, "cust_id", custId, "token", syncToken, "message", message,
                "sender", AppConfig.isClientMode() ? "1" : "0"), null, null);
    }

    /** A module's data for this device; for "push", {"push": "{\"rows\":[...]}"} or "push" "". */
    public static JSONObject getModuleData(String bizId, String module, String refNo, String token, Context ctx) throws IOException {
        return postObject(ctx, "module_data", "biz_id", bizId, "module", module, "ref_no", refNo, "token", token);
    }

    /** Adds the app on this device: "ok", or the server's error text. */
    public static String addApp(String bizId, Context ctx) throws IOException {
        String result = post(ctx, "add_app", "biz_id", bizId, "device", deviceId(ctx));
        if (result.equals("ok")) {
            AppConfig.setAddedState("1");
        }
        return result;
    }

    public static String removeApp(String bizId, Context ctx) throws IOException, JSONException {
        JSONObject reply = postObject(ctx, "remove_app", "biz_id", bizId, "device", deviceId(ctx));
        String result = reply.getString("result");
        if (result.equals("ok")) {
            AppConfig.setAddedState("0");
        }
        return result;
    }

    /** "1" when the server accepts the code (an empty code always signs the admin out), else "0". */
    public static String checkAdminCode(String bizId, String deviceId, String code, Context ctx) throws IOException {
        return post(ctx, "admin_code", "biz_id", bizId, "device", deviceId, "code", code);
    }

    public static ArrayList<HashMap<String, Object>> getCategories(String bizId, Context ctx) throws IOException {
        return rows(postArray(ctx, "categories", "biz_id", bizId), null, null);
    }

    /** Claims a free coupon: data's "items" is the JSON array of order lines. "ok" or an error text. */
    public static String addToCart(String bizId, String itemId, HashMap<String, String> data, String total, String currency,
                                   String redeemCode, Context ctx) throws IOException {
        return post(ctx, "add_to_cart", "biz_id", bizId, "item_id", itemId, "items", data.get("items"), "total", total,
                "currency", currency, "redeem_code", redeemCode, "device", deviceId(ctx));
    }

    /** When the coupon code was redeemed, in seconds as text; "" while it is not. */
    public static String getRedeemDate(String redeemCode, Context ctx) throws IOException {
        return post(ctx, "redeem_date", "code", redeemCode);
    }

    /**
     * Joins the user to the business as a customer. fields: cust_first_name, cust_last_name,
     * cust_email, cust_phone, cust_birthday, cust_pic_data (base64 JPEG or ""). Answers the stored
     * customer row, or a row whose "error" is the refusal.
     */
    public static HashMap<String, Object> joinCustomer(String bizId, HashMap<String, String> fields, Context ctx) throws IOException {
        ArrayList<String> params = new ArrayList<String>();
        params.add("biz_id");
        params.add(bizId);
        params.add("device");
        params.add(deviceId(ctx));
        for (String key : fields.keySet()) {
            params.add(key);
            params.add(fields.get(key));
        }
        return AppSession.toRow(postObject(ctx, "join", params.toArray(new String[0])));
    }

    /** Places an order of items [{item_id, name, quantity, price}]: the new order id, or an error text. */
    public static String placeOrder(String bizId, String custId, JSONArray items, String total, String currency, Context ctx) throws IOException {
        return post(ctx, "order", "biz_id", bizId, "cust_id", custId, "items", items.toString(), "total", total,
                "currency", currency, "device", deviceId(ctx));
    }

    /** The choices of a new appointment: {"types":[{id,name,minutes}], "employees":[{id,name}]}. */
    public static JSONObject getEventChoices(String bizId, Context ctx) throws IOException {
        return postObject(ctx, "event_choices", "biz_id", bizId);
    }

    /** Books an appointment: "ok" or an error text. */
    public static String addEvent(String bizId, String custId, String typeId, String empId, long startSeconds, Context ctx) throws IOException {
        return post(ctx, "add_event", "biz_id", bizId, "cust_id", custId, "type_id", typeId, "emp_id", empId,
                "start", String.valueOf(startSeconds));
    }
}
