/*
 * Builds a menu of actions into rootView from AppConfig's action map, in one of four styles: tab
 * bar, side menu, side menu with separators, or list. A tapped item is dispatched by reflection to
 * a public no-argument method named by its "fuselector" value. Subclasses must set rootView,
 * inflater and activity before calling a builder. Each click first copies the item's label, info
 * and four option strings into fields, which action methods such as mapme, shareme and joinclub
 * then read. tapme adds or removes the app on worker threads, which post code 0, 2 or 3 to
 * MessageHandler with the static lastError text; the handler then dismisses dialogs, shows a toast
 * and relabels the clicked item.
 */
package com.jaltaTix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil;
import com.paptap.pt151383.R;

import com.core.AppSession;
import com.core.AppSession.AppConfig;
import com.market.MarketHelper;

import devTools.ApiClient;
import devTools.ImageLoader;
import devTools.ShareHelper;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class extendTabBarFragment extends Fragment {
	/**
	 * rootView, inflater and activity are public and not assigned in this class; a subclass must
	 * set them before any builder or action runs, because every builder dereferences all three.
	 */
	public View rootView;
	public ImageLoader imageLoader;
	public LayoutInflater inflater;
	public Activity activity;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment; the
	 * worker threads in tapme post their results to it so the UI work happens on that thread.
	 */
	private final MessageHandler handler = new MessageHandler(this);
	private ProgressDialog progressDialog;
	/**
	 * Copied from the tapped entry's fu_bool1 to fu_bool4 and fu_info inside the click listener,
	 * before runAction, so an action method sees the values of the item that started it; shareme
	 * reads menuInfo.
	 */
	private String option1, option2, option3, option4, menuInfo;
	/**
	 * The tapped entry's fu_label; mapme and joinclub pass it on as the Label or module name.
	 */
	private String menuLabel;

	/**
	 * Holds the remove-confirmation dialog from tapme; MessageHandler dismisses it on every
	 * message, whatever the code.
	 */
	private AlertDialog alertDialog;
	/**
	 * Shared by the layout listeners of all four builders: the overflow test runs on the first
	 * global layout only, and the listeners stay registered afterwards but do nothing.
	 */
	private boolean firstLayout = true;

	
	/**
	 * Replaced on each online tapme call and used by the worker threads that call refresh and
	 * clear.
	 */
	private AppSession dataSync;
	/**
	 * The item view tapped last; MessageHandler relabels its actionText for codes 2 and 3.
	 */
	private View clickedView;
	/**
	 * fu_label of the item with fu_id "3" from the most recent build; MessageHandler puts it back
	 * on the item after a removal. It stays empty if no such item was built.
	 */
	private String uninstallLabel = "";
	
	
	// build menu items on the tabbar 
	public void buildHorizontalActions() {
		// A fresh ImageLoader per build, tied to the current activity.
		imageLoader = new ImageLoader(activity);
		final String theme = AppConfig.getThemeName();
		LinearLayout tabBarBackground = (LinearLayout) rootView.findViewById(R.id.menuLayout);

		// Type "1" paints the configured background colour; "2" and "3" both load
		// tabbar_background.png from the current theme's templates folder under the configured
		// base URL; any other value keeps the layout's own background.
		switch (AppConfig.getTabBarBackgroundType()) {
		case "1":
			tabBarBackground.setBackgroundColor(Color.parseColor(AppConfig.getBackgroundColor()));
			break;
		case "2":
			imageLoader.loadBackground(String.format("%s/templates/%s/tabbar_background.png", Utils.getValue("paptapUrl", activity), theme), activity,
					tabBarBackground, String.format("theme/%s", theme), 320, 50);
			break;
		case "3":
			imageLoader.loadBackground(String.format("%s/templates/%s/tabbar_background.png", Utils.getValue("paptapUrl", activity), theme), activity,
					tabBarBackground, String.format("theme/%s", theme), 320, 50);
			break;
		default:
			break;
		}
		
		// The map keys are expected to be the strings "0" to size-1. The loop looks each one up
		// with String.valueOf(i), so items appear in key order.
		final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.actionsContainer);
		final HashMap actions = AppConfig.getActions();

		for (int i = 0; i < actions.size(); i++) {
			// Inflated with no parent, so the layout_ attributes on the XML root are not applied;
			// addView gives the item the container's default params.
			View v = inflater.inflate(R.layout.action_layout1, null);
			

			ImageView imgIcon = (ImageView) v.findViewById(R.id.actionImage);
			TextView label = (TextView) v.findViewById(R.id.actionText);

			// Color.parseColor expects a string such as "#RRGGBB". The same text colour tints each
			// icon below.
			label.setTextColor(Color.parseColor(AppConfig.getTextColor()));

			JSONObject jsonObject = (JSONObject) (actions.get(String.valueOf(i)));
			try {

				// The fu_id "3" entry is skipped whenever the stored user_id preference is
				// anything but "0". For example, user_id 0 shows it and user_id 42 hides it.
				// Entries with any other fu_id pass this check.
				if (!(jsonObject.getString("fu_id").equals("3") && !Utils.getPreference("user_id", 0, activity).toString().equals("0"))) {

					// Label choice: fu_id "8" with customers enabled shows menu_label_227; fu_id
					// "3" when the added state is "1" shows menu_label_43 and uses uninstall.svg
					// as its icon; every other entry shows its own fu_label.
					String icon = jsonObject.getString("fu_icon").trim();

					//uninstall
					if (jsonObject.getString("fu_id").equals("8") && AppConfig.isCustomersEnabled()) {
						label.setText(Utils.getValue("menu_label_227", activity));
					} else if (jsonObject.getString("fu_id").equals("3") && AppConfig.getAddedState().equals("1")) {
						label.setText(Utils.getValue("menu_label_43", activity));
						icon = "uninstall.svg";
					} else {
						label.setText(jsonObject.getString("fu_label").trim());
					}
					
					// The icon URL is base URL/templates/<theme>/<icon>. It is tinted with the
					// text colour at 27 by 27, which is smaller than the 32 by 32 the other
					// builders use.
					imageLoader.loadSvg(String.format("%s/templates/%s/%s", Utils.getValue("paptapUrl", activity), theme, icon), icon, imgIcon,
							String.format("theme/%s", theme), AppConfig.getTextColor(), 27, 27);

					// Saved even when the item currently shows menu_label_43, so the original text
					// can be put back once a removal succeeds.
					if (jsonObject.getString("fu_id").equals("3")) {
						uninstallLabel = jsonObject.getString("fu_label").trim();
					}
					
					// The tag holds the loop index as an Integer; the click handler turns it back
					// into the map key with String.valueOf, so tag 2 reads entry "2".
					v.setTag(i);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Stored before the action runs so that a later MessageHandler message
							// can find this view.
							clickedView = v;
							try {
								// All seven fields are read with getString, so an entry missing
								// any of them throws before runAction; the catch then only prints
								// the trace.
								String selector = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fuselector").trim();
								menuLabel = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_label").trim();
								menuInfo = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_info").trim();
								option1 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool1").trim();
								option2 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool2").trim();
								option3 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool3").trim();
								option4 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool4").trim();
								// If runAction throws (no such method, or an exception inside the
								// action), control lands in the catch below and the menu-closing
								// calls are skipped.
								runAction(selector);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					// Only entries that pass the fu_id "3" check are added; a JSONException skips
					// just that entry, and later ones are still built.
					layout.addView(v);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		
		final HorizontalScrollView view = (HorizontalScrollView) rootView.findViewById(R.id.actionsHorizontalScroll);
		/* shake icons to show theere are more menu items */
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Example: a scroll view 300 px wide with 10 px padding on each side and a 320 px
				// row gives 300 < 340, so the row shakes. A 250 px row gives 300 < 270, which is
				// false, so nothing moves.
				if (firstLayout) {
					LinearLayout action = (LinearLayout) rootView.findViewById(R.id.actionsContainer);

					int contentWidth = action.getWidth();

					boolean overflows = view.getWidth() < (contentWidth + view.getPaddingLeft() + view.getPaddingRight());

					if (overflows) {
						action.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
					}

					firstLayout = false;
				}

			}
		});

	}

	
	// build menu items on the side menu
	public void buildVerticalActions() {
		// Follows the same steps as the tab bar builder, but uses action_layout2, the side menu
		// background settings, a close button and a vertical overflow test.
		imageLoader = new ImageLoader(activity);
		final String theme = AppConfig.getThemeName();
		LinearLayout sideMenuBackground = (LinearLayout) rootView.findViewById(R.id.menuLayout);

		switch (AppConfig.getSideMenuBackgroundType()) {
		case "1":
			sideMenuBackground.setBackgroundColor(Color.parseColor(AppConfig.getBackgroundColor()));
			break;
		case "2":
			imageLoader.loadBackground(String.format("%s/templates/%s/sidemenu_background.png", Utils.getValue("paptapUrl", activity), theme), activity,
					sideMenuBackground, String.format("theme/%s", theme), 320, 50);
			break;
		case "3":
			imageLoader.loadBackground(String.format("%s/templates/%s/sidemenu_background.png", Utils.getValue("paptapUrl", activity), theme), activity,
					sideMenuBackground, String.format("theme/%s", theme), 320, 50);
			break;
		default:
			break;
		}
		
		final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.actionsContainer);
		ImageView close = (ImageView) rootView.findViewById(R.id.closeImage);
		// The close icon comes from the same theme templates folder and uses the text colour.
		imageLoader.loadSvg(String.format("%s/templates/%s/close.svg", Utils.getValue("paptapUrl", activity), theme), 
				"close.svg", close, String.format("theme/%s", theme), AppConfig.getTextColor(), 27, 27);
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a Layout2 host can close the menu here. With any other activity the
				// ClassCastException is caught and printed, and the button does nothing.
				try {
					((Layout2) getActivity()).closeMenu();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		final HashMap actions = AppConfig.getActions();

		// Same key order, user_id rule and label rules as the tab bar loop.
		for (int i = 0; i < actions.size(); i++) {
			View v = inflater.inflate(R.layout.action_layout2, null);
			

			ImageView imgIcon = (ImageView) v.findViewById(R.id.actionImage);
			TextView label = (TextView) v.findViewById(R.id.actionText);

			label.setTextColor(Color.parseColor(AppConfig.getTextColor()));

			JSONObject jsonObject = (JSONObject) (actions.get(String.valueOf(i)));
			try {

				if (!(jsonObject.getString("fu_id").equals("3") && !Utils.getPreference("user_id", 0, activity).toString().equals("0"))) {

					String icon = jsonObject.getString("fu_icon").trim();						

					//uninstall
					if (jsonObject.getString("fu_id").equals("8") && AppConfig.isCustomersEnabled()) {
						label.setText(Utils.getValue("menu_label_227", activity));
					} else if (jsonObject.getString("fu_id").equals("3") && AppConfig.getAddedState().equals("1")) {
						label.setText(Utils.getValue("menu_label_43", activity));
						icon = "uninstall.svg";
					} else {
						label.setText(jsonObject.getString("fu_label").trim());
					}
					
					// Side menu icons are requested at 32 by 32.
					imageLoader.loadSvg(String.format("%s/templates/%s/%s", Utils.getValue("paptapUrl", activity), theme, icon), icon, imgIcon,
							String.format("theme/%s", theme), AppConfig.getTextColor(), 32, 32);

					if (jsonObject.getString("fu_id").equals("3")) {
						uninstallLabel = jsonObject.getString("fu_label").trim();
					}
					
					// The index tag maps the click back to its action entry, as in the tab bar
					// builder.
					v.setTag(i);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							clickedView = v;
							try {
								String selector = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fuselector").trim();
								menuLabel = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_label").trim();
								menuInfo = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_info").trim();
								option1 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool1").trim();
								option2 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool2").trim();
								option3 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool3").trim();
								option4 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool4").trim();
								runAction(selector);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					// The separated and list builders also add items into actionsContainer.
					layout.addView(v);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		
		final ScrollView view = (ScrollView) rootView.findViewById(R.id.actionsVerticalScroll);
		/* shake icons to show theere are more menu items */
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (firstLayout) {
					LinearLayout action = (LinearLayout) rootView.findViewById(R.id.actionsContainer);

					int contentHeight = action.getHeight();

					// Vertical version of the test: the view's height is compared with the content
					// height plus top and bottom padding, and it runs only while firstLayout is
					// still true.
					boolean overflows = view.getHeight() < (contentHeight + view.getPaddingTop() + view.getPaddingBottom());

					if (overflows) {
						action.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
					}

					firstLayout = false;
				}

			}
		});
		
	}

	
	// build the menu items on the side menu - with separator lines
	public void buildSeparatedActions() {
		
		// Same flow as the side menu builder, but using action_layout3 and a separator line under
		// each item.
		imageLoader = new ImageLoader(activity);
		String theme = AppConfig.getThemeName();
		LinearLayout sideMenuBackground = (LinearLayout) rootView.findViewById(R.id.menuLayout);

		switch (AppConfig.getSideMenuBackgroundType()) {
		case "1":
			sideMenuBackground.setBackgroundColor(Color.parseColor(AppConfig.getBackgroundColor()));
			break;
		case "2":
			imageLoader.loadBackground(String.format("%s/templates/%s/sidemenu_background.png", Utils.getValue("paptapUrl", activity), theme), activity,
					sideMenuBackground, String.format("theme/%s", theme), 320, 50);
			break;
		case "3":
			imageLoader.loadBackground(String.format("%s/templates/%s/sidemenu_background.png", Utils.getValue("paptapUrl", activity), theme), activity,
					sideMenuBackground, String.format("theme/%s", theme), 320, 50);
			break;
		default:
			break;
		}
		
		final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.actionsContainer);
		HashMap actions = AppConfig.getActions();

		for (int i = 0; i < actions.size(); i++) {
			View v = inflater.inflate(R.layout.action_layout3, null);
			

			ImageView imgIcon = (ImageView) v.findViewById(R.id.actionImage);
			TextView label = (TextView) v.findViewById(R.id.actionText);
			label.setTextColor(Color.parseColor(AppConfig.getTextColor()));

			// Each separator is painted in the text colour at 30% opacity, so it follows the theme
			// without a colour setting of its own.
			LinearLayout line = (LinearLayout) v.findViewById(R.id.lineSeperator);
			line.setBackgroundColor(Color.parseColor(AppConfig.getTextColor()));
			line.setAlpha(0.3f);

			JSONObject jsonObject = (JSONObject) (actions.get(String.valueOf(i)));
			try {

				// Same rule as the other builders: the fu_id "3" entry appears only while user_id
				// is "0".
				if (!(jsonObject.getString("fu_id").equals("3") && !Utils.getPreference("user_id", 0, activity).toString().equals("0"))) {

					String icon = jsonObject.getString("fu_icon").trim();

					//uninstall
					if (jsonObject.getString("fu_id").equals("8") && AppConfig.isCustomersEnabled()) {
						label.setText(Utils.getValue("menu_label_227", activity));
					} else if (jsonObject.getString("fu_id").equals("3") && AppConfig.getAddedState().equals("1")) {
						label.setText(Utils.getValue("menu_label_43", activity));
						icon = "uninstall.svg";
					} else {
						label.setText(jsonObject.getString("fu_label").trim());
					}					
					
					imageLoader.loadSvg(String.format("%s/templates/%s/%s", Utils.getValue("paptapUrl", activity), theme, icon), icon, imgIcon,
								String.format("theme/%s", theme), AppConfig.getTextColor(), 32, 32);
					
					
					if (jsonObject.getString("fu_id").equals("3")) {
						uninstallLabel = jsonObject.getString("fu_label").trim();
					}
					
					// The tag is read back as the map key on click.
					v.setTag(i);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							clickedView = v;
							try {
								String selector = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fuselector").trim();
								menuLabel = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_label").trim();
								menuInfo = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_info").trim();
								option1 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool1").trim();
								option2 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool2").trim();
								option3 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool3").trim();
								option4 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool4").trim();
								runAction(selector);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					layout.addView(v);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		
		final ScrollView view = (ScrollView) rootView.findViewById(R.id.actionsVerticalScroll);
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (firstLayout) {
					LinearLayout action = (LinearLayout) rootView.findViewById(R.id.actionsContainer);

					int contentHeight = action.getHeight();

					// Same overflow rule as the side menu builder, applied to
					// actionsVerticalScroll.
					boolean overflows = view.getHeight() < (contentHeight + view.getPaddingTop() + view.getPaddingBottom());

					if (overflows) {
						action.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
					}

					firstLayout = false;
				}

			}
		});		
		
	}

	// build menu items as a list
	public void buildListActions() {
		// Unlike the other three builders, this one sets no background, so the container keeps
		// whatever its layout defines.
		imageLoader = new ImageLoader(activity);
		String theme = AppConfig.getThemeName();
				
		final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.actionsContainer);
		final HashMap actions = AppConfig.getActions();

		for (int i = 0; i < actions.size(); i++) {
			View v = inflater.inflate(R.layout.action_layout4, null);
			

			ImageView imgIcon = (ImageView) v.findViewById(R.id.actionImage);
			TextView label = (TextView) v.findViewById(R.id.actionText);
			label.setTextColor(Color.parseColor(AppConfig.getTextColor()));

			JSONObject jsonObject = (JSONObject) (actions.get(String.valueOf(i)));
			try {

				// Same visibility and label rules as the other builders, with 32 by 32 icons.
				if (!(jsonObject.getString("fu_id").equals("3") && !Utils.getPreference("user_id", 0, activity).toString().equals("0"))) {

					String icon = jsonObject.getString("fu_icon").trim();

					//uninstall
					if (jsonObject.getString("fu_id").equals("8") && AppConfig.isCustomersEnabled()) {
						label.setText(Utils.getValue("menu_label_227", activity));
					} else if (jsonObject.getString("fu_id").equals("3") && AppConfig.getAddedState().equals("1")) {
						label.setText(Utils.getValue("menu_label_43", activity));
						icon = "uninstall.svg";
					} else {
						label.setText(jsonObject.getString("fu_label").trim());
					}
					
					imageLoader.loadSvg(String.format("%s/templates/%s/%s", Utils.getValue("paptapUrl", activity), theme, icon), icon, imgIcon,
							String.format("theme/%s", theme), AppConfig.getTextColor(), 32, 32);				
					
					if (jsonObject.getString("fu_id").equals("3")) {
						uninstallLabel = jsonObject.getString("fu_label").trim();
					}
					
					v.setTag(i);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							clickedView = v;
							try {
								String selector = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fuselector").trim();
								menuLabel = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_label").trim();
								menuInfo = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_info").trim();
								option1 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool1").trim();
								option2 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool2").trim();
								option3 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool3").trim();
								option4 = ((JSONObject) actions.get(String.valueOf(v.getTag()))).getString("fu_bool4").trim();

								runAction(selector);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					layout.addView(v);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		// Uses the same one-time vertical overflow check as the side menu builders.
		final ScrollView view = (ScrollView) rootView.findViewById(R.id.actionsVerticalScroll);
		/* shake icons to show theere are more menu items */
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (firstLayout) {
					LinearLayout action = (LinearLayout) rootView.findViewById(R.id.actionsContainer);

					int contentHeight = action.getHeight();

					boolean overflows = view.getHeight() < (contentHeight + view.getPaddingTop() + view.getPaddingBottom());

					if (overflows) {
						action.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
					}

					firstLayout = false;
				}

			}
		});		
		
	}


	
	// execute menu items method based on menu selection
	public void runAction(String method) throws Exception {
	   // getMethod finds only public methods that take no parameters, including inherited ones and
	   // those a subclass adds; for example, selector "callme" runs callme(). An unknown name
	   // throws NoSuchMethodException, and an exception inside the action arrives wrapped in
	   // InvocationTargetException; both propagate to the click listener.
	   Method m = this.getClass().getMethod(method);             
	   m.invoke(this);
	   
	   // The host activity is tried as each of three menu host types in turn. Each failed cast
	   // throws a ClassCastException that is caught and printed, so the menu closes on whichever
	   // of these types the activity is.
	   try {
		   ((Layout2)getActivity()).closeMenu();
	   } catch (Exception e) {
		   e.printStackTrace();
	   }
	   
	   try {
		   ((Layout3)getActivity()).closeMenu();
	   } catch (Exception e) {
		   e.printStackTrace();
	   }
	   
	   try {
		   ((Layout4)getActivity()).closeMenu();
	   } catch (Exception e) {
		   e.printStackTrace();
	   }
	}
	

	public void callme() {
		// An empty phone number shows a toast joining the business name and menu_label_50.
		// Otherwise a tel: URI such as "tel:5551234" is handed to whichever app handles
		// ACTION_VIEW.
		String phone = AppConfig.getPhone();
		if (Utils.isEmpty(phone)) {
			Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
					String.format("%s %s", AppConfig.getBizName(), Utils.getValue("menu_label_50", activity)), "error");
		} else {
			try {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse(String.format("tel:%s", phone)));
				startActivity(sendIntent);
			} catch (android.content.ActivityNotFoundException ex) {
				// Thrown when no installed app handles the tel: URI.
				Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), Utils.getValue("menu_label_39", activity), "error");
			}
		}
	}


	public void textme() {
		// Mirrors callme, but uses an sms: URI and the labels 51 and 29.
		String smsNumber = AppConfig.getSmsNumber();
		if (Utils.isEmpty(smsNumber)) {
			Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
					String.format("%s %s", AppConfig.getBizName(), Utils.getValue("menu_label_51", activity)), "error");
		} else {
			try {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse(String.format("sms:%s", smsNumber)));
				startActivity(sendIntent);
			} catch (android.content.ActivityNotFoundException ex) {
				Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), Utils.getValue("menu_label_29", activity), "error");
			}
		}

	}
	
	public void mapme() {
		// Checks run in order: address present, then network, then a map provider. Both provider
		// paths open the same ActionPopUp with Layout "map" and the tapped item's label.
		if (Utils.isEmpty(AppConfig.getAddress())) {
			Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
					String.format("%s %s", AppConfig.getBizName(), Utils.getValue("menu_label_53", activity)), "error");
		} else {
			if(!Utils.isOnline(activity)){
				Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), 
						Utils.getValue("menu_label_15", activity), "error");
			}else{
				// On these devices availability comes from Utils.isAmazonMapsAvailable; when it
				// fails, the log line records AmazonMapsRuntimeUtil's result.
				if (Utils.isAmazonDevice()) {
					if (Utils.isAmazonMapsAvailable(activity)) {
						Intent intent = new Intent(activity, ActionPopUp.class);
						Bundle b = new Bundle();
						b.putString("Address", AppConfig.getAddress()); 
						b.putString("Label", menuLabel);
						b.putString("Layout", "map");
						intent.putExtras(b); 
						startActivity(intent);
						activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
						
					} else {
						Log.e("amazon maps","no maps ConnectionResult = "+AmazonMapsRuntimeUtil.isAmazonMapsRuntimeAvailable(activity));
						Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), 
								"There is no map service available on this device.", "error");
					}
					
				}else{
					// Elsewhere the only test is whether the com.google.android.gms package is
					// installed: getApplicationInfo throws NameNotFoundException when it is
					// missing. Its version is not checked.
					boolean app_installed = false;
				    try
				    {
				       
				    	activity.getPackageManager().getApplicationInfo("com.google.android.gms", 0 );
				        app_installed = true;
				    }
				    catch (PackageManager.NameNotFoundException e )
				    {
				        app_installed = false;
				    }
				    
				   if (app_installed) {
                
					   Intent intent = new Intent(activity, ActionPopUp.class);
					   Bundle b = new Bundle();
					   b.putString("Address", AppConfig.getAddress()); 
					   b.putString("Label", menuLabel);
					   b.putString("Layout", "map");
					   intent.putExtras(b); 
					   startActivity(intent);
					   activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
					   
				   } else {
                   	   Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), 
					   "This module won't run without Google Play Services installed", "error");
				   }
				   
				}
		 }
		}
	}

	
	public void mailme() {
		String mail = AppConfig.getEmail();
		// An empty address gives the menu_label_52 toast, and an offline device gives
		// menu_label_15, before any intent is built.
		if (Utils.isEmpty(mail)) {
			Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
					String.format("%s %s", AppConfig.getBizName(), Utils.getValue("menu_label_52", activity)), "error");
		} else {
			if(!Utils.isOnline(activity)){
				Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), 
						Utils.getValue("menu_label_15", activity), "error");
			}else{
				try {
					// ACTION_SEND carries the address as a one-element EXTRA_EMAIL array, with a
					// fixed subject and an empty body.
					Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
					mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, "App Contact Us");
					mailIntent.setType("plain/text");
					mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				
					startActivity(mailIntent);
				} catch (ActivityNotFoundException e) {
					Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
							Utils.getValue("menu_label_30", activity), "error");
				}
			}
		}
	}	
	
	
	public void shareme() {
		// The store link depends on the device type; both forms carry this app's package name.
		String appURL = String.format("https://play.google.com/store/apps/details?id=%s", activity.getPackageName());
		if (Utils.isAmazonDevice()) {
			appURL = String.format("http://www.amazon.com/gp/mas/dl/android?p=%s", activity.getPackageName());
		}
		
		String shareSubject = String.format("Wanted to share %s with you.", AppConfig.getBizName());
		// The text starts with menuInfo, the fu_info of the last tapped item, followed by a link
		// built from the base URL and the business id.
		String shareText = String.format("%s\n\nDownload it from: %s/qr/?SESS=GF87687-%s-98767698HG", 
				menuInfo, Utils.getValue("paptapUrl", activity), AppConfig.getBizId());
		String shortShareText = shareText;
		// A text longer than 140 characters is cut to its first 139; for example, 200 characters
		// become 139. Texts of 140 or fewer characters pass unchanged.
		if (!shareText.equals("") && shareText.length() > 140) {
			shortShareText = shareText.substring(0, 139);
		}

		
		Utils.share(activity, shareSubject, shareText, shortShareText, appURL);
	}
	
	public void rateme() {
		// the additional if is for the Kindle devices
		String appId = activity.getPackageName();
		String appURI = String.format("market://details?id=%s", appId);
		if (Utils.isAmazonDevice()) {
			appURI = String.format("amzn://apps/android?p=%s", appId);
		}
		
		// The user_id preference is parsed as a number. Any nonzero id opens the store URI
		// directly; zero shows MarketHelper's rate dialog with the business id and title. A
		// non-numeric value throws NumberFormatException out of this method.
		if (Integer.parseInt(Utils.getPreference("user_id", 0, activity).toString()) != 0) {
			try {
					Intent rate = new Intent(Intent.ACTION_VIEW);
					rate.setData(Uri.parse(appURI));
					activity.startActivity(rate);
			} catch (Exception e) {
				if (e.getMessage() != null) {
					Log.e("Error", e.getMessage());
				}
			} catch (OutOfMemoryError e) {
				System.gc();
			} 
		} else {
			String bizId = AppConfig.getBizId();
			String bizName = AppConfig.getBizTitle();
			MarketHelper market = new MarketHelper(activity);
			market.showRateDialog(bizId, bizName, null);
		}
	}
	
	
	
	public void joinclub() {
		// With customers enabled, the customers module is requested from BaseActivity only when no
		// fragment tagged "Customers" exists yet, so a second tap while it is shown does nothing.
		// With customers disabled, a popup with Layout "customers" opens instead.
		if (AppConfig.isCustomersEnabled()) {
			FragmentManager fragmentManager = getFragmentManager();
			Fragment customers = fragmentManager.findFragmentByTag("Customers");
			if (customers == null) {
				// The bundle describes the module: modID "16", level "1", parent "0", and fromMenu
				// "1", with the tapped item's label as its name.
				Bundle b = new Bundle();
				b.putString("biz_id", AppConfig.getBizId());
				b.putString("biz_num_mod", AppConfig.getBizNumMod());
				b.putString("modID", "16");
				b.putString("biz_mod_mod_name", menuLabel);
				b.putString("ms_level_no", "1");
				b.putString("md_parent", "0");
				b.putString("ms_view_type", "Customers");
				b.putString("fromMenu", "1");
				
				((BaseActivity) getActivity()).changeFragment(b);
			}
		} else {
			Intent intent = new Intent(activity, ActionPopUp.class);
			Bundle b = new Bundle();
			b.putString("Label", menuLabel);
			b.putString("Layout", "customers");
			intent.putExtras(b); 
			startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);			
		}
	}
	
	
	
	public void tapme() {
		
		// An offline device gets only the menu_label_15 toast. Otherwise a new AppSession is
		// created for the business id, and the added state picks the path: "0" adds the app,
		// anything else asks before removing it.
		if(!Utils.isOnline(activity)){
			Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), 
					Utils.getValue("menu_label_15", activity), "error");
		}else{
			dataSync = new AppSession(AppConfig.getBizId(), activity);
			
			// On the add path, the host's syncing flag is set here; the worker clears it on both
			// its success and its failure paths.
			if (AppConfig.getAddedState().equals("0")) {
				((BaseActivity) getActivity()).syncing = true; 
				
				// When tapme runs on the UI thread, as it does from a menu click, runOnUiThread
				// executes this runnable at once, so progressDialog exists before the worker
				// starts. The dialog cannot be cancelled and shows 0 to 100 progress.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog = new ProgressDialog(activity);
						progressDialog.setCancelable(false);
						progressDialog.setMessage(Utils.getValue("menu_label_54", activity));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setProgress(0);
						progressDialog.setMax(100);
						progressDialog.show();
					}
				});
				
				// The calling thread pauses for one second before the worker thread is started.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
			    Thread thread = new Thread(new Runnable(){
			    	@Override
			    	 public void run(){
			    		try {
		    				// With a dialog, the refresh reports progress through it and the
		    				// dialog is closed when done; without one, refreshData runs with no
		    				// progress display.
		    				if (progressDialog != null) { 
		    					dataSync.refreshDataWithProgress(activity, true, progressDialog); 
		    					if (progressDialog != null && progressDialog.isShowing()) {
		    						progressDialog.dismiss();
		    					}
		    				} else {
		    					dataSync.refreshData(activity, true);
		    				}
		    				
		    				// A result of "ok" posts code 2. Any other string becomes the error
		    				// text and posts code 0.
		    				String syncResult = ApiClient.addApp(AppConfig.getBizId(), activity);
		    				
		    				((BaseActivity) getActivity()).syncing = false;
		    				
		    				if (syncResult.equals("ok")) {
			    				handler.sendEmptyMessage(2);
		    				} else {
			    				lastError = syncResult;
			    				handler.sendEmptyMessage(0);
		    				}
		    			} catch(Exception e) { 
		    				((BaseActivity) getActivity()).syncing = false;
		    				// Any exception from the refresh or from addApp is reported as the
		    				// generic menu_label_85 text.
		    				lastError = Utils.getValue("menu_label_85", activity);
		    				handler.sendEmptyMessage(0);
		    			}
			    	 }
			    });
			    thread.start();			
			} else {
				// Remove path: a confirmation dialog using the custom_alert view, with
				// menu_label_43 on the positive button and menu_label_41 on the negative one.
				LayoutInflater li = activity.getLayoutInflater();
				View customAlert = li.inflate(R.layout.custom_alert, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
		        .setPositiveButton(Utils.getValue("menu_label_43", activity), null)
		        .setNegativeButton(Utils.getValue("menu_label_41", activity), null);
				
				alertDialog = builder.create();
				// The custom view is set with zero spacing on all four sides.
				alertDialog.setView(customAlert, 0, 0, 0, 0);
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				alertDialog.show();
				// Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM after show lets the dialog
				// window take focus and keyboard input; the soft-input state then asks for the
				// keyboard to be visible.
				alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				
				TextView tv = (TextView) customAlert.findViewById(R.id.text);
				tv.setText(Utils.getValue("menu_label_42", activity));
				// getButton returns null until the dialog is shown, so the listeners are attached
				// after show(). A listener set directly on the button replaces the default one, so
				// the dialog stays open until MessageHandler dismisses it.
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Local data is cleared first, so it is already gone by the
									// time removeApp reports its result.
									dataSync.clearData(activity);
									String removeResult = "";
									// If a JSONException is thrown, removeResult stays empty, so the
									// result counts as a failure, shown with that exception's message.
									try {
										removeResult = ApiClient.removeApp(AppConfig.getBizId(), activity);
									} catch (JSONException e) {
										lastError = e.getMessage();
									}
		    						// "ok" posts code 3. A non-empty failure string becomes the
		    						// error text; an empty result keeps the JSONException message
		    						// set above.
		    						if (removeResult.equals("ok")) {
		    							handler.sendEmptyMessage(3);
		    						} else {
		    							if (!removeResult.isEmpty())
		    								lastError = removeResult;
		    							handler.sendEmptyMessage(0);
		    						}
								} catch(Exception e) {
									// Any other exception, from clearData or removeApp, is
									// reported with the generic menu_label_85 text.
									lastError = Utils.getValue("menu_label_85", activity);
									handler.sendEmptyMessage(0);
								}
							}
						});
	
						thread.start();
					}
				});

				// The negative button only closes the dialog; no data is cleared and no request is
				// sent.
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				

			}
		}
		
	}

	/**
	 * A single static slot shared by every instance: a worker thread writes it just before posting
	 * code 0, and MessageHandler reads it when that message is handled.
	 */
	private static String lastError;
	
	/**
	 * A static class holding a WeakReference, so queued messages do not keep the fragment alive.
	 * If the fragment has been collected, the message is dropped with no effect.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<extendTabBarFragment> fragmentRef; 

		public MessageHandler(extendTabBarFragment fragment) {
			fragmentRef = new WeakReference<extendTabBarFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			extendTabBarFragment fragment = fragmentRef.get();
			if (fragment != null) {
				// Every message first dismisses whichever dialogs exist, and only then acts on its
				// code.
				if (fragment.progressDialog != null) { fragment.progressDialog.dismiss(); }
				if (fragment.alertDialog != null) {	fragment.alertDialog.dismiss(); }
				
				if (msg.what == 0) {
					// Code 0: an error toast showing lastError.
					Utils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), lastError, "error");				
				}
				
				if (msg.what == 2) {
					// Code 2: the app record is saved through ShareHelper, a success toast is
					// shown, and the clicked item is relabelled menu_label_43, the same label the
					// builders use once the added state is "1".
					ShareHelper helper = new ShareHelper(fragment.activity);
					helper.saveApp(AppConfig.getBizName(), AppConfig.getBizId());					
					
					Utils.showCustomToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), 
							Utils.getValue("menu_label_44", fragment.activity), "ok", Toast.LENGTH_SHORT, true);		
					
					TextView v = (TextView) fragment.clickedView.findViewById(R.id.actionText);
					v.setText(Utils.getValue("menu_label_43", fragment.activity));
				}
				
				if (msg.what == 3) {
					// Code 3: the clicked item gets its saved uninstallLabel back, the ShareHelper
					// record is deleted, and a menu_label_45 toast confirms the removal.
					TextView v = (TextView) fragment.clickedView.findViewById(R.id.actionText);
					v.setText(fragment.uninstallLabel);
					
					ShareHelper helper = new ShareHelper(fragment.activity);
					helper.deleteApp(AppConfig.getBizName(), AppConfig.getBizId());

					
					Utils.showCustomToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), 
							Utils.getValue("menu_label_45", fragment.activity), "ok", Toast.LENGTH_SHORT, true);
				}
				
				// Reached only while the fragment still exists; when the weak reference is
				// cleared, nothing at all is done.
				super.handleMessage(msg);
			}
		}
	}

	
}
