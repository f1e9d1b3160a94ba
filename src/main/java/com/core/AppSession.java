/*
 * Caches a business's server data on the device and serves it back to the screens. Instance
 * methods do the writing: saveRows merges the business document into the app's preferences under
 * "biz_<id>" and sends its "levels" and "pushes" arrays to tbl_levels and tbl_push, while
 * saveItems, saveCustomers and saveMessages fill the other tables. Each call to loadBizData copies
 * the stored document and flags into the static fields. AppConfig's static readers answer from
 * those fields and from the database under currentBizId, so a reader sees a business only after
 * loadBizData has run for it. Preference and database access goes through appContext, which only
 * the constructor sets, so an AppSession must be built before the first write or read.
 */
package com.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import devTools.ActivityHelper;
import devTools.ApiClient;
import devTools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import user.CurrentUser;

/**
 * Keeps what the business's server sends: the business document (details, theme, modules and
 * tab-bar actions) in the app's preferences, and module level rows, customers, chat messages and
 * pushes in the database. AppConfig reads it back for the screens; CurrentBiz is the business in
 * use.
 */
public class AppSession {
    /**
     * Shared by every screen; its admin flag is set by each loadBizData from tbl_Biz_Admin and
     * reset by clearData.
     */
    public static BizDetails CurrentBiz = new BizDetails(null);

    /**
     * Keys in this file carry the business id as a suffix ("biz_", "loaded_", "added_",
     * "categories_"), so several businesses can be stored side by side.
     */
    private static final String PREFS = "biz_session";
    /**
     * The application context, set by each constructor; prefs() and db() need it, and jsonRows
     * returns no rows while it is still null.
     */
    static volatile Context appContext;
    /**
     * The id AppConfig reads under; it starts as "", which matches no real id, and only
     * loadBizData changes it.
     */
    private static volatile String currentBizId = "";
    /** The stored business document: biz, theme, modules, actions, added_state, chat_notification. */
    private static volatile JSONObject bizData = new JSONObject();
    /**
     * "1" once saveRows has stored this business's document, "0" while none is stored or after
     * clearData; loadBizData reads it from "loaded_<id>".
     */
    private static volatile String dataLoaded = "0";
    /**
     * Mirrors "added_<id>": saveRows copies it from the document's added_state, setAddedState
     * writes it, clearData resets it.
     */
    private static volatile String addedState = "0";
    private static volatile boolean appRunning = false;
    /**
     * One slot for the selected product, filled by setSelectedItem and read by getProductInfo, so
     * the last call wins; the map is kept as given, not copied.
     */
    private static HashMap<String, Object> productInfo = new HashMap<String, Object>();
    /**
     * Image names handed between screens through setImages and getImages; the array is kept as
     * given.
     */
    private static String[] images = new String[0];

    /**
     * Every write of this instance (document, levels, customers, messages, pushes, clearData) uses
     * this id, while AppConfig reads under currentBizId.
     */
    private final String bizId;

    public AppSession(String bizId, Context context) {
        this.bizId = bizId;
        Context app = context.getApplicationContext();
        // True on the first construction (appContext still null) or when the application context
        // is a different object; then the user ids and the business document are reloaded even if
        // nothing else changed.
        boolean otherApp = app != appContext;
        appContext = app;
        CurrentUser.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // the customer id the user joined as (ActionPopUp stores it), "0" for one who has not
        String userId = Utils.getPreference("user_id", "0", app).toString();
        // Within the same application a stored "0" does not overwrite ids already set in memory;
        // on a fresh start they are always taken from the preference, "0" included.
        if (otherApp || !userId.equals("0")) {
            CurrentUser.custId = userId;
            CurrentUser.userId = userId;
        }
        // A null id leaves the current document in place, and the same id in the same application
        // skips re-reading preferences and the admin table.
        if (bizId != null && (otherApp || !bizId.equals(currentBizId))) {
            loadBizData(bizId, context);
        }
    }

    /** Makes the customer the user joined as the current user, also for later starts ("user_id"). */
    public static void setCustomer(String custId) {
        CurrentUser.custId = custId;
        CurrentUser.userId = custId;
        Utils.setValue("user_id", custId, appContext);
    }

