package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.core.AppSession;
import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.Utils;

/**
 * The launcher. It opens the host layout of the business's template at its menu and finishes.
 * Until a first sync has stored the template, Layout1 opens; the layouts relaunch themselves
 * (restartLayout) into the business's template and menu when a sync finds another. A push or chat start
 * hands on frompush, pushID and chat_id. Slider returns here with EXIT, which only finishes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent start = getIntent();
        if (start.getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        String bizId = getString(R.string.biz_id);
        // The session loads the stored configuration that AppConfig answers from.
        new AppSession(bizId, this);
        String layoutNumber = AppConfig.getLayoutNumber();
        String viewType = AppConfig.getMenuViewType();

        Bundle args = new Bundle();
        args.putString("biz_id", bizId);
        args.putString("biz_num_mod", AppConfig.getBizNumMod());
        args.putString("modID", "0");
        args.putString("biz_mod_mod_name", "");
        args.putString("ms_level_no", "0");
        args.putString("md_parent", "0");
        args.putString("ms_view_type", Utils.isEmpty(viewType) ? "Menu" : viewType);
        args.putString("fromMenu", "0");
        args.putString("frompush", extra(start, "frompush"));
        args.putString("pushID", extra(start, "pushID"));
        args.putString("chat_id", extra(start, "chat_id"));

        Intent layout = new Intent();
        layout.setClassName(this, String.format("com.jaltaTix.Layout%s", Utils.isEmpty(layoutNumber) ? "1" : layoutNumber));
        layout.putExtras(args);
        startActivity(layout);
        finish();
    }

    private static String extra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value == null ? "0" : value;
    }
}
