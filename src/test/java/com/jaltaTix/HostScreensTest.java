package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.agimind.widget.SlideHolder;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Starts from MainActivity against the stand-in server, as the app starts, for each template. */
@RunWith(RobolectricTestRunner.class)
public class HostScreensTest {

    @Before
    public void server() {
        StubServer.ensureStarted();
        StubServer.reset();
    }

    /** Launches MainActivity with the given intent and follows it to the host layout that stays. */
    static BaseActivity start(Intent intent) throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        BaseActivity host = null;
        while (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            final BaseActivity layout = (BaseActivity) Robolectric.buildActivity(type, next).setup().get();
            waitFor(() -> layout.isFinishing() || layout.findViewById(R.id.actionsContainer) != null);
            host = layout;
            next = layout.isFinishing() ? shadowOf(layout).getNextStartedActivity() : null;
        }
        return host;
    }

    static BaseActivity start() throws Exception {
        return start(new Intent());
    }

    /** Runs the main looper until the condition holds (background threads run for real). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static void assertAtMenu(BaseActivity host, int layout) {
        assertEquals("com.jaltaTix.Layout" + layout, host.getClass().getName());
        assertNotNull(host.getFragmentManager().findFragmentByTag("Menu"));
        assertEquals(View.GONE, host.findViewById(R.id.imgButtonMenu).getVisibility());
        // themed header, and the eight actions of the business on the tab bar
        assertEquals(0xFF1F4E79, color(host.findViewById(R.id.img_logo)));
        assertEquals(0xFFFFFFFF, ((TextView) host.findViewById(R.id.textAboutUsHeader)).getCurrentTextColor());
        ViewGroup actions = (ViewGroup) host.findViewById(R.id.actionsContainer);
        assertEquals(8, actions.getChildCount());
        assertEquals("Call us", ((TextView) actions.getChildAt(0).findViewById(R.id.actionText)).getText().toString());
    }

    @Test
    public void eachTemplateStartsAtItsMenuAndRelaunchesWhenTheTemplateChanges() throws Exception {
        // a fresh install loads the business in Layout1
        assertAtMenu(start(), 1);
        for (int n = 2; n <= 4; n++) {
            // the next start opens the stored template, whose refresh brings the new one
            StubServer.setTemplate(String.valueOf(n), "Menu");
            assertAtMenu(start(), n);
        }
    }

    @Test
    public void backAndMenuButtonsAndTheCartBadge() throws Exception {
        BaseActivity host = start();
        extendBaseFragment menu = (extendBaseFragment) host.getFragmentManager().findFragmentByTag("Menu");
        menu.openModule(8, "29");
        idleFor(100);
        assertEquals(View.VISIBLE, host.findViewById(R.id.imgButtonMenu).getVisibility());
        host.findViewById(R.id.imgButtonMenu).performClick();
        idleFor(100);
        assertEquals(1, host.getFragmentManager().getBackStackEntryCount());
        menu.openModule(8, "29");
        idleFor(100);
        host.findViewById(R.id.imgButtonBack).performClick();
        idleFor(100);
        assertEquals(1, host.getFragmentManager().getBackStackEntryCount());
        assertTrue(!host.isFinishing());
        // the cart button opens the purchase popup; its result 4 recounts the badge
        new ActivityHelper(host).execute("insert into tbl_cart (cart_biz_id, cart_order_id, cart_item_id, cart_item_name, cart_quantity, cart_price) values (?,0,?,?,1,?)",
                "151383", "1", "Latte", "3.5");
        host.findViewById(R.id.imgButtonChart).performClick();
        Intent purchase = shadowOf(host).getNextStartedActivity();
        assertEquals("purchase", purchase.getStringExtra("Layout"));
        shadowOf(host).receiveResult(purchase, 4, null);
        TextView badge = (TextView) host.findViewById(R.id.num_txt);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // back at the menu leaves the screen
        host.findViewById(R.id.imgButtonBack).performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void aStartFromAPushShowsIt() throws Exception {
        BaseActivity host = start(new Intent().putExtra("frompush", "1").putExtra("pushID", "1"));
        Intent popup = shadowOf(host).getNextStartedActivity();
        assertEquals("push", popup.getStringExtra("Layout"));
        assertEquals("Happy hour", popup.getStringExtra("Label"));
    }

    @Test
    public void sideBarsOpenAndCloseInLayouts2To4() throws Exception {
        start();
        StubServer.setTemplate("2", "Menu");
        BaseActivity host = start();
        View bar = host.findViewById(R.id.menuLayout2);
        host.findViewById(R.id.imgButtonList).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        host.findViewById(R.id.closeImage).performClick();
        idleFor(1000);
        assertEquals(View.GONE, bar.getVisibility());

        StubServer.setTemplate("3", "Menu");
        host = start();
        SlideHolder holder = (SlideHolder) host.findViewById(R.id.slideHolder);
        host.findViewById(R.id.imgButtonList).performClick();
        assertTrue(holder.isOpened());
        // an action closes the menu after it runs
        ((ViewGroup) host.findViewById(R.id.actionsContainer)).getChildAt(0).performClick();
        assertTrue(!holder.isOpened());

        StubServer.setTemplate("4", "Menu");
        host = start();
        View content = host.findViewById(R.id.container_main);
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
