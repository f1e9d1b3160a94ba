/*
 * Abstract base fragment that gives subclasses shared module state, navigation helpers, local
 * SQLite lookups and an admin-code flow. readArguments copies the navigation bundle into public
 * fields; openModule and openProducts build new bundles in that same shape and pass them to the
 * host BaseActivity's changeFragment. The admin flow runs in a fixed order: showUserCodeDialog
 * reads the entered code, a worker thread checks it through ApiClient and stores the result in
 * status, FragmentHandler receives message 1 on its looper, and saveAdminCode writes
 * tbl_Biz_Admin. The activity field is not assigned in this class, so a subclass must set it
 * before any helper runs.
 */
package com.jaltaTix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paptap.pt151383.R;
import com.core.AppSession;
import com.core.BizDetails;

import devTools.ActivityHelper;
import devTools.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import user.CurrentUser;

public abstract class extendBaseFragment extends Fragment {
    /**
     * Replaced with a fresh helper by queryCouponsOrdered and saveAdminCode; showUserCodeDialog
     * queries through whatever instance is already here.
     */
    public ActivityHelper dbHelper;
    /**
     * Context for toasts, label lookups, database helpers and image loading across the class; it
     * must be set by a subclass.
     */
    public Activity activity;
    public String bizId;
    public String bizNumMod;
    public String modId;
    public String bizModName;
    public String msLevelNo;
    public String mdParent;
    public String msViewType;
    public String fromMenu;
    public BizDetails bizDetails;
    /**
     * Code last read from tbl_Biz_Admin or last saved; an empty value makes saveAdminCode insert a
     * row instead of updating one.
     */
    public String adminCode = "";
    /**
     * Shown in the error toast when the handler gets message 0, just before the activity goes
     * back.
     */
    public String errorMessage;
    public ImageLoader imageLoader;
    /**
     * Written by the admin-check worker thread; saveAdminCode treats only "1" as accepted.
     */
    public String status;
    /**
     * Text from the code dialog; an empty string makes saveAdminCode delete the stored code.
     */
    public String userCode;
    /**
     * Created with no looper argument, so it delivers on the looper of the thread that constructs
     * the fragment; this is how worker threads get work back onto that thread.
     */
    private final FragmentHandler handler = new FragmentHandler(this);
    public LayoutInflater inflater;
    public AppSession bizSession;

    public View rootView;
    public String custId;
    public WebView webView;
    public WebView secondWebView;

    /**
     * Pager adapter where each page shows one image whose file name is an entry of the JSON array;
     * it reads the outer fragment's activity, bizId and imageLoader.
     */
    public class CategoryPagerAdapter extends PagerAdapter {

        /**
         * Replaced by the constructor's array, so this initial empty array only survives if the
         * constructor is bypassed.
         */
        JSONArray items = new JSONArray();
        Context context;
        LayoutInflater inflater;
        ImageView imageView;

        public CategoryPagerAdapter(Context context, JSONArray items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the page key, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Returning null keeps no page state; pages are rebuilt from items each time.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched from the adapter's context on every call and kept in a
            // field.
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.featuread_category_item, container, false);

            try {
                imageView = (ImageView) v.findViewById(R.id.categoryImage);
                String imageName = items.getString(position);
                // Example: for image name "a.jpg" the first argument is the paptapUrl value
                // followed by "/bizImages/a.jpg"; that string and the bare name go to getImageUrl.
                String imageUrl = devTools.Utils.getImageUrl(String.format("%s/bizImages/%s", devTools.Utils.getValue("paptapUrl", activity), imageName), imageName);
                // Fixed 320 by 176 size passed to the loader, with "bizImages/" plus bizId as its
                // folder argument.
                int width = 320;
                int height = 176;
                // A loader failure is printed and the page keeps an empty image view.
                try {
                    imageLoader.loadImage(imageUrl, activity, imageView, String.format("bizImages/%s", bizId), width, height, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                // A bad index or non-string entry only prints; the page is still added without an
                // image.
                e.printStackTrace();
            }

            // The view is added in every case so each position always has a page for destroyItem
            // to remove.
            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of featuread_category_item to be a RelativeLayout,
            // otherwise it throws.
            container.removeView((RelativeLayout) object);

        }

    }

