package com.jaltaTix;

import static com.jaltaTix.MenuTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.core.AppSession;
import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ApiClient;
import devTools.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import user.CurrentUser;

/** Issue 13: the customers, chat, calendar and push screens, each reached from a start of the app. */
@RunWith(RobolectricTestRunner.class)
public class PeopleScreensTest {
    static final String BIZ = "151383";

    @Before
    public void server() {
        settle();
        StubServer.ensureStarted();
        StubServer.reset();
    }

    /** The device as a customer (1001, Dana) who joined earlier, and, when admin, as the business's admin too. */
    private static void signIn(boolean customer, boolean admin) {
        ActivityHelper db = new ActivityHelper(RuntimeEnvironment.getApplication());
        if (customer) {
            Utils.setValue("user_id", "1001", RuntimeEnvironment.getApplication());
            db.execute("insert into tbl_Customers (cust_id, cust_biz_id, cust_first_name, cust_pic, cust_messages) values (?,?,?,?,?)",
                    "1001", BIZ, "Dana", "", "2");
        }
        if (admin) db.execute("insert into tbl_Biz_Admin (ba_biz_id, ba_code) values (?,?)", BIZ, StubServer.adminCode());
    }

    /** The app's start, with chat_id as a push would hand it on, and the host opening viewType (modID) first. */
    private static BaseActivity startAt(String chatId, String viewType, String modId) throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (chatId != null) launch.putExtra("chat_id", chatId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (viewType != null) next.putExtra("ms_view_type", viewType).putExtra("modID", modId);
        final BaseActivity host = (BaseActivity) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(BaseActivity.class), next).setup().get();
        await(() -> current(host) != null && !loading(host));
        return host;
    }

    private static ListView list(BaseActivity host) {
        return (ListView) current(host).getView().findViewById(R.id.listBtnList);
    }

    private static ListAdapter rows(BaseActivity host) {
        await(() -> list(host).getAdapter() != null);
        return list(host).getAdapter();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent popup(BaseActivity host, String layout) {
        Intent popup = shadowOf(host).getNextStartedActivity();
        assertEquals(ActionPopUp.class.getName(), popup.getComponent().getClassName());
        assertEquals(layout, popup.getStringExtra("Layout"));
        return popup;
    }

    @Test
    public void customersListOpensTheTappedCustomersCard() throws Exception {
        BaseActivity host = startAt(null, "Customers", "16");
        ListAdapter rows = rows(host);
        ArrayList<HashMap<String, Object>> stored = AppConfig.getCustomers();
        assertTrue(stored.size() > 1);
        assertEquals(stored.size(), rows.getCount());
        HashMap<String, Object> second = stored.get(1);
        assertEquals(second.get("cust_first_name") + " " + second.get("cust_last_name"), text(rows.getView(1, null, list(host)), R.id.custName));
        tap(host, list(host), 1);
        Intent card = popup(host, "customers");
        assertEquals(second.get("cust_id"), card.getStringExtra("cust_id"));
        assertEquals(second.get("cust_first_name"), card.getStringExtra("Label"));
    }

    @Test
    public void chatCustomersOpenTheirChatAndAPendingChatOpensOnce() throws Exception {
        signIn(false, true);
        // Started from a chat push for Dana: the admin's chat module opens her chat once.
        final BaseActivity host = startAt("1001", null, null);
        assertTrue(current(host) instanceof Menu_Fragment);
        openModule(host, "Chat");
        await(() -> current(host) instanceof Chat_Fragment && !loading(host));
        assertEquals("1001", ((Chat_Fragment) current(host)).custId);
        assertEquals("", host.filterText);

        host.goBack(true);
        await(() -> current(host) instanceof Customers_Fragment && list(host).getAdapter() != null && !loading(host));
        assertTrue(current(host) instanceof Customers_Fragment);
        ListAdapter rows = list(host).getAdapter();
        ArrayList<HashMap<String, Object>> chats = AppConfig.getChatCustomers();
        assertEquals(chats.size(), rows.getCount());
        int dana = 0;
        while (!chats.get(dana).get("cust_id").equals("1001")) dana++;
        assertEquals("Dana Reyes", text(rows.getView(dana, null, list(host)), R.id.custName));

        tap(host, list(host), dana);
        await(() -> current(host) instanceof Chat_Fragment && !loading(host));
        assertEquals("Dana", ((TextView) host.findViewById(R.id.textAboutUsHeader)).getText().toString());
    }

    private static Chat_Fragment openChat(BaseActivity host) throws Exception {
        openModule(host, "Chat");
        final Chat_Fragment chat = (Chat_Fragment) current(host);
        await(() -> chat.messageAdapter != null);
        return chat;
    }

    @Test
    public void chatSendsAMessageSkipsAnEmptyOneAndPollsForNewOnes() throws Exception {
        signIn(true, false);
        final BaseActivity host = startAt(null, null, null);
        final Chat_Fragment chat = openChat(host);
        final int shown = chat.messageAdapter.getCount();
        assertTrue(shown > 0);
        assertEquals(AppConfig.getChatMessages("1001").getLast().get("msg_text"),
                text(chat.messageAdapter.getView(shown - 1, null, chat.listView), R.id.msgText));

        View send = chat.getView().findViewById(R.id.bt_send);
        EditText box = (EditText) chat.getView().findViewById(R.id.textBox);
        box.setText("   ");
        send.performClick();
        assertEquals(shown, chat.messageAdapter.getCount());

        final String before = chat.syncToken;
        box.setText("Table for two at 8?");
        send.performClick();
        assertEquals("", box.getText().toString());
        assertEquals(shown + 1, chat.messageAdapter.getCount());
        await(() -> !chat.syncToken.equals(before));
        ArrayList<HashMap<String, Object>> onServer = ApiClient.syncChat(BIZ, "1001", before, host, "");
        assertEquals("Table for two at 8?", onServer.get(0).get("msg_text"));
        assertEquals("1", onServer.get(0).get("msg_sent"));
        assertEquals(chat.syncToken, host.session.getSyncToken("1001"));

        // A business answer added on the server while the chat is open shows at the next poll, 5 s on, not before.
        HashMap<String, String> reply = new HashMap<String, String>();
        reply.put("msg_cust_id", "1001");
        reply.put("msg_text", "Booked!");
        reply.put("msg_sent", "0");
        reply.put("msg_time", "2024-05-02 10:00:00");
        StubServer.addRow("chat", reply);
        idleFor(1000);
        assertEquals(shown + 1, chat.messageAdapter.getCount());
        idleFor(4000);
        await(() -> chat.messageAdapter.getCount() == shown + 2);
        assertEquals("Booked!", text(chat.messageAdapter.getView(shown + 1, null, chat.listView), R.id.msgText));

        // Once the chat is left it polls no more: a later answer redraws nothing.
        host.goBack(true);
        await(() -> current(host) instanceof Menu_Fragment);
        ChatMessageAdapter last = chat.messageAdapter;
        StubServer.addRow("chat", reply);
        idleFor(10000);
        await(() -> true);
        assertTrue(last == chat.messageAdapter);
    }

    @Test
    public void earlierMessagesRowLoadsTwentyMore() throws Exception {
        signIn(true, false);
        BaseActivity host = startAt(null, null, null);
        ArrayList<HashMap<String, Object>> history = new ArrayList<HashMap<String, Object>>();
        for (int i = 10; i < 40; i++) {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("msg_id", String.valueOf(i));
            m.put("msg_cust_id", "1001");
            m.put("msg_text", "m" + i);
            m.put("msg_sent", "1");
            m.put("msg_time", "2024-05-01 08:00:00");
            history.add(m);
        }
        host.session.saveMessages(history, host);
        Chat_Fragment chat = openChat(host);
        assertEquals(21, chat.messageAdapter.getCount());
        View more = chat.messageAdapter.getView(0, null, chat.listView);
        assertEquals(host.getString(R.string.people_more_messages), text(more, R.id.msgText));
        more.performClick();
        assertEquals(CurrentUser.totalMessages, chat.messageAdapter.getCount());
        assertEquals("m10", ((HashMap<?, ?>) chat.messageAdapter.getItem(0)).get("msg_text"));
    }

    @Test
    public void calendarListsStoredEventsExpandsOneAndAddsAnEvent() throws Exception {
        signIn(true, true);
        final BaseActivity host = startAt(null, null, null);
        openModule(host, "Calendar");
        final Calendar_Fragment calendar = (Calendar_Fragment) current(host);
        ListAdapter rows = rows(host);
        final int events = rows.getCount();
        assertTrue(events > 0);
        assertEquals(events, new ActivityHelper(host).queryInt("select count(*) from tbl_events where meet_biz_id=?", BIZ));
        assertTrue(((TextView) calendar.getView().findViewById(R.id.textLabel)).getText().toString().endsWith(" Dana"));

        ListView list = list(host);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        HashMap<String, Object> soonest = AppConfig.getEvents().get(0);
        assertEquals(soonest.get("meet_type_name"), text(row, R.id.eventType));
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.detailsLayout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imgDots).getVisibility());
        assertEquals(soonest.get("meet_emp_name"), text(row, R.id.eventEmployee));

        calendar.getView().findViewById(R.id.imgButtonAddEvent).performClick();
        Intent add = popup(host, "addevent");
        // What the popup does: the appointment sent to the server, then result 1.
        Thread popup = new Thread(() -> {
            try {
                ApiClient.addEvent(BIZ, "1001", "1", "1", 1900100000L, host);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        popup.start();
        popup.join();
        shadowOf(host).receiveResult(add, 1, null);
        await(() -> list(host).getAdapter().getCount() == events + 1);
        assertEquals(events + 1, new ActivityHelper(host).queryInt("select count(*) from tbl_events"));
    }

    @Test
    public void calendarAsksTheAdminToRegisterACustomerFirst() throws Exception {
        signIn(false, true);
        final BaseActivity host = startAt(null, null, null);
        openModule(host, "Calendar");
        Intent join = popup(host, "customers");
        shadowOf(host).receiveResult(join, 3, null);
        assertEquals(host.getString(R.string.menu_label_85),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString());

        // Registered (as the popup's join does), result 1 loads that customer's events.
        signIn(true, false);
        AppSession.setCustomer("1001");
        shadowOf(host).receiveResult(join, 1, null);
        await(() -> list(host).getAdapter() != null && list(host).getAdapter().getCount() > 0);
        assertEquals(AppConfig.getEvents().size(), list(host).getAdapter().getCount());
        assertTrue(((TextView) current(host).getView().findViewById(R.id.textLabel)).getText().toString().endsWith("Dana"));
    }

    @Test
    public void pushListOpensTheTappedPushInThePopup() throws Exception {
        BaseActivity host = startAt(null, null, null);
        openModule(host, "Push");
        ListAdapter rows = rows(host);
        assertTrue(rows.getCount() > 0);
        assertEquals(AppConfig.getPushes(9999).size(), rows.getCount());
        HashMap<String, Object> first = AppConfig.getPushes(9999).get(0);
        assertEquals(first.get("push_header"), text(rows.getView(0, null, list(host)), R.id.pushHeader));
        tap(host, list(host), 0);
        Intent push = popup(host, "push");
        assertEquals(first.get("push_id"), push.getStringExtra("push_id"));
        assertEquals(first.get("push_message"), push.getStringExtra("push_message"));
    }
}
