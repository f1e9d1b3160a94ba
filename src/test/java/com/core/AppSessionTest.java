package com.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.core.AppSession.AppConfig;
import com.jaltaTix.BaseActivity;

import devTools.ApiClient;
import devTools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {
    static final String BIZ = "151383";

    /** A host screen as the layouts are: a BaseActivity with the business id and its session. */
    public static class Host extends BaseActivity {
    }

    Host host;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        StubServer.reset();
        host = Robolectric.buildActivity(Host.class).create().get();
        host.bizId = BIZ;
        host.currentLayout = "1";
        host.session = new AppSession(BIZ, host);
    }

    static List<Object> ids(ArrayList<HashMap<String, Object>> rows) {
        List<Object> ids = new ArrayList<Object>();
        for (HashMap<String, Object> row : rows) ids.add(row.get("md_row_id"));
        return ids;
    }

    @Test
    public void firstSyncStoresTheBusinessAndARaisedRefreshFlagReloadsIt() throws Exception {
        assertEquals("0", AppConfig.getDataLoadedFlag());
        assertEquals(1, host.syncData());
        assertEquals("1", AppConfig.getDataLoadedFlag());
        assertEquals("Harbor Lane Cafe", AppConfig.getBizName());
        assertEquals(asList("211", "212"), ids(AppConfig.getModuleList("2", "2", "201")));
        assertEquals(asList("231"), ids(AppConfig.getModuleList("2", "2", "202")));

        StubServer.setTemplate("3", "MenuGrid");
        assertEquals(2, host.syncData());
        assertEquals("3", AppConfig.getLayoutNumber());
        assertEquals("MenuGrid", AppConfig.getMenuViewType());
        assertEquals("0", ApiClient.getRefreshFlag(BIZ, "", host));
        host.currentLayout = "3";
        assertEquals(1, host.syncData());
    }

    @Test
    public void savingAFetchedLevelReplacesOnlyThatLevel() throws Exception {
        host.syncData();
        ArrayList<HashMap<String, Object>> starters = ApiClient.getModuleItems(BIZ, "2", "2", "201", "", "", host);
        starters.remove(1);
        host.session.saveItems(starters, host);
        assertEquals(asList("211"), ids(AppConfig.getModuleList("2", "2", "201")));
        assertEquals(asList("201", "202", "203"), ids(AppConfig.getModuleList("2", "1", "0")));
        host.session.saveItems(ApiClient.getModuleItems(BIZ, "2", "2", "999", "", "", host), host);
        assertEquals(asList("211"), ids(AppConfig.getModuleList("2", "2", "201")));
    }

    @Test
    public void serverDownLeavesNothingLoadedAndTheErrorText() {
        Utils.setValue("paptapUrl", "http://127.0.0.1:9", host);
        assertEquals(0, host.syncData());
        assertEquals(Utils.getValue("menu_label_85", host), host.errorMessage);
        assertEquals("0", AppConfig.getDataLoadedFlag());
    }
}