    /**
     * Reads every coupon row of one business into a list of string maps, renaming each column to
     * the key the callers use, ordered by end date.
     */
    public LinkedList<HashMap<String, String>> queryCouponsOrdered(String bizID, String dateOrderBy) {
        LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();
        // A new helper is created per call and stored in the shared field.
        dbHelper = new ActivityHelper(activity);

        // The direction is reduced to one of two literals because it is pasted into SQL text:
        // "ASC" in any case and with spaces gives ascending, and null, "desc" or any other text
        // gives DESC.
        String direction = dateOrderBy != null && dateOrderBy.trim().equalsIgnoreCase("ASC") ? "ASC" : "DESC";
        // Example: bizID 42 with "asc" gives "SELECT * FROM tbl_coupons where cou_biz_id='42'
        // order by cou_enddate ASC".
        String selectQueryCoupons = String.format("SELECT * FROM tbl_coupons where cou_biz_id=%s order by cou_enddate %s", sqlLiteral(bizID), direction);

        Cursor xCursor = dbHelper.query(selectQueryCoupons);

        int numOfRows = xCursor.getCount();
        // No rows yields a one-element list whose map holds only recordID "error", so callers test
        // that marker rather than an empty list.
        if (numOfRows == 0) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("recordID", "error");
            data.add(map);

        } else {
            HashMap<String, String> map;

            // The cursor starts before the first row; moving first makes the do-while read row
            // one, and it is valid because the count is above zero.
            xCursor.moveToFirst();
            do {

                map = new HashMap<String, String>();

                // Each listed column must exist in the result, since a missing name gives index -1
                // to getString.
                map.put("recordID", xCursor.getString(xCursor.getColumnIndex("cou_id")));
                map.put("bizID", xCursor.getString(xCursor.getColumnIndex("cou_biz_id")));
                map.put("cuponType", xCursor.getString(xCursor.getColumnIndex("cou_type")));
                map.put("cuponClaimed", xCursor.getString(xCursor.getColumnIndex("cou_laimed")));
                map.put("cuponHeader", xCursor.getString(xCursor.getColumnIndex("cou_header")));
                map.put("cuponImage", xCursor.getString(xCursor.getColumnIndex("cou_image")));
                map.put("shortDescription", xCursor.getString(xCursor.getColumnIndex("cou_description")));
                map.put("timeLeft", xCursor.getString(xCursor.getColumnIndex("cou_timeLeft")));
                map.put("hours", xCursor.getString(xCursor.getColumnIndex("cou_hours")));
                map.put("disclaimer", xCursor.getString(xCursor.getColumnIndex("cou_disclaimer")));
                map.put("full_description", xCursor.getString(xCursor.getColumnIndex("cou_fulldescription")));
                map.put("terms", xCursor.getString(xCursor.getColumnIndex("cou_terms")));
                map.put("enddate", xCursor.getString(xCursor.getColumnIndex("cou_enddate")));
                map.put("bizIcon", xCursor.getString(xCursor.getColumnIndex("cou_bizIcon")));
                map.put("cat_name", xCursor.getString(xCursor.getColumnIndex("cou_cat_name")));
                map.put("long", xCursor.getString(xCursor.getColumnIndex("cou_long")));
                map.put("lati", xCursor.getString(xCursor.getColumnIndex("cou_lati")));
                map.put("call", xCursor.getString(xCursor.getColumnIndex("cou_call")));
                map.put("sms", xCursor.getString(xCursor.getColumnIndex("cou_sms")));
                map.put("email", xCursor.getString(xCursor.getColumnIndex("cou_email")));
                map.put("bizShortName", xCursor.getString(xCursor.getColumnIndex("cou_bizShortName")));
                // These four columns carry no cou_ prefix and keep their own names as keys.
                map.put("price", xCursor.getString(xCursor.getColumnIndex("price")));
                map.put("vat", xCursor.getString(xCursor.getColumnIndex("vat")));
                map.put("item_id", xCursor.getString(xCursor.getColumnIndex("item_id")));
                map.put("redeem_code", xCursor.getString(xCursor.getColumnIndex("redeem_code")));
                data.add(map);

            } while (xCursor.moveToNext());
        }
        // Closed on both the empty and the filled path before returning.
        xCursor.close();
        return data;
    }

