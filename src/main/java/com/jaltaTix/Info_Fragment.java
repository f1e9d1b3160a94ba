/*
 * Builds a scrolling detail screen from a list of row maps, turning each row into a view according
 * to its type, and on product pages lets the user pick attribute values that narrow a set of
 * variants and price the result. onCreateView reads the base price and starts loadData, whose
 * worker thread fetches or skips fetching rows and posts a result code to LoadHandler, which calls
 * setupRows or setupVariants. Both set the currentRow field and call renderElement, which
 * dispatches to the matching public element_<type> method; every element method and both value
 * builders read currentRow, so it must point at the row being drawn. Attribute rows register in
 * selectionStates, and each click goes through selectAttribute, which recomputes matchedVariants
 * and availableKeys and redraws the other attribute rows. refreshPrice and the shop button then act
 * only when exactly one variant matches.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.paptap.pt151383.R;
import com.viewpagerindicator.CirclePageIndicator;

import devTools.ActivityHelper;
import devTools.ApiClient;
import devTools.AspectRatioImageView;
import devTools.ImageLoader;
import devTools.Utils;

import com.core.AppSession;
import com.core.BizDetails;
import user.CurrentUser;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as activity, inflater, bizId, modId, imageLoader and the two web views are not
 * declared here and come from extendBaseFragment, and getActivity() is always cast to
 * BaseActivity, whose mediaPlayer, session and progress dialog this class drives.
 */
public class Info_Fragment extends extendBaseFragment {

    /**
     * Row maps in display order, keyed by fields such as md_type, md_row_id, md_desc and md_info;
     * written by the loader thread and replaced wholesale by setupRows.
     */
    ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
    /**
     * Every rendered element view is appended here in row order; taken from main_scroll in
     * onCreateView.
     */
    LinearLayout contentContainer;

    /**
     * Receives loadData's result codes: 0 shows errorMessage and leaves, 1 renders rows without
     * fetching, 2 caches the fetched rows and then renders, 3 builds the variant screen.
     */
    private static class LoadHandler extends Handler {

        /**
         * Weak so a message still queued after the fragment is gone does not keep it alive; such a
         * message is dropped and never reaches super.handleMessage.
         */
        private final WeakReference<Info_Fragment> fragmentP;

