/*
 * Shows the app's home screen as a grid of modules under the app name. onCreateView inflates the
 * layout and, when a connection is available, reads the arguments and runs setupView. setupView
 * hides the menu and back buttons, sets the header and calls setupGrid. setupGrid loads the
 * modules from AppConfig, binds them to a GridAdapter, sends taps to openModule and sends long
 * presses on module id "1" to the user code dialog. MenuGridHandler maps message codes to UI work
 * on the main thread: 0 shows an error toast and goes back, 1 refreshes the adapter, 2 calls
 * saveAdminCode, and 3 rebuilds the grid.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;
import devTools.ActivityHelper;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MenuGrid_Fragment extends extendBaseFragment
{
	private final MenuGridHandler handler = new MenuGridHandler(this);
	/**
	 * Holds the fragment weakly; messages that arrive after it is collected or detached from its
	 * activity are ignored.
	 */
	private static class MenuGridHandler extends Handler {
        private final WeakReference<MenuGrid_Fragment> fragmentRef; 

        public MenuGridHandler(MenuGrid_Fragment frag) {
        	fragmentRef = new WeakReference<MenuGrid_Fragment>(frag);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
        	MenuGrid_Fragment frag = fragmentRef.get();
        	if (frag != null && frag.getActivity() != null) {
	        	// error
	    		if (msg.what == 0)
	    		{
	    			Utils.showToast(frag.activity, (ViewGroup)frag.activity.
	    					findViewById(R.id.custom_toast_layout_id), frag.errorMessage, "error");
	    			((BaseActivity)frag.getActivity()).goBack(true);
	    		}			
	    		
	    		if (msg.what == 1)
				{
	    			// Code 1 expects setupGrid to have already created the adapter.
	    			frag.adapter.notifyDataSetChanged();
				}	
	    		
	    		if (msg.what == 2)
				{
	    			frag.saveAdminCode();
				}
	
	    		if (msg.what == 3)
	    		{
	    			frag.setupGrid();
	    		}
	
	            super.handleMessage(msg);
        	}
        }
    };   
	
	// List 
    ArrayList<HashMap<String, String>> items;
    GridAdapter adapter;

    private void setupView()
    {
    	hideMenuButton();
    	hideBackButton();	
    	
    	setHeader(AppConfig.getHeaderTitle());
    	
    	setupGrid();
    }
    
    private void setupGrid()
    {
    	TextView head = (TextView) rootView.findViewById(R.id.textAppName);
    	head.setTextColor(Color.parseColor(AppConfig.getTextColor()));
    	head.setText(AppConfig.getAppName());
    	
    	// gridview
		GridView gridView = (GridView) rootView.findViewById(R.id.gridList);
		
		// load items
		items = AppConfig.getModules(true);
		
		// set adapter
		adapter = new GridAdapter(activity, items);
		gridView.setAdapter(adapter);
		
		// switch modules
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The position indexes the same items list the adapter was built from, so the
				// tapped cell and its module id match.
				openModule(position, items.get(position).get("biz_mod_mod_id"));
			}
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				if (items.get(position).get("biz_mod_mod_id").equals("1"))
				{
					showUserCodeDialog();
				}
				
				// Returning true consumes every long press, whether or not the dialog opened, so
				// no click is delivered after it.
				return true;
			}
		});
      
		((BaseActivity) getActivity()).dismissProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.frame_menugrid, container, false);
		
		activity = (Activity) rootView.getContext();
		this.inflater = inflater;
		
		dbHelper = new ActivityHelper(activity);

		// check for connection
		if (getConnectionState() != 0)
		{
			// With connection state 0 the fragment asks the activity to go back and the grid is
			// never built.
			readArguments();
			setupView();
		}
		else
		{
			((BaseActivity) getActivity()).goBack(true);
		}
		
		return rootView;
	}
}
