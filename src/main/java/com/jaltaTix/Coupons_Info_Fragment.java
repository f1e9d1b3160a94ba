/*
 * Shows one coupon's details and lets the user claim it if it is free or buy it if it has a price.
 * onCreateView reads the coupon map and a mode flag from the fragment arguments, then populateView
 * fills every view, works out the time left until the end date, and looks up a stored redeem code
 * in the local tbl_coupons table. Network calls run on background threads and report back through
 * CouponInfoHandler as message codes 0 to 3. Those handlers run on the thread that created the
 * fragment, where they update views, insert or delete the local coupon row, and close the screen.
 * A paid coupon opens a purchase popup instead, and the popup's result codes 2 and 4 close the
 * screen.
 */
package com.jaltaTix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ApiClient;
import devTools.ImageLoader;
import devTools.RoundedImageView;
import devTools.Utils;

import com.core.AppSession;
import com.core.BizDetails;
import user.CurrentUser;
import cart.order.model.ItemMap;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;

public class Coupons_Info_Fragment extends extendBaseFragment {
	/**
	 * Coupon fields keyed by name, such as cuponHeader, enddate, price, recordID and redeem_code.
	 * populateView calls trim or equals on most keys, so those values must be present. redeem_code
	 * may be absent.
	 */
	HashMap<String, String> couponData;
	/**
	 * Created when the fragment is constructed, so its messages are handled on that thread's
	 * looper. It holds the fragment only weakly, so a late message does not keep a destroyed
	 * fragment alive.
	 */
	private final CouponInfoHandler uiHandler = new CouponInfoHandler(this);
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	LinkedList<HashMap<String, String>> pendingItems = new LinkedList<HashMap<String, String>>();
	DataLoader dataLoader = null;
	/**
	 * Read from the "workingOnLocal" argument. When it is 1 and a stored redeem code exists, the
	 * claimed count is hidden.
	 */
	int workingOnLocal = 0;
	/**
	 * Numeric string that is passed through Long.valueOf before display. An empty value means the
	 * coupon has no redeem date yet.
	 */
	String redeemDate;
	/**
	 * Code shown to the user and sent with the cart request. populateView and the purchase click
	 * set it, and handler code 1 writes it into the inserted row.
	 */
	String redeemCode;

