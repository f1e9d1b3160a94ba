/*
 * Robolectric tests for the content screens, each opening modules from the menu against a stub
 * server reset before every test. They cover list levels, and rows that open a video in the
 * YouTube app or the browser. They also cover offline lists read from stored levels, each info
 * element type, and a shop product whose colour and size narrow to one priced variant. That
 * variant is followed into the cart and the order. The remaining tests cover leaving screens while
 * their call fails, and a gallery whose tap opens the slider at that image. The private helpers
 * find the shared list, read headers and titles, and reach a variant's value views.
 */
package com.jaltaTix;

import static com.jaltaTix.MenuTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** List_Fragment with VideoListLoader, Info_Fragment's elements and variants (to the order), Gallery_Fragment with Slider. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    @Before
    public void server() {
        StubServer.ensureStarted();
        StubServer.reset();
    }

    /**
     * Looked up on each call, so after a tap it returns the list of whichever screen is now shown.
     */
    private static ListView list(BaseActivity host) {
        return (ListView) host.findViewById(R.id.listBtnList);
    }

    private static String header(BaseActivity host) {
        return text(host.getWindow().getDecorView(), R.id.textAboutUsHeader);
    }

    /**
     * Builds each row's view from the adapter rather than reading on-screen children, so rows
     * scrolled out of view are counted too.
     */
    private static String[] titles(ListView list) {
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = text(list.getAdapter().getView(i, null, list), R.id.listHead);
        return titles;
    }

    @Test
    public void listLevelOpensItsNextLevel() throws Exception {
        BaseActivity host = start();
        assertTrue(openModule(host, "List") instanceof List_Fragment);
        assertArrayEquals(new String[]{"Starters", "Watch our kitchen", "Opening hours"}, titles(list(host)));

        tap(host, list(host), 0);
        List_Fragment level2 = (List_Fragment) current(host);
        // The tap opens a new List_Fragment at level "2", headed by the tapped row's title.
        assertEquals("2", level2.msLevelNo);
        assertEquals("Starters", header(host));
        assertArrayEquals(new String[]{"Soup of the day", "Garden salad"}, titles(list(host)));
        // A row with nothing under it (cnt 0) opens nothing.
        tap(host, list(host), 1);
        assertSame(level2, current(host));

        // A row of level 2 with content opens an Info_Fragment instead of another level.
        tap(host, list(host), 0);
        assertTrue(current(host) instanceof Info_Fragment);
        assertEquals("Tomato and basil, served with sourdough.", text(host.findViewById(R.id.main_scroll), R.id.descriptionText));
    }

    /**
     * Polls until an activity has been started and returns its Intent. The one-slot array lets the
     * lambda hand the result out. Each Intent is taken only once, so a second call waits for the
     * next start.
     */
    private static Intent awaitStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void youTubeRowOpensItsVideo() throws Exception {
        BaseActivity host = start();
        openModule(host, "List");
        tap(host, list(host), 1);
        // No YouTube app: the video opens in the browser.
        Intent video = awaitStarted(host);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=A1b2C3d4E5f"), video.getData());

        // Once an activity answers the vnd.youtube Uri, the same row opens it instead of the
        // browser. The video id also travels as the VIDEO_ID extra.
        ResolveInfo youTubeApp = new ResolveInfo();
        youTubeApp.activityInfo = new ActivityInfo();
        youTubeApp.activityInfo.packageName = "com.google.android.youtube";
        youTubeApp.activityInfo.name = "Player";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:A1b2C3d4E5f")), youTubeApp);
        tap(host, list(host), 1);
        video = awaitStarted(host);
        assertEquals(Uri.parse("vnd.youtube:A1b2C3d4E5f"), video.getData());
        assertEquals("A1b2C3d4E5f", video.getStringExtra("VIDEO_ID"));

        // A call that fails, then a row with no video on the server: each says so and closes its progress.
        StubServer.hold("levels");
        // The held levels call keeps the tap's request waiting until it is released. Waiting for
        // the dialog to close ensures the progress has ended before the toast is read.
        tap(host, list(host), 1);
        await(() -> StubServer.held() > 0);
        StubServer.release(true);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Utils.getValue("menu_label_85", host), lastToast());
        // With the levels rows cleared, the same row finds no video, and a different message
        // (menu_label_76) is shown.
        StubServer.clearRows("levels");
        tap(host, list(host), 1);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Utils.getValue("menu_label_76", host), lastToast());
    }

    @Test
    public void offlineBusinessTakesListAndVideoFromTheStoredLevels() throws Exception {
        // Setting the business's offline flag before start makes AppConfig report offline mode.
        // The list titles and the video Uri must then match the online case exactly.
        StubServer.setBizValue("biz_offline_mode", "1");
        BaseActivity host = start();
        assertEquals("1", AppConfig.getOfflineMode());
        openModule(host, "List");
        assertArrayEquals(new String[]{"Starters", "Watch our kitchen", "Opening hours"}, titles(list(host)));
        tap(host, list(host), 1);
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=A1b2C3d4E5f"), awaitStarted(host).getData());
    }

    @Test
    public void infoRendersEachElementType() throws Exception {
        BaseActivity host = start();
        assertTrue(openModule(host, "Info") instanceof Info_Fragment);
        final LinearLayout content = (LinearLayout) host.findViewById(R.id.main_scroll);
        // Seven elements, checked by index below: paragraph, image, wide image, pager, video, link
        // and audio.
        assertEquals(7, content.getChildCount());

        View paragraph = content.getChildAt(0);
        assertEquals("Welcome to Harbor Lane", text(paragraph, R.id.headerText));
        assertEquals("Fresh coffee, warm bakes and brunch every day by the harbour.", text(paragraph, R.id.descriptionText));
        // The first image loads in the background, so the test waits for a drawable. The second is
        // checked only by the address kept in its tag.
        await(() -> ((ImageView) content.getChildAt(1).findViewById(R.id.imageFile)).getDrawable() != null);
        ImageView free = (ImageView) content.getChildAt(2).findViewById(R.id.imageFile);
        assertEquals("http://127.0.0.1:8765/bizImages/info_wide.png", free.getTag());
        assertEquals(3, ((ViewPager) content.getChildAt(3).findViewById(R.id.pager)).getAdapter().getCount());
        View video = content.getChildAt(4);
        assertEquals("Inside our kitchen", text(video, R.id.headerText));
        WebView web = (WebView) video.findViewById(R.id.webViewInfo);
        // A video element loads the YouTube embed page for its id in a WebView.
        assertEquals("https://www.youtube.com/embed/A1b2C3d4E5f", shadowOf(web).getLastLoadedUrl());
        // A mail link in the page has no host: the page keeps it and opens nothing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:hello@example.com"));
        TextView link = (TextView) content.getChildAt(5).findViewById(R.id.descriptionText);
        // A link element is underlined text whose click opens its address with ACTION_VIEW.
        assertTrue((link.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        link.performClick();
        assertEquals(Uri.parse("https://example.com/menu"), awaitStarted(host).getData());
        View audio = content.getChildAt(6);
        // The audio element shows its file player and hides the HTML container.
        assertEquals(View.VISIBLE, audio.findViewById(R.id.fileContainer).getVisibility());
        assertEquals(View.GONE, audio.findViewById(R.id.htmlContainer).getVisibility());
        assertEquals("Morning playlist", text(audio, R.id.textSongName));
    }

    /**
     * Colour values are direct children of colorContainer. Other values sit in the first row of
     * their container, and each value's txtType view is the one clicked and whose alpha is read.
     */
    private static View value(View element, int container, int index) {
        ViewGroup values = (ViewGroup) element.findViewById(container);
        if (container == R.id.colorContainer) return values.getChildAt(index);
        ViewGroup row = (ViewGroup) values.getChildAt(0);
        return row.getChildAt(index).findViewById(R.id.txtType);
    }

    /** The shop's Coffee category, then its Latte: a product with cup colours and sizes. */
    private static LinearLayout openLatte(BaseActivity host) throws Exception {
        // Shop module, then its first category, then grid item 1. The product opens as an
        // Info_Fragment whose main_scroll holds its elements.
        openModule(host, "MobileShop");
        tap(host, list(host), 0);
        tap(host, (GridView) host.findViewById(R.id.gridview), 1);
        assertTrue(current(host) instanceof Info_Fragment);
        return (LinearLayout) host.findViewById(R.id.main_scroll);
    }

    @Test
    public void chosenVariantIsPricedAndAddedToTheCart() throws Exception {
        BaseActivity host = start();
        LinearLayout content = openLatte(host);
        // Element 1 holds the cup colours and element 2 the sizes. The add-to-cart button in
        // element 3 stays hidden until one variant is chosen.
        View cup = content.getChildAt(1), size = content.getChildAt(2);
        TextView buy = (TextView) content.getChildAt(3).findViewById(R.id.btn_addToChart);
        assertEquals(View.GONE, buy.getVisibility());

        // Red leaves two variants (S and M): no price yet, and the button refuses.
        value(cup, R.id.colorContainer, 0).performClick();
        assertEquals(View.GONE, buy.getVisibility());
        // The refusal shows as exactly one more toast.
        int toasts = ShadowToast.shownToastCount();
        buy.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // M leaves one, Red/M: 4.00 plus its 2.50; Blue/M is not this pick, so Blue greys out.
        value(size, R.id.typeContainer, 1).performClick();
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(Utils.getValue("menu_label_304", host) + " 6.50 USD", buy.getText().toString());
        // An alpha of 0.3 marks a value greyed out.
        assertEquals(0.3f, value(cup, R.id.colorContainer, 1).getAlpha(), 0.001);

        buy.performClick();
        // Gives the add time to finish before the database and the badge are read.
        idleFor(2000);
        ActivityHelper db = new ActivityHelper(host);
        // Order id 0 holds the open cart. Its row keeps variant 72 at 6.5, and the badge num_txt
        // shows one item.
        assertEquals("72", db.getSingleValue("select cart_variant_id from tbl_cart where cart_order_id=0"));
        assertEquals("6.5", db.getSingleValue("select cart_price from tbl_cart where cart_order_id=0"));
        assertEquals("1", text(host.getWindow().getDecorView(), R.id.num_txt));

        // The cart button's purchase popup names the variant, and the order the server gets carries it.
        host.findViewById(R.id.imgButtonChart).performClick();
        ActionPopUp purchase = popup(host, "purchase");
        View line = ((ViewGroup) purchase.findViewById(R.id.cartItems)).getChildAt(1);
        assertEquals("Latte (Cup:Red,Size:M)", text(line, R.id.cartItemName));
        // The purchase line repeats the chosen values and prices quantity times unit price.
        assertEquals("1 x 6.50", text(line, R.id.cartItemPrice));
        purchase.findViewById(R.id.btnOrder).performClick();
        // the order closes the open cart: its result 4 recounts the badge
        assertEquals(4, answer(host, purchase));
        assertEquals(View.GONE, host.findViewById(R.id.num_txt).getVisibility());
        // The stub keeps received orders as a JSON array. The first order's first item must carry
        // the variant id, its values and the sku.
        JSONObject item = new JSONArray(StubServer.orders()).getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertEquals("72", item.getString("variant_id"));
        assertEquals("Cup:Red,Size:M", item.getString("variant_values"));
        assertEquals("LAT-1", item.getString("sku"));
    }

    @Test
    public void blueNarrowsTheSizesAndGreysOutTheRest() throws Exception {
        BaseActivity host = start();
        LinearLayout content = openLatte(host);
        View cup = content.getChildAt(1), size = content.getChildAt(2);
        TextView buy = (TextView) content.getChildAt(3).findViewById(R.id.btn_addToChart);

        // Blue has only M: the size is chosen for it, S is greyed out, and Blue/M is priced.
        value(cup, R.id.colorContainer, 1).performClick();
        // After Blue, S is greyed out and M stays fully opaque.
        assertEquals(0.3f, value(size, R.id.typeContainer, 0).getAlpha(), 0.001);
        assertEquals(1f, value(size, R.id.typeContainer, 1).getAlpha(), 0.001);
        assertEquals(Utils.getValue("menu_label_304", host) + " 9.00 USD", buy.getText().toString());
        // S cannot be chosen any more.
        value(size, R.id.typeContainer, 0).performClick();
        // The price is unchanged, showing the click on the greyed S was ignored.
        assertEquals(Utils.getValue("menu_label_304", host) + " 9.00 USD", buy.getText().toString());
    }

    @Test
    public void leavingTheGalleryOrAnInfoPageWhileItsCallFailsChangesNothing() throws Exception {
        BaseActivity host = start();
        // Both modules load "levels". Each is opened by pressing its position in flow(host) while
        // that call is held and answered with a failure.
        for (String module : new String[]{"Gallery", "Info"}) {
            int position = modulePosition(module);
            leaveWhileLoading(host, "levels", true, () -> press(flow(host), position));
        }
    }

    @Test
    public void galleryTapOpensTheSliderAtThatImage() throws Exception {
        BaseActivity host = start();
        assertTrue(openModule(host, "Gallery") instanceof Gallery_Fragment);
        GridView grid = (GridView) host.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        tap(host, grid, 1);
        // The slider is started for a result. Its Intent carries the tapped index and all three
        // image addresses, in grid order.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Slider.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("galleryPosition", -1));
        String[] images = intent.getStringArrayExtra("galleryImages");
        assertEquals(3, images.length);
        assertTrue(images[1].endsWith("/gallery/g2.png"));

        // The slider is built from that same Intent, so it opens at index 1.
        Slider slider = Robolectric.buildActivity(Slider.class, intent).setup().get();
        final ViewPager pager = (ViewPager) slider.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
        // Every page shows the larger image (160 wide; the grid's is 48).
        await(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView page = (ImageView) pager.getChildAt(i).findViewById(R.id.image);
                if (!(page.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() != 160) return false;
            }
            // At least two pages must be attached, so the check cannot pass on an empty pager.
            return pager.getChildCount() >= 2;
        });
    }
}
