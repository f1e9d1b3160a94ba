/*
 * Loads one module's items on a worker thread and shows their icon images as a grid of square
 * thumbnails; tapping a thumbnail opens them in Slider. onCreateView checks the connection and
 * starts loadData. The worker thread stores the fetched items in menuItems, or an error text in
 * errorMessage, then posts a flag to GalleryMessageHandler. On the main thread the handler either
 * reports the error and goes back, or calls populateGrid. populateGrid turns the items into
 * imageUrls, binds GalleryAdapter to the grid and sends taps to openSlider with the tapped
 * position.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class Gallery_Fragment extends extendBaseFragment
{
  /**
   * Created along with the fragment, so it posts to the Looper of the thread that builds the
   * fragment. The worker thread in loadData only sends flags to it.
   */
  private final GalleryMessageHandler handler = new GalleryMessageHandler(this);
  ListBaseAdapter listAdapter;
  /**
   * Replaced as a whole by the worker thread in loadData. populateGrid reads it only after flag 2
   * arrives.
   */
  ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
  GalleryAdapter gridAdapter;
  /**
   * Null until populateGrid fills it, which is why GalleryAdapter is only created after this is
   * set.
   */
  String[] imageUrls;

  /**
   * Delivers worker-thread results on the main thread. A what of 0 shows errorMessage and leaves
   * the screen, 1 refreshes listAdapter, and 2 builds the grid. Messages that arrive after the
   * fragment has been collected or detached are dropped.
   */
  private static class GalleryMessageHandler extends Handler {
	    // Using a WeakReference to avoid memory leaks
	    private final WeakReference<Gallery_Fragment> fragmentRef;

	    public GalleryMessageHandler(Gallery_Fragment fragment) {
	        this.fragmentRef = new WeakReference<Gallery_Fragment>(fragment);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	        Gallery_Fragment fragment = fragmentRef.get(); // Get the reference of the fragment
	        
	        // A detached fragment is skipped as well, because every branch below needs its
	        // activity.
	        if (fragment != null && fragment.getActivity() != null) {
	        	if(msg.what==0)
				{
					// error message...
					devTools.Utils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id),fragment.errorMessage,"error");
					((BaseActivity)fragment.getActivity()).dismissProgress();
					((BaseActivity) fragment.getActivity()).goBack(true);
				}
				if(msg.what==1)
				{
					fragment.listAdapter.notifyDataSetChanged();
				}
				// populateGrid touches views, so it has to run here on the main thread. An
				// exception inside it, such as an item with no md_icon key, is printed and leaves
				// the grid unbound.
				if(msg.what==2)
				{
					try {
						fragment.populateGrid();
					}catch(Exception e2) {
						e2.printStackTrace();
					}
				}
	            super.handleMessage(msg);
	        }
	    }
  }
  
  
  /**
   * Sets the header, then fetches on a background thread. The thread ends by posting 0, with
   * errorMessage set, when the device is offline or the fetch throws; otherwise it posts 2 after
   * menuItems is replaced.
   */
  private void loadData() 
  {
      setHeader(bizModName);
      new Thread(new Runnable() 
      {
        @Override
        @SuppressLint("FloatMath")
        public void run() 
        {
          try 
          {

            if (!devTools.Utils.isOnline(activity))
            {
              // errorMessage is written before the send so that the handler reads the new text.
              errorMessage = devTools.Utils.getValue("menu_label_230", activity);
              handler.sendEmptyMessage(0);
            }
            else
            {
              // The category and subcategory ids come from stored values, not from the fragment
              // arguments.
              menuItems = devTools.ApiClient.getModuleItems(bizId, modId, msLevelNo, mdParent, devTools.Utils.getValue("CAT_ID", activity), devTools.Utils.getValue("SUB_CAT_ID", activity), activity);
              handler.sendEmptyMessage(2);
            }
          }
          catch (Exception e) 
          {
            errorMessage = devTools.Utils.getValue("menu_label_85", activity);
            handler.sendEmptyMessage(0);
          }
        }
      }
      ).start();
  }
  
  /**
   * Passes the whole imageUrls array and the tapped index, so Slider gets every image plus the one
   * to start from. Request code 1 marks the result.
   */
  private void openSlider(int selectedPosition)
    {
        Intent intent = new Intent(activity, Slider.class);
        intent.putExtra("galleryImages", imageUrls);
        intent.putExtra("galleryPosition", selectedPosition);
        startActivityForResult(intent, 1);
    }
  
  

	/**
	 * One cell per entry in imageUrls. Cells carry no item object, so getItem returns null and the
	 * id is just the position.
	 */
	public class GalleryAdapter extends BaseAdapter
	{
	    /**
	     * True while the grid is scrolling or flinging. The scroll listener in populateGrid sets
	     * it.
	     */
	    public boolean isScrolling;
	    
	    public GalleryAdapter() 
	    {
	    }
	 
	    @Override
	    public int getCount() 
	    {
	        return imageUrls.length;
	    }
	 
	    @Override
	    public Object getItem(int position) 
	    {
	        return null;
	    }
	 
	    @Override
	    public long getItemId(int position) 
	    {
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	      ImageView imageView;
	      // Cells are square: a third of the screen width once a margin of width/14.5 is taken
	      // off. For example, a width of 1080 gives padding 74, finalSpace 1006 and cellSize 335.
	      int padding = (int)(user.CurrentUser.screenWidth/14.5);
	      int finalSpace = user.CurrentUser.screenWidth - padding;
	      int cellSize = finalSpace/3;
	        if (convertView == null) 
	        {
	            imageView = (ImageView) activity.getLayoutInflater().inflate(R.layout.layout_grid_image, parent, false);
	            imageView.getLayoutParams().height = cellSize;
	            imageView.getLayoutParams().width = cellSize;
	            imageView.setScaleType(ScaleType.CENTER_CROP);
	        } 
	        else
	        {
	            // Recycled views are sized and scaled the same way as new ones, so every cell is
	            // cellSize square whichever branch runs.
	            imageView = (ImageView) convertView;
	            imageView.getLayoutParams().height = cellSize;
	            imageView.getLayoutParams().width = cellSize;
	            imageView.setScaleType(ScaleType.CENTER_CROP);
	        }
	        
	        try
	        {
	          // The tag now holds this position's URL, replacing the one left from any earlier
	          // position the view showed.
	          imageView.setTag(imageUrls[position]);
	          imageLoader.loadImage(imageUrls[position], activity, imageView, 110, 110);
	        }catch(Exception e)
	        {
	          e.printStackTrace();
	        } 
	        return imageView;
	    }
	}
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
  {
    View v = inflater.inflate(R.layout.frame_gallery, container, false);
    rootView = v; 
    // activity is taken from the inflated view's context. loadData, the adapter and the handler
    // all use it.
    activity = (Activity) v.getContext();
    this.inflater = inflater;
    dbHelper = new ActivityHelper(activity);
    // A connection state of 0 goes back without loading. Otherwise readArguments runs before
    // loadData, which passes bizId, modId, msLevelNo and mdParent to the API.
    if (getConnectionState() != 0)
    {
      readArguments();
      loadData();
    }
    else
    {
      ((BaseActivity)getActivity()).goBack(true);
    }
    
    
    return v;
  }



    
    
    /**
     * Joins the usable md_icon names into one comma list, skipping empty names and
     * no_icon_levels.png. For example, a.png, no_icon_levels.png and b.png give "a.png,b.png" and
     * a two-cell grid. A name that contains a comma would be split into two entries.
     */
    private void populateGrid()
    {
      StringBuilder sb = new StringBuilder();
      String prefix = "";

      for (HashMap<String, Object> m : menuItems)
    {
          String mdImage = m.get("md_icon").toString();
          if(!mdImage.equals("no_icon_levels.png") && !mdImage.equals("")){
            sb.append(String.format("%s%s", prefix, mdImage));
            prefix = ",";
          }
        }
      
      // With no usable icon the grid stays unbound, but progress is still dismissed below.
      if(!sb.toString().equals("")){
        imageLoader = new ImageLoader(activity);
        com.core.AppSession.AppConfig.setImages(sb.toString().split(","));
        // imageUrls is whatever AppConfig returns after the split array is stored there.
        imageUrls = com.core.AppSession.AppConfig.getImages();
        GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
        gridAdapter = new GalleryAdapter();
        gridview.setAdapter(gridAdapter);
  
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
            openSlider(position);
          }
        });
        
        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
              
            }
 
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
	            // Any state other than idle counts as scrolling.
	            gridAdapter.isScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
            }
        });
      }

      ((BaseActivity)getActivity()).dismissProgress();
      
    }

}
