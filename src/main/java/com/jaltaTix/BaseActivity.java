/*
 * Base activity for the app's screens, which are built from server-driven settings in AppConfig.
 * Screens are fragments resolved from a view-type name and placed in R.id.mainLayout, and the
 * fragment back stack drives the back, menu and close buttons. setContentView must run first,
 * because it creates the ImageLoader and AppSession used by applyTheme, syncData, loadPushData and
 * onPickedImage, and it shows the shared progressDialog that later steps dismiss. Some views are
 * remembered between calls: a click stores the target view (dateView, imageView), and the picker
 * callback later writes to it. The local database feeds the cart badge and the customer check, and
 * ApiClient feeds syncData and the push messages.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.agimind.widget.SlideHolder;
import com.core.AppSession;
import com.core.AppSession.AppConfig;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ApiClient;
import devTools.ImageLoader;
import devTools.Utils;

import user.CurrentUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnDateSetListener so btn_date_Click can pass the activity itself as the picker
 * callback, with onDateSet receiving the chosen date.
 */
public abstract class BaseActivity extends FragmentActivity implements DatePickerDialog.OnDateSetListener {
    public FragmentManager fragmentManager;
    /**
     * Holds the most recent transaction begun in showFragment; it is replaced on every fragment
     * change.
     */
    public FragmentTransaction fragmentTransaction;
    public SlideHolder slideHolder;
    public RelativeLayout containerMain;
    public String bizId;
    /**
     * Filled by syncData on the first load, when no business data has been loaded yet, and then
     * handed to session.saveRows.
     */
    ArrayList<HashMap<String, Object>> rows;
    public AppSession session;
    public ProgressDialog progressDialog;
    public String errorMessage;
    /**
     * Target of the camera capture; onPickedImage reads it for request code 4 because the camera
     * result intent itself is not used.
     */
    public Uri imageUri;
    public boolean imagePickPending = false;
    public String fromMenu = null;
    public MediaPlayer mediaPlayer;
    /**
     * Kept as strings ("0" meaning none); pushId selects which items loadPushData reads from
     * AppConfig.
     */
    public String fromPush = "0";
    public String pushId = "0";
    /**
     * Layout number this activity was started for; syncData compares it with the configured one to
     * decide whether a relaunch (return code 2) is needed.
     */
    public String currentLayout;
    public String chatId = "";
    /**
     * Starts empty, so showPushMessage does nothing until loadPushData has replaced it.
     */
    LinkedList<HashMap<String, Object>> pushItems = new LinkedList<HashMap<String, Object>>();
    public String bizNumMod = "";
    public final String datePickerTag = "datepicker";
    /**
     * Set by btn_date_Click to the tapped view and written by onDateSet, so only one date field
     * can be edited at a time.
     */
    public TextView dateView = null;
    /**
     * Set by btn_imgBox_Click and filled by onPickedImage; bitmap keeps the decoded image taken
     * from that view.
     */
    public ImageView imageView = null;
    public Bitmap bitmap = null;
    public RelativeLayout overlayLayout, webOverlay;
    /**
     * True while a flagged refresh runs in syncData; onBackPressed ignores back presses while it
     * is set.
     */
    public boolean syncing = false;
    public WebView webView;
    /**
     * When true, back closes the web overlay instead of navigating fragments.
     */
    public boolean webOpen = false;
    /**
     * Null until setContentView runs, so applyTheme and onPickedImage must not be called before
     * it.
     */
    ImageLoader imageLoader;
    HashMap<String, String> params;
    private JSONObject pushResponse = null;

    /**
     * Tints the header title with the configured header text colour; applyTheme calls this last,
     * and it does nothing on layouts without that view.
     */
    private void applyHeaderColor() {
        TextView txtHeader = (TextView) findViewById(R.id.textAboutUsHeader);
        if (txtHeader != null)
            txtHeader.setTextColor(Color.parseColor(AppConfig.getHeaderTextColor()));
    }

    /**
     * Returns true only when tbl_Customers has at least one row for the configured business and
     * the current user id; an empty result returns false.
     */
    private boolean isCustomer() {
        boolean rv = true;
        String userId = CurrentUser.userId;
        // The business id is inserted unquoted as a number and the user id quoted as text.
        String sq = String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'", AppConfig.getBizId(), userId);
        Cursor c = new ActivityHelper(this).query(sq);

        if (c.getCount() == 0)
            rv = false;
        c.close();

        return rv;

    }

