package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.core.AppSession;
import com.core.AppSession.AppConfig;
import com.core.BizDetails;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ApiClient;
import devTools.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import user.CurrentUser;

/** Issue 8: each ActionPopUp screen opened with the extras its caller puts in the Intent. */
@RunWith(RobolectricTestRunner.class)
public class ActionPopUpTest {
    static final String BIZ = "151383";
    Context ctx = RuntimeEnvironment.getApplication();
    AppSession session;
    ActivityController<ActionPopUp> controller;

    @Before
    public void business() throws Exception {
        StubServer.ensureStarted();
        StubServer.reset();
        // a coupon cart another test's unclosed purchase popup left behind
        BizDetails.clearCouponCart();
        session = new AppSession(BIZ, ctx);
        session.saveRows(ApiClient.getBizRows(BIZ, ctx), ctx);
    }

    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    ActionPopUp open(String layout, String... extras) {
        Intent intent = new Intent(ctx, ActionPopUp.class).putExtra("Label", "Title").putExtra("Layout", layout);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        controller = Robolectric.buildActivity(ActionPopUp.class, intent).setup();
        ActionPopUp popUp = controller.get();
        assertEquals("Title", text(popUp, R.id.popupTitle));
        return popUp;
    }

    static String text(ActionPopUp popUp, int id) {
        return ((TextView) popUp.findViewById(id)).getText().toString();
    }

    static void type(ActionPopUp popUp, int id, String value) {
        ((TextView) popUp.findViewById(id)).setText(value);
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString();
    }

    static int resultOf(ActionPopUp popUp) {
        await(popUp::isFinishing);
        return shadowOf(popUp).getResultCode();
    }

    void fillJoinForm(ActionPopUp popUp, String email) {
        type(popUp, R.id.custFirstName, "Ana");
        type(popUp, R.id.custLastName, "Silva");
        type(popUp, R.id.custEmail, email);
        type(popUp, R.id.custPhone, "+1 555 0199");
        MenuTestSupport.labelled(popUp.getWindow().getDecorView(), popUp.getString(R.string.popup_join)).performClick();
    }

