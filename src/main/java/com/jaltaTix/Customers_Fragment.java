/*
 * Shows the business's customers, as either a plain customer list or a chat-customer list
 * depending on modId. onCreateView styles the list and, when connected, calls loadCustomers, which
 * fetches customers on a worker thread, tries to download the theme's info.svg, and posts message
 * 2. CustomersHandler saves the fetched list through the host session and calls showCustomers.
 * That method builds the adapter from AppConfig.getCustomers or getChatCustomers rather than from
 * the customers field, and it may open a chat straight away when the host holds a pending customer
 * id in chatId.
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
import android.widget.ListView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ImageLoader;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class Customers_Fragment extends extendBaseFragment {
	
	 ListView customerList;
	 
	 private final CustomersHandler handler = new CustomersHandler( this );
	 /**
	  * Raw fetch result. The worker thread writes it and CustomersHandler passes it on to
	  * session.saveCustomers.
	  */
	 ArrayList<HashMap<String, Object>> customers = new ArrayList<HashMap<String, Object>>();
	 CustomerAdapter adapter = null;
	 ImageLoader themeDownloader;
	
	 private void loadCustomers(){
		 setHeader(devTools.Utils.getValue("menu_label_227",activity));
		 // A new downloader is created on every load, and the worker thread uses it to fetch the
		 // theme file.
		 themeDownloader = new ImageLoader(activity);
		 new Thread(new Runnable(){
	    	 public void run()
	    	   {
	    	     try
	    	     { 
	    	       customers = devTools.ApiClient.getCustomers( bizId, activity);
	    	       // The theme download has its own try block, so a failure there is only printed
	    	       // and the list is still shown.
	    	       try{
	    	        String theme = AppConfig.getThemeName();
	    	        themeDownloader.downloadSvg(String.format("%s/templates/%s/info.svg",Utils.getValue("paptapUrl",activity),theme), String.format("theme/%s",theme));
		    	   }catch(Exception e){
		    		   e.printStackTrace();
		    	   }    
	    	        handler.sendEmptyMessage( 2 );
	    	     }
	    	     catch( Exception e )
	    	     {
	    	       // Only a failed customer fetch reaches this point. It becomes message 0, which
	    	       // shows a toast and leaves the screen.
	    	       errorMessage = devTools.Utils.getValue("menu_label_85",activity);
	    	       handler.sendEmptyMessage( 0 );
	    	     }
	    	   }
	    	}).start();
	 }
	
	 private void showCustomers()
	  {
		 // A modId of "16" selects the customer layout in "customers" mode. Any other value
		 // selects the chat layout in "chat" mode, and the click handler below branches the same
		 // way.
		 if(modId.equals("16")){
			 adapter = new CustomerAdapter(activity, AppConfig.getCustomers(), R.layout.customer_selector, "customers" );  
		 }else{
			 adapter = new CustomerAdapter(activity, AppConfig.getChatCustomers(), R.layout.chat_selector, "chat" );					
		 }
	    
	    customerList.setOnScrollListener(new AbsListView.OnScrollListener() {
	      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
	      public void onScrollStateChanged(AbsListView view, int scrollState) {
	        // Any state other than 0 (SCROLL_STATE_IDLE) sets the adapter's scrolling flag. When
	        // scrolling stops, the flag is cleared and the adapter is notified so its rows are
	        // redrawn.
	        if (scrollState != SCROLL_STATE_IDLE) {
	          adapter.isScrolling = true;
	          return;
	        }
	        adapter.isScrolling = false;
	        adapter.notifyDataSetChanged();
	      }
	    });
	    
	    customerList.setAdapter(adapter);
	    customerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	      {
	    	 // Positions index the AppConfig lists directly, with no offset.
	    	 if(modId.equals("16")){ 
	    	    // In customer mode the row opens ActionPopUp as a separate activity, using a
	    	    // slide-up transition.
	    	    Intent intent = new Intent(activity, ActionPopUp.class);
	    	    Bundle b = new Bundle();
	    	    b.putString("Label", AppConfig.getCustomers().get(position).get("cust_first_name").toString());
	    	    b.putString("Layout", "customers");
		    	b.putString("cust_id", AppConfig.getCustomers().get(position).get("cust_id").toString());
		    	intent.putExtras(b);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
	    	 }else{
				// In chat mode the row opens a chat fragment with module 7 at level 2, named after
				// the customer.
				Bundle b = new Bundle();
		    	b.putString("biz_id", bizId);
		    	b.putString("biz_num_mod", bizNumMod);
		    	b.putString("modID", "7");
		    	b.putString("biz_mod_mod_name", AppConfig.getChatCustomers().get(position).get("cust_first_name").toString().trim());
		        b.putString("ms_level_no", "2");
		        b.putString("md_parent", "0");
		        b.putString("ms_view_type", "Chat");		
		        b.putString("fromMenu", "1");
		        b.putString("cust_id", AppConfig.getChatCustomers().get(position).get("cust_id").toString().trim());
	    	    ((BaseActivity)getActivity()).changeFragment(b);			
	    	 }
	      }
	    });
	    
	    ((BaseActivity)getActivity()).dismissProgress();
	    // chatId holds a customer id waiting to be opened, and an empty value or "0" means
	    // there is none. The value is cleared before the fragment is shown, so the chat opens only
	    // once.
	    if(!Utils.isEmpty(((BaseActivity)getActivity()).chatId)){
	    	if(!((BaseActivity)getActivity()).chatId.equals("0")){
	    	  // quotes are doubled so the id cannot break out of the SQL literal
	    	  String userName = dbHelper.getSingleValue(String.format("select cust_first_name from tbl_Customers where cust_id='%s'",((BaseActivity)getActivity()).chatId.replace("'", "''")));
    		  Bundle b = new Bundle();
		      b.putString("biz_id", bizId);
		      b.putString("biz_num_mod", bizNumMod);
		      b.putString("modID", "7");
		      b.putString("biz_mod_mod_name", userName);
		      b.putString("ms_level_no", "2");
		      b.putString("md_parent", "0");
		      b.putString("ms_view_type", "Chat");		
		      b.putString("fromMenu", "1");
		      b.putString("cust_id", ((BaseActivity)getActivity()).chatId);
		      ((BaseActivity)getActivity()).chatId = "";
		      ((BaseActivity)getActivity()).showFragment(b, true);
	    	}	   
	      }	
	  }

	 
	 private static class CustomersHandler extends Handler
	   {
	     private final WeakReference<Customers_Fragment> fragmentRef;
	     public CustomersHandler( Customers_Fragment fragment) { this.fragmentRef = new WeakReference<Customers_Fragment>( fragment ); }

	     public void handleMessage( Message msg )
	     {
	     // The weak reference lets a message that arrives after the fragment is discarded be
	     // ignored.
	     Customers_Fragment fragment = this.fragmentRef.get();
	       if (fragment != null && fragment.getActivity() != null) {
	       if( msg.what == 0 )
	       {
	        devTools.Utils.showToast(fragment.activity, (ViewGroup)fragment.activity.findViewById( R.id.custom_toast_layout_id ), fragment.errorMessage, "error" );
	        ((BaseActivity)fragment.getActivity()).goBack(true);
	       }
	       if(msg.what == 1){
	    	   fragment.showCustomers();
	       }
	       if(msg.what==2){
	        // A failure while saving or showing is only printed. No toast appears and the screen
	        // stays open.
	        try{ 
		      ((BaseActivity)fragment.getActivity()).session.saveCustomers(fragment.customers, fragment.activity);
		      fragment.showCustomers();
	        }catch(Exception e) {
	    	 e.printStackTrace();
	       }
	      }
	    
	     super.handleMessage( msg );
	    } 
	   }
	   }
	
	 @Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
   		rootView = inflater.inflate(R.layout.frame_list, container, false); 
     	activity = (Activity) rootView.getContext();
     	this.inflater = inflater;
     	dbHelper = new ActivityHelper(activity);	 
     	customerList = (ListView) rootView.findViewById(R.id.listBtnList);
     	// The divider colour comes from the app config, and the divider is drawn one pixel high.
     	ColorDrawable drawable = new ColorDrawable(Color.parseColor(AppConfig.getDividerColor()));
     	customerList.setDivider(drawable);
     	customerList.setDividerHeight(1);
     	 
     	 // Loading happens only when connected. Otherwise the host goes back without reading
     	 // arguments.
     	 if(getConnectionState() != 0)
 	     {
 	       readArguments();
 	       loadCustomers();
 	     }
 	    else
 	     {
 	      ((BaseActivity)getActivity()).goBack(true);
 	     }  	
       
        return rootView;
    }
        
     /**
      * Same reflective WebView pause as the coupons screen. Each web view is paused on its own, so
      * a failure on one does not skip the other.
      */
     @Override
	 public void onPause(){
		 if(webView!= null){
    		try
            { 
    			Class<?> wv = Class.forName("android.webkit.WebView");
            	Method method = wv.getMethod("onPause", (Class<?>[])null);
            	method.invoke(webView,(Object[])null); 
		     }
		     catch(Exception e) {  
		    	if(e.getMessage()!=null){
		    	  Log.e("error",e.getMessage());	
		    	}
		     }
    	}
		 if(secondWebView != null){
	    		try
	            { 
	    			Class<?> wv = Class.forName("android.webkit.WebView");
	            	Method method = wv.getMethod("onPause", (Class<?>[])null);
	            	method.invoke(secondWebView,(Object[])null); 
			     }
			     catch(Exception e) {  
			    	if(e.getMessage()!=null){
			    	  Log.e("error",e.getMessage());	
			    	}
			     }
	    	}
		 super.onPause();
	 }
}