    /**
     * String.valueOf turns null into the text "null", so a null value becomes the literal 'null',
     * not SQL NULL; sqlEscapeString quotes the value and doubles inner quotes, e.g. O'Hara becomes
     * 'O''Hara'.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Default ordering is latest end date first.
     */
    public LinkedList<HashMap<String, String>> queryCoupons(String bizID) {
        return queryCouponsOrdered(bizID, "DESC");
    }

    /**
     * Builds the argument bundle for the chosen module in one of four shapes and hands it to the
     * host activity; index selects the JSON entries and modIndex is the module id.
     */
    public void openModule(int index, String modIndex) {
        //here we will check for connection
        if (!devTools.Utils.isOnline(activity)) {
            // Offline, modules 3, 4, 7, 9, 19 and 24 are refused with the menu_label_230 toast;
            // any other module still opens.
            if (modIndex.equals("3") || modIndex.equals("4") || modIndex.equals("7") || modIndex.equals("24") || modIndex.equals("19") || modIndex.equals("9")) {
                devTools.Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), devTools.Utils.getValue("menu_label_230", activity), "error");
                return;
            }
        }

        try {
            Bundle mBundle = new Bundle();
            // Module 29 always gets a fixed top-level bundle: level "1", parent "0", view type
            // "Push" and the menu_label_302 title.
            if (modIndex.equals("29")) {
                mBundle.putString("biz_id", AppSession.CurrentBiz.getBizID());
                mBundle.putString("biz_num_mod", AppSession.CurrentBiz.getBizNumMod());
                mBundle.putString("modID", modIndex);
                mBundle.putString("biz_mod_mod_name", devTools.Utils.getValue("menu_label_302", activity));
                mBundle.putString("ms_level_no", "1");
                mBundle.putString("md_parent", "0");
                mBundle.putString("ms_view_type", "Push");
                mBundle.putString("fromMenu", "1");
            } else {
                // Module 9 below the top level reuses this fragment's own navigation fields, so
                // mdParent must be non-null here, which means readArguments has run.
                if (modIndex.equals("9") && !mdParent.equals("0")) {
                    mBundle.putString("biz_id", AppSession.CurrentBiz.getBizID());
                    mBundle.putString("biz_num_mod", AppSession.CurrentBiz.getBizNumMod());
                    mBundle.putString("modID", modIndex);
                    mBundle.putString("biz_mod_mod_name", bizModName);
                    mBundle.putString("ms_level_no", msLevelNo);
                    mBundle.putString("md_parent", mdParent);
                    mBundle.putString("ms_view_type", msViewType);
                    mBundle.putString("fromMenu", "1");
                } else {
                    // Entries are looked up by the index as a string key, e.g. index 5 reads key
                    // "5" from both module maps.
                    JSONObject modObj = (JSONObject) AppSession.CurrentBiz.getModules().get(index + "");
                    JSONObject modObjMenu = (JSONObject) AppSession.CurrentBiz.getMenuModules().get(index + "");
                    // For an admin, a module whose menu view type is "Chat" is sent to module 7
                    // with view type "Customers" instead.
                    if ((modObjMenu.getString("ms_view_type")).trim().equals("Chat")
                            && AppSession.CurrentBiz.isAdmin()) {
                        mBundle.putString("biz_id", AppSession.CurrentBiz.getBizID());
                        mBundle.putString("biz_num_mod", AppSession.CurrentBiz.getBizNumMod());
                        mBundle.putString("modID", "7");
                        mBundle.putString("biz_mod_mod_name", modObj.getString("biz_mod_mod_name").trim());
                        mBundle.putString("ms_level_no", "1");
                        mBundle.putString("md_parent", "0");
                        mBundle.putString("ms_view_type", "Customers");
                        mBundle.putString("fromMenu", "1");
                    } else {
                        // The default shape uses this fragment's bizId and bizNumMod, not those of
                        // AppSession.CurrentBiz.
                        mBundle.putString("biz_id", bizId);
                        mBundle.putString("biz_num_mod", bizNumMod);
                        mBundle.putString("modID", modIndex);
                        mBundle.putString("biz_mod_mod_name", modObj.getString("biz_mod_mod_name").trim());
                        mBundle.putString("ms_level_no", modObjMenu.getString("ms_level_no").trim());
                        mBundle.putString("md_parent", mdParent);
                        mBundle.putString("ms_view_type", modObjMenu.getString("ms_view_type").trim());
                        mBundle.putString("fromMenu", "1");
                    }
                }
            }
            ((BaseActivity) getActivity()).changeFragment(mBundle);
        } catch (Exception ex) {
            // Any failure above, such as a missing key, a JSON error or a host that is not a
            // BaseActivity, is only logged and no fragment change happens.
            if (ex.getMessage() != null) {
                Log.e("error", ex.getMessage());
            }
        }
    }

    /**
     * An empty headerText shows the current module's name; headerText must not be null.
     */
    public void setHeader(String headerText) {
        //set the fragment header
        if (headerText.equals("")) {
            TextView tvMainHeader;
            tvMainHeader = (TextView) activity.findViewById(R.id.textAboutUsHeader);
            // The current module is looked up by the session's current module key.
            JSONObject modObj = (JSONObject) AppSession.CurrentBiz.getModules().get(AppSession.CurrentBiz.getCurrentModule());
            String moduleName = "";
            try {
                moduleName = modObj.getString("biz_mod_mod_name").trim();
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    Log.e("error", ex.getMessage());
                }
            }

            // If reading the name failed, the empty default is set, clearing the header.
            tvMainHeader.setText(moduleName);
        } else {
            TextView tvMainHeader;
            tvMainHeader = (TextView) activity.findViewById(R.id.textAboutUsHeader);
            tvMainHeader.setText(headerText);
        }

    }

    /**
     * Copies the navigation bundle into the public fields; getArguments must return a bundle, and
     * the final badge refresh requires an attached BaseActivity host.
     */
    public void readArguments() {
        Bundle arguments = getArguments();

        bizId = arguments.getString("biz_id");
        msViewType = arguments.getString("ms_view_type");
        bizNumMod = arguments.getString("biz_num_mod");
        modId = arguments.getString("modID");
        bizModName = arguments.getString("biz_mod_mod_name");
        msLevelNo = arguments.getString("ms_level_no");
        mdParent = arguments.getString("md_parent");
        fromMenu = arguments.getString("fromMenu");

        // cust_id is optional and stays null when the bundle lacks it.
        custId = arguments.getString("cust_id");

        refreshCartBadge();
    }

    /**
     * Casting the host means this fragment only works inside a BaseActivity.
     */
    public void refreshCartBadge() {
        ((BaseActivity) getActivity()).refreshCartBadge();
    }

    public void hideMenuButton() {
        ImageView menu = (ImageView) activity.findViewById(R.id.imgButtonMenu);
        if (menu != null) {
            menu.setVisibility(View.GONE);
        }
    }

    public void hideBackButton() {
        ImageView backBtn = (ImageView) activity.findViewById(R.id.imgButtonBack);
        // The back button is hidden only when the stored fromShortcut value is exactly "1".
        if (backBtn != null && devTools.Utils.getValue("fromShortcut", activity).equals("1")) {
            backBtn.setVisibility(View.GONE);
        }
    }

    public void animateCartIcon(View view) {
        ((BaseActivity) getActivity()).animateCartIcon(view);
    }

    /**
     * Returns 2 when the session device state is "1", 0 with the menu_label_15 toast when offline,
     * and 1 otherwise; the device state is checked first, so state "1" never triggers the offline
     * toast.
     */
    public int getConnectionState() {
        if (AppSession.CurrentBiz.getDeviceState().equals("1")) {
            return 2;
        } else if (!devTools.Utils.isOnline(activity)) {
            devTools.Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), devTools.Utils.getValue("menu_label_15", activity), "error");
            return 0;
        }
        return 1;
    }

    /**
     * The class is static and holds only a weak reference, so a queued message does not keep a
     * closed fragment alive. A message that arrives after the fragment has been collected, or
     * detached from its activity, is dropped.
     */
    private static class FragmentHandler extends Handler {
        /**
         * Weak so a pending message does not keep the fragment reachable.
         */
        private final WeakReference<extendBaseFragment> fragmentRef;

        public FragmentHandler(extendBaseFragment fragment) {
            fragmentRef = new WeakReference<extendBaseFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            extendBaseFragment fragmentOnTop = fragmentRef.get();

            // Stops before reading any field of a collected or detached fragment.
            if (fragmentOnTop != null && fragmentOnTop.getActivity() != null) {
            } else {
                return;
            }

            // Message 0 reports errorMessage and closes this screen through goBack(true).
            if (msg.what == 0) {
                devTools.Utils.showToast(fragmentOnTop.activity, (ViewGroup) fragmentOnTop.activity.findViewById(R.id.custom_toast_layout_id), fragmentOnTop.errorMessage, "error");
                ((BaseActivity) fragmentOnTop.getActivity()).goBack(true);
            }
            // Message 1 is sent after the admin check finishes, so saveAdminCode and its toasts
            // run on the handler's thread rather than the worker thread.
            if (msg.what == 1) {
                fragmentOnTop.saveAdminCode();
            }
            super.handleMessage(msg);
        }
    }

    /********** extensions *****************/
    public void collapseView(View v) {
        ((BaseActivity) getActivity()).collapse(v);
    }

    public void expandView(View v) {
        ((BaseActivity) getActivity()).expand(v);
    }

    /**
     * Pairs child i of the layout with entry i of xColors and draws a 2-pixel outline in that
     * color over a transparent fill; each child must be a LinearLayout holding colorShape and
     * txtColor views.
     */
    public void applyColors(LinearLayout view, JSONArray xColors) {
        LinearLayout rowColor;
        GradientDrawable bgColorShape;
        TextView txtColor;
        JSONObject jsonObject;

        int childCount = view.getChildCount();
        LinearLayout viewToProcess = null;

        for (int i = 0; i < childCount; ++i) {
            viewToProcess = (LinearLayout) view.getChildAt(i);
            rowColor = (LinearLayout) viewToProcess.findViewById(R.id.colorShape);
            txtColor = (TextView) viewToProcess.findViewById(R.id.txtColor);
            // Masks out only the underline bit and keeps the other paint flags.
            txtColor.setPaintFlags(txtColor.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            bgColorShape = (GradientDrawable) rowColor.getBackground();

            try {
                String colorCode = "";
                jsonObject = xColors.getJSONObject(i);
                colorCode = jsonObject.getString("data");
                // An empty "data" value falls back to the business default color.
                if (devTools.Utils.isEmpty(colorCode)) {
                    //set system default color
                    colorCode = AppSession.CurrentBiz.getDefaultColor();
                }
                // A color string Color.parseColor cannot read throws IllegalArgumentException,
                // which this catch does not cover.
                bgColorShape.setStroke(2, Color.parseColor(colorCode));
                bgColorShape.setColor(ContextCompat.getColor(activity, R.color.transparent));

            } catch (JSONException e1) {
                // A missing entry, e.g. more children than array items, skips only that row.
                e1.printStackTrace();
            }

        }
    }

    /**
     * Walks a LinearLayout tree and gives every TextView the business default text color and a
     * transparent background; anything not a LinearLayout is ignored, which ends the recursion.
     */
    public void applyTextColors(Object view) {
        GradientDrawable gradientDrawable;
        TextView txtColor;
        if (view instanceof LinearLayout) {
            int childCount = ((LinearLayout) view).getChildCount();
            Object viewToProcess = null;
            for (int i = 0; i < childCount; ++i) {
                viewToProcess = ((LinearLayout) view).getChildAt(i);
                if (viewToProcess instanceof TextView) {
                    txtColor = (TextView) viewToProcess;
                    txtColor.setTextColor(Color.parseColor(AppSession.CurrentBiz.getDefaultColor()));

                    // The TextView's background must be a GradientDrawable, otherwise the cast
                    // throws.
                    gradientDrawable = (GradientDrawable) txtColor.getBackground();
                    gradientDrawable.setColor(ContextCompat.getColor(activity, R.color.transparent));
                } else {
                    // continue again searching for next child only if view is instance of LinearLayaout
                    applyTextColors(viewToProcess);
                }
            }
        }
    }

    /**
     * Hides the keyboard and clears the search box, then opens a Products list unless menuLevelNo
     * is "-1" and catName is blank; e.g. "-1" with "Shoes" still opens, with md_parent "-1".
     */
    public void openProducts(EditText txtSearch, String menuLevelNo, String catName) {
        if (txtSearch != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
            txtSearch.setText("");
        }
        if (!menuLevelNo.equals("-1") || !catName.trim().equals("")) {
            Bundle nextFragArguments = new Bundle();
            nextFragArguments.putString("biz_id", bizId);
            nextFragArguments.putString("biz_num_mod", bizNumMod);
            nextFragArguments.putString("modID", modId);

            nextFragArguments.putString("biz_mod_mod_name", catName);
            nextFragArguments.putString("ms_level_no", "1");
            nextFragArguments.putString("md_parent", menuLevelNo);
            nextFragArguments.putString("ms_view_type", "Products");
            nextFragArguments.putString("fromMenu", "0");
            ((BaseActivity) getActivity()).changeFragment(nextFragArguments);
        }
    }

    /**
     * Shows the admin-code dialog, prefilled with the stored code for an admin, and wires its
     * confirm button to a background check of the entered code.
     */
    public void showUserCodeDialog() {
        // The device's ANDROID_ID is sent along with the code in the check.
        final String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        LayoutInflater li = activity.getLayoutInflater();
        View vCode = li.inflate(R.layout.usercode, null);
        final EditText userCodeInput;

        TextView dialog_fill_uer_code_text = (TextView) vCode.findViewById(R.id.dialog_fill_uer_code_text);
        dialog_fill_uer_code_text.setText(devTools.Utils.getValue("menu_label_96", activity));

        userCodeInput = (EditText) vCode.findViewById(R.id.user_code);

        // Only an admin session reads the stored code, which also sets adminCode for
        // saveAdminCode's insert-or-update choice.
        if (AppSession.CurrentBiz.isAdmin()) {
            String selectQueryAdminCode = String.format("SELECT * FROM tbl_Biz_Admin where ba_biz_id=%s", sqlLiteral(AppSession.CurrentBiz.getBizID()));
            Cursor xAdminCursor = dbHelper.query(selectQueryAdminCode);
            adminCode = xAdminCursor.getString(xAdminCursor.getColumnIndex("ba_code"));
            xAdminCursor.close();
            userCodeInput.setText(adminCode);
        }

        // Buttons get null listeners here and the confirm listener is set after show, because
        // getButton returns null before show and this way the dialog does not close by itself on
        // confirm.
        userCodeDialog = new AlertDialog.Builder(activity)
                .setPositiveButton(devTools.Utils.getValue("menu_label_8", activity), null)
                .setNegativeButton(devTools.Utils.getValue("menu_label_9", activity), null)
                .create();

        userCodeDialog.setView(vCode, 0, 0, 0, 0);
        userCodeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        userCodeDialog.show();

        Button b = userCodeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userCode = userCodeInput.getText().toString();
                // Offline, the menu_label_15 toast is shown and the dialog stays open.
                if (!devTools.Utils.isOnline(activity)) {
                    devTools.Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), devTools.Utils.getValue("menu_label_15", activity), "error");
                    return;
                }

                devTools.Utils.hideKeyboard(activity.getSystemService(Context.INPUT_METHOD_SERVICE), view.getWindowToken());

                // The check runs off the UI thread; its result goes into status and message 1
                // sends it to saveAdminCode; if the call throws, no message is sent and the dialog
                // stays open.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            status = devTools.ApiClient.checkAdminCode(bizId, androidId, userCode, activity);
                            handler.sendEmptyMessage(1);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Kept so saveAdminCode can dismiss the dialog after a successful save.
     */
    AlertDialog userCodeDialog;

    /**
     * Applies an accepted code to tbl_Biz_Admin and the session admin flag, or shows the
     * menu_label_98 error toast when status is not "1".
     */
    public void saveAdminCode() {
        String adminCodeQuery = "";
        if (status.equals("1")) {
            dbHelper = new ActivityHelper(activity);
            // Empty code: delete the row and drop admin rights; otherwise update when a code was
            // already known, else insert.
            if (userCode.equals("")) {
                //delete stored code
                adminCodeQuery = String.format("delete from tbl_Biz_Admin where ba_biz_id=%s", sqlLiteral(AppSession.CurrentBiz.getBizID()));
                AppSession.CurrentBiz.setAdmin(false);
            } else {
                if (!adminCode.equals("")) {
                    //update stored code
                    adminCodeQuery = String.format("update tbl_Biz_Admin set ba_code=%s where ba_biz_id=%s", DatabaseUtils.sqlEscapeString(userCode), sqlLiteral(AppSession.CurrentBiz.getBizID()));
                    AppSession.CurrentBiz.setAdmin(true);
                } else {
                    //insert
                    adminCodeQuery = String.format("insert into tbl_Biz_Admin (ba_biz_id,ba_code) values (%s,%s)", sqlLiteral(AppSession.CurrentBiz.getBizID()), DatabaseUtils.sqlEscapeString(userCode));
                    AppSession.CurrentBiz.setAdmin(true);
                }
                //a code was stored, so we update the admin session
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            bizSession = new AppSession(AppSession.CurrentBiz.getBizID(), activity);
                            ArrayList<HashMap<String, Object>> categories = devTools.ApiClient.getCategories(AppSession.CurrentBiz.getBizID(), activity);
                            bizSession.setCategories(categories, activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            // Each branch above has set the statement, so exactly one delete, update or insert
            // runs.
            dbHelper.execute(adminCodeQuery);

            // After a delete adminCode becomes empty, so the next accepted code is inserted; after
            // an insert the next one updates.
            adminCode = userCode;
            devTools.Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), devTools.Utils.getValue("menu_label_99", activity), "ok");
            try {
                userCodeDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            devTools.Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), devTools.Utils.getValue("menu_label_98", activity), "error");
        }
    }

    /**
     * The last row toggled, kept so the next click can collapse it first.
     */
    private RelativeLayout selectedLayout;

    /**
     * Accordion toggle for list rows: the previously selected row, including the same one, is
     * collapsed first, then the clicked row is expanded or collapsed by its details visibility.
     */
    public void toggleDetails(AdapterView<?> parent, final View itemClicked) {

        if (selectedLayout != null) {
            LinearLayout details = (LinearLayout) selectedLayout.findViewById(R.id.detailsLayout);
            if (details != null) {
                //we must collapse
                ImageView imgDots = (ImageView) selectedLayout.findViewById(R.id.imgDots);
                LinearLayout overlayInner = (LinearLayout) selectedLayout.findViewById(R.id.overlayInner);
                collapseView(details);
                imgDots.setVisibility(View.VISIBLE);
                overlayInner.setVisibility(View.GONE);
            }
        }

        selectedLayout = (RelativeLayout) itemClicked;

        //we must find out if this layout is collapsed or not

        LinearLayout details = (LinearLayout) itemClicked.findViewById(R.id.detailsLayout);
        ImageView imgDots = (ImageView) itemClicked.findViewById(R.id.imgDots);
        LinearLayout overlayInner = (LinearLayout) itemClicked
                .findViewById(R.id.overlayInner);
        // The overlay color is reapplied from the session on every click.
        overlayInner.setBackgroundColor(Color.parseColor(AppSession.CurrentBiz.getOverlayColor()));
        if (details.getVisibility() == View.VISIBLE) {
            //we must collapse
            collapseView(details);
            imgDots.setVisibility(View.VISIBLE);
            overlayInner.setVisibility(View.GONE);

        } else {
            //we must expand
            imgDots.setVisibility(View.GONE);
            overlayInner.setVisibility(View.VISIBLE);
            expandView(details);
        }
    }

    /******************** webView Client to handle youtube in jaltaTix ******************/
    class PageWebViewClient extends WebViewClient {
        /**
         * When true, onPageFinished starts the page's first video element.
         */
        public boolean autoPlay = false;

        /**
         * Pages on the app's own domain load in the same view, YouTube hosts open through an
         * external ACTION_VIEW intent, and other links are ignored.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A link without a host (mailto:, tel:) matches neither branch.
            if (String.valueOf(Uri.parse(url).getHost()).toLowerCase()
                    .contains(getString(R.string.paptap_domain))) {
                try {
                    view.loadUrl(url);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (String.valueOf(Uri.parse(url).getHost()).toLowerCase()
                    .contains("youtube")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }

            // Returning true in every case means the WebView never follows a link on its own.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (autoPlay) {
                // Only the first video element is played; a page with none makes the script throw
                // inside the page.
                view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
            }
        }
    }

    /**
     * True when tbl_Customers has a row matching the current business and CurrentUser.userId; a
     * null user id is compared as the text 'null'.
     */
    public boolean isCustomer() {
        boolean isCustomer = false;
        String user_id = CurrentUser.userId;

        ActivityHelper dbHelper = new ActivityHelper(activity);
        String selectQueryCustomer = String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id=%s", sqlLiteral(AppSession.CurrentBiz.getBizID()), sqlLiteral(user_id));
        Cursor customerCursor = dbHelper.query(selectQueryCustomer);

        if (customerCursor.getCount() != 0) {
            isCustomer = true;
        }
        customerCursor.close();
        return isCustomer;
    }
}