    @Test
    public void joinFormMakesTheUserACustomerAndCalendarReloads() throws Exception {
        ActionPopUp popUp = open("customers");
        // The picture: the picker's answer comes back through onActivityResult to onPickedImage.
        File png = new File(ctx.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MenuTestSupport.labelled(popUp.getWindow().getDecorView(), popUp.getString(R.string.popup_picture)).performClick();
        shadowOf(popUp).receiveResult(shadowOf(popUp).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        fillJoinForm(popUp, "ana@example.com");
        assertEquals(1, resultOf(popUp));

        String id = CurrentUser.custId;
        assertEquals(id, CurrentUser.userId);
        assertEquals("Ana", new ActivityHelper(ctx).getSingleValue(
                "select cust_first_name from tbl_Customers where cust_biz_id=? and cust_id=?", BIZ, id));
        boolean onServer = false;
        for (HashMap<String, Object> row : ApiClient.getCustomers(BIZ, ctx))
            onServer |= id.equals(row.get("cust_id")) && "ana@example.com".equals(row.get("cust_email"));
        assertTrue(onServer);
        String pic = new ActivityHelper(ctx).getSingleValue("select cust_pic from tbl_Customers where cust_id=?", id);
        assertFalse(pic.isEmpty());
    }

    @Test
    public void emptyRequiredFieldIsToldAndNothingIsSent() throws Exception {
        ActionPopUp popUp = open("customers");
        fillJoinForm(popUp, "  ");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ctx.getString(R.string.popup_required), toast());
        assertFalse(popUp.isFinishing());
        assertEquals(3, ApiClient.getCustomers(BIZ, ctx).size());
    }

    @Test
    public void customerCardCallsAndMailsThroughItsTags() throws Exception {
        session.saveCustomers(ApiClient.getCustomers(BIZ, ctx), ctx);
        new ActivityHelper(ctx).execute("insert into tbl_Biz_Admin (ba_biz_id, ba_code) values (?,?)", BIZ, StubServer.adminCode());
        session.loadBizData(BIZ, ctx);
        ActionPopUp popUp = open("customers", "cust_id", "1002");

        assertEquals("Omar Haddad", text(popUp, R.id.cardName));
        popUp.findViewById(R.id.cardPhone).performClick();
        assertEquals("tel:+1 555 0112", shadowOf(popUp).getNextStartedActivity().getDataString());
        popUp.findViewById(R.id.cardEmail).performClick();
        assertEquals("omar@example.com", shadowOf(popUp).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void pushShowsItsHtmlElseItsMessage() {
        ActionPopUp popUp = open("push", "html", "<p>Ready</p>", "push_message", "Ready", "push_in_server", "1", "push_id", "2");
        View web = popUp.findViewById(R.id.pushHtml);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("<p>Ready</p>", shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data);

        popUp = open("push", "html", "", "push_message", "Half-price pastries");
        assertEquals("Half-price pastries", text(popUp, R.id.pushMessage));
        assertEquals(View.GONE, popUp.findViewById(R.id.pushHtml).getVisibility());
    }

    @Test
    public void cartOrderClosesTheOpenCartAndCouponOrderAnswersTwo() {
        HashMap<String, Object> product = new HashMap<String, Object>();
        product.put("md_row_id", "55");
        product.put("md_head", "Latte");
        BizDetails.addToCart(product, null, 3.5f);
        BizDetails.addToCart(product, null, 2f);
        ActionPopUp popUp = open("purchase");
        assertEquals(3, ((LinearLayout) popUp.findViewById(R.id.cartItems)).getChildCount());
        assertEquals("Total: 5.50 USD", text(popUp, R.id.cartTotal));
        popUp.findViewById(R.id.btnOrder).performClick();
        assertEquals(4, resultOf(popUp));
        assertEquals(0, popUp.getCartCount());

        HashMap<String, String> coupon = new HashMap<String, String>();
        coupon.put("item_id", "c2");
        coupon.put("cuponHeader", "Breakfast for two");
        coupon.put("price", "15");
        BizDetails.setCouponItem(coupon);
        BizDetails.initCouponCart();
        popUp = open("purchase");
        assertEquals("Total: 15.00 USD", text(popUp, R.id.cartTotal));
        popUp.findViewById(R.id.btnOrder).performClick();
        assertEquals(2, resultOf(popUp));
        controller.destroy();
        assertNull(BizDetails.getCouponCart());
    }

    @Test
    public void mapShowsTheBusinessThroughTheMarkerAdapters() {
        String logoUrl = Utils.getValue("paptapUrl", ctx) + "/bizImages/" + AppConfig.getLogoName();
        ActionPopUp popUp = open("map", "Address", AppConfig.getAddress());
        assertEquals(AppConfig.getAddress(), text(popUp, R.id.snippet));
        assertEquals(logoUrl, popUp.findViewById(R.id.icon).getTag());

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        popUp = open("map", "Address", AppConfig.getAddress());
        assertEquals(AppConfig.getBizName(), text(popUp, R.id.title));
        assertEquals(logoUrl, ((ImageView) popUp.findViewById(R.id.icon)).getTag());
    }

    @Test
    public void addEventBooksOnceAndAClashIsToldByTheServer() throws Exception {
        AppSession.setCustomer("1001");
        int before = ApiClient.getEvents(BIZ, "1001", ctx).size();
        for (int round = 0; round < 2; round++) {
            final ActionPopUp popUp = open("addevent");
            await(() -> ((Spinner) popUp.findViewById(R.id.eventEmployee)).getAdapter() != null);
            ((Spinner) popUp.findViewById(R.id.eventType)).setSelection(1);
            ((Spinner) popUp.findViewById(R.id.eventEmployee)).setSelection(2);
            type(popUp, R.id.eventDate, Utils.formatDate(1950000000L));
            type(popUp, R.id.eventTime, "10:00");
            MenuTestSupport.labelled(popUp.getWindow().getDecorView(), popUp.getString(R.string.popup_add_event)).performClick();
            if (round == 0) {
                assertEquals(1, resultOf(popUp));
            } else {
                await(() -> !popUp.progressDialog.isShowing());
                assertFalse(popUp.isFinishing());
                assertFalse(toast().isEmpty());
            }
        }
        assertEquals(before + 1, ApiClient.getEvents(BIZ, "1001", ctx).size());
    }
}
