/*
 * Shows a pull-to-refresh, load-more list of coupons for the current business, read either from
 * the network API or from local storage depending on `source`. onCreateView wires a two-option
 * selector and calls setUp, which picks the source and starts loadCoupons on a worker thread. The
 * thread leaves its result in fetchedCoupons and posts message 2 to CouponsHandler, which on the
 * UI thread either reports an error or adopts the list as coupons and calls showCoupons.
 * RefreshTask prepends records fetched relative to firstRecordId and LoadMoreTask appends records
 * fetched relative to lastRecordId, both changing the shared coupons list the adapter reads.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;

import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.Utils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class Coupons_Fragment extends extendBaseFragment {
	
	
	PullAndLoadListView couponsList;
	/**
	 * Index into coupons of the last tapped row, kept as a field so the click handler can reuse
	 * it.
	 */
	int selectedPosition;
	
	   private final CouponsHandler handler = new CouponsHandler( this );
	   ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	   /**
	    * Result of the latest full load. The worker thread writes it and CouponsHandler reads it,
	    * so it is only touched after message 2 arrives.
	    */
	   LinkedList<HashMap<String, String>> fetchedCoupons = new LinkedList<HashMap<String, String>>();
	   LinkedList<HashMap<String, String>> coupons = new LinkedList<HashMap<String, String>>();
	   /**
	    * Scratch result of a refresh or load-more fetch. It is null when the source is local, so
	    * those tasks add nothing.
	    */
	   LinkedList<HashMap<String, String>> moreCoupons = new LinkedList<HashMap<String, String>>();
	   DataLoader adapter = null;
	   Holder progressHolder = null;
	   /**
	    * 0 means the API is used and 1 means the local query is used. The value is also handed to
	    * the adapter and to the detail fragment as workingOnLocal.
	    */
	   int source = 0;
	   /**
	    * IDs of the first and last loaded rows, sent to the API as cursors. For example,
	    * firstRecordId goes in the second argument for a refresh and lastRecordId in the third for
	    * load-more.
	    */
	   String lastRecordId = "", firstRecordId = "";
	   
	
	 /**
	  * Falls back to the local source when there is no network, before the selector is drawn, so
	  * the checked option matches the data that will load.
	  */
	 private void setUp()
	  {
	    setHeader(bizModName);
	    if(!devTools.Utils.isOnline(activity))
	    {
	    	source = 1;
	    }
	    updateSelector();
	    loadCoupons();
	  }
	 
	 /**
	  * Any exception becomes message 0 with a generic label. A successful call always sends
	  * message 2, even when the result is an error marker, because CouponsHandler tells the two
	  * apart.
	  */
	 private void loadCoupons(){
		 new Thread(new Runnable(){
	    	 public void run()
	    	   {
	    	     try
	    	     { 
	    	    	 if(source==0){
	    	    	   fetchedCoupons = devTools.ApiClient.getCoupons(bizId, "", "", activity);
	    	    	 }else {
	    	    	   fetchedCoupons = queryCoupons(bizId);  
	    	    	 }
	    	        handler.sendEmptyMessage( 2 );
	    	     }
	    	     catch( Exception e )
	    	     {
	    	       errorMessage = devTools.Utils.getValue("menu_label_85",activity);
	    	       handler.sendEmptyMessage( 0 );
	    	     }
	    	   }
	    	}).start();
	 }
	
	 private void showCoupons()
	  {
	    if(coupons != null)
	    {
	     // A failed fetch is returned as a list whose first map has recordID "error". In that case
	     // the cursors are left unchanged.
	     if(!coupons.get(0).get("recordID").equals("error")){
	       firstRecordId = coupons.get(0).get("recordID");
	       lastRecordId = coupons.get(coupons.size()-1).get("recordID");
	    }
	    }
	    
	    // A new adapter is built on every full load, and it gets the current source so it knows
	    // where its rows came from.
	    adapter = new DataLoader(activity, coupons );
	    adapter.source = source;
	    couponsList.setAdapter(adapter);
	    couponsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	      {
	        // Clicked positions are shifted down by one, so a tap at position 1 reads coupons
	        // index 0.
	        selectedPosition = (position-1);
	        Bundle bundle = new Bundle();
	        bundle.putString("Label", coupons.get(selectedPosition).get("cuponHeader").trim());
	        bundle.putString("Layout", "coupon");
	        bundle.putString("ms_view_type", "Coupons_Info");
	        bundle.putInt("workingOnLocal", source);
	        // The whole row map goes into the bundle, because HashMap is Serializable.
	        bundle.putSerializable("coupon_data", coupons.get(selectedPosition));
	        ((BaseActivity)getActivity()).changeFragment(bundle);
	      }
	    });
	    
	    couponsList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	           public void onRefresh() {
	             new RefreshTask().execute();
	           }
	    });

	    couponsList.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {

	        public void onLoadMore() {
	            new LoadMoreTask().execute();
	        }
	    });

	    ((BaseActivity)getActivity()).dismissProgress();
	  }
	 
	 
	 private static class CouponsHandler extends Handler
	   {
	     private final WeakReference<Coupons_Fragment> fragmentRef;
	     public CouponsHandler( Coupons_Fragment fragment) { this.fragmentRef = new WeakReference<Coupons_Fragment>( fragment ); }

	     public void handleMessage( Message msg )
	     {
	     // The handler holds only a weak reference, so a pending message does not keep a discarded
	     // fragment alive. If the fragment is gone, the message is dropped.
	     Coupons_Fragment fragment = this.fragmentRef.get();
	       if (fragment != null && fragment.getActivity() != null) {
	       if( msg.what == 0 )
	       {
	        devTools.Utils.showToast(fragment.activity, (ViewGroup)fragment.activity.findViewById( R.id.custom_toast_layout_id ), fragment.errorMessage, "error" );
	        ((BaseActivity)fragment.getActivity()).goBack(true);
	       }
	       if(msg.what == 1){
	    	   fragment.showCoupons();
	       }
	       if(msg.what==2){
	    	   // On an error marker, a failed local read retries over the network when one is
	    	   // available and otherwise leaves the screen. The progress indicator is dismissed on
	    	   // every error path that ends the load; a retry leaves it to the retry.
	    	   if(fragment.fetchedCoupons.get(0).get("recordID").equals("error")){
	    		   fragment.errorMessage = Utils.getValue("menu_label_111",fragment.activity);
	    		   Utils.showToast(fragment.activity, (ViewGroup)fragment.rootView.findViewById( R.id.custom_toast_layout_id ), fragment.errorMessage, "error" );
	    	       if(fragment.source==1){
	    	    	 if(Utils.isOnline(fragment.activity)){
	    	    		 fragment.source = 0;
					     fragment.updateSelector();
	    	    	     fragment.loadCoupons();
			    	 }else{
					     ((BaseActivity)fragment.getActivity()).dismissProgress();
					     ((BaseActivity)fragment.getActivity()).goBack(true);
					  }
	    	       }else
			    	 ((BaseActivity)fragment.getActivity()).dismissProgress();
		    	   }else{
		    		 // Assigns the same list object, so coupons and fetchedCoupons now share one
		    		 // list until the next load.
		    		 fragment.coupons = fragment.fetchedCoupons;
			         fragment.showCoupons(); 
		    	   }
	       }
	     super.handleMessage( msg );
	    } 
	   }
	   }
	
	 private class RefreshTask extends AsyncTask<Void, Void, Void> {

	        @Override
	        protected Void doInBackground(Void... params) {
	        // Refresh only fetches when the source is the network. An exception returns early, and
	        // onPostExecute still runs, so the refresh indicator still stops.
	        if (!isCancelled()) {
	            try {
	            	if(source==0){
	             	   moreCoupons = devTools.ApiClient.getCoupons(bizId, firstRecordId, "", activity);
	             	}else{
	             	   moreCoupons = null;  
	             	} 
	            } catch(Exception e)
	            {
	            	return null;	
	            }
	        
	            // The rows join the list that the adapter reads on the UI thread, ahead of onPostExecute.
	            final LinkedList<HashMap<String, String>> page = moreCoupons;
	            activity.runOnUiThread(new Runnable() {
	            public void run() {
	            if(page != null){
	            	if(!page.get(0).get("recordID").equals("error")){	
	            		// Each row is pushed onto the front in turn, so a fetched [A, B, C] ends
	            		// up as [C, B, A, old rows…].
	            		for(int i = 0; i < page.size(); i++){
	                    	coupons.addFirst(page.get(i));
	                    }	
	            	}
	            }
	            
	            if(coupons != null)
	            {
	            	if(coupons.size()>0){
	            		// The cursor moves to the new head so the next refresh starts from it.
	            		firstRecordId = coupons.get(0).get("recordID");
	            	}	
	            }
	            }
	            });
	        }
	        
	            return null;
	        }

	        @Override
	        protected void onCancelled() {
	            // Notify the loading more operation has finished
	            couponsList.onLoadMoreComplete();
	        }

	        @Override
	        protected void onPostExecute(Void result) {
	            // The rows were added on the UI thread just before; the adapter is told here, once
	            // all rows are added.
	            adapter.notifyDataSetChanged();
	            couponsList.onRefreshComplete();
	            super.onPostExecute(result);
	        }
	    }
   
   /**
    * Mirrors RefreshTask but appends rows in fetched order and moves lastRecordId instead.
    */
   private class LoadMoreTask extends AsyncTask<Void, Void, Void> {

       @Override
       protected Void doInBackground(Void... params) {
       if (!isCancelled()) {
           try {
           	if(source==0){
            	   moreCoupons = devTools.ApiClient.getCoupons(bizId, "", lastRecordId, activity);
            	}else{
            	   moreCoupons = null;  
            	} 
           } catch(Exception e)
           {
           	return null;	
           }
       
           // The rows join the list that the adapter reads on the UI thread, ahead of onPostExecute.
           final LinkedList<HashMap<String, String>> page = moreCoupons;
           activity.runOnUiThread(new Runnable() {
           public void run() {
           if(page != null){
           	if(!page.get(0).get("recordID").equals("error")){	
               	for(int i = 0; i < page.size(); i++){
               		coupons.add(page.get(i));
               	}	
           	}
            
           }
           if(coupons != null)
           {
           	if(coupons.size()>0){
           		// For example, if ten rows are loaded, this takes the recordID at index 9 for the
           		// next load-more call.
           		lastRecordId = coupons.get(coupons.size()-1).get("recordID");
           	}	
           }
           }
           });
       }
           
           return null;
       }

       @Override
       protected void onCancelled() {
           // Notify the loading more operation has finished
       	couponsList.onLoadMoreComplete();
       }

       @Override
       protected void onPostExecute(Void result) {
           adapter.notifyDataSetChanged();
    	   couponsList.onLoadMoreComplete();
           super.onPostExecute(result);
       }
   }
   
	 /**
	  * Child 0 is the local option and child 1 is the network option, matching the click handlers
	  * in onCreateView. Calling this method syncs the checked button to `source`, so it can undo a
	  * tap that was refused.
	  */
	 private void updateSelector(){
		 SegmentedGroup fragmentSelector = (SegmentedGroup) rootView.findViewById(R.id.cupons_selector);
    		RadioButton viaCache= (RadioButton) fragmentSelector.getChildAt(0);
    		viaCache.setText(Utils.getValue("menu_label_114",activity));
    		RadioButton viaNet = (RadioButton) fragmentSelector.getChildAt(1);
    		viaNet.setText(Utils.getValue("menu_label_115",activity));
    		if(source==0){			
    			viaNet.setChecked(true);	
    		}else{
    			viaCache.setChecked(true);
    		}
	 }
	
	@Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  		rootView = inflater.inflate(R.layout.frame_cupon, container, false); 
    	activity = (Activity) rootView.getContext();
    	this.inflater = inflater;
    	dbHelper = new ActivityHelper(activity);
    	couponsList = (PullAndLoadListView) rootView.findViewById(R.id.listCoupons);
    	SegmentedGroup fragmentSelector = (SegmentedGroup) rootView.findViewById(R.id.cupons_selector);
    	// Tint and checked-text colours come from the app config as colour strings, which
    	// parseColor converts.
    	fragmentSelector.setTintColor(Color.parseColor(com.core.AppSession.AppConfig.getTintColor()), Color.parseColor(com.core.AppSession.AppConfig.getCheckedTextColor()));
    	((RadioButton)fragmentSelector.getChildAt(0)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				    	// The tap itself already checked child 0, so only the source changes here
				    	// before reloading.
				    	source = 1;
				    	loadCoupons();
				 }
		 });
		 ((RadioButton)fragmentSelector.getChildAt(1)).setOnClickListener(new View.OnClickListener() {
						
					@Override
					public void onClick(View v) {
						// The network option is refused when offline. A toast is shown and
						// updateSelector re-checks the option that matches the current source.
						if(!devTools.Utils.isOnline(activity)){
 				        	 devTools.Utils.showToast(activity, (ViewGroup)rootView.findViewById( R.id.custom_toast_layout_id ), devTools.Utils.getValue("menu_label_230",activity), "error" );
 				        	 updateSelector();
 				         }else{
 				        	 source=0;
 		                     loadCoupons();   
 				         }	
					}
		 });	
    	
    	// A connection state of 0 leaves the screen without reading arguments or loading.
    	if(getConnectionState() != 0)
	    {
	      readArguments();
	      setUp();
	    }
	    else
	    {
	      ((BaseActivity)getActivity()).goBack(true);
	    }
    	return rootView;
	}
   
   /**
    * Pauses up to two optional web views by calling WebView.onPause through reflection. A failure
    * is only logged, and only when it carries a message, so the fragment still pauses.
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
