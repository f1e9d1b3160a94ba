/*
 * Builds a carousel menu screen. onCreateView reads the fragment arguments and calls loadData,
 * which works on a background thread and reports back through numbered messages to MenuHandler, so
 * all view work happens on the thread that owns the handler. If getConnectionState() returns 2, no
 * items are fetched and the cover flow is built at once; otherwise module items are fetched
 * through ApiClient and saved to the session before the cover flow is built. setupCoverFlow shows
 * the logo, binds a CoverAdapter over the configured modules, loads its covers on another thread,
 * and wires the click, long-click and selection listeners.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.AppSession;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ApiClient;
import devTools.CoverFlow;
import devTools.ImageLoader;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Menu_Fragment extends extendBaseFragment {
    /**
     * Built with the default Handler constructor, so it uses the Looper of the thread that creates
     * the fragment; worker threads send messages here so that UI changes run on that thread.
     */
    private final MenuHandler handler = new MenuHandler(this);
    /**
     * Replaced as a whole by the loader thread before message 4 is sent, so the handler always
     * reads the newly fetched list.
     */
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    /**
     * Stays null until setupCoverFlow assigns it; message 1 is only sent from a thread that
     * setupCoverFlow starts after that assignment.
     */
    CoverAdapter adapter;

    // Message codes: 0 error, 1 covers loaded, 2 save admin code, 3 show cover flow, 4 items loaded
    private static class MenuHandler extends Handler{
        /**
         * A weak reference lets the fragment be collected while messages are still queued; once it
         * is gone, handleMessage drops them.
         */
        private final WeakReference<Menu_Fragment> fragmentRef;
        public MenuHandler(Menu_Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final Menu_Fragment fragment = fragmentRef.get();
            if(fragment != null && fragment.getActivity() != null){
                // errorMessage is set by the worker before it sends 0, so the toast shows the
                // current failure text before the screen closes.
                if (msg.what == 0) {
                    Utils.showToast(
                            fragment.activity,
                            (ViewGroup) fragment.activity
                                    .findViewById(R.id.custom_toast_layout_id),
                            fragment.errorMessage, "error");
                    ((BaseActivity) fragment.getActivity()).goBack(true);
                }
                if (msg.what == 1) {
                    fragment.adapter.notifyDataSetChanged();
                }
                if (msg.what == 2) {
                    fragment.saveAdminCode();
                }
                if (msg.what == 3) {
                    fragment.setupCoverFlow();
                }
                // Items are persisted before the carousel is built; if saveItems throws, the
                // exception is only printed and the carousel is still built.
                if (msg.what == 4) {
                    try {
                        ((BaseActivity) fragment.getActivity()).session.saveItems(fragment.items, fragment.activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    fragment.setupCoverFlow();
                }
                super.handleMessage(msg);
            }

        }
    }

    private void loadData() {
        // The buttons are hidden and the header shows the app title before the background load
        // starts.
        hideMenuButton();
        hideBackButton();
        setHeader(AppSession.AppConfig.getAppTitle());
        new Thread(new Runnable() {
            @SuppressLint("FloatMath")
            @Override
            public void run() {
                try {
                    // When the state is 2, message 3 builds the cover flow from
                    // AppSession.AppConfig alone; any other non-zero state fetches items first and
                    // uses message 4.
                    if (getConnectionState() == 2){
                        handler.sendEmptyMessage(3);
                    }else {
                        items = ApiClient
                                .getModuleItems(bizId, modId,
                                        msLevelNo, mdParent, Utils.getValue("CAT_ID", activity), Utils.getValue("SUB_CAT_ID", activity), activity);
                        handler.sendEmptyMessage(4);
                    }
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
        rootView = inflater.inflate(R.layout.frame_menu, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        dbHelper = new ActivityHelper(activity);

        // readArguments must run before loadData, because the fetch uses bizId, modId, msLevelNo
        // and mdParent. State 0 goes straight back without reading anything.
        if (getConnectionState() != 0) {
            // call readArguments
            readArguments();
            // call init load
            loadData();
        } else {
            ((BaseActivity) getActivity()).goBack(true);
        }
        return rootView;
    }

    private void setupCoverFlow() {
        imageLoader = new ImageLoader(activity);
        ImageView logoView = rootView.findViewById(R.id.imageMainLogo);
        try {
            // The logo URL is the paptapUrl value, then "/bizImages/", then the logo name; for
            // example, "logo.png" gives "<base>/bizImages/logo.png". It is shown at 300 by 150 and
            // stored under "bizImages/<bizId>".
            String logoName = AppSession.AppConfig.getLogoName();
            imageLoader.loadImage(Utils.getImageUrl(String.format("%s/bizImages/%s", Utils.getValue("paptapUrl", activity),
                    logoName), logoName), activity, logoView,
                    String.format("bizImages/%s", bizId), 300, 150, true);
        } catch (Exception e) {
            // A failed logo only logs; the carousel is still built below.
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
        CoverFlow flow = rootView.findViewById(R.id.coverflow);
        // The adapter is built from the configured modules, not from items.
        adapter = new CoverAdapter(activity,
                AppSession.AppConfig.getModules());
        flow.setAdapter(adapter);
        flow.setSpacing(-25);
        flow.setAnimationDuration(1000);
        // Covers load off the main thread; on success, message 1 runs notifyDataSetChanged on the
        // handler's thread. A failure is only logged, and the adapter is not refreshed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.loadCovers();
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e("error", e.getMessage());
                    }
                }
            }
        }).start();

        flow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The view tag is passed to openModule; views without a tag ignore clicks.
                if (view.getTag() != null) {
                    openModule(position, view.getTag().toString());
                }
            }
        });

        flow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Tag "1" opens the user code dialog. Any other tagged view still consumes the
                // long press by returning true, while untagged views return false.
                if (view.getTag() != null) {
                    if (view.getTag().toString().equals("1")) {
                        showUserCodeDialog();
                    }
                    return true;

                }
                return false;
            }
        });

        flow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    TextView moduleName = rootView
                            .findViewById(R.id.textModuleName);
                    moduleName.setTextColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
                    // Modules are keyed by position as a string, so position 2 reads key "2". The
                    // escaped quotes \' and \" in the name become ' and ". A missing or bad name
                    // leaves the caption empty.
                    JSONObject jObject = (JSONObject) AppSession.AppConfig.getModules().get(String.valueOf(position));
                    String menuName = "";
                    try {
                        menuName = jObject.getString("biz_mod_mod_name").trim()
                                .replaceAll("\\\\'", "'")
                                .replaceAll("\\\\\"", "\"");
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            Log.e("error", e.getMessage());
                        }
                    }
                    moduleName.setText(menuName);
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e("error", e.getMessage());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Runs last, so the progress indicator stays up until all listeners are attached; a
        // failure here is only printed.
        try {
            ((BaseActivity) getActivity()).dismissProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
