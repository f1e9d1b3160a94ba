package com.core;

import android.app.Activity;
import android.database.Cursor;

import com.core.AppSession.AppConfig;

import devTools.ActivityHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The business in use (AppSession.CurrentBiz) and its carts: the product cart in tbl_cart, and the
 * one-coupon cart a paid coupon is bought through.
 */
public class BizDetails {
    /** The open cart's rows (cart_order_id 0) as refreshCart last read them. */
    public static ArrayList<HashMap<String, String>> cart = new ArrayList<HashMap<String, String>>();
    private static HashMap<String, String> couponItem;
    private static ArrayList<HashMap<String, String>> couponCart;

    private volatile boolean admin = false;
    private String currentModule = "0";

    public BizDetails(Activity activity) {
    }

    public String getBizID() { return AppConfig.getBizId(); }

    public String getBizNumMod() { return AppConfig.getBizNumMod(); }

    public HashMap<String, Object> getModules() { return AppConfig.getModules(); }

    public HashMap<String, Object> getMenuModules() { return AppConfig.getModules(); }

    /** The key of the module whose name heads a screen opened without a name. */
    public String getCurrentModule() { return currentModule; }

    public String getDefaultColor() { return AppConfig.getTextColor(); }

    public String getOverlayColor() { return AppConfig.getBackgroundColor(); }

    /** "1" when the device works from the stored data (the business's offline mode). */
    public String getDeviceState() { return AppConfig.getOfflineMode(); }

    public boolean isAdmin() { return admin; }

    public void setAdmin(boolean admin) { this.admin = admin; }

    public static void setCouponItem(HashMap<String, String> coupon) {
        couponItem = coupon;
    }

    /** Makes the coupon set by setCouponItem the only line of the coupon cart. */
    public static void initCouponCart() {
        couponCart = new ArrayList<HashMap<String, String>>();
        if (couponItem != null) {
            HashMap<String, String> line = new HashMap<String, String>();
            line.put("item_id", couponItem.get("item_id"));
            line.put("name", couponItem.get("cuponHeader"));
            line.put("quantity", "1");
            line.put("price", couponItem.get("price"));
            couponCart.add(line);
        }
    }

    public static ArrayList<HashMap<String, String>> getCouponCart() {
        return couponCart;
    }

    public static void clearCouponCart() {
        couponCart = null;
        couponItem = null;
    }

    /**
     * Puts one product in the open cart: the variant chosen (null when the product has none or none
     * was chosen) and the price it came to.
     */
    public static void addToCart(HashMap<String, Object> productInfo, JSONObject variant, float total) {
        new ActivityHelper(AppSession.appContext).execute("insert into tbl_cart (cart_biz_id, cart_order_id, cart_item_id, cart_item_name,"
                        + " cart_item_sku, cart_variant_id, cart_variant_values, cart_quantity, cart_price) values (?,0,?,?,?,?,?,1,?)",
                AppConfig.getBizId(), value(productInfo, "md_row_id"), value(productInfo, "md_head"), value(productInfo, "item_sku"),
                variant == null ? "" : variant.optString("id"), variant == null ? "" : variant.optString("server_values"), total);
    }

    private static String value(HashMap<String, Object> row, String key) {
        Object value = row == null ? null : row.get(key);
        return value == null ? "" : value.toString();
    }

    /** Reads the open cart of the business into cart. */
    public static void refreshCart() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        Cursor c = new ActivityHelper(AppSession.appContext).query(
                "select * from tbl_cart where cart_biz_id=? and cart_order_id=0 order by cart_id", AppConfig.getBizId());
        try {
            if (c.getCount() > 0) {
                do {
                    HashMap<String, String> row = new HashMap<String, String>();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        row.put(c.getColumnName(i), c.getString(i));
                    }
                    rows.add(row);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        cart = rows;
    }
}
