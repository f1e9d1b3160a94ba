/*
 * Robolectric tests that drive the join form and the customer card through the app's screens
 * against a local stub server, which is reset before each test. The first test checks that a blank
 * field is refused with a toast and no new customer. It then checks that a picked picture plus a
 * filled form adds a customer and makes them the current user. The second test opens customers'
 * cards from the admin list and checks that phone and mail start an activity only when the row has
 * that data.
 */
package com.jaltaTix;

import static com.jaltaTix.MenuTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.ApiClient;
import devTools.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import user.CurrentUser;

/** The join form and the customer card, each started from the Intent its host screen starts. */
@RunWith(RobolectricTestRunner.class)
public class ActionPopUpTest {
    /**
     * The business id passed to ApiClient.getCustomers when the stub's customer rows are read
     * back.
     */
    static final String BIZ = "151383";

    @Before
    public void server() {
        // The server is started once and reset for every test, which is what lets fixed counts
        // such as the three customers below be asserted.
        StubServer.ensureStarted();
        StubServer.reset();
    }

    @Test
    public void joinFormRefusesAnEmptyFieldThenMakesTheUserACustomerWithTheirPicture() throws Exception {
        BaseActivity host = start();
        action(host, "Join club").performClick();
        ActionPopUp form = popup(host, "customers");
        fillJoinForm(form, "  ");
        assertEquals(form.getString(R.string.popup_required), lastToast());
        assertFalse(form.isFinishing());
        // Still three customers, so the refused form sent nothing to the server.
        assertEquals(3, ApiClient.getCustomers(BIZ, host).size());

        // The picture: the picker's answer comes back through onActivityResult to onPickedImage.
        File png = new File(form.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        labelled(form.getWindow().getDecorView(), form.getString(R.string.popup_picture)).performClick();
        // Answers the picker's Intent with RESULT_OK and the file's Uri, as the system would after
        // the user chose a picture.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        fillJoinForm(form, "ana@example.com");
        await(form::isFinishing);
        // A successful join finishes the form with result code 1.
        assertEquals(1, shadowOf(form).getResultCode());

        String id = CurrentUser.custId;
        // Joining sets both the customer id and the user id to the new row's id.
        assertEquals(id, CurrentUser.userId);
        HashMap<String, Object> joined = null;
        for (HashMap<String, Object> row : ApiClient.getCustomers(BIZ, host))
            if (id.equals(row.get("cust_id"))) joined = row;
        assertEquals("ana@example.com", joined.get("cust_email"));
        assertFalse(String.valueOf(joined.get("cust_pic")).isEmpty());
        // a customer now: the chat opens instead of the join form
        assertTrue(openModule(host, "Chat") instanceof Chat_Fragment);
    }

    @Test
    public void customersListOpensACardThatCallsAndMailsOnlyWhatItHas() throws Exception {
        StubServer.setBizValue("biz_customers_enabled", "1");
        HashMap<String, String> lee = new HashMap<String, String>();
        lee.put("cust_first_name", "Lee");
        String leeId = StubServer.addRow("customers", lee);
        BaseActivity host = start();
        becomeAdmin(host);
        // with customers enabled, the join action is the admin's customers list
        action(host, Utils.getValue("menu_label_227", host)).performClick();
        final ListView list = (ListView) shown(host, Customers_Fragment.class).getView().findViewById(R.id.listBtnList);
        // Three stub customers plus Lee make four rows. The wait is needed because the list fills
        // only after its call returns.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        // The row is found by its id in AppConfig.getCustomers() rather than by a fixed index.
        tap(host, list, position(AppConfig.getCustomers(), "1002"));
        ActionPopUp card = popup(host, "customers");
        assertEquals("Omar Haddad", text(card.getWindow().getDecorView(), R.id.cardName));
        card.findViewById(R.id.cardPhone).performClick();
        assertEquals("tel:+1 555 0112", shadowOf(card).getNextStartedActivity().getDataString());
        card.findViewById(R.id.cardEmail).performClick();
        assertEquals("omar@example.com", shadowOf(card).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Lee's row has only a first name, so neither the phone nor the email click starts
        // anything.
        tap(host, list, position(AppConfig.getCustomers(), leeId));
        card = popup(host, "customers");
        card.findViewById(R.id.cardPhone).performClick();
        card.findViewById(R.id.cardEmail).performClick();
        assertNull(shadowOf(card).getNextStartedActivity());
    }
}