        public LoadHandler(Info_Fragment fragment) {
            fragmentP = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Info_Fragment infoFragment = fragmentP.get();
            if (infoFragment != null && infoFragment.getActivity() != null) {
                if (msg.what == 0) {
                    // errorMessage was set by the worker before it posted code 0; goBack then
                    // closes the screen.
                    Utils.showToast(infoFragment.activity, (ViewGroup) infoFragment.activity.findViewById(R.id.custom_toast_layout_id), infoFragment.errorMessage, "error");
                    ((BaseActivity) infoFragment.getActivity()).goBack(true);
                }
                if (msg.what == 1) {
                    infoFragment.setupRows();
                }
                if (msg.what == 2) {
                    // saveItems and setupRows share one try, so if caching throws, nothing is
                    // rendered for this message.
                    try {
                        ((BaseActivity) infoFragment.getActivity()).session.saveItems(infoFragment.rows, infoFragment.activity);
                        infoFragment.setupRows();
                    } catch (Exception e6) {
                        e6.printStackTrace();
                    }
                }
                // Unlike setupRows, setupVariants keeps rows exactly as the worker fetched them.
                if (msg.what == 3) {
                    infoFragment.setupVariants();
                }
                super.handleMessage(msg);
            }

        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * fragment, so the worker in loadData hands off through it and all view building in
     * handleMessage runs on that thread rather than on the worker.
     */
    private final LoadHandler handler = new LoadHandler(this);
    /**
     * Stays true until the first pause or playback completion; while true, play goes through
     * prepareAsync, afterwards play calls start on the existing player.
     */
    boolean isPrepared = true;
    ImageView playButton, pauseButton;
    ImageView audioIndicator;
    ProgressBar progressBar;
    /**
     * Full width and 55 percent of screen width high, shared by the slider pager and the video
     * element; a 1080 wide screen gives 594.
     */
    LinearLayout.LayoutParams sliderParams;
    /**
     * Row being rendered or redrawn; element methods and builders read md_row_id and other fields
     * from it, and selectAttribute reassigns it while redrawing, so afterwards it holds the last
     * redrawn row.
     */
    HashMap<String, Object> currentRow;
    /**
     * Scratch value overwritten with each swatch's colour while swatches are built; nothing else
     * in this class reads it.
     */
    String selectedColor = "FFFFFF";
    /**
     * Scratch tag: a fresh ItemTag is made for every item, and click handlers reassign this field
     * from the clicked view's tag.
     */
    ItemTag selectedTag;
    /**
     * The shop button, which doubles as the total display; null until element_shop_button runs,
     * which updateTotalText checks for.
     */
    TextView totalText;
    PageWebViewClient webClient;

    /**
     * Built by setupVariants: each entry is {id, surcharge, sku, attr: [{val_id, attr_id}],
     * values, server_values}, where attr_id is the md_row_id of an attribute row.
     */
    JSONArray variantList = new JSONArray();
    /**
     * Variants consistent with every currently selected value; empty until the first value is
     * chosen, then recomputed on each choice.
     */
    JSONArray matchedVariants = new JSONArray();
    /**
     * One state per attribute row keyed by md_row_id: its view, value array, selectedID (empty
     * when nothing is chosen), selectedType and the row map itself.
     */
    HashMap<String, JSONObject> selectionStates = new HashMap<>();
    /**
     * Used as a set of "attrId-valId" keys that occur in matchedVariants, with empty strings as
     * values; on redraw a value whose key is absent is greyed out and not clickable.
     */
    HashMap<String, String> availableKeys = new HashMap<>();
    /**
     * Product fields from AppSession: md_price sets basePrice and item_sku is copied into every
     * variant.
     */
    HashMap<String, Object> productInfo = new HashMap<>();

    /**
     * totalPrice is basePrice plus the surcharge of the single matched variant, and basePrice
     * otherwise.
     */
    float basePrice = 0, totalPrice = 0;

    private void loadData() {
        setHeader(bizModName);
        new Thread(new Runnable(){
            @SuppressLint("FloatMath")
            @Override
            public void run() {
                // Modules 3 and 9 always fetch and take the variant path with code 3. Otherwise
                // connection state 2 skips the fetch and posts code 1, and any other state fetches
                // and posts code 2 so the rows get cached.
                try {
                    if (modId.equals("3") || modId.equals("9")) {
                        rows = ApiClient.getModuleItems(bizId, modId, msLevelNo, mdParent, Utils.getValue("CAT_ID", activity), Utils.getValue("SUB_CAT_ID", activity), activity);
                        handler.sendEmptyMessage(3);
                    } else if (getConnectionState() == 2) {
                        handler.sendEmptyMessage(1);
                    } else {
                        rows = ApiClient.getModuleItems(bizId, modId, msLevelNo, mdParent, Utils.getValue("CAT_ID", activity), Utils.getValue("SUB_CAT_ID", activity), activity);
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    // Any exception on the worker turns into the menu_label_85 text and code 0.
                    errorMessage = Utils.getValue("menu_label_85", activity);
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }


    /**
     * Attached to each value's view as its tag, so the shared click listener knows the attribute
     * row and the index into the value array.
     */
    public static class ItemTag {
        public String rowId;
        public int i;
    }

    /**
     * Draws one swatch per attribute value into colorContainer, clearing older swatches first.
     * With hasSelection false every swatch is clickable; with true a swatch stays clickable only
     * if its key is in availableKeys, and otherwise it is drawn at 30 percent opacity. currentRow
     * must be the attribute row, because its md_row_id goes into both the key and the tag.
     */
    private void buildColorSwatches(View v, final JSONArray columnsJsonArray, boolean hasSelection) {
        final LinearLayout linearLayoutForColumns = (LinearLayout) v.findViewById(R.id.colorContainer);
        if (linearLayoutForColumns.getChildCount() > 0) linearLayoutForColumns.removeAllViews();
        for (int i = 0; i < columnsJsonArray.length(); i++) {
            boolean available = true;
            if (hasSelection) {
                try {
                    // The key pairs this row's md_row_id with the value id, the same
                    // attr_id-val_id form that selectAttribute stores.
                    if (!availableKeys.containsKey(String.format("%s-%s", currentRow.get("md_row_id"), columnsJsonArray.getJSONObject(i).getString("id")))) {
                        available = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            View itemView = inflater.inflate(R.layout.element_one_color, null);
            final TextView textViewColorName = (TextView) itemView.findViewById(R.id.txtColor);
            final LinearLayout colorCircle = (LinearLayout) itemView.findViewById(R.id.colorShape);
            final LinearLayout colorLayout = (LinearLayout) itemView.findViewById(R.id.colorLayout);
            try {
                // An empty data field falls back to the font colour; the ring is stroked in the
                // value colour and filled transparent until it is highlighted.
                selectedColor = Utils.isEmpty(columnsJsonArray.getJSONObject(i).getString("data")) ? AppSession.AppConfig.getTextColor() : columnsJsonArray.getJSONObject(i).getString("data");
                textViewColorName.setText(String.format("%s", columnsJsonArray.getJSONObject(i).getString("name")));
                textViewColorName.setTextColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
                GradientDrawable b = (GradientDrawable) colorCircle.getBackground();
                b.setStroke(2, Color.parseColor(selectedColor));
                b.setColor(ContextCompat.getColor(activity, R.color.transparent));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selectedTag = new ItemTag();
            selectedTag.i = i;
            selectedTag.rowId = currentRow.get("md_row_id").toString();
            colorLayout.setTag(selectedTag);
            if (available) {
                colorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedTag = (ItemTag) v.getTag();
                        int i = selectedTag.i;
                        String rowId = selectedTag.rowId;
                        // applyColors runs on the container before the clicked swatch is
                        // highlighted; selectValue then updates the state and may redraw other
                        // rows, and refreshPrice reprices from the new matchedVariants.
                        applyColors(linearLayoutForColumns, columnsJsonArray);
                        try {
                            selectValue(rowId, columnsJsonArray.getJSONObject(i).getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            highlightSelectedItem(rowId, columnsJsonArray.getJSONObject(i).getString("id"), columnsJsonArray.getJSONObject(i).getString("data"), colorCircle, textViewColorName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        refreshPrice();
                    }
                });
            } else {
                colorLayout.setAlpha(0.3f);
            }
            try {
                // Re-applies the highlight after a redraw so the chosen value stays filled; on
                // first render the row has no registered state yet, so nothing is highlighted.
                highlightSelectedItem(currentRow.get("md_row_id").toString(), columnsJsonArray.getJSONObject(i).getString("id"), columnsJsonArray.getJSONObject(i).getString("data"), colorCircle, textViewColorName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            linearLayoutForColumns.addView(itemView);
        }
    }

    /**
     * Works in two modes. With an empty selectedID and a view it only registers the row's state,
     * replacing any earlier one. Otherwise it toggles the row's choice, recomputes matchedVariants
     * and availableKeys, and redraws the other attribute rows. The toggle needs this row's state to
     * exist, and every attr_id in variantList must have a registered state.
     */
    private void selectAttribute(String rowId, Object view, String selectedID, JSONArray attrArray, String selectedType) {
        if (selectedID.equals("") && view != null) {
            JSONObject attObject = new JSONObject();
            try {
                attObject.put("view", view);
                attObject.put("attrArray", attrArray);
                attObject.put("selectedID", selectedID);
                attObject.put("selectedType", selectedType);
                attObject.put("workingElement", currentRow);
                selectionStates.put(rowId, attObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                boolean selectionStateHasChanged = false;
                // Picking the value that is already selected clears it, and the flag makes the row
                // itself redraw so its own values are filtered again.
                if (selectionStates.get(rowId).getString("selectedID").equals(selectedID)) {
                    selectionStates.get(rowId).put("selectedID", "");
                    selectionStateHasChanged = true;
                } else {
                    selectionStates.get(rowId).put("selectedID", selectedID);
                }
                // A variant matches when each of its attributes is either unselected or set to its
                // val_id. Example: with variants A (10:1, 11:5), B (10:1, 11:6) and C (10:2,
                // 11:6), choosing 1 for row 10 keeps A and B.
                matchedVariants = new JSONArray();
                for (int i = 0; i < variantList.length(); i++) {
                    JSONObject variant = variantList.getJSONObject(i);
                    JSONArray attributeList = variant.getJSONArray("attr");
                    boolean variantIsValid = true;
                    for (int j = 0; j < attributeList.length(); j++) {
                        JSONObject workingAttribute = (JSONObject) attributeList.get(j);
                        JSONObject selectionState = selectionStates.get(workingAttribute.getString("attr_id"));
                        if (!selectionState.getString("selectedID").equals("") && !selectionState.getString("selectedID").equals(workingAttribute.getString("val_id"))) {
                            variantIsValid = false;
                        }
                    }
                    if (variantIsValid) {
                        matchedVariants.put(variant);
                    }
                }
                // A single remaining variant fills in every attribute that is still unselected
                if (matchedVariants.length() == 1) {
                    // Continuing the example, choosing 6 for row 11 then leaves only B; any row
                    // still blank at that point would be given B's value for it.
                    for (Map.Entry<String, JSONObject> item : selectionStates.entrySet()) {
                        String stateRowId = item.getKey();
                        JSONObject selectionState = item.getValue();
                        if (selectionState.getString("selectedID").isEmpty()) {
                            JSONArray attributeList = matchedVariants.getJSONObject(0).getJSONArray("attr");
                            for (int k = 0; k < attributeList.length(); k++) {
                                JSONObject workingAttribute = (JSONObject) attributeList.get(k);
                                if (workingAttribute.getString("attr_id").equals(stateRowId)) {
                                    selectionState.put("selectedID", workingAttribute.getString("val_id"));
                                }
                            }
                        }
                    }
                }

                // Rebuilt from scratch: after choosing 1 for row 10 in the example it holds 10-1,
                // 11-5 and 11-6, so row 11 offers 5 and 6 and greys out anything else.
                availableKeys = new HashMap<>();
                for (int i = 0; i < matchedVariants.length(); i++) {
                    JSONObject variant = matchedVariants.getJSONObject(i);
                    JSONArray attributeList = variant.getJSONArray("attr");
                    for (int j = 0; j < attributeList.length(); j++) {
                        JSONObject workingAttribute = (JSONObject) attributeList.get(j);
                        availableKeys.put(String.format("%s-%s", workingAttribute.getString("attr_id"), workingAttribute.getString("val_id")), "");
                    }
                }

                for (Map.Entry<String, JSONObject> item : selectionStates.entrySet()) {
                    String stateRowId = item.getKey();
                    JSONObject selectionState = item.getValue();
                    // The clicked row is redrawn only on a deselect; after a new choice its click
                    // handler highlights the item itself. currentRow is switched first so the
                    // builders read the right md_row_id.
                    if (!stateRowId.equals(rowId) || selectionStateHasChanged) {
                        currentRow = (HashMap<String, Object>) selectionState.get("workingElement");
                        // selectedType is the row's md_type, so only color_attr and list_attr rows
                        // are redrawn.
                        switch (selectionState.getString("selectedType")) {
                            case "color_attr":
                                buildColorSwatches((View) selectionState.get("view"), selectionState.getJSONArray("attrArray"), true);
                                break;
                            case "list_attr":
                                buildTypeButtons((View) selectionState.get("view"), selectionState.getJSONArray("attrArray"), true);
                                break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Marks a type button as chosen by swapping its colours, with text in the background colour on
     * a font-coloured fill. This happens only when ID is the row's selectedID and nothing here
     * reverses it; exceptions such as an unparsable colour are logged.
     */
    private void highlightSelectedText(String rowID, String ID, TextView textViewText) {

        try {
            if (selectionStates.get(rowID) != null) {
                if (selectionStates.get(rowID).getString("selectedID").equals(ID)) {
                    textViewText.setTextColor(Color.parseColor(AppSession.AppConfig.getBackgroundColor()));
                    GradientDrawable b = (GradientDrawable) textViewText.getBackground();
                    b.setColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the chosen swatch's circle with its value colour, or the font colour when that is
     * empty, and underlines its name; rows without state and other values are left unchanged.
     */
    private void highlightSelectedItem(String rowID, String ID, String col, LinearLayout colorCircle, TextView textViewColorName) {
        try {
            if (selectionStates.get(rowID) != null) {
                if (selectionStates.get(rowID).getString("selectedID").equals(ID)) {
                    String hexCode = Utils.isEmpty(col) ? AppSession.AppConfig.getTextColor() : col;
                    GradientDrawable b = (GradientDrawable) colorCircle.getBackground();
                    b.setColor(Color.parseColor(hexCode));
                    textViewColorName.setPaintFlags(textViewColorName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Locale.ENGLISH keeps the decimal point a dot, so 22.5 becomes the menu_label_304 text, then
     * 22.50, then the currency. The text is updated even when the button ends up hidden.
     */
    private void updateTotalText(boolean editable) {
        if (totalText != null) {
            String text = String.format(Locale.ENGLISH, "%s %.2f %s", Utils.getValue("menu_label_304", activity), totalPrice, AppSession.AppConfig.getCurrency());
            totalText.setText(text);
            if (editable) {
                totalText.setVisibility(View.VISIBLE);
            } else {
                totalText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lays out one text button per value in typeContainer, grouped into full-width horizontal rows
     * that wrap, with the same enable, grey-out and highlight rules as buildColorSwatches. The
     * last row is always appended after the loop, even when it is empty.
     */
    private void buildTypeButtons(View v, final JSONArray columnsJsonArray, boolean hasSelection) {
        final LinearLayout linearLayoutForColumns = (LinearLayout) v.findViewById(R.id.typeContainer);
        if (linearLayoutForColumns.getChildCount() > 0) linearLayoutForColumns.removeAllViews();
        int width = 0;
        // 70 pixels are held back from the screen width, so on a 720 wide screen the buttons wrap
        // at 650.
        int maxWidth = CurrentUser.screenWidth - 70;
        LinearLayout childLayout = new LinearLayout(activity);
        childLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        childLayout.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < columnsJsonArray.length(); i++) {
            boolean available = true;
            if (hasSelection) {
                try {
                    if (!availableKeys.containsKey(String.format("%s-%s", currentRow.get("md_row_id"), columnsJsonArray.getJSONObject(i).getString("id")))) {
                        available = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            View itemView = inflater.inflate(R.layout.element_one_type, null);
            final TextView textViewText = (TextView) itemView.findViewById(R.id.txtType);
            try {
                textViewText.setText(String.format("%s", columnsJsonArray.getJSONObject(i).getString("name")));
                textViewText.setTextColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
                GradientDrawable b = (GradientDrawable) textViewText.getBackground();
                b.setStroke(2, Color.parseColor(AppSession.AppConfig.getTextColor()));
                b.setColor(ContextCompat.getColor(activity, R.color.transparent));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            selectedTag = new ItemTag();
            selectedTag.i = i;
            selectedTag.rowId = currentRow.get("md_row_id").toString();
            textViewText.setTag(selectedTag);
            if (available) {
                textViewText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedTag = (ItemTag) v.getTag();
                        int i = selectedTag.i;
                        String rowId = selectedTag.rowId;
                        applyTextColors(linearLayoutForColumns);
                        try {
                            selectValue(rowId, columnsJsonArray.getJSONObject(i).getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            highlightSelectedText(rowId, columnsJsonArray.getJSONObject(i).getString("id"), textViewText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        refreshPrice();
                    }
                });
            } else {
                textViewText.setAlpha(0.3f);
            }

            // Wrap to a new row once the accumulated width reaches the available width
            itemView.measure(0, 0);
            // measure(0, 0) passes UNSPECIFIED specs, so each button reports its natural width.
            // With maxWidth 650 and buttons 200 wide, the sums 200, 400 and 600 stay in one row;
            // the fourth reaches 800, so the full row is appended and the fourth button starts a
            // new row at 200.
            width += itemView.getMeasuredWidth();
            if (width >= maxWidth) {
                linearLayoutForColumns.addView(childLayout);
                childLayout = new LinearLayout(activity);
                childLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                childLayout.setOrientation(LinearLayout.HORIZONTAL);
                childLayout.addView(itemView);
                width = itemView.getMeasuredWidth();
            } else {
                childLayout.addView(itemView);
            }
            try {
                highlightSelectedText(currentRow.get("md_row_id").toString(), columnsJsonArray.getJSONObject(i).getString("id"), textViewText);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        linearLayoutForColumns.addView(childLayout);
    }

    /**
     * Passing a null view sends selectAttribute into its toggle branch even when ID is empty.
     */
    private void selectValue(String rowId, String ID) {
        selectAttribute(rowId, null, ID, null, "");
    }

    /**
     * Binds the native player controls for currentRow, using theme SVG icons tinted with the main
     * colour; the bar's maximum of 100 matches the buffering percentage that prepareMediaPlayer
     * reports.
     */
    private void setupAudioPlayer(View rootView) {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.getProgressDrawable().setColorFilter(Color.parseColor(AppSession.AppConfig.getPrimaryColor()), PorterDuff.Mode.SRC_IN);
        progressBar.setMax(100);
        TextView textSongName = (TextView) rootView.findViewById(R.id.textSongName);
        textSongName.setText(currentRow.get("md_desc").toString());
        textSongName.setTextColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
        playButton = (ImageView) rootView.findViewById(R.id.buttonPlay);
        imageLoader.loadSvg(String.format("%s/templates/%s/play.svg", Utils.getValue("paptapUrl", activity), AppSession.AppConfig.getThemeName()), "play.svg", playButton, String.format("theme/%s", AppSession.AppConfig.getThemeName()), AppSession.AppConfig.getPrimaryColor(), 36, 36);
        pauseButton = (ImageView) rootView.findViewById(R.id.buttonStopPlay);
        imageLoader.loadSvg(String.format("%s/templates/%s/pause.svg", Utils.getValue("paptapUrl", activity), AppSession.AppConfig.getThemeName()), "pause.svg", pauseButton, String.format("theme/%s", AppSession.AppConfig.getThemeName()), AppSession.AppConfig.getPrimaryColor(), 36, 36);
        audioIndicator = (ImageView) rootView.findViewById(R.id.audioIndicator);
        imageLoader.loadSvg(String.format("%s/templates/%s/volume_pause.svg", Utils.getValue("paptapUrl", activity), AppSession.AppConfig.getThemeName()), "volume_pause.svg", audioIndicator, String.format("theme/%s", AppSession.AppConfig.getThemeName()), AppSession.AppConfig.getPrimaryColor(), 18, 18);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();
            }
        });
    }

    /**
     * rows is replaced by AppSession.AppConfig.getModuleList, so on code 2 the fetched list serves only
     * for saveItems. Each row is caught separately so one failing row does not stop the rest, and
     * the progress dialog is dismissed afterwards.
     */
    private void setupRows() {
        imageLoader = new ImageLoader(activity);
        rows = AppSession.AppConfig.getModuleList(modId, msLevelNo, mdParent);
        sliderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sliderParams.height = ((Double) (CurrentUser.screenWidth * 0.55)).intValue();
        webClient = new PageWebViewClient();
        for (HashMap<String, Object> currentRow : rows) {
            this.currentRow = currentRow;
            try {
                renderElement(currentRow.get("md_type").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((BaseActivity) getActivity()).dismissProgress();
    }

    private void setupVariants() {
        // Expects at least one row; when the first row has sub_cat_id nothing is rendered and only
        // the progress dialog closes.
        if (rows.get(0).get("sub_cat_id") != null) {
            ((BaseActivity) getActivity()).dismissProgress();
        } else {
            imageLoader = new ImageLoader(activity);
            sliderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sliderParams.height = ((Double) (CurrentUser.screenWidth * 0.55)).intValue();
            webClient = new PageWebViewClient();
            // Maps each non-variant row's md_row_id to its md_head, and these names label variant
            // values.
            HashMap<String, String> nameList = new HashMap<>();
            for (HashMap<String, Object> currentRow : rows) {
                if (!currentRow.containsKey("variants")) {
                    nameList.put(currentRow.get("md_row_id").toString(), currentRow.get("md_head").toString());
                }
            }
            for (HashMap<String, Object> currentRow : rows) {
                this.currentRow = currentRow;
                try {
                    // Variant rows become variantList entries and are not drawn; all other rows,
                    // including attribute rows that register selection state, are rendered.
                    // variantList is read only after a click, so the order of rows does not
                    // matter.
                    if (currentRow.containsKey("variants")) {
                        JSONArray variants = (JSONArray) currentRow.get("variants");
                        for (int i = 0; i < variants.length(); i++) {
                            JSONObject variant = variants.getJSONObject(i);
                            JSONObject workingRow = new JSONObject();
                            workingRow.put("id", variant.getString("id"));
                            workingRow.put("surcharge", variant.getString("surcharge"));
                            workingRow.put("sku", productInfo.get("item_sku").toString());
                            JSONArray attributes = new JSONArray();
                            // attributes, values_ids and values are parallel comma lists read with
                            // the same index, so the other two need at least as many entries as
                            // values_ids.
                            String[] columnId = variant.getString("attributes").split(",");
                            String[] columnValueId = variant.getString("values_ids").split(",");
                            String[] columnValue = variant.getString("values").split(",");
                            String server_value = "";
                            String divider = "";
                            for (int j = 0; j < columnValueId.length; j++) {
                                JSONObject workingValue = new JSONObject();
                                workingValue.put("val_id", columnValueId[j]);
                                workingValue.put("attr_id", columnId[j]);
                                attributes.put(workingValue);
                                // Example: attributes "10,11", values_ids "1,6" and values
                                // "Red,M", with nameList 10 to Color and 11 to Size, give attr
                                // [{1,10},{6,11}] and server_values "Color:Red,Size:M"; the
                                // divider is empty only before the first pair.
                                server_value = String.format("%s%s%s:%s", server_value, divider, nameList.get(columnId[j]), columnValue[j]);
                                divider = ",";
                            }
                            workingRow.put("attr", attributes);
                            workingRow.put("values", variant.getString("values"));
                            workingRow.put("server_values", server_value);
                            variantList.put(workingRow);
                        }
                    } else {
                        renderElement(currentRow.get("md_type").toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ((BaseActivity) getActivity()).dismissProgress();
        }
    }

    /**
     * While isPrepared is true and nothing is playing, it starts asynchronous preparation, and the
     * prepared callback starts playback and swaps the buttons. After a pause or a completion it
     * starts the existing player directly.
     */
    private void togglePlayback() {
        if (isPrepared) {
            if (!((BaseActivity) getActivity()).mediaPlayer.isPlaying()) {
                try {
                    ((BaseActivity) getActivity()).mediaPlayer.prepareAsync();
                    ((BaseActivity) getActivity()).mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer player) {
                            ((BaseActivity) getActivity()).mediaPlayer.start();
                            showPauseButton();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            showPauseButton();
            ((BaseActivity) getActivity()).mediaPlayer.start();
        }
    }

    /**
     * Does nothing unless the player is playing; clearing isPrepared makes the next play resume
     * with start.
     */
    private void pausePlayback() {
        if (((BaseActivity) getActivity()).mediaPlayer.isPlaying()) {
            isPrepared = false;
            ((BaseActivity) getActivity()).mediaPlayer.pause();
            showPlayButton();
        }
    }

    /**
     * Shows play, hides pause and switches the indicator to the paused icon; any failure is only
     * logged.
     */
    private void showPlayButton() {
        try {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            imageLoader.loadSvg(String.format("%s/templates/%s/volume_pause.svg", Utils.getValue("paptapUrl", activity), AppSession.AppConfig.getThemeName()), "volume_pause.svg", audioIndicator, String.format("theme/%s", AppSession.AppConfig.getThemeName()), AppSession.AppConfig.getPrimaryColor(), 18, 18);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows pause, hides play and switches the indicator to the playing icon; any failure is only
     * logged.
     */
    private void showPauseButton() {
        try {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            imageLoader.loadSvg(String.format("%s/templates/%s/volume_play.svg", Utils.getValue("paptapUrl", activity), AppSession.AppConfig.getThemeName()), "volume_play.svg", audioIndicator, String.format("theme/%s", AppSession.AppConfig.getThemeName()), AppSession.AppConfig.getPrimaryColor(), 18, 18);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces BaseActivity's shared mediaPlayer with a new one whose source is currentRow's
     * md_info. It must run after setupAudioPlayer, because the buffering listener writes to
     * progressBar. A failing setDataSource is logged and the listeners are still attached.
     */
    private void prepareMediaPlayer() {
        ((BaseActivity) getActivity()).mediaPlayer = new MediaPlayer();
        ((BaseActivity) getActivity()).mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            ((BaseActivity) getActivity()).mediaPlayer.setDataSource(currentRow.get("md_info").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((BaseActivity) getActivity()).mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // percent is the buffered percentage from 0 to 100, which matches the bar's maximum.
                progressBar.setSecondaryProgress(percent);
                Log.i("Buffering", "" + percent);
            }
        });
        ((BaseActivity) getActivity()).mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // The next play calls start directly, and a MediaPlayer in the completed state
                // starts again from the beginning.
                isPrepared = false;
                showPlayButton();
            }
        });
    }

    /**
     * Only a single matching variant prices the item: basePrice 20 with surcharge "2.5" gives
     * 22.5, and the button is shown. With zero or several matches the total returns to basePrice
     * and the button is hidden.
     */
    private void refreshPrice() {
        if (matchedVariants.length() == 1) {
            try {
                JSONObject finalJSONObject = (JSONObject) matchedVariants.get(0);
                totalPrice = basePrice + Float.valueOf(finalJSONObject.getString("surcharge"));
                updateTotalText(true);
            } catch (JSONException e3) {
                e3.printStackTrace();
            }
        } else {
            totalPrice = basePrice;
            updateTotalText(false);
        }
    }

    // Calls the public element_<type> method that matches the row type
    public void renderElement(String elementName) throws Exception {
        // getMethod finds only public methods, inherited ones included, so element_ methods must
        // stay public and take no arguments; md_type "Web_Link" calls element_Web_Link. An unknown
        // type throws NoSuchMethodException, errors inside a method arrive wrapped in
        // InvocationTargetException, and the callers catch both for each row.
        Method method = getClass().getMethod(String.format("element_%s", elementName));
        method.invoke(this);
    }

    /**
     * md_bool2 "1" selects the native player for an audio file; any other value loads md_info in a
     * JavaScript-enabled web view stored in secondWebView, which onPause pauses.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void element_Audio() {
        View elementView = inflater.inflate(R.layout.element_audio, null);
        LinearLayout fileContainers = (LinearLayout) elementView.findViewById(R.id.fileContainer);
        LinearLayout htmlContainers = (LinearLayout) elementView.findViewById(R.id.htmlContainer);
        if (currentRow.get("md_bool2").toString().equals("1")) {
            fileContainers.setVisibility(View.VISIBLE);
            htmlContainers.setVisibility(View.GONE);
            // setupAudioPlayer must come first, because prepareMediaPlayer's buffering listener
            // uses its progressBar.
            setupAudioPlayer(elementView);
            prepareMediaPlayer();
        } else {
            fileContainers.setVisibility(View.GONE);
            htmlContainers.setVisibility(View.VISIBLE);
            String url = currentRow.get("md_info").toString();
            secondWebView = (WebView) elementView.findViewById(R.id.webViewInfo);
            secondWebView.setWebChromeClient(new WebChromeClient());
            secondWebView.setWebViewClient(webClient);
            secondWebView.getSettings().setJavaScriptEnabled(true);
            secondWebView.loadUrl(url);
        }
        contentContainer.addView(elementView);
    }

    /**
     * Loads the image named under key "1" of biz_level_img through the cache folder for bizId at
     * 320 by 177. An error is logged when it has a message, and the element is added anyway.
     */
    public void element_Image() {
        View elementView = inflater.inflate(R.layout.element_image, null);
        AspectRatioImageView imageFile = (AspectRatioImageView) elementView.findViewById(R.id.imageFile);
        try {
            JSONObject images = (JSONObject) currentRow.get("biz_level_img");
            imageLoader.loadImage(Utils.getImageUrl(String.format("%s/bizImages/%s", Utils.getValue("paptapUrl", activity), images.getString("1")), images.getString("1")), activity, imageFile, String.format("bizImages/%s", bizId), 320, 177, true);
        } catch (Exception e) {
            if (e.getMessage() != null) Log.e("error", e.getMessage());
        }
        contentContainer.addView(elementView);
    }

    /**
     * Works like element_Image, but a value starting with http is loaded straight from that
     * address, after the view is tagged with it, and bypasses the cache folder.
     */
    public void element_Image_Free() {
        View elementView = inflater.inflate(R.layout.element_image, null);
        AspectRatioImageView imageFile = (AspectRatioImageView) elementView.findViewById(R.id.imageFile);
        try {
            JSONObject images = (JSONObject) currentRow.get("biz_level_img");
            if (images.getString("1").startsWith("http"))
            {
                imageFile.setTag(images.getString("1"));
                imageLoader.loadImage(images.getString("1"), activity, imageFile);
            }
            else
            {
                String url = Utils.getImageUrl(String.format("%s/bizImages/%s", Utils.getValue("paptapUrl", activity), images.getString("1")), images.getString("1"));
                imageLoader.loadImage(url, activity, imageFile, String.format("bizImages/%s", bizId), 320, 177, true);
            }
        } catch (Exception e) {
            if (e.getMessage() != null) Log.e("error", e.getMessage());
        }
        contentContainer.addView(elementView);
    }

    /**
     * Header from md_desc in the main colour, body from md_info in the font colour; either one is
     * hidden when empty.
     */
    public void element_Paragraph() {
        View elementView = inflater.inflate(R.layout.element_paragraph, null);
        TextView headerText = (TextView) elementView.findViewById(R.id.headerText);
        TextView descriptionText = (TextView) elementView.findViewById(R.id.descriptionText);
        if (!Utils.isEmpty(currentRow.get("md_desc").toString())) {
            headerText.setText(currentRow.get("md_desc").toString());
            headerText.setTextColor(Color.parseColor(AppSession.AppConfig.getPrimaryColor()));
        } else {
            headerText.setVisibility(View.GONE);
        }
        if (!Utils.isEmpty(currentRow.get("md_info").toString())) {
            descriptionText.setText(currentRow.get("md_info").toString());
            descriptionText.setTextColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
        } else {
            descriptionText.setVisibility(View.GONE);
        }
        contentContainer.addView(elementView);
    }

    /**
     * The loop runs from 2 up to the object's length and skips empty entries, because key "1" is
     * used by the image elements. Example: keys "1" to "4" give i = 2, 3, 4 and three slides. A
     * missing key throws, is logged, and the loop continues.
     */
    public void element_Slider() {
        View elementView = inflater.inflate(R.layout.element_slider, null);
        ViewPager mPager = (ViewPager) elementView.findViewById(R.id.pager);
        JSONObject images = (JSONObject) currentRow.get("biz_level_img");
        JSONArray slides = new JSONArray();
        // Slide images are stored under the keys "2" and up
        for (int i = 2; i <= images.length(); i++) {
            try {
                if (!Utils.isEmpty(images.getString(String.valueOf(i)))) {
                    slides.put(images.getString(String.valueOf(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mPager.setAdapter(new CategoryPagerAdapter(activity, slides));
        mPager.setLayoutParams(sliderParams);
        CirclePageIndicator mIndicator = (CirclePageIndicator) elementView.findViewById(R.id.indicator);
        mIndicator.setFillColor(Color.parseColor(AppSession.AppConfig.getAccentColor()));
        mIndicator.setStrokeColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
        mIndicator.setViewPager(mPager);
        contentContainer.addView(elementView);
    }

    /**
     * The whole element takes sliderParams' height, and md_info is loaded in a JavaScript-enabled
     * web view stored in webView, which onPause pauses.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void element_Video() {
        View elementView = inflater.inflate(R.layout.element_video, null);
        elementView.setLayoutParams(sliderParams);
        TextView headerText = (TextView) elementView.findViewById(R.id.headerText);
        TextView descriptionText = (TextView) elementView.findViewById(R.id.descriptionText);
        if (!Utils.isEmpty(currentRow.get("md_desc").toString())) {
            headerText.setText(currentRow.get("md_desc").toString());
            headerText.setTextColor(Color.parseColor(AppSession.AppConfig.getPrimaryColor()));
        } else {
            headerText.setVisibility(View.GONE);
        }
        String url = currentRow.get("md_info").toString();
        webView = (WebView) elementView.findViewById(R.id.webViewInfo);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        contentContainer.addView(elementView);
    }

    /**
     * The underlined md_info text is the link, and a tap opens it through an ACTION_VIEW intent;
     * when md_info is empty the text is hidden, so it cannot be tapped.
     */
    public void element_Web_Link() {
        View elementView = inflater.inflate(R.layout.element_link, null);
        TextView headerText = (TextView) elementView.findViewById(R.id.headerText);
        TextView descriptionText = (TextView) elementView.findViewById(R.id.descriptionText);
        if (!Utils.isEmpty(currentRow.get("md_desc").toString())) {
            headerText.setText(currentRow.get("md_desc").toString());
            headerText.setTextColor(Color.parseColor(AppSession.AppConfig.getPrimaryColor()));
        } else {
            headerText.setVisibility(View.GONE);
        }
        if (!Utils.isEmpty(currentRow.get("md_info").toString())) {
            descriptionText.setText(currentRow.get("md_info").toString());
            descriptionText.setTextColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
            descriptionText.setPaintFlags(descriptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            descriptionText.setTag(currentRow.get("md_info"));
        } else {
            descriptionText.setVisibility(View.GONE);
        }
        // Trims the text and replaces a backslash followed by a single or double quote with the
        // quote alone.
        final String url = currentRow.get("md_info").toString().trim().replaceAll("\\\\\\'", "\'").replaceAll("\\\\\"", "\"");
        descriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String target = url;
                if (target != null) {
                    if (!target.startsWith("http://") && !target.startsWith("https://"))
                        target = String.format("http://%s", target);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(target));
                    startActivity(browserIntent);
                }
            }
        });
        contentContainer.addView(elementView);
    }

    /**
     * Header and scroll area use the font colour at alpha 114 and 63 out of 255. The swatches are
     * first drawn all clickable, then the row registers its state with no choice; md_type, here
     * color_attr, becomes the selectedType that selectAttribute uses to redraw the row.
     */
    public void element_color_attr() {
        View elementView = inflater.inflate(R.layout.element_color, null);
        HorizontalScrollView colorHorizontalScroll = (HorizontalScrollView) elementView.findViewById(R.id.colorHScroll);
        LinearLayout colorHeaderLayout = (LinearLayout) elementView.findViewById(R.id.elementsHeaderLayout);
        TextView headerText = (TextView) elementView.findViewById(R.id.elementsText);
        headerText.setText(currentRow.get("md_head").toString());
        headerText.setTextColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
        colorHeaderLayout.setBackgroundColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
        colorHeaderLayout.getBackground().setAlpha(114);
        colorHorizontalScroll.setBackgroundColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
        colorHorizontalScroll.getBackground().setAlpha(63);
        JSONArray attributeArray = (JSONArray) currentRow.get("attributeValues");

        buildColorSwatches(elementView, attributeArray, false);
        selectAttribute(currentRow.get("md_row_id").toString(), elementView, "", attributeArray, currentRow.get("md_type").toString());

        contentContainer.addView(elementView);
    }

    /**
     * Same flow as element_color_attr but with text buttons; the tinted background sits on
     * typeContainer, which receives the rows of buttons.
     */
    public void element_list_attr() {
        View elementView = inflater.inflate(R.layout.element_type, null);
        LinearLayout colorHeaderLayout = (LinearLayout) elementView.findViewById(R.id.elementsHeaderLayout);
        TextView headerText = (TextView) elementView.findViewById(R.id.elementsText);
        headerText.setText(currentRow.get("md_head").toString());
        headerText.setTextColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
        colorHeaderLayout.setBackgroundColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
        colorHeaderLayout.getBackground().setAlpha(114);
        JSONArray attributeArray = (JSONArray) currentRow.get("attributeValues");
        LinearLayout typeContainer = (LinearLayout) elementView.findViewById(R.id.typeContainer);
        typeContainer.setBackgroundColor(Color.parseColor(AppSession.AppConfig.getTextColor()));
        typeContainer.getBackground().setAlpha(63);
        buildTypeButtons(elementView, attributeArray, false);
        selectAttribute(currentRow.get("md_row_id").toString(), elementView, "", attributeArray, currentRow.get("md_type").toString());
        contentContainer.addView(elementView);
    }

    /**
     * The button shows the total only when no row has variants; with variants it stays hidden
     * until refreshPrice finds a single match.
     */
    public void element_shop_button() {
        View elementView = inflater.inflate(R.layout.element_buy_button, null);
        try {
            totalText = (TextView) elementView.findViewById(R.id.btn_addToChart);
            boolean hasPlain = true;
            for (HashMap<String, Object> row : rows){
                if (row.containsKey("variants")) {
                    hasPlain = false;
                }
            }
            updateTotalText(hasPlain);
            totalText.setTextColor(Color.parseColor(AppSession.AppConfig.getAccentColor()));
            totalText.setBackgroundResource(R.drawable.rounded_transparent);
            GradientDrawable b = (GradientDrawable) totalText.getBackground();
            b.setColor(Color.parseColor(AppSession.AppConfig.getPrimaryColor()));
            totalText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With several matches only the menu_label_85 toast appears and nothing is
                    // added. Otherwise the single variant, or null when none matched, goes to
                    // addToCart with totalPrice; matchedVariants stays empty until the first
                    // choice, so a tap before any choice passes null and the base price.
                    if (matchedVariants.length()>1) {
                        Utils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), Utils.getValue("menu_label_85", activity), "error");
                    }else {
                        try {
                            JSONObject finalJSONObject = matchedVariants.length()>0 ? (JSONObject) matchedVariants.get(0) : null;
                            BizDetails.addToCart(productInfo, finalJSONObject, totalPrice);
                            BizDetails.refreshCart();
                            animateCartIcon(v);
                        } catch (JSONException e3) {
                            e3.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (e.getMessage() != null) Log.e("error", e.getMessage());
        }
        contentContainer.addView(elementView);
    }

    /**
     * Sets the inherited activity, inflater, dbHelper and bizDetails before anything reads them.
     * basePrice comes from md_price when product info exists, so "19.90" gives 19.9, and
     * background type "2" tints the overlay. Connection state 0 leaves at once; otherwise
     * readArguments runs before loadData, whose worker reads modId, bizId, msLevelNo and mdParent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_info, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        dbHelper = new ActivityHelper(activity);
        bizDetails = new BizDetails(activity);
        contentContainer = (LinearLayout) rootView.findViewById(R.id.main_scroll);
        productInfo = AppSession.AppConfig.getProductInfo();
        if (productInfo.size()>0) {basePrice = Float.valueOf(productInfo.get("md_price").toString());totalPrice = basePrice;}
        LinearLayout overlay = (LinearLayout) rootView.findViewById(R.id.overlay);
        if (AppSession.AppConfig.getBackgroundType().equals("2")) {
            overlay.setBackgroundColor(Color.parseColor(AppSession.AppConfig.getBackgroundColor()));
            overlay.setAlpha(Float.parseFloat(AppSession.AppConfig.getOverlayAlpha()));
        }
        if (getConnectionState() == 0) {
            ((BaseActivity) getActivity()).goBack(true);
        } else {
            readArguments();
            loadData();
        }

        return rootView;

    }

    /**
     * Each web view that exists is paused on its own, and a failure is only logged, so the second
     * view is still paused and super.onPause always runs.
     */
    @Override
    public void onPause() {
        // WebView.onPause is invoked reflectively
        if (webView != null) {
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
            } catch (Exception e) {
                if (e.getMessage() != null) Log.e("error", e.getMessage());
            }
        }
        if (secondWebView != null) {
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(secondWebView, (Object[]) null);
            } catch (Exception e) {
                if (e.getMessage() != null) Log.e("error", e.getMessage());
            }
        }
        super.onPause();
    }

}
