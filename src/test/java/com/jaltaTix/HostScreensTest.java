/*
 * Boots the app from MainActivity with MenuTestSupport.start against StubServer. start follows
 * each relaunch to the host activity that stays, and the tests check which LayoutN class and menu
 * fragment that host shows. The @Before hook returns the server to its first data; tests then
 * change the template or a business value the server sends before calling start again. The checks
 * cover the themed header and tab bar, first and offline starts, the back and menu buttons, a
 * launch from a push, and the side menus of layouts 2 to 4.
 */
package com.jaltaTix;

import static com.jaltaTix.MenuTestSupport.idleFor;
import static com.jaltaTix.MenuTestSupport.lastToast;
import static com.jaltaTix.MenuTestSupport.openModule;
import static com.jaltaTix.MenuTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.paptap.pt151383.R;

import devTools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Starts from MainActivity against the stand-in server, as the app starts, for each template. */
@RunWith(RobolectricTestRunner.class)
public class HostScreensTest {

    @Before
    public void server() {
        // ensureStarted comes first so reset has a running server; reset drops the template or
        // business values an earlier test set.
        StubServer.ensureStarted();
        StubServer.reset();
    }

    static int color(View v) {
        // Works only while the view's background is a ColorDrawable; any other background throws
        // ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static void assertAtMenu(BaseActivity host, int layout, Class<?> menu) {
        // The host's class carries the template number in its name: template "1" gives
        // com.jaltaTix.Layout1.
        assertEquals("com.jaltaTix.Layout" + layout, host.getClass().getName());
        // The menu fragment is looked up by the tag "Menu", whichever menu class the template
        // chose.
        assertEquals(menu, host.getFragmentManager().findFragmentByTag("Menu").getClass());
        // At the menu itself the menu button is hidden; backAndMenuButtons shows it becoming
        // visible once a module is open.
        assertEquals(View.GONE, host.findViewById(R.id.imgButtonMenu).getVisibility());
        // themed header, and the eight actions of the business on the tab bar
        assertEquals(0xFF1F4E79, color(host.findViewById(R.id.img_logo)));
        assertEquals(0xFFFFFFFF, ((TextView) host.findViewById(R.id.textAboutUsHeader)).getCurrentTextColor());
        ViewGroup actions = (ViewGroup) host.findViewById(R.id.actionsContainer);
        // The bar must hold exactly eight action views; only the first one's label is checked.
        assertEquals(8, actions.getChildCount());
        assertEquals("Call us", ((TextView) actions.getChildAt(0).findViewById(R.id.actionText)).getText().toString());
    }

    @Test
    public void aFreshInstallLandsInTheBusinessTemplateAndALaterChangeRelaunchesIt() throws Exception {
        // MainActivity hands a fresh install the cover flow; the first load relaunches into the business's grid
        StubServer.setTemplate("1", "MenuGrid");
        // Because start follows the relaunch, the host returned here is Layout1 with the grid, not
        // the screen MainActivity opened first.
        assertAtMenu(start(), 1, MenuGrid_Fragment.class);
        // the next start opens the stored Layout1 with its grid; the refresh brings template 4 with the cover flow
        StubServer.setTemplate("4", "Menu");
        assertAtMenu(start(), 4, Menu_Fragment.class);
    }

    @Test
    public void aFirstStartWithoutTheServerSaysWhyAndClosesALaterOfflineStartOpensTheStoredBusiness() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network info is how the shadow ConnectivityManager reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        BaseActivity host = start();
        // With nothing stored yet, a start without a network closes at once; start returns such a
        // host still finishing instead of following it.
        assertTrue(host.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        // The single toast carries the menu_label_15 text, read through Utils.getValue so the test
        // does not depend on the wording.
        assertEquals(Utils.getValue("menu_label_15", host), lastToast());
        // online, but the server out of reach
        shadowOf(cm).setActiveNetworkInfo(online);
        String server = Utils.getValue("paptapUrl", host);
        // The network is up, but the app now points at an address where StubServer does not
        // answer, so the call fails and menu_label_85 is shown instead.
        Utils.setValue("paptapUrl", "http://127.0.0.1:9", host);
        assertTrue(start().isFinishing());
        assertEquals(Utils.getValue("menu_label_85", host), lastToast());

        // With biz_offline_mode "1", one online start stores the business; only after that is the
        // network dropped.
        StubServer.setBizValue("biz_offline_mode", "1");
        Utils.setValue("paptapUrl", server, host);
        start();
        shadowOf(cm).setActiveNetworkInfo(null);
        host = start();
        // This time the host stays open and shows Layout1 with the cover flow built from the
        // stored data.
        assertFalse(host.isFinishing());
        assertAtMenu(host, 1, Menu_Fragment.class);
    }

