/*
 * Shows a shop's category list with a search box. When the device is online, onCreateView styles
 * the overlay and list, reads the arguments and calls loadData; otherwise it goes back. loadData
 * fetches module items on a worker thread, stores them in items and sends message 1, so setupView
 * runs on the handler's thread; any failure sends 0, which shows a toast, hides progress and goes
 * back. setupView wires the search box and then either shows a "nothing here" label or binds a
 * CategoryAdapter whose row clicks open the next level through changeFragment. onPause pauses any
 * web views by reflection.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.core.AppSession;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ApiClient;
import devTools.ImageLoader;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MobileShop_Fragment extends extendBaseFragment {
    /**
     * Looked up in onCreateView; it gets its adapter and listeners only in setupView's non-error
     * branch.
     */
    ListView listView;
    /**
     * Created in onCreateView so that it exists before setupView uses it to draw the search icon.
     */
    ImageLoader svgLoader;
    private final MobileShopHandler handler = new MobileShopHandler(this);
    /**
     * Replaced as a whole by the worker thread before message 1 is sent; setupView and the row
     * click listener read it on the handler's thread.
     */
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    /**
     * Stays null on the error branch of setupView; the scroll listener that uses it is only
     * attached on the other branch.
     */
    CategoryAdapter adapter = null;

    // Message codes: 0 error, 1 categories loaded
    private static class MobileShopHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a closed fragment alive; they are
         * ignored once it has been collected.
         */
        private final WeakReference<MobileShop_Fragment> fragmentRef;

        public MobileShopHandler(MobileShop_Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final MobileShop_Fragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                if (msg.what == 0) {
                    // Progress is dismissed here because setupView, which normally dismisses it,
                    // never ran on this path.
                    Utils.showToast(
                            fragment.activity,
                            (ViewGroup) fragment.activity
                                    .findViewById(R.id.custom_toast_layout_id),
                            fragment.errorMessage, "error");
                    ((BaseActivity) fragment.getActivity()).dismissProgress();
                    ((BaseActivity) fragment.getActivity()).goBack(true);
                }
                if (msg.what == 1) {
                    // Exceptions from setupView are only printed, so the screen stays as it was at
                    // that point.
                    try {
                        fragment.setupView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.handleMessage(msg);
            }

        }
    }

    private void loadData() {
        // The header comes from bizModName, which readArguments fills before loadData is called.
        // The fetch passes the stored CAT_ID and SUB_CAT_ID values along with the level arguments.
        setHeader(bizModName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    items = ApiClient.getModuleItems(
                            bizId, modId, msLevelNo, mdParent, Utils.getValue("CAT_ID", activity), Utils.getValue("SUB_CAT_ID", activity), activity);
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    errorMessage = Utils.getValue("menu_label_85", activity);
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_shop_category, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        dbHelper = new ActivityHelper(activity);
        svgLoader = new ImageLoader(activity);
        LinearLayout tintLayout = rootView.findViewById(R.id.overlay);
        // Background mode "2" tints the overlay with the configured colour. The alpha is parsed
        // from a config string; for example, "0.5" gives half opacity, and a non-numeric value
        // throws.
        if (AppSession.AppConfig.getBackgroundType().equals("2")) {
            tintLayout.setBackgroundColor(Color.parseColor(AppSession.AppConfig.getBackgroundColor()));
            tintLayout.setAlpha(Float.parseFloat(AppSession.AppConfig.getOverlayAlpha()));
        }
        listView = rootView.findViewById(R.id.listBtnList);
        // The divider takes the font colour, but its height is set to 0, so no divider line takes
        // up space.
        ColorDrawable mobDivider = new ColorDrawable(Color.parseColor(AppSession.AppConfig.getTextColor()));
        listView.setDivider(mobDivider);
        listView.setDividerHeight(0);
        // Connectivity is checked with Utils.isOnline here, not with getConnectionState().
        if (Utils.isOnline(activity)) {
            // call readArguments
            readArguments();
            // call init load
            loadData();
        } else {
            ((BaseActivity) getActivity()).goBack(true);
        }
        return rootView;
    }

    private void setupView() {
        ImageView img = rootView.findViewById(R.id.searchIcon);
        // The icon is fetched from "<base>/templates/<template>/search.svg", stored under
        // "theme/<template>", and drawn at 16 by 16 with the font colour passed in.
        svgLoader.loadSvg(String.format("%s/templates/%s/search.svg",
                        Utils.getValue("paptapUrl", activity), AppSession.AppConfig.getThemeName()),
                "search.svg", img, String.format("theme/%s",
                        AppSession.AppConfig.getThemeName()), AppSession.AppConfig.getTextColor(), 16, 16);
        final EditText editText = rootView.findViewById(R.id.searchString);
        editText.setTextColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
        editText.setHint(Utils.getValue("menu_label_303", activity));
        editText.setHintTextColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
        editText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // The hint is cleared while the box has focus and restored from
                        // menu_label_303 when focus leaves.
                        if (hasFocus) {
                            editText.setHint("");
                        } else {
                            editText.setHint(Utils.getValue("menu_label_303", activity));
                        }
                    }
                });
        editText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Only the keyboard's search action starts a search: it opens products
                        // with category "-1" and the typed text, and returns true. Other actions
                        // are not consumed.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            openProducts(editText, "-1", editText.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });
        LinearLayout searchBox = rootView.findViewById(R.id.searchBoxLayout);
        // The layout background must be a GradientDrawable, or this cast throws; it gets a 1-pixel
        // border in the font colour.
        GradientDrawable border = (GradientDrawable) searchBox.getBackground();
        border.setStroke(1, Color.parseColor(AppSession.AppConfig.getTextColor()));

        // A first item whose sub_cat_id is "error" is treated as an empty result: the label is
        // shown and the list is hidden.
        if (items.get(0).containsKey("sub_cat_id") && items.get(0).get("sub_cat_id").toString().equals("error")) {
            TextView nohere = rootView.findViewById(R.id.nothing_here);
            nohere.setText(Utils.getValue("menu_label_267", activity));
            nohere.setTextColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
            nohere.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            adapter = new CategoryAdapter(activity, items, R.layout.layout_mobile_shop_cat);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The bundle describes the next level. Quote escapes are removed from the
                    // name, ms_level_no is the row's md_level_no plus one (for example "1" becomes
                    // "2"), md_parent is the row id, and ms_view_type is copied from md_next_view.
                    Bundle bundle = new Bundle();
                    bundle.putString("biz_id", bizId);
                    bundle.putString("biz_num_mod", bizNumMod);
                    bundle.putString("modID", modId);
                    bundle.putString("biz_mod_mod_name",
                            items.get(position).get("md_head")
                                    .toString().trim()
                                    .replaceAll("\\\\'", "'")
                                    .replaceAll("\\\\\"", "\""));
                    bundle.putString("ms_level_no",
                            String.valueOf(Integer.parseInt(items
                                    .get(position).get("md_level_no")
                                    .toString()) + 1));
                    bundle.putString("md_parent",
                            items.get(position).get("md_row_id").toString());
                    bundle.putString(
                            "ms_view_type",
                            items.get(position).get("md_next_view")
                                    .toString());
                    bundle.putString("fromMenu", "0");
                    ((BaseActivity) getActivity()).changeFragment(bundle);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Any non-zero scroll state sets the adapter's scrolling flag. When scrolling
                    // stops (state 0), the flag is cleared and the list is refreshed so that
                    // visible rows bind again with the flag off.
                    if (scrollState != SCROLL_STATE_IDLE) {
                        adapter.scrolling = true;
                    } else {
                        adapter.scrolling = false;
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
        ((BaseActivity) getActivity()).dismissProgress();
    }

    // Pauses the web views through reflection
    @Override
    public void onPause() {
        // webView and secondWebView are handled in separate try blocks, so a failure on one still
        // lets the other be paused. Each calls WebView.onPause by name and logs any error.
        if (webView != null) {
            try {
                Class
                        .forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("error", e.getMessage());
                }
            }

        }
        if (secondWebView != null) {
            try {
                Class
                        .forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(secondWebView, (Object[]) null);

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("error", e.getMessage());
                }
            }

        }

        // Called after both attempts, whether or not they succeeded.
        super.onPause();
    }
}
