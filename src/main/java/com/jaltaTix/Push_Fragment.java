/*
 * Lists the app's stored push messages and opens one in ActionPopUp when it is tapped.
 * onCreateView styles the overlay and divider, reads the arguments, loads the pushes from
 * AppConfig and calls setupList. setupList binds a PushAdapter and shares its scrolling flag with
 * a scroll listener, which refreshes the rows once scrolling stops. onPause pauses both inherited
 * web views before passing the pause on.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;

public class Push_Fragment extends extendBaseFragment {

	/**
	 * Each entry must hold push_header, push_html, push_message, push_in_server and push_id,
	 * because a tap calls toString on every one of them.
	 */
	LinkedList<HashMap<String, Object>> items = new LinkedList<HashMap<String, Object>>();
	PushAdapter adapter = null;
	ListView listView;

	private final Push_Fragment.PushHandler handler = new Push_Fragment.PushHandler(this);
	
	/**
	 * Holds the fragment weakly. Only message 0 is acted on, which shows errorMessage as a toast
	 * and goes back.
	 */
	private static class PushHandler extends Handler {
        private final WeakReference<Push_Fragment> fragmentRef;

        public PushHandler(Push_Fragment fragment) {
            fragmentRef = new WeakReference<Push_Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
        	Push_Fragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
	            if (msg.what == 0) {
	    	    	ViewGroup group = (ViewGroup)fragment.activity.findViewById(R.id.custom_toast_layout_id);
	    	    	Utils.showToast(fragment.activity, group, fragment.errorMessage, "error");

	        		((BaseActivity)fragment.getActivity()).goBack(true);
	            }
            super.handleMessage(msg);
        }
       }
    }
    
    private void setupList() {

    	// Both the adapter and the click listener read this same items list, so positions match
    	// between them.
    	adapter = new PushAdapter(activity, items, R.layout.personal_zone_push_layout);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				final Intent intent = new Intent(activity, ActionPopUp.class);

		    	Bundle bundle = new Bundle();
		    	
		    	// ActionPopUp receives the push fields under these keys, with Layout set to
		    	// "push".
		    	bundle.putString("Label", items.get(position).get("push_header").toString());
		    	bundle.putString("Layout", "push");

		    	bundle.putString("html", items.get(position).get("push_html").toString());
		    	bundle.putString("push_message", items.get(position).get("push_message").toString());
		    	bundle.putString("push_in_server", items.get(position).get("push_in_server").toString());
		    	bundle.putString("push_id", items.get(position).get("push_id").toString());

		    	intent.putExtras(bundle);
				
				startActivity(intent);
				// The popup slides up while the current screen stays in place.
				activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}
        });
                
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	          // Refresh the rows only once scrolling has stopped
	          if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	              // The flag is true during both touch scrolling and flinging, and the adapter can
	              // check it while rows are being drawn.
	              adapter.scrolling = true;
	          } else {
	              adapter.scrolling = false;
	              // Redraws the visible rows once the list comes to rest.
	              adapter.notifyDataSetChanged();
	          }
	        }
        });
        ((BaseActivity)getActivity()).dismissProgress();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.frame_list, container, false);
		activity = (Activity) rootView.getContext();
		this.inflater = inflater;
		
		dbHelper = new ActivityHelper(activity);
		
    	LinearLayout overlay = (LinearLayout) rootView.findViewById(R.id.overlay);
    	
    	// The overlay is tinted only in background mode "2". The alpha is parsed as a float, for
    	// example "0.5", and a value that is not numeric throws.
    	if (AppConfig.getBackgroundType().equals("2")) {
    		overlay.setBackgroundColor(Color.parseColor(AppConfig.getBackgroundColor()));
    		overlay.setAlpha(Float.parseFloat(AppConfig.getOverlayAlpha()));
    	}
		
    	listView = (ListView) rootView.findViewById(R.id.listBtnList);
    	
		ColorDrawable divid = new ColorDrawable(Color.parseColor(AppConfig.getTextColor()));
		listView.setDivider(divid);
		// With height 0 the coloured divider takes up no space between rows.
		listView.setDividerHeight(0);

		readArguments();
		setHeader(bizModName);
		
		// Loaded before setupList is called, because setupList binds this list to the adapter at
		// once.
		items = AppConfig.getPushes(9999);

		setupList();
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		// WebView.onPause is called through reflection
		try {
			if (webView != null) {
				Class
						.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null)
						.invoke(webView, (Object[]) null);
			}
		} catch (Exception e) {
			// getMessage can be null, and that case is skipped so that Log.e is never given a null
			// message.
			if (e.getMessage() != null) {
				Log.e("error", e.getMessage());
			}
		}

		// Paused in its own try block, so a failure on the first web view does not stop this one
		// from being paused.
		try {
			if (secondWebView != null) {
				Class
						.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null)
						.invoke(secondWebView, (Object[]) null);
			}
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e("error", e.getMessage());
			}
		}
		super.onPause();
	}
}