    /**
     * Precondition: a constructor has already set appContext.
     */
    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static ActivityHelper db() {
        // A new ActivityHelper on each call; methods that write many rows keep one in a local
        // variable.
        return new ActivityHelper(appContext);
    }

    /**
     * Stores the rows ApiClient.getBizRows or updateBizInfo answered (one row: the business
     * document) and loads them. Level rows and pushes replace the stored ones only when the row
     * carries them.
     */
    public void saveRows(ArrayList<HashMap<String, Object>> rows, Context context) throws JSONException {
        // Starts from the stored document, so keys the rows do not carry keep their stored values
        // ("{}" on the first save). Example: stored {biz, theme} and a row {theme, modules} give
        // biz kept, theme replaced, modules added.
        JSONObject stored = new JSONObject(prefs().getString("biz_" + bizId, "{}"));
        for (HashMap<String, Object> row : rows) {
            for (String key : row.keySet()) {
                Object value = row.get(key);
                // "levels" and "pushes" go to the database instead of the document, and each value
                // must be a JSONArray.
                if (key.equals("levels")) {
                    replaceLevels((JSONArray) value);
                } else if (key.equals("pushes")) {
                    savePushRows((JSONArray) value);
                } else {
                    // Any other key overwrites the same top-level key; in a list of several rows
                    // the later row wins.
                    stored.put(key, value);
                }
            }
        }
        // The loaded flag is set even when rows is empty, so an empty answer still counts as
        // loaded.
        SharedPreferences.Editor editor = prefs().edit().putString("biz_" + bizId, stored.toString())
                .putString("loaded_" + bizId, "1");
        // Because stored keeps older keys, an added_state saved earlier is copied again when the
        // new rows lack one.
        if (stored.has("added_state")) {
            editor.putString("added_" + bizId, stored.getString("added_state"));
        }
        // Committed synchronously before loadBizData, which reads these same keys back from
        // preferences.
        editor.commit();
        loadBizData(bizId, context);
    }

