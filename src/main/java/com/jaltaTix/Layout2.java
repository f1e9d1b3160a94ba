/*
 * Hosts a business screen for template 2: a tab bar in a side panel plus one main fragment chosen
 * by the ms_view_type extra. onCreate reads the launch extras, sets the layout and runs syncData
 * on a worker thread. That thread also aligns the stored language and loads push data for push
 * launches, then posts syncData's flag to Layout2MessageHandler. On flag 1, initContent adds the
 * tab bar and the main fragment and sets the menu, back and chat-badge buttons. The side panel
 * slides in through btn_list_click and slides out through closeMenu.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt151383.R;

import java.lang.ref.WeakReference;

public class Layout2 extends BaseActivity
{
  private String viewType;
  
  /**
   * 0 shows errorMessage and finishes, 1 builds the screen through initContent, and 2 restarts
   * with the same extras. Progress is dismissed for every flag.
   */
  private static class Layout2MessageHandler extends Handler {
	    // Using a WeakReference to avoid memory leaks
	    private final WeakReference<Layout2> layoutRef;

	    public Layout2MessageHandler(Layout2 layout) {
	        this.layoutRef = new WeakReference<Layout2>(layout);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	Layout2 layout = layoutRef.get(); // Get the reference of the activity
	        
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
  
  private final Layout2MessageHandler handler = new Layout2MessageHandler(this);
  /**
   * The launch extras, kept as the main fragment's arguments and for the restart on flag 2.
   */
  Bundle extras;
  /**
   * The tab bar is committed in its own transaction first, so it is still added if resolving the
   * main fragment throws.
   */
  @SuppressLint("CommitTransaction")
	private void initContent()
  {
	applyTheme();

    fragmentManager = getFragmentManager();
    fragmentTransaction = fragmentManager.beginTransaction();
    
    TabBarButtons2 tabBar = new TabBarButtons2();
    fragmentTransaction.add(R.id.menuLayout2, tabBar);

    // commitAllowingStateLoss commits even after the state has been saved, so this change may not
    // be restored.
    fragmentTransaction.commitAllowingStateLoss();    
    try
    {
      // "Gallery" resolves to com.jaltaTix.Gallery_Fragment. An unknown or null view type is logged,
      // and no main fragment is added.
      Fragment fragment = (Fragment)Class.forName(String.format("com.jaltaTix.%s_Fragment", viewType)).newInstance();
      
      // Looked up once because both branches below set the back button.
      ImageView imgButtonBack = (ImageView)findViewById(R.id.imgButtonBack);
      
      String layoutName = viewType;
      // Menu and MenuGrid share the tag "Menu" and hide the menu button. They also hide the back
      // button, but only when the stored fromShortcut value is "1".
      if ((viewType.equals("Menu")) || (viewType.equals("MenuGrid")))
      {
          layoutName = "Menu";
          ImageView imgButtonMenu = (ImageView)findViewById(R.id.imgButtonMenu);
          if (imgButtonMenu != null) {
            imgButtonMenu.setVisibility(View.GONE);
          }
          if (imgButtonBack != null) {
              if(devTools.Utils.getValue("fromShortcut",Layout2.this).equals("1")){
            	  imgButtonBack.setVisibility(View.GONE);
              }
          }
      } else {
          ImageView imgButtonMenu = (ImageView)findViewById(R.id.imgButtonMenu);
          if (imgButtonMenu != null) {
            imgButtonMenu.setVisibility(View.VISIBLE);
          }
          // Non-menu screens always show both the menu and back buttons, undoing any earlier
          // hiding.
          if (imgButtonBack != null) {
            imgButtonBack.setVisibility(View.VISIBLE);
          }
      }
  	FrameLayout imgNotificationBtn = (FrameLayout)findViewById(R.id.layoutImgChart);
      // The badge shows a fixed "1" whenever any chat notification is stored.
      if (imgNotificationBtn != null && !devTools.Utils.isEmpty(com.core.AppSession.AppConfig.getChatNotification())){
        TextView numTxt = (TextView)findViewById(R.id.num_txt);
        numTxt.setText("1");
        imgNotificationBtn.setVisibility(View.VISIBLE);
      }
        
      fragment.setArguments(extras);
      fragmentTransaction = fragmentManager.beginTransaction();
      
      // Only menu screens, and chat screens whose id is neither empty nor "0", go on the back
      // stack under layoutName.
      if(viewType.equals("Menu") || viewType.equals("MenuGrid") || (!devTools.Utils.isEmpty(chatId) && !chatId.equals("0")))
      {
    	  fragmentTransaction.addToBackStack(layoutName);
      }
      fragmentTransaction.add(R.id.mainLayout, fragment, layoutName);
      fragmentTransaction.commitAllowingStateLoss();
    }catch(Exception e)
    {
        e.printStackTrace();
    }
    
    // Shown only for push launches, after both transactions are committed.
    if(fromPush != null && fromPush.equals("1"))
    {
      showPushMessage();
    }
  }
  
  
  /**
   * Does nothing if the panel is missing or already hidden. Otherwise it plays the slide-out
   * animation.
   */
  public void closeMenu()
  {
    FrameLayout menuLayout = (FrameLayout) findViewById(R.id.menuLayout2);
    if(menuLayout!=null)
    {
      if(menuLayout.getVisibility()==View.VISIBLE){

        Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slide.setAnimationListener(new Animation.AnimationListener(){

          @Override
          public void onAnimationEnd(Animation animation) {
            // The panel is hidden only when the animation ends, so it stays visible while it
            // slides out.
            menuLayout.setVisibility(View.GONE);    
          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }

          @Override
          public void onAnimationStart(Animation animation) {

          }

        });
        menuLayout.startAnimation(slide);
      }
    }
  }
  
  @Override
  public void onDateSet(com.fourmob.datetimepicker.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth)
  {

  }

  /**
   * Assumes biz_template2 contains menuLayout2. The panel is made visible before the slide-in
   * starts, so the animation has something to draw.
   */
  public void btn_list_click(View v){
    FrameLayout menuLayout = (FrameLayout) findViewById(R.id.menuLayout2);
    menuLayout.setVisibility(View.VISIBLE);
    Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
    menuLayout.startAnimation(slide);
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
    // Records template 2 in the shared field.
    currentLayout = "2";
    setContentView(R.layout.biz_template2); 
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // syncData runs off the main thread. Its return value becomes the message flag.
        int flag = syncData();
        String currentAppLang = devTools.Utils.getValue("lang",Layout2.this);
        // The language is switched only when the stored lang differs from the business language.
        // lastBizLang is saved either way.
        if(!currentAppLang.equals(com.core.AppSession.AppConfig.getLanguage()))
        {
          devTools.Utils.setLanguage(com.core.AppSession.AppConfig.getLanguage(),Layout2.this);
        }
        devTools.Utils.setValue("lastBizLang", com.core.AppSession.AppConfig.getLanguage(), Layout2.this);
        
        // Push data is requested before the flag is posted, so it comes ahead of initContent's
        // showPushMessage.
        if(fromPush != null && fromPush.equals("1"))
        {
          loadPushData();
        }
        handler.sendEmptyMessage(flag);
      }
    }).start();    
  }
}