    /**
     * Resolves the picked image URI for the request code, loads a 200x200 version into imageView,
     * then reads the bitmap back out of the view's drawable into the bitmap field.
     */
    @SuppressLint("NewApi")
    public void onPickedImage(int requestCode, int resultCode, Intent i) {
        // 3 for gallery, 4 for camera, 7 for document picker
        Uri selectedImage = null;
        switch (requestCode) {
            case 3: {
                if (resultCode == Activity.RESULT_OK) {
                    selectedImage = i.getData();
                }
                break;
            }
            case 7: {
                if (resultCode == Activity.RESULT_OK) {
                    selectedImage = i.getData();
                    // The document picker grants access only for the current session; taking the
                    // persistable permission keeps the URI readable later.
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(selectedImage, takeFlags);
                }
                break;
            }
            case 4: {
                if (resultCode == Activity.RESULT_OK) {
                    selectedImage = imageUri;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // operation cancelled
                    Toast
                            .makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
                } else {
                    // failed to capture image
                    Toast
                            .makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }

        // Nothing is loaded when the result was cancelled or the request code is not 3, 4 or 7.
        if (selectedImage != null) {
            try {
                if (requestCode == 7) {
                    //loadImage
                    imageLoader.loadImage(selectedImage, this, imageView, true, 200, 200);
                    // The cast requires the loader to have set a BitmapDrawable synchronously; if
                    // it has not, the exception is caught and only logged.
                    bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    imageView.setImageBitmap(bitmap);
                } else {
                    // Gallery and camera URIs are turned into a file path through the MediaStore
                    // DATA column, because loadImageFile takes a path rather than a URI.
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePath, null, null, null);
                    cursor.moveToFirst();
                    String imagePath = cursor.getString(cursor
                            .getColumnIndex(filePath[0]));
                    cursor.close();
                    //loadImage
                    imageLoader.loadImageFile(imagePath, imageView, true, true, 200, 200, 0);
                    bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                }
            } catch (Exception e) {
                // Any exception in the loading steps leaves imageView and bitmap as they were,
                // apart from what the loader had already done.
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Used for forward navigation: it closes the slide menu, then shows the fragment and adds it
     * to the back stack.
     */
    @SuppressLint("CommitTransaction")
    public void changeFragment(Bundle args) {
        // Only one of these casts can succeed, depending on which layout activity this is; the
        // ClassCastException from the other one is caught and logged.
        try {
            ((Layout2) this).closeMenu();
        } catch (Exception e) {
            Log.i("changeFragment", "Try close menu");
        }
        try {
            ((Layout3) this).closeMenu();
        } catch (Exception e) {
            Log.i("changeFragment", "Try close menu");
        }

        showFragment(args, true);
    }

    /**
     * The fragment class is resolved by name from ms_view_type, e.g. "Chat" loads
     * com.jaltaTix.Chat_Fragment. A missing class ends in handleMissingModule. ms_view_type must be
     * present, because a null value throws before the try block.
     */
    @SuppressLint("CommitTransaction")
    public void showFragment(Bundle args, boolean addToBackStack) {
        String viewType = args.getString("ms_view_type");

        ImageView btnBack = (ImageView) findViewById(R.id.imgButtonBack);
        ImageView btnMenu = (ImageView) findViewById(R.id.imgButtonMenu);

        // "MenuGrid" is renamed "Menu" only for the back-stack name and fragment tag, so
        // btn_menu_click finds either menu by the tag "Menu". The class is still loaded from the
        // original value, so MenuGrid_Fragment is used.
        if (viewType.equals("Menu") || viewType.equals("MenuGrid")) {
            viewType = "Menu";
            if (btnMenu != null)
                btnMenu.setVisibility(View.GONE);

            if (btnBack != null) {
                // On the menu screen the back button is hidden only when the app was opened from a
                // shortcut; otherwise its visibility is left unchanged.
                if (Utils.getValue("fromShortcut", this).equals("1"))
                    btnBack.setVisibility(View.GONE);
            }
        } else {
            if (btnMenu != null)
                btnMenu.setVisibility(View.VISIBLE);

            if (btnBack != null)
                btnBack.setVisibility(View.VISIBLE);
        }

        try {
            // Shown before the fragment is created; in this method only the chat popup branch and
            // the two catch blocks dismiss it.
            progressDialog = ProgressDialog.show(this, "", Utils.getValue("menu_label_26", this), true, false);
            // A chat screen is replaced by the "customers" popup when the user has no customer row
            // and admin mode is off. No fragment is committed, and both navigation buttons are
            // hidden.
            if (viewType.equals("Chat") && !isCustomer() && !AppConfig.isAdminMode()) {
                dismissProgress();
                Intent action = new Intent(this, ActionPopUp.class);
                Bundle ab = new Bundle();
                ab.putString("Label", Utils.getValue("menu_label_108", getApplicationContext()));
                ab.putString("Layout", "customers");
                action.putExtras(ab);
                startActivity(action);
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                if (btnMenu != null)
                    btnMenu.setVisibility(View.GONE);
                if (btnBack != null)
                    btnBack.setVisibility(View.GONE);
            } else {
                Fragment fragment = (Fragment) Class.forName(String.format("com.jaltaTix.%s_Fragment", args.getString("ms_view_type")))
                        .newInstance();
                fragment.setArguments(args);
                // This uses the platform fragment manager, so these fragments live on a different
                // stack from the support manager used for the date picker.
                fragmentTransaction = getFragmentManager().beginTransaction();
                if (addToBackStack)
                    fragmentTransaction.addToBackStack(viewType);
                // Replace, rather than add, keeps only one screen fragment in mainLayout; the tag
                // equals the back-stack name.
                fragmentTransaction.replace(R.id.mainLayout, fragment, viewType);
                // Allowing state loss lets the commit go ahead even after the activity has saved
                // its state, instead of throwing.
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (ClassNotFoundException e) {
            dismissProgress();
            Utils.handleMissingModule(this, false);
        } catch (Exception e) {
            dismissProgress();
            e.printStackTrace();
        }
    }

    /**
     * Pops one fragment while more than one back-stack entry exists. With one entry left it either
     * finishes the activity (closeOnEmptyStack) or hands back to the default back handling.
     */
    public void goBack(boolean closeOnEmptyStack) {
        try {
            ((Layout2) this).closeMenu();
        } catch (Exception e) {
            Log.i("globalGoBack", "Try close menu");
        }
        try {
            ((Layout3) this).closeMenu();
        } catch (Exception e) {
            Log.i("globalGoBack", "Try close menu");
        }

        // Stops and releases any playing media so audio does not outlive the screen being left.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FragmentManager fm = getFragmentManager();
        // The first screen is also on the back stack, so a count of 1 means only the root screen
        // remains. Popping it would leave mainLayout empty.
        if (fm.getBackStackEntryCount() > 1) {
            try {
                // The dialog is shown before the pop; a failure to show it is logged and the pop
                // still happens.
                progressDialog = ProgressDialog.show(this, "", Utils.getValue("menu_label_26", this), true, false);
            }catch (Exception e){
                e.printStackTrace();
            }
            fm.popBackStack();
        } else {
            // btn_back_click passes true and onBackPressed passes false.
            if (closeOnEmptyStack)
                finish();
            else super.onBackPressed();
        }

        // Runs on every back press, including when the activity is finishing.
        Utils.setValue("chat_cust_id", "", this);
    }

    /**
     * Flies the animText view from the centre of v to the cart badge, then refreshes the badge
     * count. It returns early on layouts without either view.
     */
    public void animateCartIcon(View v) {
        final TextView textView = (TextView) findViewById(R.id.animText);
        TextView badge = (TextView) findViewById(R.id.num_txt);
        if (badge == null || textView == null)
            return;

        int[] viewCoords = new int[2];
        v.getLocationInWindow(viewCoords);

        int[] textCoords = new int[2];
        textView.getLocationInWindow(textCoords);

        int[] badgeCoords = new int[2];
        badge.getLocationInWindow(badgeCoords);

        // Offsets are relative to animText's own window position. For example, v at (100,400)
        // sized 40x20, text at (0,0) and badge at (300,20) animate from (120,410) to (300,20).
        TranslateAnimation animation = new TranslateAnimation(viewCoords[0] - textCoords[0] + v.getWidth() / 2, badgeCoords[0] - textCoords[0],
                viewCoords[1] - textCoords[1] + v.getHeight()
                        / 2, badgeCoords[1] - textCoords[1]);
        animation.setDuration(900L);
        textView.bringToFront();
        textView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                textView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is hidden again at the end, so it shows only while it is moving; the
                // badge then re-reads the cart count from the database.
                textView.setVisibility(View.INVISIBLE);
                refreshCartBadge();
            }
        });
    }

    /**
     * Relaunches the activity for the configured layout number, e.g. "3" gives com.jaltaTix.Layout3,
     * at level 1 under parent 0 with the configured menu view, then finishes this one. If that class is missing, this activity
     * stays open.
     */
    public void restartLayout(Bundle oldBundle){
        Bundle args = new Bundle();
        args.putString("biz_id", oldBundle.getString("biz_id"));
        args.putString("biz_num_mod", oldBundle.getString("biz_num_mod"));
        args.putString("modID", oldBundle.getString("modID"));
        args.putString("biz_mod_mod_name", oldBundle.getString("biz_mod_mod_name"));
        args.putString("ms_level_no", "1");
        args.putString("md_parent", "0");
        String menuView = AppConfig.getMenuViewType();
        // An empty configured menu view keeps the view type passed in with oldBundle.
        args.putString("ms_view_type", Utils.isEmpty(menuView) ? oldBundle.getString("ms_view_type") : menuView);
        args.putString("fromMenu", "0");
        args.putString("frompush", oldBundle.getString("frompush"));
        args.putString("pushID", oldBundle.getString("pushID"));
        try {
            // The layout number picks the activity class, so a configured "2" starts Layout2.
            Intent currentIntent = new Intent(this, Class.forName(String.format("com.jaltaTix.Layout%s", AppConfig.getLayoutNumber())));
            currentIntent.putExtras(args);
            startActivity(currentIntent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the picked date into dateView, zero-padded, in the order CurrentUser.dateOrder
     * selects.
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based: month index 2 with day 5 gives "03/05/<year>" when
        // dateOrder is "1", and "05/03/<year>" otherwise.
        monthOfYear += 1;
        if (CurrentUser.dateOrder.equals("1"))
            dateView.setText(String.format("%02d", monthOfYear) + "/" + String.format("%02d", dayOfMonth) + "/" + year);
        else
            dateView.setText(String.format("%02d", dayOfMonth) + "/" + String.format("%02d", monthOfYear) + "/" + year);
    }

    /**
     * The header back button finishes the activity once the back stack is down to its last entry.
     */
    public void btn_back_click(View v) {
        goBack(true);
    }

    /**
     * Opens the purchase popup with request code 1; the count from getCartCount is not used here.
     */
    public void btn_chart_click(View v) {
        getCartCount();
        showPurchaseScreen();
    }

    /**
     * Result code 4 is the one onActivityResult treats as "cart may have changed", so a
     * BaseActivity that opened this one refreshes its badge.
     */
    public void btn_close_click(View v) {
        setResult(4, null);
        finish();
    }

    /**
     * Opens the date picker on the tapped text view's current date, or on today when the view
     * holds no "/" yet.
     */
    public void btn_date_Click(View v) {
        dateView = (TextView) v;
        String selectedDate = "";
        if (dateView.getText().toString().contains("/"))
            selectedDate = dateView.getText().toString();
        else
            selectedDate = Utils.formatDate(System.currentTimeMillis() / 1000);

        int year, month, day;

        month = Calendar.getInstance().get(Calendar.MONTH);

        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        year = Calendar.getInstance().get(Calendar.YEAR);

        // Splits on "/" in the same order onDateSet writes. With dateOrder "1", "07/04/<year>"
        // gives month index 6 and day 4; otherwise it gives day 7 and month index 3.
        if (!Utils.isEmpty(selectedDate)) {
            String[] dateParts = selectedDate.split("/");
            if (CurrentUser.dateOrder.equals("1")) {
                year = Integer.parseInt(dateParts[2]);
                month = Integer.parseInt(dateParts[0]) - 1;
                day = Integer.parseInt(dateParts[1]);
            } else {
                year = Integer.parseInt(dateParts[2]);
                month = Integer.parseInt(dateParts[1]) - 1;
                day = Integer.parseInt(dateParts[0]);
            }
        }

        DatePickerDialog datePickerDialog = DatePickerDialog
                .newInstance(this, year, month, day, true);

        datePickerDialog.setVibrate(true);
        datePickerDialog.setYearRange(1930, 2028);
        // The picker is a support-library dialog fragment, so it is shown with the support
        // fragment manager and the datepicker tag.
        datePickerDialog.show(getSupportFragmentManager(), datePickerTag);
    }

    /**
     * Only in admin mode: opens an email composer addressed to the address stored in the view's
     * tag. When no mail app is installed, an error toast is shown.
     */
    public void btn_email_Customer_Click(View v) {
        if (AppConfig.isAdminMode()) {
            Object tag = v.getTag();
            if (tag != null) {
                try {
                    Intent intent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[]{tag.toString()});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "App Contact Us");
                    intent.setType("plain/text");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), Utils.getValue("menu_label_30", this), "error");
                }
            }
        }
    }

    /**
     * Records the target view and launches an image picker whose request code matches the cases in
     * onPickedImage. In admin mode no picker opens, although the pending flag is still set.
     */
    public void btn_imgBox_Click(View v) {
        imageView = (ImageView) v;
        // set the image view to which the image has to be set

        // pending flag while the picker is open
        imagePickPending = true;
        if (!AppConfig.isAdminMode()) {
            // Below KitKat there is no document picker, so a chooser over ACTION_GET_CONTENT with
            // code 3 is used instead of code 7.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Intent intent_upload = new Intent();
                intent_upload.setType("image/*");
                intent_upload.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(
                        Intent.createChooser(intent_upload, "Select File"),
                        3);
            } else {
                Intent intent_upload = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent_upload.addCategory(Intent.CATEGORY_OPENABLE);
                intent_upload.setType("image/*");
                startActivityForResult(intent_upload, 7);
            }
        }
    }

