/*
 * Hosts a business screen for template 1: a tab bar plus one main fragment chosen by the
 * ms_view_type extra. onCreate reads the launch extras, sets the layout and runs syncData on a
 * worker thread. That thread also aligns the stored language and loads push data when the launch
 * came from a push. It then posts syncData's flag to Layout1MessageHandler. On the main thread the
 * handler either shows errorMessage and finishes, builds the screen through initContent, or
 * restarts with the same extras.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt151383.R;

import java.lang.ref.WeakReference;

public class Layout1 extends BaseActivity
{
  private String viewType;
  
  /**
   * Dismisses progress for every flag before acting on it. 0 shows errorMessage and finishes, 1
   * calls initContent, and 2 restarts with extras; any other value only dismisses progress.
   */
  private static class Layout1MessageHandler extends Handler {
	    // Using a WeakReference to avoid memory leaks
	    private final WeakReference<Layout1> layoutRef;

	    public Layout1MessageHandler(Layout1 layout) {
	        this.layoutRef = new WeakReference<Layout1>(layout);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	Layout1 layout = layoutRef.get(); // Get the reference of the activity
	        
	        if (layout != null) {
	        	layout.dismissProgress();
	        	
	        	if(msg.what==0)
				{
					// error message...
	        		devTools.Utils.showToast(layout, (ViewGroup)layout.findViewById(R.id.custom_toast_layout_id),layout.errorMessage,"error");
	        		layout.finish();
				}
				if(msg.what==1)
				{
					layout.initContent();
				}
				if(msg.what==2)
				{
					layout.restartLayout(layout.extras);
				}
	            super.handleMessage(msg);
	        }
	    }
  }
  
  private final Layout1MessageHandler handler = new Layout1MessageHandler(this);
  /**
   * The launch extras, kept as the main fragment's arguments and for the restart on flag 2.
   */
  Bundle extras;
  /**
   * Uses two transactions. The tab bar is committed on its own first, so it is still added if
   * building the main fragment throws.
   */
  @SuppressLint("CommitTransaction")
  private void initContent()
  {
	applyTheme();

    fragmentManager = getFragmentManager();
    fragmentTransaction = fragmentManager.beginTransaction();
    TabBarButtons1 tabBar = new TabBarButtons1();
    fragmentTransaction.add(R.id.menuLayout, tabBar);
    // commitAllowingStateLoss commits even after the activity state has been saved, at the cost of
    // the change possibly not being restored.
    fragmentTransaction.commitAllowingStateLoss();
    
    try
    {
      // The fragment class comes from the view type: "Gallery" gives com.jaltaTix.Gallery_Fragment.
      // The class needs a public no-argument constructor. If it cannot be found or built, the
      // exception is logged and only the tab bar is shown.
      Fragment fragment = (Fragment)Class.forName(String.format("com.jaltaTix.%s_Fragment", viewType)).newInstance();
      String layoutName = viewType;
      // Menu and MenuGrid share the tag "Menu" and hide the menu button; every other view type
      // shows the button.
      if ((viewType.equals("Menu")) || (viewType.equals("MenuGrid")))
      {
          layoutName = "Menu";
          ImageView imgButtonMenu = (ImageView)findViewById(R.id.imgButtonMenu);
          if (imgButtonMenu != null) {
            imgButtonMenu.setVisibility(View.GONE);
          }
      } else {
    	  	ImageView imgButtonMenu = (ImageView)findViewById(R.id.imgButtonMenu);
          if (imgButtonMenu != null) {
            imgButtonMenu.setVisibility(View.VISIBLE);
          }
      }
  	  FrameLayout imgNotificationBtn = (FrameLayout)findViewById(R.id.layoutImgChart);
        // The badge shows a fixed "1" whenever any chat notification is stored, not a count.
        if (imgNotificationBtn != null && !devTools.Utils.isEmpty(com.core.AppSession.AppConfig.getChatNotification())){
          TextView numTxt = (TextView)findViewById(R.id.num_txt);
          numTxt.setText("1");
          imgNotificationBtn.setVisibility(View.VISIBLE);
        }
      
      fragment.setArguments(extras);
      fragmentTransaction = fragmentManager.beginTransaction();
      // Only menu screens, and chat screens whose id is neither empty nor "0", are put on the back
      // stack under layoutName.
      if(viewType.equals("Menu") || viewType.equals("MenuGrid")  || (!devTools.Utils.isEmpty(chatId) && !chatId.equals("0")))
      {
    	  fragmentTransaction.addToBackStack(layoutName);
      }
        fragmentTransaction.add(R.id.mainLayout, fragment, layoutName);
        fragmentTransaction.commitAllowingStateLoss();
    }catch(Exception e)  
    {
        e.printStackTrace();
    }

    // Runs after both transactions are committed, and only when the launch came from a push.
    if(fromPush != null && fromPush.equals("1"))
    {
      showPushMessage();
    }
  }
  
  @Override
  public void onDateSet(com.fourmob.datetimepicker.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth)
  {

  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
  {
      super.onActivityResult(requestCode, resultCode, data);
      // Every result is also handed to SimpleFacebook, so the library sees results of activities
      // it started.
      com.sromku.simple.fb.SimpleFacebook mSimpleFacebook = com.sromku.simple.fb.SimpleFacebook.getInstance(this);
      mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The launching intent must carry extras, since every field below is read from them.
    extras = getIntent().getExtras();
    bizId = extras.getString("biz_id");
    viewType = extras.getString("ms_view_type");
    bizNumMod = extras.getString("biz_num_mod");
    fromMenu = extras.getString("fromMenu");
    fromPush = extras.getString("frompush");
    pushId = extras.getString("pushID");  
    chatId = extras.getString("chat_id"); 	
    currentLayout = "1";
    setContentView(R.layout.biz_template1);    
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // syncData runs off the main thread. Its return value is the flag posted at the end.
        int flag = syncData();
        String currentAppLang = devTools.Utils.getValue("lang",Layout1.this);
        // The app language is switched only when the stored lang differs from the business
        // language. That language is then saved as lastBizLang either way.
        if(!currentAppLang.equals(com.core.AppSession.AppConfig.getLanguage()))
        {
          devTools.Utils.setLanguage(com.core.AppSession.AppConfig.getLanguage(),Layout1.this);
        }
        devTools.Utils.setValue("lastBizLang", com.core.AppSession.AppConfig.getLanguage(), Layout1.this);
        
        // Push data is requested before the flag is posted, ahead of the showPushMessage call in
        // initContent.
        if(fromPush != null && fromPush.equals("1"))
        {
          loadPushData();
        }
        handler.sendEmptyMessage(flag);
      }
    }).start(); 
  }
}
