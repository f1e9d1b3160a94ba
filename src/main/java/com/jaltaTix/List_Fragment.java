/*
 * Shows one level of a module's entries as a list inside the hosting BaseActivity. onCreateView
 * styles the overlay and list. When a connection is available it reads the arguments and starts
 * loadItems. loadItems either skips the download (connection state 2) or fetches items with
 * ApiClient on a background thread. FragmentHandler then acts on the main thread: 0 shows an error
 * and goes back, 1 builds the list, and 2 saves the fetched items into the session before building
 * it. setupList fills the adapter from AppConfig's module list, and a tap either starts a video
 * loader for YouTube entries or asks the activity to swap in the fragment for the next level.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import devTools.ApiClient;
import devTools.Utils;
import devTools.VideoListLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class List_Fragment extends extendBaseFragment
{
	private final FragmentHandler handler = new FragmentHandler(this);
	// The loader's handler holds it weakly, so the fragment keeps it until its video opens.
	private VideoListLoader dlData;
    /**
     * Holds the fragment weakly and ignores messages once the fragment is collected or no longer
     * attached to an activity.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<List_Fragment> fragmentRef; 

        public FragmentHandler(List_Fragment frag) {
        	fragmentRef = new WeakReference<List_Fragment>(frag);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
        	List_Fragment frag = fragmentRef.get();
        	if (frag != null && frag.getActivity() != null) {
	        	// error
	    		if (msg.what == 0)
	    		{
	    			Utils.showToast(frag.activity, (ViewGroup)frag.activity.
	    					findViewById(R.id.custom_toast_layout_id), frag.errorMessage, "error");
	    			((BaseActivity)frag.getActivity()).goBack(true);
	    		}	
	    		
	    		// setup list
	    		if (msg.what == 1)
	    		{
	    			frag.setupList();
	    		}
	    		
	    		if (msg.what == 2)
	    		{
	    			try 
	    			{
	    				((BaseActivity)frag.getActivity()).session.saveItems(frag.items, frag.activity);
	    				frag.setupList();
					} 
	    			catch (Exception e) 
	    			{
						e.printStackTrace();
					}
	    		}
	    		
	            super.handleMessage(msg);
        	}
        }
    };
    
    ListView listView;
    /**
     * Replaced by the loader thread and read on the main thread when message 2 arrives; starts as
     * an empty list.
     */
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    ListAdapter adapter = null;
    
    private void loadItems()
    {
    	// set header title
    	setHeader(bizModName);
		
    	// load data
    	Thread pt = new Thread(new Runnable()
    	{
			public void run() 
			{
				try
				{
					// Connection state 2 skips the network call and goes straight to building the
					// list from what AppConfig returns.
					if (getConnectionState() == 2)
				    { 
				    	handler.sendEmptyMessage(1);
				    }
					else
					{
						items = ApiClient.getModuleItems(bizId, modId, 
								msLevelNo, mdParent,
								Utils.getValue("CAT_ID", activity), Utils.getValue("SUB_CAT_ID", activity), activity);
						handler.sendEmptyMessage(2);
					}
				}
				catch (Exception e)
				{
					// Any exception, including one from ApiClient, becomes message 0 with the text
					// stored under menu_label_85 as the error message.
					errorMessage = Utils.getValue("menu_label_85", activity);
					handler.sendEmptyMessage(0);
				}
			}
		});
    	
    	pt.start();
    }
    
    private void setupList()
    {
    	// The adapter reads AppConfig's module list for this modId, level and parent, not the
    	// items field.
    	adapter = new ListAdapter(activity, 
    			AppConfig.getModuleList(modId, msLevelNo, mdParent), R.layout.layout_list);
    	listView.setAdapter(adapter);
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    		{
    			// The list is fetched again on each tap and indexed by position, so it must match
    			// the rows the adapter shows.
    			ArrayList<HashMap<String, Object>> moduleList = 
    					AppConfig.getModuleList(modId, msLevelNo, mdParent);
    			
    			// Rows whose trimmed cnt is "0" do nothing when tapped.
    			if (!moduleList.get(position).get("cnt").toString().trim().equals("0"))
    			{
    				try 
        			{
        				// YouTube
        				if (moduleList.get(position).get("md_next_view").toString().equals("YouTube"))
        				{
        					dlData = new VideoListLoader();
        					dlData.bizId = AppConfig.getBizId();
        					dlData.modId = moduleList.get(position).get("md_mod_id").toString();
        					// The next level is this row's md_level_no plus one, so "2" becomes
        					// "3"; a non-numeric value throws and is printed by the catch below.
        					dlData.levelNo = String.valueOf(
        							Integer.parseInt(moduleList.get(position).get("md_level_no").toString()) + 1);
        					dlData.parent = moduleList.get(position).get("md_row_id").toString();
        					dlData.loadData(activity);
        				}
        				else
        				{
        					Bundle extras = new Bundle();
        					extras.putString("biz_id", bizId);
        					extras.putString("biz_num_mod", bizNumMod);
        					extras.putString("modID", moduleList.get(position).get("md_mod_id").toString());
        					// stripslashes
        					extras.putString("biz_mod_mod_name", moduleList.get(position).get("md_head").
        							toString().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        					extras.putString("ms_level_no", String.valueOf(
        							Integer.parseInt(moduleList.get(position).get("md_level_no").toString()) + 1));
        					extras.putString("md_parent", moduleList.get(position).get("md_row_id").toString());
        					// md_next_view becomes ms_view_type, the same extra Layout4 uses to
        					// pick a <type>_Fragment class.
        					extras.putString("ms_view_type", moduleList.get(position).get("md_next_view").toString());
        					extras.putString("fromMenu", "0");
        					((BaseActivity)getActivity()).changeFragment(extras);
        				}	 
        			}
        			catch (Exception e) 
        			{
        				e.printStackTrace();
        			}    			    				
    			}
    		}
    	});
    	
    	listView.setOnScrollListener(new AbsListView.OnScrollListener() 
    	{
    		@Override
    		public void onScroll(AbsListView view, int firstVisibleItem,
    				int visibleItemCount, int totalItemCount) 
    		{

    		}

    		@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) 
    		{
    			// The adapter is flagged while scrolling and redrawn once
    			// when scrolling stops.
    			if (scrollState != SCROLL_STATE_IDLE)
    				adapter.isScrolling = true;
    			
    			if (scrollState == SCROLL_STATE_IDLE)
    			{
    				adapter.isScrolling = false;
    				adapter.notifyDataSetChanged();
    			}    				
    		}
    	});
    	
    	((BaseActivity) getActivity()).dismissProgress();
    }    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.frame_list, container, false);		
		activity = (Activity) rootView.getContext();
		this.inflater = inflater;
		
		dbHelper = new ActivityHelper(activity);
	
		LinearLayout overlay = (LinearLayout) rootView.findViewById(R.id.overlay);
    	// Background type "2" tints the overlay with the configured colour and alpha; the alpha
    	// string is parsed as a float, for example "0.6".
    	if (AppConfig.getBackgroundType().equals("2"))
        {
    		overlay.setBackgroundColor(Color.parseColor(AppConfig.getBackgroundColor()));
        	overlay.setAlpha(Float.parseFloat(AppConfig.getOverlayAlpha()));
        }
    	
    	listView = (ListView) rootView.findViewById(R.id.listBtnList);
    	ColorDrawable divider = new ColorDrawable(Color.parseColor(AppConfig.getDividerColor()));
    	listView.setDivider(divider);
    	// Dividers use the configured colour at a height of 1 pixel.
    	listView.setDividerHeight(1);
    	
		// check for connection
		if (getConnectionState() != 0)
		{
			// readArguments runs before loadItems, whose header and request use bizModName, bizId,
			// modId, msLevelNo and mdParent; with connection state 0 neither runs and the activity
			// goes back.
			readArguments();
			loadItems();
		}
		else
		{
			((BaseActivity) getActivity()).goBack(true);
		}
		
		return rootView;
	}    
	
	/**
	 * Pauses each web view that exists by calling WebView.onPause through reflection before the
	 * fragment itself pauses; a failure is logged only when the exception carries a message.
	 */
	public void onPause()
	{
		if (webView != null)
		{
			try
			{
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
			}
			catch (Exception e) 
			{
				if (e.getMessage() != null)
				{
					Log.e("error", e.getMessage());
				}
			}
		}
		
		if (secondWebView != null)
		{
			try
			{
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(secondWebView, (Object[]) null);
			}
			catch (Exception e) 
			{
				if (e.getMessage() != null)
				{
					Log.e("error", e.getMessage());
				}
			}
		}
		
		super.onPause();
	}
}