    /**
     * Returns to the menu: it reuses an existing menu entry if there is one, or else clears the
     * whole stack and shows a fresh top-level menu.
     */
    public void btn_menu_click(View v) {
        try {
            ((Layout2) this).closeMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ((Layout3) this).closeMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (getFragmentManager().findFragmentByTag("Menu") != null) { //if the menu fragment is in the back stack
            // Flag 0 pops everything above the entry named "Menu" and leaves the menu itself
            // showing.
            getFragmentManager().popBackStack("Menu", 0);

        } else {

            Bundle args = new Bundle();
            args.putString("biz_id", bizId);
            args.putString("biz_num_mod", bizNumMod);
            args.putString("modID", "0");
            args.putString("biz_mod_mod_name", "");
            // Level "0" and parent "0" describe the top-level menu, unlike restartLayout, which
            // starts at level "1".
            args.putString("ms_level_no", "0");
            args.putString("md_parent", "0");
            args.putString("ms_view_type", AppConfig.getMenuViewType());
            args.putString("fromMenu", "0");

            // With a null name POP_BACK_STACK_INCLUSIVE clears the whole stack, so the menu becomes
            // the new bottom entry.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showFragment(args, true);
        }
    }

    /**
     * Only in admin mode: opens the dialer with the number stored in the view's tag; a missing
     * dialer app gives an error toast.
     */
    public void btn_phone_Customer_Click(View v) {
        Object tag = v.getTag();
        if (tag != null && AppConfig.isAdminMode()) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                callIntent.setData(Uri.parse(String.format("tel:%s", tag.toString())));
                startActivity(callIntent);
                imagePickPending = true;
            } catch (ActivityNotFoundException e) {
                Utils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), Utils.getValue("menu_label_39", this), "error");
            }
        }
    }

    /**
     * Shrinks v from its measured height to nothing, then sets it to GONE on the final frame.
     */
    public void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        anim.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(anim);
    }

    /**
     * Measures v, starts it at height 0 and grows it to the measured height, then switches to
     * WRAP_CONTENT so later content changes can resize it.
     */
    public void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int targetHeight = v.getMeasuredHeight();

        // The height is set to 0 before the view is made visible, so it does not appear at full
        // size for one frame before the animation starts.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height =
                        interpolatedTime == 1
                                ? ViewGroup.LayoutParams.WRAP_CONTENT
                                : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        anim.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(anim);
    }

    /**
     * Returns 0 on failure or when offline with no data loaded yet, 1 when the data is current,
     * and 2 when the loaded or refreshed data names another layout number, or the first load another menu
     * view, so the caller must relaunch. It makes network calls and sleeps, so it has to run off the UI
     * thread; that is why the progress dialog is built through runOnUiThread.
     */
    public int syncData() {
        int rv = 1;
        try {

            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // "1" means business data is already stored locally; otherwise this is the first load
            // and needs a connection.
            if (AppConfig.getDataLoadedFlag().equals("1")) {
                String currentRefresh = "0";
                // Offline, the refresh flag stays "0", so the cheaper update-and-reload path still
                // runs.
                if (Utils.isOnline(this))
                    currentRefresh = ApiClient.getRefreshFlag(bizId, androidId, this);
                if (!currentRefresh.equals("1")) {
                    ApiClient.updateBizInfo(bizId, this);
                    session.loadBizData(bizId, this);
                } else {
                    // Closes any earlier dialog, such as the one shown by setContentView, before
                    // the horizontal progress dialog replaces it.
                    dismissProgress();

                    syncing = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = new ProgressDialog(BaseActivity.this);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(Utils.getValue("menu_label_229",
                                    BaseActivity.this));
                            progressDialog
                                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setProgress(0);
                            progressDialog.setMax(100);
                            progressDialog.show();
                        }
                    });

                    try {
                        // Gives the posted runnable time to create the new dialog on the UI thread
                        // before it is passed to refreshDataWithProgress.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (progressDialog != null) {
                        session.refreshDataWithProgress(this, true, progressDialog);
                        dismissProgress();
                    } else {
                        session.refreshData(this, true);
                    }

                    // Clears the server flag after the full refresh, so the next sync takes the
                    // cheaper path.
                    ApiClient.clearRefreshFlag(bizId, androidId, this);
                    syncing = false;

                    if (!AppConfig.getLayoutNumber().equals(currentLayout))
                        rv = 2;//if the layout has been changed
                }
            } else {
                if (Utils.isOnline(this)) {
                    rows = ApiClient.getBizRows(bizId, this);
                    session.saveRows(rows, this);
                    // On first load a relaunch is also needed when the configured menu view
                    // differs from the ms_view_type this activity was started with.
                    if (!AppConfig.getLayoutNumber().equals(currentLayout)
                            || !AppConfig.getMenuViewType().equals(getIntent().getStringExtra("ms_view_type")))
                        rv = 2;
                } else {
                    // The host's handler shows errorMessage on the main thread for code 0.
                    errorMessage = Utils.getValue("menu_label_15", this);
                    rv = 0;
                }
            }

        } catch (Exception ex) {
            // Reset here as well, so a failed refresh does not leave back presses blocked.
            syncing = false;
            errorMessage = Utils.getValue("menu_label_85", this);
            rv = 0;
        }
        return rv;
    }

    /**
     * Does nothing when no dialog exists or it is already hidden; exceptions from dismiss, such as
     * those thrown after the window is gone, are logged.
     */
    public void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
    }

    /**
     * Applies the configured theme to whichever header, background, menu and button views the
     * current layout has. It needs setContentView to have run first for imageLoader, and it
     * downloads assets into the local "theme/<name>" folder.
     */
    public void applyTheme() {
        String theme = AppConfig.getThemeName();
        // The parent folder is created first so the theme subfolder can be created inside it.
        imageLoader.createFolder("theme");
        imageLoader.createFolder(String.format("theme/%s", theme));
        slideHolder = (SlideHolder) findViewById(R.id.slideHolder);
        if (slideHolder != null) {
            slideHolder.setAllowInterceptTouch(false);
            slideHolder.setSpeed(2.0f);
        }
        containerMain = (RelativeLayout) findViewById(R.id.container_main);

        if (AppConfig.getBackgroundType() != null && containerMain != null) {
            switch (AppConfig.getBackgroundType()) {
                case "1":
                    containerMain.setBackgroundColor(Color.parseColor(AppConfig.getBackgroundColor()));
                    break;
                case "2":
                    // The empty last argument fills the third %s, so the file requested is
                    // new_background.jpg under the theme's templates folder.
                    imageLoader.loadBackground(String.format("%s/templates/%s/new_background%s.jpg", Utils.getValue("paptapUrl", this), theme, ""), this, containerMain, String.format("theme/%s", theme), 320, 568);
                    break;
            }
        }

        RelativeLayout imgLogo = (RelativeLayout) findViewById(R.id.img_logo);
        switch (AppConfig.getNavbarType()) {
            case "1":
                imgLogo.setBackgroundColor(Color.parseColor(AppConfig.getNavbarColor()));
                break;
            // Types "2" and "3" both use the downloaded navbar image; any other type leaves the
            // layout's own background.
            case "2":case "3":
            imageLoader.loadBackground(String.format("%s/templates/%s/navbar_background.png", Utils.getValue("paptapUrl", this), theme), this, imgLogo, String.format("theme/%s", theme), 320, 568);
            break;
        }

        ImageView imgButtonMenu = (ImageView) findViewById(R.id.imgButtonMenu);
        ImageView chartButton = (ImageView) findViewById(R.id.imgButtonChart);
        ImageView backButton = (ImageView) findViewById(R.id.imgButtonBack);
        ImageView listButton = (ImageView) findViewById(R.id.imgButtonList);
        ImageView imgButtonClose = (ImageView) findViewById(R.id.imgButtonClose);

        // Each icon is an SVG tinted with the header text colour at 16x16 and cached under its
        // file name in the theme folder.
        if(backButton != null)
            imageLoader.loadSvg(String.format("%s/templates/%s/left.svg", Utils.getValue("paptapUrl", this), theme), "left.svg", backButton, String.format("theme/%s", theme), AppConfig.getHeaderTextColor(), 16, 16); //COLOR SVG
        if(imgButtonMenu != null)
            imageLoader.loadSvg(String.format("%s/templates/%s/home.svg", Utils.getValue("paptapUrl", this), theme), "home.svg", imgButtonMenu, String.format("theme/%s", theme), AppConfig.getHeaderTextColor(), 16, 16); //COLOR SVG
        if(chartButton != null)
            imageLoader.loadSvg(String.format("%s/templates/%s/cart.svg", Utils.getValue("paptapUrl", this), theme), "cart.svg", chartButton, String.format("theme/%s", theme), AppConfig.getHeaderTextColor(), 16, 16); //COLOR SVG
        if(listButton != null)
            imageLoader.loadSvg(String.format("%s/templates/%s/list.svg", Utils.getValue("paptapUrl", this), theme), "list.svg", listButton, String.format("theme/%s", theme), AppConfig.getHeaderTextColor(), 16, 16); //COLOR SVG
        if(imgButtonClose != null)
            imageLoader.loadSvg(String.format("%s/templates/%s/close.svg", Utils.getValue("paptapUrl", this), theme), "close.svg", imgButtonClose, String.format("theme/%s", theme), AppConfig.getHeaderTextColor(), 16, 16); //COLOR SVG

        LinearLayout seperator = (LinearLayout) findViewById(R.id.seperator);
        if (seperator != null) {
            seperator.setBackgroundColor(Color.parseColor(AppConfig.getHeaderTextColor()));
        }

        TextView btnYes = (TextView) findViewById(R.id.btn_ok);

        if (btnYes != null) {
            btnYes.setBackgroundResource(R.drawable.rounded_transparent);
            // The cast requires rounded_transparent to inflate as a GradientDrawable so its fill
            // colour can be changed.
            GradientDrawable drawable = (GradientDrawable) btnYes
                    .getBackground();
            drawable.setColor(Color.parseColor(AppConfig.getButtonColor()));
            // The button text uses the background colour, which inverts it against the button
            // colour.
            btnYes.setTextColor(Color.parseColor(AppConfig.getBackgroundColor()));
        }

        LinearLayout shade = (LinearLayout) findViewById(R.id.shade);
        if (shade != null) {
            switch (AppConfig.getTabbarShadeType()) {
                case "1":
                    shade.setBackgroundColor(Color.parseColor(AppConfig.getTabbarShadeColor()));
                    break;
                case "2":case "3":
                imageLoader.loadBackground(String.format("%s/templates/%s/tabbar_shade.png", Utils.getValue("paptapUrl", this), theme), this, shade, String.format("theme/%s", theme), 320, 20);
                break;
            }
        }

        RelativeLayout magicMenu = (RelativeLayout) findViewById(R.id.magicSlideHolder);
        if(magicMenu != null){
            switch(AppConfig.getMagicMenuBackgroundType()){
                case "1":
                    magicMenu.setBackgroundColor(Color.parseColor(AppConfig.getBackgroundColor()));
                    break;
                case "2":
                    imageLoader.loadBackground(String.format("%s/templates/%s/magicmenu_background.jpg", Utils.getValue("paptapUrl", this), theme), this, magicMenu, String.format("theme/%s", theme), 320, 568);
                    break;
            }
        }

        applyHeaderColor();
    }

    /**
     * Counts cart rows for the configured business whose cart_order_id is 0. Both refreshCartBadge
     * and btn_chart_click call it.
     */
    public int getCartCount() {
        String qy = String.format("select count(cart_id) from tbl_cart where cart_biz_id=%s and cart_order_id=0", AppConfig.getBizId());
        return new ActivityHelper(this).queryInt(qy);
    }

    /**
     * Fetches the "push" module data for this user's reference number and token, stores its rows,
     * then reloads pushItems for pushId.
     */
    public void loadPushData() {
        try {
            String refNo = session
                    .getRefNo(CurrentUser.userId);
            String token = session.getToken();
            pushResponse = ApiClient.getModuleData(
                    AppConfig.getBizId(), "push", refNo, token, this);

            try {
                // An empty "push" string means there is nothing to save. The string is otherwise
                // parsed as a JSON object holding a "rows" array.
                if(!pushResponse.getString("push").equals("")) {
                    session.savePushRows(new JSONObject(pushResponse.getString("push")).getJSONArray("rows"));
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }

            pushItems = AppConfig.getPushItems(pushId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the result code is checked, so a 4 from any child activity, whatever the request code,
     * refreshes the badge.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (resultCode == 4) {
            refreshCartBadge();
        }
    }

    @Override
    public void onBackPressed() {
        // An open web overlay is closed first. The page is then blanked so the WebView stops
        // loading or playing the old page.
        if (webOpen) {
            webOverlay.setVisibility(View.GONE);
            webOpen = false;
            if (webView.canGoBack())
                webView.goBack();
            webView.loadUrl("about:blank");
        } else if (!syncing) {
            goBack(false);
        }
    }

    /**
     * Shows only the first push item in the push popup; its header, HTML and message must all be
     * present, because toString is called on each.
     */
    public void showPushMessage() {
        if (pushItems.size() != 0) {
            Intent actionBox = new Intent(this, ActionPopUp.class);
            Bundle b = new Bundle();
            b.putString("Label", pushItems.get(0).get("push_header").toString());
            b.putString("Layout", "push");
            b.putString("html", pushItems.get(0).get("push_html").toString());
            b.putString("push_message", pushItems.get(0).get("push_message").toString());
            actionBox.putExtras(b);
            startActivity(actionBox);
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

        }
    }

    /**
     * Started for a result so that, when the popup returns result code 4, onActivityResult
     * refreshes the cart badge.
     */
    public void showPurchaseScreen() {
        Intent actionBox = new Intent(this, ActionPopUp.class);
        Bundle b = new Bundle();
        b.putString("Label", Utils.getValue("menu_label_240", this));
        b.putString("Layout", "purchase");
        actionBox.putExtras(b);
        startActivityForResult(actionBox, 1);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    /**
     * Shows the count when it is positive; otherwise it resets the badge to "0" and hides it.
     */
    public void refreshCartBadge() {
        TextView badge = (TextView) findViewById(R.id.num_txt);
        if (badge != null) {
            int count = getCartCount();
            if (count > 0) {
                badge.setText(String.valueOf(count));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setText("0");
                badge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the soft keyboard when the screen background is tapped.
     */
    public void screen_Click(View v) {
        Utils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
    }

    /**
     * Every layout inflation also creates the ImageLoader and AppSession and shows the loading
     * dialog. bizId must therefore be set before this call, because AppSession receives it here.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        imageLoader = new ImageLoader(this);
        session = new AppSession(bizId, this);
        // Marks the app as running in the shared configuration as soon as any screen is inflated.
        AppConfig.setAppRunning(true);
        progressDialog = ProgressDialog.show(this, "", Utils.getValue("menu_label_26", this), true, false);
    }
}
