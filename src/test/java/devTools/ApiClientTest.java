package devTools;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.core.AppSession;
import com.core.AppSession.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import user.CurrentUser;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static final String BIZ = "151383";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        StubServer.ensureStarted();
        StubServer.reset();
    }

    private static List<String> ids(LinkedList<HashMap<String, String>> page) {
        List<String> ids = new ArrayList<String>();
        for (HashMap<String, String> row : page) ids.add(row.get("recordID"));
        return ids;
    }

    @Test
    public void newsPagesByCursorBothWays() throws Exception {
        assertEquals(asList("8", "7", "6"), ids(ApiClient.getNews(BIZ, "", "", ctx)));
        assertEquals(asList("5", "4", "3"), ids(ApiClient.getNews(BIZ, "", "6", ctx)));
        assertEquals(asList("2", "1"), ids(ApiClient.getNews(BIZ, "", "3", ctx)));
        assertEquals(asList("error"), ids(ApiClient.getNews(BIZ, "", "1", ctx)));
        assertEquals(asList("error"), ids(ApiClient.getNews(BIZ, "8", "", ctx)));
        StubServer.addRow("news", Collections.singletonMap("headLine", "Late news"));
        StubServer.addRow("news", Collections.singletonMap("headLine", "Later news"));
        assertEquals(asList("9", "10"), ids(ApiClient.getNews(BIZ, "8", "", ctx)));
    }

    @Test
    public void chatSyncsFromTheTokenAndSendsAsTheCustomer() throws Exception {
        Utils.setValue("user_id", "1001", ctx);
        AppSession session = new AppSession(BIZ, ctx);
        session.saveMessages(ApiClient.syncChat(BIZ, "1001", session.getSyncToken("1001"), ctx, ""), ctx);
        assertEquals("2", session.getSyncToken("1001"));

        ArrayList<HashMap<String, Object>> sent = ApiClient.syncChat(BIZ, "1001", "2", ctx, "Table for two?");
        assertEquals(1, sent.size());
        assertEquals("1", sent.get(0).get("msg_sent"));
        session.saveMessages(sent, ctx);
        assertEquals("3", session.getSyncToken("1001"));

        CurrentUser.messagesToLoad = 2;
        LinkedList<HashMap<String, Object>> shown = AppConfig.getChatMessages("1001");
        assertEquals(3, CurrentUser.totalMessages);
        assertEquals(asList("2", "3"), asList(shown.get(0).get("msg_id"), shown.get(1).get("msg_id")));
        assertEquals("0", session.getSyncToken("1002"));
    }

    @Test
    public void appIsAddedThenRemovedOnThisDevice() throws Exception {
        new AppSession(BIZ, ctx);
        assertEquals("ok", ApiClient.addApp(BIZ, ctx));
        assertEquals("1", AppConfig.getAddedState());
        assertEquals("1", ApiClient.getBizRows(BIZ, ctx).get(0).get("added_state"));
        assertEquals("ok", ApiClient.removeApp(BIZ, ctx));
        assertEquals("0", AppConfig.getAddedState());
        assertNotEquals("ok", ApiClient.removeApp(BIZ, ctx));
    }

    @Test
    public void emptyShopLevelAndEmptySearchGiveTheErrorRow() throws Exception {
        assertEquals("error", ApiClient.getModuleItems(BIZ, "9", "2", "903", "", "", ctx).get(0).get("sub_cat_id"));
        assertEquals("Latte", ApiClient.getProducts(BIZ, "9", "1", "-1", "", "", "LAT", ctx).get(0).get("md_head"));
        assertEquals("error", ApiClient.getProducts(BIZ, "9", "1", "-1", "", "", "tea", ctx).get(0).get("sub_cat_id"));
    }
}
