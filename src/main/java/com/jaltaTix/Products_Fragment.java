/*
 * Loads one level of a product catalogue on a worker thread and shows it as a grid. onCreateView
 * reads the arguments and calls loadProducts. Its thread replaces items through
 * ApiClient.getProducts and then posts a message to handler. Message 1 runs showProducts;
 * message 0 shows errorMessage as a toast, dismisses the progress indicator and goes back.
 * showProducts sets up the search field and then fills the grid through ProductsAdapter or shows
 * the nothing_here text. Tapping a product moves the inherited navigation fields one level down
 * and opens the next module.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ApiClient;
import devTools.ImageLoader;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class Products_Fragment extends extendBaseFragment {

	/**
	 * Static, so it is shared by every instance. showProducts sets it just before creating the
	 * adapter, and getView needs it already set when it inflates a row.
	 */
	private static LayoutInflater inflater2 = null;

	/**
	 * Replaced as a whole by the worker thread. Each row is read by position through the keys
	 * md_head, md_row_id, md_level_no, md_next_view, md_icon and md_price.
	 */
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();

	Products_Fragment.ProductsAdapter adapter;

	/**
	 * The handler is built when the fragment is constructed. Messages the worker thread sends to
	 * it are handled on the thread that owns that handler's looper, not on the worker.
	 */
	private final Products_Fragment.ProductsHandler handler = new Products_Fragment.ProductsHandler(this);
	/**
	 * Holds the row view that getView most recently built or reused.
	 */
	View currentView;
	
	private static class ProductsHandler extends Handler {
        private final WeakReference<Products_Fragment> fragmentRef;

        public ProductsHandler(Products_Fragment fragment) {
            fragmentRef = new WeakReference<Products_Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
        	// The fragment is held only weakly, so a message that arrives after the fragment has
        	// been collected, or detached from its activity, is dropped.
        	Products_Fragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
	            // Failure path: errorMessage must already be set by the worker before it sends
	            // message 0.
	            if (msg.what == 0) {
	    	    	ViewGroup group = (ViewGroup)fragment.activity.findViewById(R.id.custom_toast_layout_id);
	    	    	Utils.showToast(fragment.activity, group, fragment.errorMessage, "error");
	            	
	            	((BaseActivity)fragment.getActivity()).dismissProgress();
	        		((BaseActivity)fragment.getActivity()).goBack(true);
	            }
	            // Success path: items already holds the new list when showProducts reads it.
	            if (msg.what == 1) {
	            	fragment.showProducts();
	            }
            super.handleMessage(msg);
        }
       }
    }
	
    private void loadProducts() {

    	setHeader(bizModName);

    	// The network call runs off the thread that owns the views, and its result goes back only
    	// through handler.
    	final Thread thread = new Thread(new Runnable(){
    		@Override
    		@SuppressLint("FloatMath")
			public void run() {
    			try {
    				// Stays empty below the top level, so only top-level requests carry a search
    				// term.
    				String searchString = "";
    				
    				// Top level items are searched by the module name
    				if (mdParent.equals("-1")) {
    					searchString = bizModName;
    				}
    				
    				// CAT_ID and SUB_CAT_ID are read through Utils.getValue and sent along with
    				// the navigation fields.
    				items = ApiClient.getProducts(bizId, modId, msLevelNo, mdParent, Utils.getValue(
                            "CAT_ID", activity), Utils.getValue("SUB_CAT_ID", activity),
                            searchString, activity);
    				handler.sendEmptyMessage(1);
    			} catch (Exception e) {
    				errorMessage = Utils.getValue("menu_label_85", activity);
    				handler.sendEmptyMessage(0);
    			}
    		}
    	});
    	thread.start();
    }

    private void showProducts() {

    	final EditText et = (EditText) rootView.findViewById(R.id.searchString);
    	et.setTextColor(Color.parseColor(AppConfig.getTextColor()));
    	et.setHint(Utils.getValue("menu_label_303", activity));
    	et.setHintTextColor(Color.parseColor(AppConfig.getTextColor()));
    	// The hint is cleared while the field has focus and put back when focus leaves.
    	et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    	    @Override
    	    public void onFocusChange(View v, boolean hasFocus) {
    	        if (hasFocus) {
    	            et.setHint("");
    	        } else {
    	            et.setHint(Utils.getValue("menu_label_303", activity));
    	        }
    	    }
    	});
    	et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the search action is consumed. Other editor actions return false and keep
				// their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Passes "-1", the same parent value loadProducts checks for its top-level
					// search.
					openProducts(et, "-1", et.getText().toString());
					handled = true;
				}
				return handled;
			}
		});

		TextView nothingHere = (TextView) rootView.findViewById(R.id.nothing_here);
		GridView lv = (GridView) rootView.findViewById(R.id.gridview);
        // Resets to the grid view first, so a previous error state does not persist.
        nothingHere.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);

		// When items is null or empty, neither branch runs: the grid stays visible with no new
		// adapter and nothing_here stays hidden.
		if (items != null && items.size() > 0) {
			// A first row whose sub_cat_id is "error" marks an error reply, and the menu_label_267
			// text is shown in place of the grid.
			if (items.get(0).containsKey("sub_cat_id") && items.get(0).get("sub_cat_id").toString().equals("error")) {
				nothingHere.setText(Utils.getValue("menu_label_267", activity));
				nothingHere.setTextColor(Color.parseColor(AppConfig.getTextColor()));
				nothingHere.setVisibility(View.VISIBLE);
				lv.setVisibility(View.GONE);
			} else {

				// getView uses both imageLoader and inflater2, so they are created before the
				// adapter is attached.
				imageLoader = new ImageLoader(activity);
				inflater2 = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    
		        adapter = new Products_Fragment.ProductsAdapter();

				lv.setAdapter(adapter);

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						bizModName = items.get(position).get("md_head").toString();
						mdParent = items.get(position).get("md_row_id").toString();
						// For example, md_level_no "2" gives msLevelNo "3". A value that is not
						// numeric throws NumberFormatException and the tap is not handled.
						msLevelNo = String.valueOf(Integer.parseInt(items.get(position).get("md_level_no").toString()) + 1);
						msViewType = items.get(position).get("md_next_view").toString();
						
						AppConfig.setSelectedItem(items.get(position));
						
						openModule(0, "9");
					}
				});
			}
		}
		((BaseActivity)getActivity()).dismissProgress();
	}

    public class ProductsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // getItem returns null, so rows are always read straight from items by position.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
        	
        	ProductViewHolder holder;
        	currentView = view;
            
            // создание ViewHolder-а
            if (currentView == null) {
            	// Inflated with no parent, then cached with a ProductViewHolder as the view's tag.
            	currentView = inflater2.inflate(R.layout.layout_mobile_shop_products, null);
                holder = new ProductViewHolder();
                holder.layout = (LinearLayout) currentView.findViewById(R.id.layout);
                holder.image = (ImageView) currentView.findViewById(R.id.productImage);
                holder.description = (TextView) currentView.findViewById(R.id.productDesc);
                holder.price = (TextView) currentView.findViewById(R.id.productPrice);
                currentView.setTag(holder);
            // пере-использование ViewHolder-а
            } else {
                holder = (ProductViewHolder) currentView.getTag();
            }

            
            // A row missing one of the keys fails on toString. The exception is logged and the
            // view is returned only partly updated.
            try {
            	String image = items.get(position).get("md_icon").toString();

            	// An empty icon falls back to images/fresh-layout/noimage.png, placed after the
            	// paptapUrl value with a slash between them.
            	if(Utils.isEmpty(image)) {
					image = String.format("%s/%s",
							Utils.getValue("paptapUrl", activity),
							"images/fresh-layout/noimage.png");
				}

				holder.image.setTag(image);
            	imageLoader.loadImage(image, activity, holder.image);
	            holder.layout.setBackgroundColor(Color.parseColor(AppConfig
                        .getCellBackgroundColor()));
	          
	            holder.description.setText(items.get(position).get("md_head").toString());
	            holder.description.setTextColor(Color.parseColor(AppConfig.getTitleColor()));

                // For example, md_price 12.5 and currency USD give "12.5 USD". A missing price
                // prints "null".
                holder.price.setText(String.format("%s %s", items.get(position).get("md_price"), AppConfig.getCurrency()));
                holder.price.setTextColor(Color.parseColor(AppConfig.getTextColor()));

            } catch (Exception e) {
               e.printStackTrace();
            }
            
            return currentView;
        }
    }
    
    /**
     * Caches the child views of one row, so a reused view skips its findViewById lookups.
     */
    public static class ProductViewHolder {
    	public LinearLayout layout;
    	public ImageView image;
    	public TextView description;
    	public TextView price;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.frame_shop_products, container, false);

		// The fragment's activity is taken from the context of the inflated root view.
		activity = (Activity) rootView.getContext();
		this.inflater = inflater;

		dbHelper = new ActivityHelper(activity);

		if (Utils.isOnline(activity)) {
			// readArguments runs first; loadProducts then reads bizModName, mdParent, msLevelNo,
			// bizId and modId.
			readArguments();

			// When the device is offline nothing is loaded: the progress indicator is dismissed
			// and the fragment goes back.
			loadProducts();
		} else {
			((BaseActivity)getActivity()).dismissProgress();
    		((BaseActivity)getActivity()).goBack(true);
		}

		return rootView;
	}
}