	// Escapes single quotes for use inside an SQL string literal
	private static String escapeSql(String value) {
		// Doubles each single quote, so it's becomes it''s. Null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	// Renders a value as an SQL string literal, or NULL when absent
	private static String sqlValue(String value) {
		// Unlike escapeSql, adds the quotes itself: 12.5 becomes '12.5' and null becomes the bare
		// word NULL. The INSERT below therefore leaves the price, vat and item_id placeholders
		// unquoted.
		return value == null ? "NULL" : "'" + escapeSql(value) + "'";
	}

	/**
	 * Must run after onCreateView has set rootView, activity, dbHelper and couponData, because it
	 * queries the database and reads the coupon map straight away.
	 */
	public void populateView() {
		LinearLayout mainLayout ; 
		TextView 
		cuponType,
		cuponClaimed,
		cuponHeader, 
		shortDescription,
		timeLeft,
		timeLabel,
		hours, 
		hoursLabel,
		disclaimer,
		disclaimerLabel,
		full_description,
		full_descriptionLabel,
		terms,
		termsLabel,	
		cuponCodeNumber,
		cuponCodeLabel;
		String endDate;
		String labelString;
		ImageView cuponCut;
		ImageLoader imgLoader = new ImageLoader(activity);
		mainLayout = (LinearLayout) rootView.findViewById(R.id.overlay);

		// The overlay is tinted and made translucent only when the configured background type is
		// "2". The alpha string is parsed as a float, and View alpha ranges from 0 to 1.
		if (AppSession.AppConfig.getBackgroundType().equals("2")) {
			mainLayout.setBackgroundColor(Color
					.parseColor(AppSession.AppConfig.getBackgroundColor()));
			mainLayout.setAlpha(Float.parseFloat(AppSession.AppConfig
					.getOverlayAlpha()));
		}
		/**
		 * update cupons details data
		 **/

		// Type Text
		cuponType = (TextView) rootView.findViewById(R.id.cuponType);
		cuponClaimed = (TextView) rootView.findViewById(R.id.cuponClaimed);
		// Header Text
		cuponHeader = (TextView) rootView.findViewById(R.id.cuponHeader);
		// Short Description
		shortDescription = (TextView) rootView
				.findViewById(R.id.cuponShortDescription);
		// Cupon  Image
		ImageView cuponImage = (ImageView) rootView.findViewById(R.id.cuponImage);
		// Time left
		timeLeft = (TextView) rootView.findViewById(R.id.timeLeft);
		// Time Label
		timeLabel = (TextView) rootView.findViewById(R.id.timeLabel);
		// Hours
		hours = (TextView) rootView.findViewById(R.id.hours);
		// Hours Label
		hoursLabel = (TextView) rootView.findViewById(R.id.hoursLabel);
		// Disclaimer
		disclaimer = (TextView) rootView.findViewById(R.id.disclaimer);
		//DisclaimerLabel
		disclaimerLabel = (TextView) rootView.findViewById(R.id.disclaimerLabel);
		// Full Description
		full_description = (TextView) rootView
				.findViewById(R.id.full_description);
		//full_descriptionLabel  
		full_descriptionLabel  = (TextView) rootView.findViewById(R.id.full_descriptionLabel  );
		// Terms
		terms = (TextView) rootView
				.findViewById(R.id.terms);
		// Terms label
		termsLabel = (TextView) rootView.findViewById(R.id.termsLabel);
		// Cupon Codes
		cuponCodeNumber = (TextView) rootView
				.findViewById(R.id.cuponCodeNumber);
		// Cupon Codes
		cuponCodeLabel = (TextView) rootView.findViewById(R.id.cuponCodeLabel);
		cuponCut = (ImageView) rootView.findViewById(R.id.cuponCut);
		View seperetLine = (View) rootView.findViewById(R.id.seperetLine);

		// purchase Button
		TextView purchase = (TextView) rootView.findViewById(R.id.btn_ok);

		// Type
		cuponType.setText(String.format("%s", couponData.get("cuponType").trim()));
		cuponType.setTextColor(Color.parseColor(AppSession.AppConfig
				.getPrimaryColor()));
		// Claimed
		cuponClaimed.setText(String.format("%s  %s ",
				couponData.get("cuponClaimed").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""),Utils.getValue("menu_label_116", activity)
				));
		cuponClaimed.setTextColor(Color.parseColor(AppSession.AppConfig
				.getTextColor()));
		// Header

		cuponHeader.setText(String.format("%s",
				couponData.get("cuponHeader").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
				));
		cuponHeader.setTextColor(Color.parseColor(AppSession.AppConfig
				.getPrimaryColor()));

		// Short_Description
		shortDescription.setText(String.format("%s",
				couponData.get("shortDescription").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
				));
		shortDescription.setTextColor(Color.parseColor(AppSession.AppConfig
				.getTextColor()));

		// The screen header reuses the unescaped coupon header text.
		setHeader(String.format("%s",
				couponData.get("cuponHeader").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
				));
		timeLabel.setText(Utils.getValue("menu_label_117", activity));
		hoursLabel.setText(Utils.getValue("menu_label_118", activity));
		disclaimerLabel.setText(Utils.getValue("menu_label_119", activity));
		full_descriptionLabel.setText(Utils.getValue("menu_label_120", activity));
		termsLabel .setText(Utils.getValue("menu_label_121", activity));
		
		// The end date must be in yyyy-MM-dd form for the parse below.
		endDate = couponData.get("enddate").trim();
		// When the coupon has no redeem_code, "-1" is looked up instead so the query still runs.
		// Later checks treat only a result of exactly "1" as claimed.
		String CuponCodeExist = dbHelper.getSingleValue(String.format(
				"select count(redeem_code) from  tbl_coupons where redeem_code = '%s'",
				escapeSql(couponData.get("redeem_code") != null ? couponData.get("redeem_code") : "-1")));
		Calendar mcurrentTime = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();
		/** 
		 * Parse the end date
		 * **/
		
		Date date = mcurrentTime.getTime();
		SimpleDateFormat format;
		format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		
		try {
		    date = format.parse(endDate);
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		
		// A parsed date falls at midnight at the start of the end day in the default time zone.
		endCalendar.setTime(date);
		labelString = Utils.getValue("menu_label_122", activity);
		// set label color 
		timeLeft.setTextColor(Color
				.parseColor(AppSession.AppConfig.getTextColor()));
		
		// Whole seconds between now and the end date. The value is negative once the end date has
		// passed.
		long diffSecs = (endCalendar.getTimeInMillis()-mcurrentTime.getTimeInMillis())/1000;
	
		    // diffSecs/60 is already integer division, so the result is truncated before rounding:
		    // 119 seconds gives 1 minute.
		    long diffMins = Math.round(diffSecs/60);
		    // Only a positive remaining time replaces the default label. Zero or negative keeps
		    // it.
		    if(diffMins > 0){
		    	timeLeft.setTextColor(Color
						.parseColor(AppSession.AppConfig.getTextColor()));
		    	
		    	String dat;
				// A date format type of "1" shows the end date month first. Any other value shows
				// it day first.
				if (CurrentUser.dateFormatType
						.equals("1")) {
					dat = (new SimpleDateFormat("MM/dd/yyyy",
							Locale.getDefault())).format(date);
				} else {
					dat = (new SimpleDateFormat("dd/MM/yyyy",
							Locale.getDefault())).format(date);
				}
		    	String s="";
		        // Adds a plural s for any count above 1.
		        if(diffMins>1){
		        	s="s";
		        }
		        labelString = String.format("%s minute%s", diffMins,s);
		        // more than one hour 
		        if(diffMins >=60){
		        	diffMins = Math.round(diffMins/60);
		        	s="";
		 	        if(diffMins>1){
		 	        	s="s";
		 	        }
		 	       labelString = String.format("%s hour%s", diffMins,s);
		 	       // more than a 24 hours
		 	       if(diffMins >=24){
		 	        diffMins = Math.round(diffMins/24);
		 	        s="";
		 	        if(diffMins>1){
		 	        	s="s";
		 	        } 
		 	        labelString = String.format("%s day%s", diffMins,s);
				 
				    }  
		        }
		        // Appends the formatted end date, for example "2 days (" followed by the date and
		        // ")".
		        labelString = String.format("%s (%s)", 
		        					labelString
		        					, dat);
		    }   

		// Cleared here so the not-claimed path never shows a code left over from an earlier call.
		redeemCode = "";

		RelativeLayout cuponCodeLayout = (RelativeLayout) rootView
				.findViewById(R.id.cuponCodeLayout);

		if( CuponCodeExist.equals("1")){
			// In local mode the claimed count is hidden once the user holds a code.
			if (workingOnLocal == 1){
				cuponClaimed.setVisibility(View.GONE);
			}
			cuponCodeLayout.setVisibility(View.VISIBLE);
			redeemCode = couponData.get("redeem_code");
			// The stored redeem date for this code. An empty value means the date still has to be
			// found.
			redeemDate = dbHelper.getSingleValue(String.format(
					"select redeem_date from  tbl_coupons where redeem_code = '%s'",
					 escapeSql(couponData.get("redeem_code"))));
			
			cuponCodeLabel.setTextColor(Color.parseColor(AppSession.AppConfig
					.getTextColor()));
			cuponCodeNumber.setTextColor(Color.parseColor(AppSession.AppConfig
					.getTextColor()));
			// check if the coupon has a redeem date

			if(!redeemDate.equals("")) {
				// Already redeemed: shows the formatted date and hides the purchase button.
				cuponCodeNumber.setText(Utils.formatDate(Long.valueOf(redeemDate)));
				cuponCodeLabel.setText(Utils.getValue("menu_label_269", activity));
				purchase.setVisibility(View.INVISIBLE);
			} else if (Utils.isOnline(activity)) {
				// Online and no stored date: the API is asked on a background thread so the
				// network call stays off the UI thread.
				new Thread(new Runnable() {
					public void run() {
						// Shadows the field and stays empty if the request throws, so a failure
						// leads to message 3.
						String redeemDate = "";
						try {
							redeemDate = ApiClient.getRedeemDate(redeemCode,
									activity);
						} catch (IOException e) {
						}

						// A returned date is cached in the table and copied to the field before
						// message 2 is sent, because the handler reads the field.
						if (!redeemDate.equals("")) {
							dbHelper
									.execute(String
											.format("update tbl_coupons set redeem_date='%s' where redeem_code = '%s'",
													escapeSql(redeemDate),
													escapeSql(couponData.get("redeem_code"))));
							//set redeem date
							Coupons_Info_Fragment.this.redeemDate = redeemDate;
							uiHandler.sendEmptyMessage(2);
							 
						} else {
							uiHandler.sendEmptyMessage(3);
							
						}
					};

				}).start();
			} else {
				// Offline: the code itself is shown instead of a date.
				cuponCodeNumber.setText(redeemCode);
				cuponCodeLabel.setText(Utils.getValue("menu_label_123", activity));
			}
		} else { 
			// No stored code: the whole code section is hidden.
			cuponCodeLayout.setVisibility(View.GONE);
		}
		// Time left
		timeLeft.setText(String.format("%s", labelString));
		timeLabel.setTextColor(Color
				.parseColor(AppSession.AppConfig.getPrimaryColor()));
		// Cut Image Set Color
		imgLoader.loadSvg(String.format("%s/templates/%s/cuticon.svg", Utils.getValue("paptapUrl", activity), AppSession.AppConfig
				.getThemeName()),
				"cuticon.svg", cuponCut,
				String.format("theme/%s", AppSession.AppConfig.getThemeName())
	, AppSession.AppConfig
		.getPrimaryColor(), 320, 82);
		
		// Seperet line Set Color
		seperetLine.setBackgroundColor(Color.parseColor(AppSession.AppConfig
				.getPrimaryColor()));
		/**
		 * /hours Check if the Objects if empty
		 */
		if( couponData.get("hours").equals("")){
			hours.setVisibility(View.GONE);
			hoursLabel.setVisibility(View.GONE);
		}else {
			hours.setText(String.format("%s",
					couponData.get("hours").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
					));
			hours.setTextColor(Color.parseColor(AppSession.AppConfig
					.getTextColor()));
			hoursLabel.setTextColor(Color.parseColor(AppSession.AppConfig.getPrimaryColor()));
		}
		/**
		 * 
		 * /disclaimer Check if the Objects if empty
		 */
		if( couponData.get("disclaimer").equals("")){
			disclaimer.setVisibility(View.GONE);
			disclaimerLabel.setVisibility(View.GONE);
		}else {
			disclaimer.setText(String.format("%s",
					couponData.get("disclaimer").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
					));
			disclaimer.setTextColor(Color.parseColor(AppSession.AppConfig
					.getTextColor()));
			disclaimerLabel.setTextColor(Color.parseColor(AppSession.AppConfig.getPrimaryColor()));
		}
		/**
		 * 
		 * /full_description Check if the Objects if empty
		 */
		if( couponData.get("full_description").equals("")){
			full_description.setVisibility(View.GONE);
			full_descriptionLabel.setVisibility(View.GONE);
		}else {
			full_description.setText(String.format("%s",
					couponData.get("full_description").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
					));
			full_description.setTextColor(Color.parseColor(AppSession.AppConfig
					.getTextColor()));
			full_descriptionLabel.setTextColor(Color.parseColor(AppSession.AppConfig.getPrimaryColor()));
		}
		/**
		 * 
		 * /terms Check if the Objects if empty
		 */
		if( couponData.get("terms").equals("")){
			terms.setVisibility(View.GONE);
			termsLabel.setVisibility(View.GONE);
		}else {
			// Terms text is shown underlined and clickable, and opens in a browser.
			terms.setClickable(true);
			terms.setMovementMethod(LinkMovementMethod.getInstance());
			final String termsUrl = couponData.get("terms").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
			terms.setText(termsUrl);
			terms.setPaintFlags(terms.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
			terms.setTextColor(Color.parseColor(AppSession.AppConfig
					.getTextColor()));
			termsLabel.setTextColor(Color.parseColor(AppSession.AppConfig.getPrimaryColor()));
			terms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
							String URI = termsUrl;
					if (URI != null) {

						if (!URI.startsWith("http://")
								&& !URI.startsWith("https://")) {
							URI = String.format("http://%s",URI);
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI));
							startActivity(intent);
						}
					}
			});
		}
		// The coupon image address is built from the configured base URL and the image file name,
		// then cached per business at 300 by 188.
		String itemImage = Utils.getImageUrl(String.format("%s/bizImages/%s",
				Utils.getValue("paptapUrl", activity),
				couponData.get("cuponImage").trim()), couponData.get("cuponImage")
				.trim());

		imgLoader.loadImage(itemImage,
				activity, cuponImage, String.format("bizImages/%s",
						AppSession.AppConfig.getBizId()),
						300, 188, true);
		// Shows the business block with its short name, category and icon.
		RelativeLayout featuredFavMainLayout = (RelativeLayout) rootView
				.findViewById(R.id.featuredFavMainLayout);

		featuredFavMainLayout.setVisibility(View.VISIBLE);

		TextView featuredFavAppName = (TextView) rootView
				.findViewById(R.id.featuredFavAppName);

		featuredFavAppName.setText(couponData.get("bizShortName").trim()
				.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		featuredFavAppName.setTextColor(Color
				.parseColor(AppSession.AppConfig.getPrimaryColor()));

		TextView featuredFavAppCategory = (TextView) rootView
				.findViewById(R.id.featuredFavAppCategory);

		featuredFavAppCategory.setText(couponData.get("cat_name").trim()
				.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		featuredFavAppCategory.setTextColor(Color
				.parseColor(AppSession.AppConfig.getTextColor()));

		RoundedImageView featuredFavIcon = (RoundedImageView) rootView
				.findViewById(R.id.featuredFavIcon);

		String bizIcon = Utils.getImageUrl(String.format("%s/icon/%s",
				Utils.getValue("paptapUrl", activity), couponData.get("bizIcon").trim()),
				couponData.get("bizIcon").trim());

		imgLoader.loadImage(bizIcon,
				activity, featuredFavIcon, String.format("bizImages/%s",
						AppSession.AppConfig.getBizId()), 50, 50, true);

		// Purchase button background
		purchase.setBackgroundResource(R.drawable.rounded_transparent);
		// Get background
		GradientDrawable purchaseBackground = (GradientDrawable) purchase
				.getBackground();
		// Set color
		purchaseBackground.setColor(Color.parseColor(AppSession.AppConfig
				.getPrimaryColor()));
		// Set Purchase Button Text color
		purchase.setTextColor(Color.parseColor(AppSession.AppConfig
				.getBackgroundColor()));
		// Coupon already claimed
		if(CuponCodeExist.equals("1")){
			if (couponData.get("price").equals("0")){
				purchase.setText(Utils.getValue("menu_label_113", activity));
			}else{
				purchase.setVisibility(View.INVISIBLE);
			}
		} else {
			// Free order
			if (couponData.get("price").equals("0")){
				purchase.setText(Utils.getValue("menu_label_270", activity));
			} else { 
				purchase.setText(String.format("%s %s", couponData.get("price"),
						AppSession.AppConfig.getCurrency()));
			}
		}
		
		// Set Tag item id
		purchase.setTag(couponData.get("recordID"));
		purchase.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Offline clicks only show an error toast, and no dialog is opened.
				if (!Utils.isOnline(activity)) {
					Utils.showToast(activity,
							(ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
							Utils.getValue("menu_label_230", activity), "error");
				} else {
					/**
					 * If It is free coupon -> add to cart Else move to place order
					 */
					final String cuponItemID = v.getTag().toString();
					((BaseActivity) getActivity()).progressDialog = ProgressDialog
							.show(activity,
									"",
									Utils.getValue("menu_label_26", activity),
									true, false);

					// Only work on 0 Price
					if(couponData.get("price").equals("0")){
						final Long timeStampNow = System.currentTimeMillis() / 1000;
						// An existing code is reused. Otherwise one is made from recordID plus the
						// last 8 digits of the current Unix seconds, so recordID 42 at 1712345678
						// gives 4212345678.
						if (couponData.get("redeem_code") != null && !couponData.get("redeem_code").equals("")){
							redeemCode = couponData.get("redeem_code");
						}else{
							redeemCode =  String.format("%s%s", couponData.get("recordID"),timeStampNow.toString().substring(timeStampNow.toString().length() - 8));
						}
						
						final String theTitle = couponData.get("cuponHeader").trim()
								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

						// The request body holds a single item under "items": quantity 1, price 0,
						// the item id and the redeem code, encoded as a JSON array.
						final HashMap<String, String> data = new HashMap<String, String>();

						// Save item data in Map
						ItemMap itemMap = new ItemMap();
						itemMap.put("name", theTitle);
						itemMap.put("quantity", "1");
						itemMap.put("price", "0");
						itemMap.put("item_id", couponData.get("item_id"));
						itemMap.put("redeemCode", redeemCode);

						// Save Item ID & Quantity in array
						JSONArray jsonArray = new JSONArray();
						jsonArray.put(itemMap);

						// Save in order Key => [value]
						data.put("items", jsonArray.toString());

						// Add to cart
						new Thread(new Runnable() {
							public void run() {

								try {
									errorMessage = ApiClient
											.addToCart(
													AppSession.AppConfig.getBizId(),
													cuponItemID,
													data,
													"0",
													AppSession.AppConfig
															.getCurrency(),
															redeemCode,
															activity);
								} catch (IOException e) {
									errorMessage = Utils.getValue(
											"menu_label_85", activity);
								}

								if (errorMessage.equals("ok")) {
									uiHandler.sendEmptyMessage(1);
								} else {
									uiHandler.sendEmptyMessage(0);
								}
							};

						}).start();
					}else{
						// Paid coupon: the coupon is placed in its own cart, the badge is
						// refreshed and the dialog closed before the purchase popup opens.
						BizDetails.setCouponItem(couponData);
						BizDetails.initCouponCart();
						refreshCartBadge();

						((BaseActivity) getActivity()).dismissProgress();

						Intent theAction = new Intent(activity,
								ActionPopUp.class);
						Bundle theData = new Bundle();
						theData.putString("Label", Utils.getValue("menu_label_240", activity));
						theData.putString("Layout", "purchase");
						theAction.putExtras(theData);
						// Request code 1. Only the popup's result code matters in
						// onActivityResult.
						startActivityForResult(theAction, 1);
						activity.overridePendingTransition(R.anim.slide_in_up,
								R.anim.stay);
					}

				}
			}
		});
		
		
		
		((BaseActivity) getActivity()).dismissProgress();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes 2 and 4 both refresh the cart badge and leave the screen. Any other code
		// keeps it open.
		if(resultCode==2){
			   ((BaseActivity)getActivity()).refreshCartBadge();
			   //get out
			   ((BaseActivity)getActivity()).goBack(true);
		   }
		   if (resultCode == 4) {
			   ((BaseActivity)getActivity()).refreshCartBadge();
			   //get out
			   ((BaseActivity)getActivity()).goBack(true);
		   }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frame_cupon_full, container,
				false);
		// The host activity is taken from the inflated view's context, and populateView and the
		// handler use it throughout.
		activity = (Activity) rootView.getContext();
		this.inflater = inflater;

		// Both helpers must exist before populateView, which queries dbHelper.
		dbHelper = new ActivityHelper(activity);
		bizDetails = new BizDetails(activity);

		// Read coupon data from the arguments
		Bundle extras = this.getArguments();
		// The arguments must contain a serialized map under "coupon_data". A missing
		// workingOnLocal reads as 0.
		@SuppressWarnings("unchecked")
		HashMap<String, String> cuponData = (HashMap<String, String>) extras
				.getSerializable("coupon_data");
		// wich mode are we running?
		this.workingOnLocal = extras.getInt("workingOnLocal");
		// Save Data
		this.couponData = cuponData;

		populateView();

		return rootView;
	}
	/**
	 * Turns background results into UI work. Code 0 is a cart failure and code 1 a cart success.
	 * Code 2 means a redeem date was found and code 3 that the lookup failed.
	 */
	private static class CouponInfoHandler extends Handler {
        private final WeakReference<Coupons_Info_Fragment> ref;

        public CouponInfoHandler(Coupons_Info_Fragment frag) {
            ref = new WeakReference<Coupons_Info_Fragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
        	// Get reference to the outer fragment
        	Coupons_Info_Fragment frag = ref.get();
        	
        	// Messages that arrive after the fragment is collected or detached are dropped.
        	if (frag != null && frag.getActivity() != null) {
        		// Shows the cart error text, closes the dialog and leaves the screen.
        		if (msg.what == 0) {
        			Utils.showToast(frag.activity, 
        					(ViewGroup) frag.rootView.findViewById(R.id.custom_toast_layout_id),
        		        	frag.errorMessage, "error");
        			// Dismiss Progress Dialog
        			((BaseActivity) frag.getActivity()).dismissProgress();
        			// Get out
        			((BaseActivity) frag.getActivity()).goBack(true);
        		}

        		// After a successful add to the cart, the local row is toggled: it is inserted
        		// when no row exists and deleted when one does.
        		if (msg.what == 1) {
        			// Insert or delete
        			frag.dbHelper = new ActivityHelper(frag.activity);
        			// The lookup uses the map's redeem_code, not a code freshly generated on
        			// click. With no redeem_code in the map it looks up "-1".
        			String CuponCodeExist = frag.dbHelper.getSingleValue(String.format(
        					"select count(redeem_code) from  tbl_coupons where redeem_code = '%s'",
        					escapeSql(frag.couponData.get("redeem_code") != null ? frag.couponData.get("redeem_code") : "-1")));
        			String sql;

        			// This branch checks for "0" while populateView checks for "1", so a count
        			// above 1 leads to a delete here.
        			if (CuponCodeExist.equals("0")) {
        				// cuponClaimed must be an integer string. "5" is stored as 6.
        				int theCuponClaimed = Integer.parseInt(frag.couponData
        						.get("cuponClaimed")) + 1;

        				// Text fields get the same unescaping and then single quotes are doubled
        				// for the SQL literal. price, vat and item_id go through sqlValue, and the
        				// last column takes the fragment's current redeemCode.
        				sql = String
        						.format("INSERT INTO tbl_coupons (cou_id,cou_biz_id,cou_type,cou_laimed,cou_header,cou_image,cou_description,cou_timeLeft,cou_hours,cou_disclaimer,cou_fulldescription,cou_terms,cou_enddate,cou_bizIcon,cou_cat_name,cou_long,cou_lati,cou_call,cou_sms,cou_email,cou_bizShortName,price,vat,item_id,redeem_code ) VALUES "
        								+ "( '%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%s,%s,%s,'%s')",

        								frag.couponData.get("recordID").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("bizID").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("cuponType").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								theCuponClaimed,

        								frag.couponData.get("cuponHeader").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("cuponImage").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("shortDescription").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("timeLeft").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("hours").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("disclaimer").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),
        								frag.couponData.get("full_description").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),
        								frag.couponData.get("terms").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),
        								frag.couponData.get("enddate").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),
        								frag.couponData.get("bizIcon").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),
        								frag.couponData.get("cat_name").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("long").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("lati").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("call").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("sms").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("email").trim()
        								.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")
        								.replaceAll("'", "''"),

        								frag.couponData.get("bizShortName")
        								.trim().replaceAll("\\\\'", "'")
        								.replaceAll("\\\\\"", "\"").replaceAll("'", "''"),

        								sqlValue(frag.couponData.get("price")),

        								sqlValue(frag.couponData.get("vat")),

        								sqlValue(frag.couponData.get("item_id")),

        								escapeSql(frag.redeemCode)

        								);

        				// Result 2 is reported to the host activity after an insert.
        				frag.activity.setResult(2, null);

        			} else {
        				// A row already exists, so it is removed and result 1 is reported.
        				sql = String.format(
        						"delete from tbl_coupons where redeem_code = '%s'",
        						escapeSql(frag.couponData.get("redeem_code").trim()));
        				frag.activity.setResult(1, null);
        			}
        			// The statement runs before the dialog closes and the screen is left.
        			frag.dbHelper.execute(sql);

        			// Dismiss Progress Dialog
        			((BaseActivity) frag.getActivity()).dismissProgress();
        			// Get out
        			((BaseActivity) frag.getActivity()).goBack(true);

        		}
        		// The field was set by the background thread before this message was sent. Shows
        		// the date and hides the purchase button.
        		if (msg.what == 2) {
        			//Set receive date
        			TextView cuponCodeNumber = (TextView) frag.rootView .findViewById(R.id.cuponCodeNumber);
        			TextView cuponCodeLabel = (TextView) frag.rootView.findViewById(R.id.cuponCodeLabel);
        			TextView purchase = (TextView) frag.rootView.findViewById(R.id.btn_ok);
        			
        			cuponCodeNumber.setText(Utils.formatDate(Long.valueOf(frag.redeemDate)));
        			cuponCodeLabel.setText(Utils.getValue("menu_label_269",frag.activity));
        			purchase.setVisibility(View.INVISIBLE);
        		}
        		// The date lookup failed, so the code itself is shown instead.
        		if (msg.what == 3) {
        			//Set coupon number
        			TextView cuponCodeNumber = (TextView) frag.rootView .findViewById(R.id.cuponCodeNumber);
        			TextView cuponCodeLabel = (TextView) frag.rootView.findViewById(R.id.cuponCodeLabel);
        			cuponCodeNumber.setText(frag.redeemCode);
					cuponCodeLabel.setText(Utils.getValue("menu_label_123", frag.activity ));
        			
        		}
        		

        		// Reached only when the fragment is still attached.
        		super.handleMessage(msg);
        	}

        }
    }
 

 

}
