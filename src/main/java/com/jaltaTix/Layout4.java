/*
 * Hosts a business screen whose content fragment is chosen by the ms_view_type extra, with a side
 * actions panel that opens by shrinking and shifting the main container. onCreate reads the intent
 * extras and sets the layout. It then runs syncData, the language check and, when frompush is "1",
 * loadPushData on a background thread, and posts the int from syncData to LayoutHandler. That
 * handler runs on the main thread: 0 shows an error toast and finishes, 1 runs initContent to add
 * the tab-bar and content fragments, and 2 restarts the layout with the same extras. openMenu and
 * closeMenu share actionsVisible, which btn_list_click reads to choose a direction and
 * toggleListener reads to switch the main content on or off when the animation ends.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.paptap.pt151383.R;
import com.sromku.simple.fb.SimpleFacebook;
import devTools.Utils;
import user.CurrentUser;

import java.lang.ref.WeakReference;

public class Layout4 extends BaseActivity
{
	/**
	 * Intent extras kept from onCreate; they become the content fragment's arguments and are
	 * passed to restartLayout on message 2.
	 */
	Bundle extras;
	private String viewType;

	private ImageView shadowView;
	private ScrollView actionsScroll;
	/**
	 * Horizontal shift applied to the main content when the panel opens; initContent sets it to
	 * half the screen width, so a 1080 px screen gives 540.
	 */
	private float translationOffset;
	/**
	 * Set to true at the start of openMenu and to false at the start of closeMenu, before either
	 * animation runs.
	 */
	private boolean actionsVisible = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so this no-argument Handler is
	 * bound to the main looper and handleMessage runs on the UI thread even though the message is
	 * sent from the loader thread.
	 */
	private final LayoutHandler handler = new LayoutHandler(this);
    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * destroyed activity alive; if the activity has been collected the message is ignored.
     */
    private static class LayoutHandler extends Handler {
        private final WeakReference<Layout4> layoutRef; 

        public LayoutHandler(Layout4 layout) {
        	layoutRef = new WeakReference<Layout4>(layout);
        }

        public void handleMessage(android.os.Message msg) {
        	Layout4 layout = layoutRef.get();
        	if (layout != null) {
	        	// The progress indicator is dismissed for every code before the code is checked.
	        	layout.dismissProgress();
	        	
	        	// error
				if (msg.what == 0)
	    		{
	    			Utils.showToast(layout, (ViewGroup) layout.findViewById(R.id.custom_toast_layout_id),
	    					layout.errorMessage, "error");
	        		// An error closes the activity after the toast is shown.
	        		layout.finish();
	    		}    			
	    			
				// load UI
				if (msg.what == 1)
	    		{
	    			layout.initContent();
	    		}
	    		
	    		if (msg.what == 2)
	    		{
	    			layout.restartLayout(layout.extras);
	    		}
	    		
	            super.handleMessage(msg);
        	}
        }
    };	
    
    // enables the main content again once the actions panel is closed
    private Animator.AnimatorListener toggleListener = new Animator.AnimatorListener() 
    {
        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {
        	// Fires when the shadow's animation ends, so the page is switched off only after it
        	// has finished shrinking and switched on only after it is back at full size.
        	if (actionsVisible)
			{
				setChildrenEnabled(containerMain, false);
			}
			else
			{
				setChildrenEnabled(containerMain, true);
			}
        }

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}
    };
    
    /**
     * Builds a 250 ms animation of the view's alpha from its current value to the given one;
     * callers either start it or nest it inside another set.
     */
    private AnimatorSet alphaAnimator(View v, float alpha)
    {
    	AnimatorSet animSet = new AnimatorSet();
		
    	ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(v, "alpha", new float[]{alpha});
		
		animSet.playTogether(alphaAnim);
		animSet.setDuration(250L);
		
		return animSet;
    }
    
    /**
     * Animates scaleX, scaleY and translationX together from their current values to the targets
     * over 250 ms with a decelerate curve; openMenu passes (0.8, 0.8, translationOffset) and
     * closeMenu passes (1, 1, 0).
     */
    private AnimatorSet transformAnimator(View v, float scaleX, float scaleY, float tX)
    {
    	AnimatorSet animSet = new AnimatorSet();
		
		ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(v, "scaleX", new float[]{scaleX});
		ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(v, "scaleY", new float[]{scaleY});
		
		ObjectAnimator transAnim = ObjectAnimator.ofFloat(v, "translationX", new float[]{tX});	
		
		animSet.playTogether(scaleXAnim, scaleYAnim, transAnim);
		animSet.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
		animSet.setDuration(250L);
		
		return animSet;
    }
    
    /**
     * Walks the view tree under viewGroup depth first and sets each view's enabled state; the view
     * with id imgButtonList is skipped along with all of its children, so it keeps its current
     * state while the rest of the page changes.
     */
    public static void setChildrenEnabled(final ViewGroup viewGroup, final boolean enabled) {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View view = viewGroup.getChildAt(i);
            if (view.getId() != R.id.imgButtonList) {
                view.setEnabled(enabled);
                if (view instanceof ViewGroup) { // Recursive call.
                    setChildrenEnabled((ViewGroup) view, enabled);
                }
            }
        }
    }
    
    @SuppressLint("CommitTransaction")
	private void initContent()
    {    	
		applyTheme();

		// header buttons FRAGMENT
		fragmentManager = getFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		TabBarButtons4 buttonsFrag = new TabBarButtons4();
		fragmentTransaction.add(R.id.menuLayout4, buttonsFrag);
		// commitAllowingStateLoss lets the commit go through even after the activity state has
		// been saved, at the cost of the change possibly not being restored.
		fragmentTransaction.commitAllowingStateLoss();		
			
		// content fragment
		try 
		{
			// The content fragment class comes from the view type, e.g. "List" loads
			// com.jaltaTix.List_Fragment. Any failure here is only printed, and no content fragment
			// is added.
			Class<?> clazz = Class.forName("com.jaltaTix." +
					String.format("%s_Fragment", viewType));
			Fragment fragment = (Fragment) clazz.newInstance();

			String tag = viewType;
			
			ImageView btnBack = (ImageView) findViewById(R.id.imgButtonBack);
			
			// Menu and MenuGrid share the tag "Menu" and hide the menu button; the back button is
			// hidden only when the stored fromShortcut value is "1". Every other view type shows
			// both buttons.
			if (viewType.equals("Menu") || viewType.equals("MenuGrid"))
			{
				tag = "Menu";
					
				ImageView imgBtnMenu = (ImageView) findViewById(R.id.imgButtonMenu);
					
				if (imgBtnMenu != null)
				{
					imgBtnMenu.setVisibility(View.GONE);
				}
					
				if (btnBack != null)
				{
					if (Utils.getValue("fromShortcut", this).equals("1"))
					{
						btnBack.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				ImageView imgBtnMenu = (ImageView) findViewById(R.id.imgButtonMenu);
					
				if (imgBtnMenu != null)
				{
					imgBtnMenu.setVisibility(View.VISIBLE);
				}
					
				if (btnBack != null)
				{
					btnBack.setVisibility(View.VISIBLE);
				}
			}
				
			FrameLayout imgLay = (FrameLayout) findViewById(R.id.layoutImgChart);
			if (imgLay != null)
			{
				// A non-empty chat notification shows the badge with the fixed text "1"; otherwise
				// the badge keeps whatever visibility the layout gives it.
				if (!Utils.isEmpty(AppConfig.getChatNotification()))
				{
					TextView numTxt = (TextView) findViewById(R.id.num_txt);
					numTxt.setText("1");
					imgLay.setVisibility(View.VISIBLE);
				}
			}
			
			// The content fragment receives the activity's full intent extras as its arguments.
			fragment.setArguments(extras);
			
			fragmentTransaction = fragmentManager.beginTransaction();
			// Only Menu/MenuGrid views, or a non-empty chatId other than "0", go on the back
			// stack. A "List" view with chatId null is added without one.
			if (!viewType.equals("Menu") && !viewType.equals("MenuGrid") 
					&& ( Utils.isEmpty(chatId) || chatId.equals("0")) )
			{}
			else
			{
				fragmentTransaction.addToBackStack(tag);
			}
			fragmentTransaction.add(R.id.mainLayout, fragment, tag);
			fragmentTransaction.commitAllowingStateLoss();
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}	
		
		translationOffset = CurrentUser.screenWidth * 0.5f;
		
		// Push handling runs only when frompush is exactly "1", the same condition used for
		// loadPushData on the loader thread.
		if (fromPush != null)
		{
			if (fromPush.equals("1"))
			{
				showPushMessage();
			}
		}			
    }	
	
    public void openMenu()
    {
    	// The panel and shadow views are looked up again on every call rather than cached once.
    	actionsScroll = (ScrollView) findViewById(R.id.actionsVerticalScroll);
    	shadowView = (ImageView) findViewById(R.id.shadow);
    	shadowView.setVisibility(View.VISIBLE);
    	// The panel starts fully transparent and fades to 1 while the page shrinks to 80% and
    	// moves right by translationOffset; the shadow moves the same distance but scales to 0.95
    	// by 0.9.
    	actionsScroll.setAlpha(0f);
    	
    	actionsVisible = true;
    	
    	AnimatorSet set = transformAnimator(containerMain, 0.8f, 0.8f, translationOffset);
    	AnimatorSet setShadow = transformAnimator(shadowView, 0.8f + 0.15f, 0.8f + 0.1f, translationOffset);
    	
    	AnimatorSet setScroll = alphaAnimator(actionsScroll, 1f);
    	
    	// The listener is attached to the shadow set alone, so the enable or disable step runs
    	// once per toggle.
    	setShadow.addListener(toggleListener);
    	
    	// Nesting the shadow and panel sets in the page's set makes the single start call run all
    	// three animations.
    	set.playTogether(setShadow);
    	set.playTogether(setScroll);
    	set.start();
    }
    
	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int month,
			int day) 
	{
		
	}
	
    public void closeMenu()
    {
    	actionsScroll = (ScrollView) findViewById(R.id.actionsVerticalScroll);
    	shadowView = (ImageView) findViewById(R.id.shadow);
    	// The shadow is hidden at once, before the page animates back to full size at x offset 0
    	// and the panel fades to 0.
    	shadowView.setVisibility(View.GONE);
    	
    	actionsVisible = false;

    	AnimatorSet set = transformAnimator(containerMain, 1f, 1f, 0f);
    	AnimatorSet setShadow = transformAnimator(shadowView, 1f, 1f, 0f);
    	
    	AnimatorSet setScroll = alphaAnimator(actionsScroll, 0f);
    	
    	setShadow.addListener(toggleListener);
    	
    	set.playTogether(setShadow);
    	set.playTogether(setScroll);
    	set.start();
    }
    
    public void btn_list_click(View v) 
    {
    	if (actionsVisible)
    	{
    		closeMenu();
    	}
    	else
    	{
    		openMenu();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Results are also forwarded to SimpleFacebook so the Facebook wrapper can finish any flow
    	// it started from this activity.
    	SimpleFacebook.getInstance(this).onActivityResult(requestCode, resultCode, data);    	
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// getExtras is used without a null check, so this activity must be started with extras.
		extras = getIntent().getExtras();
		
		bizId = extras.getString("biz_id");
		viewType = extras.getString("ms_view_type");
		bizNumMod = extras.getString("biz_num_mod");
		fromMenu = extras.getString("fromMenu");
		
		fromPush = extras.getString("frompush");		
		pushId = extras.getString("pushID");
		
		// chatId comes from the "chat_id" extra.
		chatId = extras.getString("chat_id");
		
		currentLayout = "4";
		
		setContentView(R.layout.biz_template4);
		
		// syncData and the language settings work run off the UI thread; views are only touched
		// after the result code reaches handler.
		Thread pt = new Thread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {		    	
		    	// sync loading
		    	int what = syncData();
		    	
		    	// The locale is switched only when the stored lang value differs from the
		    	// configured language; lastBizLang is written in either case.
		    	if (!Utils.getValue("lang", Layout4.this).equals(AppConfig.getLanguage()))
            	{
            		Utils.setLanguage(AppConfig.getLanguage(), Layout4.this);
            	}
            	
            	Utils.setValue("lastBizLang", AppConfig.getLanguage(), Layout4.this);
            		
            	if (fromPush != null)
				{
					if (fromPush.equals("1"))
					{
						loadPushData();
					}
				}
		    	
		        // send message to update UI		    	
		        handler.sendEmptyMessage(what);
		    }
		});
		pt.start();		
	}
}
