package devTools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. All helpers of one application share a single open connection, so
 * the screens' worker threads and the UI thread never lock each other out.
 */
public class ActivityHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "business.db";
    private static ActivityHelper shared;
    private static Context sharedContext;

    private final SQLiteDatabase db;

    public ActivityHelper(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, 1);
        Context app = context.getApplicationContext();
        synchronized (ActivityHelper.class) {
            if (shared == null || sharedContext != app) {
                if (shared != null) {
                    shared.close(); // the database of an application that is gone
                }
                shared = this;
                sharedContext = app;
            }
            db = shared.getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tbl_Customers (cust_id TEXT, cust_biz_id TEXT, cust_first_name TEXT, cust_last_name TEXT,"
                + " cust_email TEXT, cust_phone TEXT, cust_birthday TEXT, cust_pic TEXT, cust_messages INTEGER DEFAULT 0,"
                + " PRIMARY KEY (cust_biz_id, cust_id))");
        db.execSQL("CREATE TABLE tbl_cart (cart_id INTEGER PRIMARY KEY AUTOINCREMENT, cart_biz_id TEXT, cart_order_id INTEGER DEFAULT 0,"
                + " cart_item_id TEXT, cart_item_name TEXT, cart_item_sku TEXT, cart_variant_id TEXT, cart_variant_values TEXT,"
                + " cart_quantity INTEGER DEFAULT 1, cart_price REAL)");
        db.execSQL("CREATE TABLE tbl_coupons (cou_id TEXT, cou_biz_id TEXT, cou_type TEXT, cou_laimed TEXT, cou_header TEXT,"
                + " cou_image TEXT, cou_description TEXT, cou_timeLeft TEXT, cou_hours TEXT, cou_disclaimer TEXT,"
                + " cou_fulldescription TEXT, cou_terms TEXT, cou_enddate TEXT, cou_bizIcon TEXT, cou_cat_name TEXT, cou_long TEXT,"
                + " cou_lati TEXT, cou_call TEXT, cou_sms TEXT, cou_email TEXT, cou_bizShortName TEXT, price TEXT, vat TEXT,"
                + " item_id TEXT, redeem_code TEXT, redeem_date TEXT)");
        db.execSQL("CREATE TABLE tbl_Biz_Admin (ba_biz_id TEXT PRIMARY KEY, ba_code TEXT)");
        db.execSQL("CREATE TABLE tbl_events (meet_id INTEGER PRIMARY KEY, meet_biz_id TEXT, meet_emp_id TEXT, meet_emp_name TEXT,"
                + " meet_type_id TEXT, meet_type_name TEXT, meet_start_timestamp TEXT, meet_end_timestamp TEXT, meet_cust_name TEXT)");
        // What AppSession keeps: module level rows, chat messages and pushes, each row as JSON text.
        db.execSQL("CREATE TABLE tbl_levels (lv_biz_id TEXT, lv_mod_id TEXT, lv_level_no TEXT, lv_parent TEXT, lv_row_id TEXT,"
                + " lv_index INTEGER, lv_json TEXT)");
        db.execSQL("CREATE TABLE tbl_chat (msg_biz_id TEXT, msg_cust_id TEXT, msg_id INTEGER, msg_json TEXT,"
                + " PRIMARY KEY (msg_biz_id, msg_cust_id, msg_id))");
        db.execSQL("CREATE TABLE tbl_push (push_biz_id TEXT, push_id TEXT, push_json TEXT, PRIMARY KEY (push_biz_id, push_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Runs a query and returns its cursor already on the first row (when there is one). */
    public Cursor query(String sql, String... args) {
        Cursor c = db.rawQuery(sql, args.length == 0 ? null : args);
        c.moveToFirst();
        return c;
    }

    /** The first column of the first row as a number, 0 when there is no row. */
    public int queryInt(String sql, String... args) {
        Cursor c = query(sql, args);
        try {
            return c.getCount() == 0 || c.isNull(0) ? 0 : c.getInt(0);
        } finally {
            c.close();
        }
    }

    /** The first column of the first row as text, "" when there is no row or the value is NULL. */
    public String getSingleValue(String sql, String... args) {
        Cursor c = query(sql, args);
        try {
            return c.getCount() == 0 || c.isNull(0) ? "" : c.getString(0);
        } finally {
            c.close();
        }
    }

    public void execute(String sql, Object... args) {
        db.execSQL(sql, args);
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }
}