    private void replaceLevels(JSONArray levels) throws JSONException {
        SQLiteDatabase db = db().getDatabase();
        // Delete and inserts form one transaction: if an entry is not a JSON object, getJSONObject
        // throws, setTransactionSuccessful is skipped and endTransaction rolls back, leaving the
        // old level rows.
        db.beginTransaction();
        try {
            db.execSQL("delete from tbl_levels where lv_biz_id=?", new Object[]{bizId});
            for (int i = 0; i < levels.length(); i++) {
                // The position i becomes lv_index, which getModuleList orders by, so the server's
                // array order is kept.
                insertLevel(db, levels.getJSONObject(i), i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void insertLevel(SQLiteDatabase db, JSONObject row, int index) {
        // optString gives "" for a missing key, so a row without md_parent is stored under parent
        // "" and only a lookup with "" finds it; the whole row is kept as JSON in lv_json.
        db.execSQL("insert into tbl_levels (lv_biz_id, lv_mod_id, lv_level_no, lv_parent, lv_row_id, lv_index, lv_json) values (?,?,?,?,?,?,?)",
                new Object[]{bizId, row.optString("md_mod_id"), row.optString("md_level_no"), row.optString("md_parent"),
                        row.optString("md_row_id"), index, row.toString()});
    }

    /** Makes the stored business the one AppConfig and CurrentBiz answer for. */
    public void loadBizData(String bizId, Context context) {
        try {
            // Malformed text yields an empty document instead of an exception; every AppConfig
            // getter then answers "" and the module maps are empty.
            bizData = new JSONObject(prefs().getString("biz_" + bizId, "{}"));
        } catch (JSONException e) {
            bizData = new JSONObject();
        }
        currentBizId = bizId;
        // Both flags are read per business, "0" when nothing has been stored for it.
        dataLoaded = prefs().getString("loaded_" + bizId, "0");
        addedState = prefs().getString("added_" + bizId, "0");
        // The admin flag comes from the database, not the document: any tbl_Biz_Admin row for this
        // business makes the user its admin.
        CurrentBiz.setAdmin(db().queryInt("select count(*) from tbl_Biz_Admin where ba_biz_id=?", bizId) > 0);
    }

    /** Reloads everything from the server; clearLevels drops the stored level rows first. */
    public void refreshData(Context context, boolean clearLevels) throws IOException, JSONException {
        refreshDataWithProgress(context, clearLevels, null);
    }

    public void refreshDataWithProgress(Context context, boolean clearLevels, ProgressDialog dialog) throws IOException, JSONException {
        // dialog is null when called through refreshData; the 10/50/80/100 steps bracket the
        // network call, the save and the customer fetch.
        setProgress(dialog, 10);
        ArrayList<HashMap<String, Object>> rows = ApiClient.getBizRows(bizId, context);
        setProgress(dialog, 50);
        if (clearLevels) {
            // Drops every stored level row of the business, so if the answer carries no "levels"
            // the module screens find none until saveItems stores them again.
            db().execute("delete from tbl_levels where lv_biz_id=?", bizId);
        }
        // saveRows ends in loadBizData, which sets the admin flag checked next, so this order
        // decides whether customers are fetched.
        saveRows(rows, context);
        setProgress(dialog, 80);
        if (CurrentBiz.isAdmin()) {
            saveCustomers(ApiClient.getCustomers(bizId, context), context);
        }
        setProgress(dialog, 100);
    }

    private static void setProgress(ProgressDialog dialog, int value) {
        if (dialog != null) {
            dialog.setProgress(value);
        }
    }

    /** Stores module level rows, each under its own md_mod_id, md_level_no and md_parent. */
    public void saveItems(ArrayList<HashMap<String, Object>> rows, Context context) {
        SQLiteDatabase db = db().getDatabase();
        db.beginTransaction();
        try {
            // Groups already emptied in this call, keyed "mod/level/parent"; each group is deleted
            // once, before its first row, and later rows of the same group add to it.
            HashMap<String, Boolean> cleared = new HashMap<String, Boolean>();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = toJson(rows.get(i));
                // Skipped rows still use up an index i, which leaves gaps in lv_index but keeps
                // the order.
                if (!row.has("md_mod_id") || !row.has("md_row_id")) {
                    continue; // an error marker row
                }
                // Example: rows 7/1/0, 7/1/0, then 7/2/12 give the keys "7/1/0" and "7/2/12": two
                // deletes and three inserts, while groups absent from rows keep their stored rows.
                String key = row.optString("md_mod_id") + "/" + row.optString("md_level_no") + "/" + row.optString("md_parent");
                if (!cleared.containsKey(key)) {
                    db.execSQL("delete from tbl_levels where lv_biz_id=? and lv_mod_id=? and lv_level_no=? and lv_parent=?",
                            new Object[]{bizId, row.optString("md_mod_id"), row.optString("md_level_no"), row.optString("md_parent")});
                    cleared.put(key, true);
                }
                insertLevel(db, row, i);
            }
            // As in replaceLevels, a failure rolls back the deletes and inserts together.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveCustomers(ArrayList<HashMap<String, Object>> rows, Context context) {
        ActivityHelper db = db();
        for (HashMap<String, Object> row : rows) {
            // Rows without cust_id, such as an error answer, are skipped.
            if (row.get("cust_id") == null) {
                continue;
            }
            // "insert or replace" overwrites a row that clashes on the table's key or a unique
            // constraint; text() stores absent and JSON-null values as "".
            db.execute("insert or replace into tbl_Customers (cust_id, cust_biz_id, cust_first_name, cust_last_name, cust_email,"
                            + " cust_phone, cust_birthday, cust_pic, cust_messages) values (?,?,?,?,?,?,?,?,?)",
                    text(row, "cust_id"), bizId, text(row, "cust_first_name"), text(row, "cust_last_name"), text(row, "cust_email"),
                    text(row, "cust_phone"), text(row, "cust_birthday"), text(row, "cust_pic"), text(row, "cust_messages"));
        }
    }

    /** Stores chat messages under their customer; the highest stored msg_id is the sync token. */
    public void saveMessages(ArrayList<HashMap<String, Object>> rows, Context context) {
        ActivityHelper db = db();
        for (HashMap<String, Object> row : rows) {
            if (row.get("msg_id") == null || row.get("msg_cust_id") == null) {
                continue;
            }
            // msg_id is stored as a number so max() and order by compare numerically; a
            // non-numeric msg_id throws NumberFormatException and ends the loop. The whole row is
            // kept as JSON for getChatMessages.
            db.execute("insert or replace into tbl_chat (msg_biz_id, msg_cust_id, msg_id, msg_json) values (?,?,?,?)",
                    bizId, text(row, "msg_cust_id"), Long.parseLong(text(row, "msg_id")), toJson(row).toString());
        }
    }

    public String getSyncToken(String custId) {
        // The token is the largest msg_id stored for that customer in this business; a null custId
        // is looked up as the text "null".
        return String.valueOf(db().queryInt("select max(msg_id) from tbl_chat where msg_biz_id=? and msg_cust_id=?",
                bizId, String.valueOf(custId)));
    }

    /** The device's id, which the server keys pushes, the added app and the refresh flag by. */
    public String getToken() {
        return ApiClient.deviceId(appContext);
    }

    /** The push recipient's reference: the customer id, "0" for a user who has not joined. */
    public String getRefNo(String userId) {
        // Example: null gives "0", "" gives "0", "152" stays "152".
        return userId == null || userId.equals("") ? "0" : userId;
    }

    public void savePushRows(JSONArray rows) throws JSONException {
        ActivityHelper db = db();
        for (int i = 0; i < rows.length(); i++) {
            // getString throws JSONException when a row has no push_id, which ends the loop.
            JSONObject row = rows.getJSONObject(i);
            db.execute("insert or replace into tbl_push (push_biz_id, push_id, push_json) values (?,?,?)",
                    bizId, row.getString("push_id"), row.toString());
        }
    }

    /** The admin's categories, as the server answered them. */
    public void setCategories(ArrayList<HashMap<String, Object>> categories, Context context) {
        JSONArray list = new JSONArray();
        for (HashMap<String, Object> row : categories) {
            list.put(toJson(row));
        }
        // One preference per business, replaced whole on each call; clearData removes it.
        prefs().edit().putString("categories_" + bizId, list.toString()).commit();
    }

    /**
     * Forgets everything stored for this business, so the next start loads it afresh. The
     * business stays in memory for the screens still showing.
     */
    public void clearData(Context context) {
        // Removes the four per-business keys; bizData and currentBizId stay, so AppConfig keeps
        // answering from memory until the next loadBizData.
        prefs().edit().remove("biz_" + bizId).remove("loaded_" + bizId).remove("added_" + bizId)
                .remove("categories_" + bizId).commit();
        ActivityHelper db = db();
        // Each table loses only this business's rows; other businesses stay stored.
        db.execute("delete from tbl_levels where lv_biz_id=?", bizId);
        db.execute("delete from tbl_chat where msg_biz_id=?", bizId);
        db.execute("delete from tbl_push where push_biz_id=?", bizId);
        db.execute("delete from tbl_Customers where cust_biz_id=?", bizId);
        db.execute("delete from tbl_cart where cart_biz_id=?", bizId);
        db.execute("delete from tbl_coupons where cou_biz_id=?", bizId);
        db.execute("delete from tbl_events where meet_biz_id=?", bizId);
        db.execute("delete from tbl_Biz_Admin where ba_biz_id=?", bizId);
        // The in-memory flags are reset to match the emptied stores.
        CurrentBiz.setAdmin(false);
        dataLoaded = "0";
        addedState = "0";
    }

    private static String text(HashMap<String, Object> row, String key) {
        Object value = row.get(key);
        // Both Java null and JSON null become "", so the text columns never hold the word "null".
        return value == null || JSONObject.NULL.equals(value) ? "" : value.toString();
    }

    static JSONObject toJson(HashMap<String, Object> row) {
        JSONObject o = new JSONObject();
        try {
            for (String key : row.keySet()) {
                // Null values become JSONObject.NULL so the key stays present, where put with a
                // plain null would remove it.
                o.put(key, row.get(key) == null ? JSONObject.NULL : row.get(key));
            }
        } catch (JSONException e) {
            // On a failing value the object keeps the keys put before it.
            e.printStackTrace();
        }
        return o;
    }

    /** A row of the database or the server: top-level values as they are (JSON values stay JSON). */
    public static HashMap<String, Object> toRow(JSONObject o) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = o.opt(key);
            // Example: {"a":1,"b":null,"c":{"d":2}} becomes a to "1", b to "", and c to the same
            // JSONObject.
            row.put(key, JSONObject.NULL.equals(value) ? "" : value instanceof JSONObject || value instanceof JSONArray ? value : value.toString());
        }
        return row;
    }

    /**
     * Runs a query whose first column holds a stored row's JSON and turns each into a map through
     * toRow.
     */
    private static ArrayList<HashMap<String, Object>> jsonRows(String sql, String... args) {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        // Before any AppSession exists there is no database to read, so readers get an empty list.
        if (appContext == null) {
            return rows;
        }
        Cursor c = db().query(sql, args);
        try {
            // c is read before the first moveToNext, so the cursor must already stand on its first
            // row when there are rows.
            if (c.getCount() > 0) {
                do {
                    rows.add(toRow(new JSONObject(c.getString(0))));
                } while (c.moveToNext());
            }
        } catch (JSONException e) {
            // A stored text that is not valid JSON stops reading; rows read before it are still
            // returned.
            e.printStackTrace();
        } finally {
            c.close();
        }
        return rows;
    }

    /** The stored business, read by every screen. */
    public static class AppConfig {

        private static String biz(String key) {
            JSONObject biz = bizData.optJSONObject("biz");
            // "" when the document has no biz object or the key is absent, optString's default.
            return biz == null ? "" : biz.optString(key);
        }

        private static String theme(String key) {
            JSONObject theme = bizData.optJSONObject("theme");
            return theme == null ? "" : theme.optString(key);
        }

        /** A JSON array of the document as a map keyed by position: "0".."n-1". */
        private static HashMap<String, Object> byPosition(String key) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            JSONArray list = bizData.optJSONArray(key);
            // A missing key gives an empty map, and entries that are not objects map to null.
            // Example: [m0, m1] gives {"0": m0, "1": m1}.
            for (int i = 0; list != null && i < list.length(); i++) {
                map.put(String.valueOf(i), list.optJSONObject(i));
            }
            return map;
        }

        public static String getBizId() {
            String id = biz("biz_id");
            // Falls back to the id given to loadBizData while the stored document lacks biz_id,
            // for instance before the first saveRows.
            return id.equals("") ? currentBizId : id;
        }

        public static String getBizName() { return biz("biz_name"); }

        public static String getBizTitle() { return biz("biz_title"); }

        public static String getAppName() { return biz("biz_app_name"); }

        public static String getAppTitle() { return biz("biz_app_title"); }

        public static String getHeaderTitle() { return biz("biz_header_title"); }

        public static String getBizNumMod() { return biz("biz_num_mod"); }

        public static String getPhone() { return biz("biz_phone"); }

        public static String getSmsNumber() { return biz("biz_sms"); }

        public static String getEmail() { return biz("biz_email"); }

        public static String getAddress() { return biz("biz_address"); }

        public static String getCurrency() { return biz("biz_currency"); }

        public static String getLanguage() { return biz("biz_language"); }

        public static String getLogoName() { return biz("biz_logo"); }

        public static String getImageFolder() { return biz("biz_image_folder"); }

        public static String getLayoutNumber() { return biz("biz_layout"); }

        public static String getMenuViewType() { return biz("biz_menu_view"); }

        public static String getOfflineMode() { return biz("biz_offline_mode"); }

        /**
         * Only the exact text "1" enables customers; an absent key gives "" and so false.
         */
        public static boolean isCustomersEnabled() { return biz("biz_customers_enabled").equals("1"); }

        public static String getMainActivityName() { return "jaltaTix.MainActivity"; }

        public static String getThemeName() { return theme("name"); }

        public static String getTextColor() { return theme("text_color"); }

        public static String getBackgroundColor() { return theme("background_color"); }

        public static String getPrimaryColor() { return theme("primary_color"); }

        public static String getAccentColor() { return theme("accent_color"); }

        public static String getButtonColor() { return theme("button_color"); }

        public static String getHeaderTextColor() { return theme("header_text_color"); }

        public static String getNavbarColor() { return theme("navbar_color"); }

        public static String getTabbarShadeColor() { return theme("tabbar_shade_color"); }

        public static String getDividerColor() { return theme("divider_color"); }

        public static String getCellBackgroundColor() { return theme("cell_background_color"); }

        public static String getTitleColor() { return theme("title_color"); }

        public static String getTintColor() { return theme("tint_color"); }

        public static String getCheckedTextColor() { return theme("checked_text_color"); }

        public static String getOverlayAlpha() { return theme("overlay_alpha"); }

        public static String getBackgroundType() { return theme("background_type"); }

        public static String getNavbarType() { return theme("navbar_type"); }

        public static String getTabbarShadeType() { return theme("tabbar_shade_type"); }

        public static String getMagicMenuBackgroundType() { return theme("magicmenu_background_type"); }

        public static String getSideMenuBackgroundType() { return theme("sidemenu_background_type"); }

        public static String getTabBarBackgroundType() { return theme("tabbar_background_type"); }

        /**
         * A top-level key of the document, not inside biz or theme.
         */
        public static String getChatNotification() { return bizData.optString("chat_notification"); }

        public static String getDataLoadedFlag() { return dataLoaded; }

        /** "1" once the app is added on this device. */
        public static String getAddedState() { return addedState; }

        public static void setAddedState(String state) {
            // Memory changes even without a context; the preference is written under currentBizId,
            // the business AppConfig is showing, not any instance's bizId.
            addedState = state;
            if (appContext != null) {
                prefs().edit().putString("added_" + currentBizId, state).commit();
            }
        }

        public static boolean isAdminMode() { return CurrentBiz.isAdmin(); }

        /**
         * True once the user has joined the business as a customer and is not its admin: chat messages
         * are then sent as the customer's, and Calendar leaves adding appointments to the admin.
         */
        public static boolean isClientMode() {
            // Example: custId "152" for a non-admin gives true; "0", "" or an admin user gives
            // false.
            return !isAdminMode() && !CurrentUser.custId.equals("0") && !CurrentUser.custId.equals("");
        }

        public static void setAppRunning(boolean running) { appRunning = running; }

        /** The modules keyed by menu position "0".."n-1", each a JSONObject. */
        public static HashMap<String, Object> getModules() { return byPosition("modules"); }

        /** The modules as a list in menu order, their fields as text (the grid menu's form). */
        public static ArrayList<HashMap<String, String>> getModules(boolean asText) {
            ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
            JSONArray modules = bizData.optJSONArray("modules");
            for (int i = 0; modules != null && i < modules.length(); i++) {
                HashMap<String, String> row = new HashMap<String, String>();
                JSONObject module = modules.optJSONObject(i);
                Iterator<String> keys = module.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Nested objects and arrays become their JSON text; the key order within a
                    // module is not kept by the HashMap.
                    row.put(key, module.optString(key));
                }
                list.add(row);
            }
            return list;
        }

        /** The tab-bar actions keyed "0".."n-1", each a JSONObject. */
        public static HashMap<String, Object> getActions() { return byPosition("actions"); }

        /** The stored rows of one module level under one parent, in the server's order. */
        public static ArrayList<HashMap<String, Object>> getModuleList(String modId, String levelNo, String parent) {
            // String.valueOf turns a null argument into "null"; ordering by lv_index returns the
            // rows in the position they had when stored.
            return jsonRows("select lv_json from tbl_levels where lv_biz_id=? and lv_mod_id=? and lv_level_no=? and lv_parent=? order by lv_index",
                    currentBizId, String.valueOf(modId), String.valueOf(levelNo), String.valueOf(parent));
        }

        public static ArrayList<HashMap<String, Object>> getCustomers() {
            return customers("");
        }

        /** The customers who have chat messages. */
        public static ArrayList<HashMap<String, Object>> getChatCustomers() {
            return customers(" and cust_messages > 0");
        }

        private static ArrayList<HashMap<String, Object>> customers(String condition) {
            ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
            // The condition is appended to the SQL text; the two callers pass only "" or a fixed
            // clause.
            Cursor c = db().query("select * from tbl_Customers where cust_biz_id=?" + condition + " order by cust_first_name", currentBizId);
            try {
                rows.addAll(cursorRows(c));
            } finally {
                c.close();
            }
            return rows;
        }

        private static ArrayList<HashMap<String, Object>> cursorRows(Cursor c) {
            ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
            if (c.getCount() > 0) {
                do {
                    HashMap<String, Object> row = new HashMap<String, Object>();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // SQL NULL becomes "" and every other value its text; as in jsonRows, the
                        // cursor must start on its first row.
                        row.put(c.getColumnName(i), c.isNull(i) ? "" : c.getString(i));
                    }
                    rows.add(row);
                } while (c.moveToNext());
            }
            return rows;
        }

