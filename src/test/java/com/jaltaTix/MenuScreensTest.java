/*
 * Starts the app through MenuTestSupport against StubServer and works its menus as a user would.
 * It taps every cover of the cover flow, taps a grid cell, and long-presses module 1 to enter an
 * admin code. Expected titles, module names and counts are read from AppConfig, which the app
 * fills from the server, so the checks follow whatever module list the server sends. The admin
 * test also reads tbl_Biz_Admin through ActivityHelper to see what each code leaves stored.
 */
package com.jaltaTix;

import static com.jaltaTix.MenuTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.core.AppSession;
import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.CoverFlow;
import devTools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The cover flow and grid menus, and the admin code dialog behind a long press on module 1. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Before
    public void server() {
        StubServer.ensureStarted();
        StubServer.reset();
    }

    private static String header(BaseActivity host) {
        return ((TextView) host.findViewById(R.id.textAboutUsHeader)).getText().toString();
    }

    @Test
    public void coverMenuOpensEachModuleAtItsViewType() throws Exception {
        final BaseActivity host = start();
        assertTrue(current(host) instanceof Menu_Fragment);
        // The cover flow menu shows the app title in the header, while the grid shows the header
        // title (see gridMenuListsTheModulesAndOpensOne).
        assertEquals(AppConfig.getAppTitle(), header(host));
        CoverFlow flow = flow(host);
        assertEquals(AppConfig.getModules().size(), flow.getAdapter().getCount());
        for (int p = 0; p < flow.getAdapter().getCount(); p++) {
            // getModules() keys each module by its menu position as a string: "0", "1" and so on.
            JSONObject module = (JSONObject) AppConfig.getModules().get(String.valueOf(p));
            // Each cover's view is tagged with its module's biz_mod_mod_id.
            assertEquals(module.getString("biz_mod_mod_id"), flow.getAdapter().getView(p, null, flow).getTag());
            tap(host, flow, p);
            String type = module.getString("ms_view_type");
            if (type.equals("Chat")) {
                // No customer row yet: the join popup stands in for the chat.
                Intent popup = shadowOf(host).getNextStartedActivity();
                assertEquals(ActionPopUp.class.getName(), popup.getComponent().getClassName());
                continue;
            }
            // The view type names the fragment class: for example, "Gallery" must open
            // com.jaltaTix.Gallery_Fragment.
            assertEquals(type, "com.jaltaTix." + type + "_Fragment", current(host).getClass().getName());
            // Module 29 opens the pushes under their own label.
            String name = module.getString("biz_mod_mod_id").equals("29") ? Utils.getValue("menu_label_302", host) : module.getString("biz_mod_mod_name");
            assertEquals(name, header(host));
            // Going back rebuilds the menu, so the test waits for the new cover flow to be loaded
            // and then fetches it again rather than reusing the old one.
            host.goBack(true);
            await(() -> current(host) instanceof Menu_Fragment && !loading(host) && flow(host).getAdapter() != null);
            flow = flow(host);
        }
        // The selected cover names its module under the carousel.
        flow.setSelection(1);
        // await(() -> true) idles the main looper once, so the selection listener updates
        // textModuleName.
        await(() -> true);
        assertEquals(((JSONObject) AppConfig.getModules().get("1")).getString("biz_mod_mod_name"),
                ((TextView) host.findViewById(R.id.textModuleName)).getText().toString());
    }

    @Test
    public void gridMenuListsTheModulesAndOpensOne() throws Exception {
        StubServer.setTemplate("2", "MenuGrid");
        BaseActivity host = start();
        assertTrue(current(host) instanceof MenuGrid_Fragment);
        assertEquals(AppConfig.getHeaderTitle(), header(host));
        assertEquals(AppConfig.getAppName(), ((TextView) host.findViewById(R.id.textAppName)).getText().toString());
        GridView grid = (GridView) host.findViewById(R.id.gridList);
        ArrayList<HashMap<String, String>> modules = AppConfig.getModules(true);
        assertEquals(modules.size(), grid.getAdapter().getCount());
        // The position comes from the getModules() map, but it indexes the getModules(true) list
        // too, so the two must list the modules in the same order.
        int gallery = modulePosition("Gallery");
        tap(host, grid, gallery);
        assertTrue(current(host) instanceof Gallery_Fragment);
        // bizModName is the module name the opened fragment received.
        assertEquals(modules.get(gallery).get("biz_mod_mod_name"), ((Gallery_Fragment) current(host)).bizModName);
    }

    @Test
    public void adminCodeIsAcceptedRefusedAndCleared() throws Exception {
        final BaseActivity host = start();
        final ActivityHelper db = new ActivityHelper(host);
        assertFalse(AppSession.CurrentBiz.isAdmin());

        AlertDialog dialog = adminDialog(host);
        assertEquals(Utils.getValue("menu_label_96", host),
                ((TextView) dialog.findViewById(R.id.dialog_fill_uer_code_text)).getText().toString());
        sendCode(dialog, StubServer.adminCode());
        // The code is checked off the main thread, so the test waits until the session reports an
        // admin.
        await(() -> AppSession.CurrentBiz.isAdmin());
        // An accepted code is stored in tbl_Biz_Admin under this business's id.
        assertEquals(StubServer.adminCode(), db.getSingleValue("select ba_code from tbl_Biz_Admin where ba_biz_id=?", AppConfig.getBizId()));
        assertEquals(Utils.getValue("menu_label_99", host), lastToast());
        assertFalse(dialog.isShowing());
        // The stored row keeps the admin on the next start.
        start();
        assertTrue(AppSession.CurrentBiz.isAdmin());

        // A wrong code is refused: the dialog stays, the stored code too.
        dialog = adminDialog(host);
        EditText field = (EditText) dialog.findViewById(R.id.user_code);
        // Reopening the dialog prefills the stored code.
        assertEquals(StubServer.adminCode(), field.getText().toString());
        // The toast count is taken before sending, so the wait below ends on the refusal toast
        // itself.
        final int toasts = ShadowToast.shownToastCount();
        sendCode(dialog, "0000");
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(Utils.getValue("menu_label_98", host), lastToast());
        assertTrue(dialog.isShowing());
        assertTrue(AppSession.CurrentBiz.isAdmin());

        // An empty code is accepted and signs the admin out.
        sendCode(dialog, "");
        await(() -> !AppSession.CurrentBiz.isAdmin());
        // Signing out leaves tbl_Biz_Admin with no rows at all.
        assertEquals(0, db.queryInt("select count(*) from tbl_Biz_Admin"));
        assertFalse(dialog.isShowing());
    }
}