    @Test
    public void backAndMenuButtons() throws Exception {
        BaseActivity host = start();
        openModule(host, "Push");
        assertEquals(View.VISIBLE, host.findViewById(R.id.imgButtonMenu).getVisibility());
        host.findViewById(R.id.imgButtonMenu).performClick();
        // idleFor lets the fragment transaction and any animation run before the back stack is
        // counted.
        idleFor(100);
        assertEquals(1, host.getFragmentManager().getBackStackEntryCount());
        openModule(host, "Push");
        host.findViewById(R.id.imgButtonBack).performClick();
        idleFor(100);
        // The menu button and the back button both leave one back-stack entry, the depth at which
        // one more back closes the host.
        assertEquals(1, host.getFragmentManager().getBackStackEntryCount());
        assertTrue(!host.isFinishing());
        // back at the menu leaves the screen
        host.findViewById(R.id.imgButtonBack).performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void aStartFromAPushShowsIt() throws Exception {
        // frompush "1" with pushID "1" has the host open that push in an ActionPopUp with the
        // "push" layout.
        BaseActivity host = start(new Intent().putExtra("frompush", "1").putExtra("pushID", "1"));
        // The popup is started by the host, not by MainActivity, so it is read from the host's
        // shadow.
        Intent popup = shadowOf(host).getNextStartedActivity();
        assertEquals("push", popup.getStringExtra("Layout"));
        assertEquals("Happy hour", popup.getStringExtra("Label"));
    }

    @Test
    public void sideBarsOpenAndCloseInLayouts2To4() throws Exception {
        StubServer.setTemplate("2", "Menu");
        BaseActivity host = start();
        View bar = host.findViewById(R.id.menuLayout2);
        // In layout 2 the list button shows menuLayout2 at once; closing it animates, so the test
        // idles a second before expecting GONE.
        host.findViewById(R.id.imgButtonList).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        host.findViewById(R.id.closeImage).performClick();
        idleFor(1000);
        assertEquals(View.GONE, bar.getVisibility());

        StubServer.setTemplate("3", "Menu");
        host = start();
        View side = host.findViewById(R.id.magicSlideHolder);
        host.findViewById(R.id.imgButtonList).performClick();
        assertEquals(View.VISIBLE, side.getVisibility());
        // an action closes the menu after it runs
        ((ViewGroup) host.findViewById(R.id.actionsContainer)).getChildAt(0).performClick();
        idleFor(1000);
        // After an action runs, layout 3's slide menu ends INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, side.getVisibility());

        StubServer.setTemplate("4", "Menu");
        host = start();
        View content = host.findViewById(R.id.container_main);
        // Layout 4 opens its side menu by scaling container_main down to 0.8 behind the shadow
        // view and disabling mainLayout. A second tap on the same button undoes all three.
        host.findViewById(R.id.imgButtonList).performClick();
        idleFor(1000);
        assertEquals(View.VISIBLE, host.findViewById(R.id.shadow).getVisibility());
        assertEquals(0.8f, content.getScaleX(), 0.01f);
        assertTrue(!host.findViewById(R.id.mainLayout).isEnabled());
        host.findViewById(R.id.imgButtonList).performClick();
        idleFor(1000);
        assertEquals(View.GONE, host.findViewById(R.id.shadow).getVisibility());
        assertEquals(1f, content.getScaleX(), 0.01f);
        assertTrue(host.findViewById(R.id.mainLayout).isEnabled());
    }
}