        /** The signed-in customer's first name. */
        public static String getUserName() {
            // Looks up CurrentUser.custId as it is, "0" for a user who has not joined.
            return db().getSingleValue("select cust_first_name from tbl_Customers where cust_biz_id=? and cust_id=?",
                    currentBizId, CurrentUser.custId);
        }

        /**
         * The newest CurrentUser.messagesToLoad messages of a customer's chat, oldest first;
         * CurrentUser.totalMessages becomes the number stored in all.
         */
        public static LinkedList<HashMap<String, Object>> getChatMessages(String custId) {
            ArrayList<HashMap<String, Object>> all = jsonRows("select msg_json from tbl_chat where msg_biz_id=? and msg_cust_id=? order by msg_id",
                    currentBizId, String.valueOf(custId));
            // Example: 30 stored and messagesToLoad 20 give from 10 and messages 10..29; 5 stored
            // give from 0 and all 5.
            CurrentUser.totalMessages = all.size();
            int from = Math.max(0, all.size() - CurrentUser.messagesToLoad);
            // subList is a view of all; copying it into a LinkedList gives the caller an
            // independent list.
            return new LinkedList<HashMap<String, Object>>(all.subList(from, all.size()));
        }

        /** The appointments stored in tbl_events, soonest first. */
        public static ArrayList<HashMap<String, Object>> getEvents() {
            Cursor c = db().query("select * from tbl_events where meet_biz_id=? order by meet_start_timestamp", currentBizId);
            try {
                // cursorRows copies every row into maps before the finally block closes the
                // cursor.
                return cursorRows(c);
            } finally {
                c.close();
            }
        }

        /** The newest stored pushes, at most limit of them. */
        public static LinkedList<HashMap<String, Object>> getPushes(int limit) {
            return new LinkedList<HashMap<String, Object>>(jsonRows(
                    "select push_json from tbl_push where push_biz_id=? order by cast(push_id as integer) desc limit ?", currentBizId, String.valueOf(limit)));
        }

        /** The stored push with that id (empty when there is none). */
        public static LinkedList<HashMap<String, Object>> getPushItems(String pushId) {
            return new LinkedList<HashMap<String, Object>>(jsonRows(
                    "select push_json from tbl_push where push_biz_id=? and push_id=?", currentBizId, String.valueOf(pushId)));
        }

        /** The product the shop list last opened; Info_Fragment reads it as the product info. */
        public static void setSelectedItem(HashMap<String, Object> item) {
            productInfo = item;
        }

        public static HashMap<String, Object> getProductInfo() {
            return productInfo;
        }

        public static void setImages(String[] names) {
            images = names;
        }

        public static String[] getImages() {
            return images;
        }
    }
}
