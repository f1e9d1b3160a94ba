/*
 * Robolectric tests of the chat, calendar and push screens, each reached by starting the app
 * through MenuTestSupport.start, sometimes with a launch Intent, against a stub server that is
 * reset before every test. Helpers add server rows from key-value pairs, open the chat and wait
 * for its message adapter, and fill and submit the booking popup. Several tests leave a screen
 * before its call answers, through leaveWhileLoading or StubServer.hold and release, and idleFor
 * moves time forward so that the chat's 5 second poll can be seen to run or to stop.
 */
package com.jaltaTix;

import static com.jaltaTix.MenuTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import user.CurrentUser;

/** The chat, calendar and push screens, each reached from a start of the app as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PeopleScreensTest {
    /**
     * Business id passed to ApiClient.syncChat when reading back what the server stored.
     */
    static final String BIZ = "151383";

    @Before
    public void server() {
        StubServer.ensureStarted();
        // Each test starts from the stub server's reset rows, so rows one test adds do not reach
        // the next.
        StubServer.reset();
    }

    private static ListView list(BaseActivity host) {
        // The customers, calendar and push screens all show their rows in listBtnList within the
        // current fragment's view.
        return (ListView) current(host).getView().findViewById(R.id.listBtnList);
    }

    /** Adds a row on the server from key, value pairs. */
    private static void addRow(String table, String... pairs) {
        HashMap<String, String> row = new HashMap<String, String>();
        // Pairs are read two at a time as key then value, so the count must be even; an odd count
        // throws on the last key.
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        StubServer.addRow(table, row);
    }

    /** A chat message of the customer's on the server: sent by the customer ("1") or by the business ("0"). */
    private static void message(String custId, String text, String sent) {
        // Every message gets the same timestamp, so their order depends only on the order they are
        // added.
        addRow("chat", "msg_cust_id", custId, "msg_text", text, "msg_sent", sent, "msg_time", "2024-05-02 10:00:00");
    }

    private static Chat_Fragment openChat(BaseActivity host) throws Exception {
        final Chat_Fragment chat = (Chat_Fragment) openModule(host, "Chat");
        // openModule returns before the messages load, so this waits for the adapter that the
        // first sync creates.
        await(() -> chat.messageAdapter != null);
        return chat;
    }

    @Test
    public void adminChatListsTheCustomersAndAChatPushOpensThatChatOnce() throws Exception {
        // becomeAdmin runs on a first start, and the second start, launched by a chat push for
        // customer 1001, relies on that admin state.
        becomeAdmin(start());
        // Started from a chat push for Dana: the admin's chat module opens her chat once.
        final BaseActivity host = start(new Intent().putExtra("chat_id", "1001"));
        // A chat push does not open the chat at launch: the menu is shown first.
        assertTrue(current(host) instanceof Menu_Fragment);
        openModule(host, "Chat");
        await(() -> current(host) instanceof Chat_Fragment && !loading(host));
        assertEquals("1001", ((Chat_Fragment) current(host)).custId);
        // chatId is cleared once the chat opens, so reopening the module does not jump to Dana's
        // chat a second time.
        assertEquals("", host.chatId);

        // Going back from the pushed chat leads to the customers list, which is an admin's chat
        // module.
        host.goBack(true);
        await(() -> current(host) instanceof Customers_Fragment && list(host).getAdapter() != null && !loading(host));
        ListAdapter rows = list(host).getAdapter();
        ArrayList<HashMap<String, Object>> chats = AppConfig.getChatCustomers();
        assertEquals(chats.size(), rows.getCount());
        // Rows follow the order of AppConfig.getChatCustomers, so Dana's row position is her index
        // there.
        int dana = position(chats, "1001");
        assertEquals("Dana Reyes", text(rows.getView(dana, null, list(host)), R.id.custName));

        tap(host, list(host), dana);
        await(() -> current(host) instanceof Chat_Fragment && !loading(host));
        // The chat header shows only the customer's first name.
        assertEquals("Dana", ((TextView) host.findViewById(R.id.textAboutUsHeader)).getText().toString());
    }

    @Test
    public void chatSendsAMessageSkipsAnEmptyOneAndShowsTheBusinessAnswersWhileOpen() throws Exception {
        final BaseActivity host = start();
        String me = join(host);
        message(me, "Welcome to the club!", "0");
        final Chat_Fragment chat = openChat(host);
        final int shown = chat.messageAdapter.getCount();
        assertEquals(1, shown);
        assertEquals("Welcome to the club!", text(chat.messageAdapter.getView(0, null, chat.listView), R.id.msgText));

        View send = chat.getView().findViewById(R.id.bt_send);
        EditText box = (EditText) chat.getView().findViewById(R.id.textBox);
        box.setText("   ");
        send.performClick();
        // A message of spaces alone is not sent and adds no row.
        assertEquals(shown, chat.messageAdapter.getCount());

        // The sync token from before sending is the point the server is later asked to sync from,
        // so the reply holds only the new message.
        final String before = host.session.getSyncToken(me);
        final boolean[] told = new boolean[1];
        chat.messageAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        box.setText("Table for two at 8?");
        send.performClick();
        assertEquals("", box.getText().toString());
        // The sent message shows at once as one more row and notifies the adapter's observers,
        // before the server answers.
        assertEquals(shown + 1, chat.messageAdapter.getCount());
        assertTrue(told[0]);
        // The fragment's sync token moves past the earlier token once the server has taken the
        // message.
        await(() -> Long.parseLong(chat.syncToken) > Long.parseLong(before));
        ArrayList<HashMap<String, Object>> onServer = ApiClient.syncChat(BIZ, me, before, host, "");
        assertEquals("Table for two at 8?", onServer.get(0).get("msg_text"));
        // A msg_sent of "1" marks the message as sent by the customer.
        assertEquals("1", onServer.get(0).get("msg_sent"));

        // A business answer added on the server while the chat is open shows at the next poll, 5 s on, not before.
        message(me, "Booked!", "0");
        idleFor(1000);
        // One second after the server gets the answer, no poll has run yet.
        assertEquals(shown + 1, chat.messageAdapter.getCount());
        idleFor(4000);
        // After 4000 ms more, 5 s in all, the poll has fetched the answer as the next row.
        await(() -> chat.messageAdapter.getCount() == shown + 2);
        assertEquals("Booked!", text(chat.messageAdapter.getView(shown + 1, null, chat.listView), R.id.msgText));

        // Once the chat is left it polls no more: a later answer redraws nothing.
        host.goBack(true);
        await(() -> current(host) instanceof Menu_Fragment);
        ChatMessageAdapter last = chat.messageAdapter;
        message(me, "See you!", "0");
        idleFor(10000);
        await(() -> true);
        // Compared by identity: after the chat is left, 10 s of idling must not replace its
        // adapter.
        assertTrue(last == chat.messageAdapter);
    }

    @Test
    public void aChatLeftOrWrittenInBeforeItsFirstSyncAnswers() throws Exception {
        final BaseActivity host = start();
        join(host);
        // modulePosition gives the module's index in the menu, which press then taps.
        final int position = modulePosition("Chat");
        // Left before its first sync answered, the chat polls no more.
        Chat_Fragment left = (Chat_Fragment) leaveWhileLoading(host, "chat", false, () -> press(flow(host), position));
        // The fragment's handler must hold no pending pollTask once it was left before its first
        // sync answered.
        assertFalse(left.uiHandler.hasCallbacks(left.pollTask));

        // A message sent before it answered is sent, and shown once the chat has loaded.
        StubServer.hold("chat");
        press(flow(host), position);
        await(() -> StubServer.held() > 0);
        final Chat_Fragment chat = (Chat_Fragment) current(host);
        ((EditText) chat.getView().findViewById(R.id.textBox)).setText("Hello?");
        chat.getView().findViewById(R.id.bt_send).performClick();
        // Once the held calls are released, the loaded chat holds just the one message sent while
        // it waited.
        StubServer.release(false);
        await(() -> chat.messageAdapter != null && chat.messageAdapter.getCount() == 1 && !loading(host));
        assertEquals("Hello?", text(chat.messageAdapter.getView(0, null, chat.listView), R.id.msgText));
    }

    @Test
    public void leavingTheCalendarOrTheCustomersWhileTheirCallFailsChangesNothing() throws Exception {
        final BaseActivity host = start();
        join(host);
        final int calendar = modulePosition("Calendar");
        leaveWhileLoading(host, "events", true, () -> press(flow(host), calendar));
        becomeAdmin(host);
        // An admin's Chat module opens the customers list, so the same menu position tests leaving
        // that list's call.
        final int customers = modulePosition("Chat");
        leaveWhileLoading(host, "customers", true, () -> press(flow(host), customers));
    }

    @Test
    public void earlierMessagesRowLoadsTwentyMore() throws Exception {
        BaseActivity host = start();
        String me = join(host);
        for (int i = 0; i < 30; i++) message(me, "m" + i, "1");
        Chat_Fragment chat = openChat(host);
        // Of the 30 messages, 20 are shown below an earlier-messages row at position 0, which
        // makes 21 rows.
        assertEquals(21, chat.messageAdapter.getCount());
        View more = chat.messageAdapter.getView(0, null, chat.listView);
        assertEquals(host.getString(R.string.people_more_messages), text(more, R.id.msgText));
        more.performClick();
        // The click loads the rest: all 30 messages, the oldest, m0, first, with no
        // earlier-messages row left.
        assertEquals(30, CurrentUser.totalMessages);
        assertEquals(30, chat.messageAdapter.getCount());
        assertEquals("m0", ((HashMap<?, ?>) chat.messageAdapter.getItem(0)).get("msg_text"));
    }

    /** Chooses the popup's first service and second staff member, a date and a time, and books. */
    private static void book(final ActionPopUp popUp) {
        // The spinners are filled once the popup's data arrives, so selections wait for the staff
        // adapter.
        await(() -> ((Spinner) popUp.findViewById(R.id.eventEmployee)).getAdapter() != null);
        ((Spinner) popUp.findViewById(R.id.eventType)).setSelection(1);
        ((Spinner) popUp.findViewById(R.id.eventEmployee)).setSelection(2);
        ((TextView) popUp.findViewById(R.id.eventDate)).setText("03/15/2031");
        ((TextView) popUp.findViewById(R.id.eventTime)).setText("10:00");
        // The add button is found by its label, the popup_add_event string.
        labelled(popUp.getWindow().getDecorView(), popUp.getString(R.string.popup_add_event)).performClick();
    }

    @Test
    public void calendarHasTheAdminRegisterACustomerThenBookForThemThroughThePopup() throws Exception {
        final BaseActivity host = start();
        becomeAdmin(host);
        openModule(host, "Calendar");
        // No customer yet: the join form comes first, and the calendar is the new customer's.
        ActionPopUp form = popup(host, "customers");
        fillJoinForm(form, "ana@example.com");
        assertEquals(1, answer(host, form));
        await(() -> text(current(host).getView(), R.id.textLabel).endsWith(" Ana"));
        View add = current(host).getView().findViewById(R.id.imgButtonAddEvent);
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();
        ActionPopUp booking = popup(host, "addevent");
        book(booking);
        assertEquals(1, answer(host, booking));
        await(() -> list(host).getAdapter() != null && list(host).getAdapter().getCount() == 1);
        // The row shows the appointment, and a tap opens its details.
        ListView list = list(host);
        // Measuring and laying out the list at 480 by 800 creates its child views, so
        // getChildAt(0) returns a real row to click and inspect.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("Coffee tasting", text(row, R.id.eventType));
        // Clicking the row expands its details and hides its dots icon.
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.detailsLayout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imgDots).getVisibility());
        assertEquals("Lee", text(row, R.id.eventEmployee));

        // The same time again clashes: the server refuses it, and the popup says so and stays.
        add.performClick();
        final ActionPopUp again = popup(host, "addevent");
        book(again);
        // The server refuses the clash: once the progress dialog hides, the popup is still open
        // and a toast has been shown.
        await(() -> !again.progressDialog.isShowing());
        assertFalse(again.isFinishing());
        assertFalse(lastToast().isEmpty());
    }

    @Test
    public void aCustomerSeesTheirOwnAppointmentsAndCannotAddOne() throws Exception {
        final BaseActivity host = start();
        // A server event for the customer who just joined, with start and end timestamps 3600
        // apart.
        addRow("events", "meet_cust_id", join(host), "meet_cust_name", "Ana", "meet_emp_id", "1", "meet_emp_name", "Sam",
                "meet_type_id", "1", "meet_type_name", "Coffee tasting", "meet_start_timestamp", "1900000000", "meet_end_timestamp", "1900003600");
        openModule(host, "Calendar");
        await(() -> list(host).getAdapter() != null && list(host).getAdapter().getCount() == 1);
        assertEquals(View.GONE, current(host).getView().findViewById(R.id.imgButtonAddEvent).getVisibility());
        assertTrue(text(current(host).getView(), R.id.textLabel).endsWith(" Ana"));
    }

    @Test
    public void pushListOpensTheTappedPushWithItsHtmlElseItsMessage() throws Exception {
        addRow("pushes", "push_header", "Ready", "push_message", "Your table is ready.", "push_html", "<p>Ready</p>",
                "push_in_server", "1", "push_cust_id", "");
        BaseActivity host = start();
        openModule(host, "Push");
        await(() -> list(host).getAdapter() != null);
        // The list shows as many rows as AppConfig.getPushes(9999) returns, with the added push
        // first.
        assertEquals(AppConfig.getPushes(9999).size(), list(host).getAdapter().getCount());
        assertEquals("Ready", text(list(host).getAdapter().getView(0, null, list(host)), R.id.pushHeader));
        tap(host, list(host), 0);
        ActionPopUp push = popup(host, "push");
        assertEquals(View.VISIBLE, push.findViewById(R.id.pushHtml).getVisibility());
        // The HTML is checked through the Robolectric shadow of the WebView, which records the
        // last loadDataWithBaseURL call.
        assertEquals("<p>Ready</p>", shadowOf((WebView) push.findViewById(R.id.pushHtml)).getLastLoadDataWithBaseURL().data);

        // Row 1 holds a push with no HTML, so its popup shows the plain message and hides the
        // WebView.
        tap(host, list(host), 1);
        push = popup(host, "push");
        assertEquals(AppConfig.getPushes(9999).get(1).get("push_message"), text(push.getWindow().getDecorView(), R.id.pushMessage));
        assertEquals(View.GONE, push.findViewById(R.id.pushHtml).getVisibility());
    }
}
