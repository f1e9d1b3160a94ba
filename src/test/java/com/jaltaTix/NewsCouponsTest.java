/*
 * Robolectric tests that drive the News and Coupons modules of a freshly started app against a
 * stub server, checking which rows each list holds after its first fetch, after a refresh and
 * after a load-more. Each test opens a module by name from the host made in start(), then uses
 * helpers to wait for the shown fragment, tap rows by position and read the redeem code stored in
 * the local database. Rows added on the server mid-test show up only after an explicit refresh,
 * and fetchedOffTheMainThread checks that the visible list is still the old one until the main
 * thread runs. The coupon tests must claim, list the device coupons and press again in that order,
 * because each step reads the redeem code the previous step stored.
 */
package com.jaltaTix;

import static com.jaltaTix.MenuTestSupport.await;
import static com.jaltaTix.MenuTestSupport.current;
import static com.jaltaTix.MenuTestSupport.loading;
import static com.jaltaTix.MenuTestSupport.shown;
import static com.jaltaTix.MenuTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;

import com.core.BizDetails;
import com.costum.android.widget.PullAndLoadListView;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.Utils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.function.Supplier;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** News and coupons: paging both ways, the two coupon sources, a free coupon's claim and a paid one's purchase. */
@RunWith(RobolectricTestRunner.class)
public class NewsCouponsTest {
    /**
     * The activity under test, replaced before each test by start().
     */
    private BaseActivity host;

    @Before
    public void start() throws Exception {
        host = MenuTestSupport.startAfresh();
    }

    /**
     * Joins each row's recordID with single spaces, in list order, so one assertion checks both
     * the content and the order; rows 8, 7, 6 give "8 7 6", and an empty list gives "". A row
     * without a recordID adds the word null.
     */
    private static String ids(LinkedList<HashMap<String, String>> rows) {
        StringBuilder s = new StringBuilder();
        for (HashMap<String, String> row : rows) s.append(row.get("recordID")).append(' ');
        return s.toString().trim();
    }

    /**
     * Waits, with the main thread still, until a refresh or load-more has fetched (fetched changes)
     * and a moment more: the rows it fetched join the list only on the main thread.
     */
    private static void fetchedOffTheMainThread(Supplier<Object> fetched) throws InterruptedException {
        // Keeps the reference to the current result, because the loop compares identity, not
        // contents: the wait ends only once the supplier returns a different object, and it stops
        // without failing after 1500 tries of 10 ms, about 15 s.
        Object before = fetched.get();
        for (int i = 0; i < 1500 && fetched.get() == before; i++) Thread.sleep(10);
        // Gives the background fetch a further 200 ms to finish handing over its rows; the main
        // thread is not run here, so the list the caller then asserts still holds the old rows.
        Thread.sleep(200);
    }

    private Coupons_Fragment coupons() {
        Coupons_Fragment list = shown(host, Coupons_Fragment.class);
        // The fetch is installed only when the displayed list is the very object that was fetched,
        // so the check is by identity and not by size.
        await(() -> list.adapter != null && list.coupons == list.fetchedCoupons);
        return list;
    }

    /** Taps row of the coupon list (its header row is position 0) and waits for the coupon's page. */
    private Coupons_Info_Fragment openCoupon(int row) {
        PullAndLoadListView list = (PullAndLoadListView) host.findViewById(R.id.listCoupons);
        // Adds one because list position 0 is the header, so openCoupon(0) taps the first coupon.
        MenuTestSupport.tap(host, list, row + 1);
        return shown(host, Coupons_Info_Fragment.class);
    }

    /** Taps the selector's first option, the coupons kept on the device, and waits for the claimed one. */
    private static void selectDeviceCoupons(Coupons_Fragment list) {
        selectOption(list, 0);
        // Exactly one row that carries a redeem_code shows that the device coupons have loaded in
        // place of the server's, since the server rows asserted elsewhere carry no code.
        await(() -> list.coupons == list.fetchedCoupons && list.coupons.size() == 1 && list.coupons.get(0).containsKey("redeem_code"));
        assertEquals(1, list.adapter.getCount());
    }

    private static void selectOption(Coupons_Fragment list, int option) {
        SegmentedGroup selector = (SegmentedGroup) list.rootView.findViewById(R.id.cupons_selector);
        // The options are the selector's children in index order, and clicking a child selects
        // that option in the group.
        selector.getChildAt(option).performClick();
    }

    /** The redeem code kept on the device for the free refill (coupon 3), or "". */
    private String storedCode() {
        // Coupon 3 is the free refill at list row 1, so its code starts with "3" once it is
        // claimed.
        return new ActivityHelper(host).getSingleValue("select redeem_code from tbl_coupons where cou_id=?", "3");
    }

    @Test
    public void newsPagesNewerAndOlderAndOpensTheArticle() throws Exception {
        MenuTestSupport.openModule(host, "News");
        News_Fragment news = shown(host, News_Fragment.class);
        // The first page holds the three newest articles, with the newest first.
        assertEquals("8 7 6", ids(news.articles));
        View row = news.adapter.getView(0, null, news.listView);
        assertEquals(news.articles.get(0).get("headLine"), text(row, R.id.newsHeadline));

        HashMap<String, String> fresh = new HashMap<String, String>();
        fresh.put("headLine", "Harbor concert");
        fresh.put("newsDate", "2024-02-01");
        fresh.put("newsImage", "");
        fresh.put("ms_view_type", "Info");
        // addRow returns the new row's id, which the later assertions expect at the top of the
        // list.
        String id = StubServer.addRow("news", fresh);
        news.listView.onRefresh();
        fetchedOffTheMainThread(() -> news.pageResults);
        // The refresh has fetched, but its rows have not yet joined the list: the list changes
        // only on the main thread.
        assertEquals("8 7 6", ids(news.articles));
        // Running the main thread merges the one new article at the top, which makes 4 rows.
        await(() -> news.articles.size() == 4);
        news.listView.onLoadMore();
        await(() -> news.articles.size() == 7);
        // Load-more appends the next three older articles after the four already shown, which
        // makes 7 rows.
        assertEquals(id + " 8 7 6 5 4 3", ids(news.articles));

        // Position 1 is the first article, the new one, as the md_parent assertion shows.
        MenuTestSupport.tap(host, news.listView, 1);
        Fragment article = shown(host, Info_Fragment.class);
        assertEquals(id, article.getArguments().getString("md_parent"));
        assertEquals("Harbor concert", article.getArguments().getString("biz_mod_mod_name"));
    }

    @Test
    public void anEmptyNewsPageSaysSoAndLeaves() throws Exception {
        StubServer.clearRows("news");
        MenuTestSupport.openModule(host, "News");
        // With no news rows the module is never shown: the app returns to the menu, and waiting
        // until loading ends makes sure the toast has been posted.
        await(() -> current(host) instanceof Menu_Fragment && !loading(host));
        assertEquals(Utils.getValue("menu_label_84", host),
                MenuTestSupport.lastToast());
    }

    @Test
    public void couponsFromTheServerThenTheClaimedOnesKeptOnTheDevice() throws Exception {
        MenuTestSupport.openModule(host, "Coupons");
        Coupons_Fragment list = coupons();
        assertEquals("4 3 2", ids(list.coupons));
        list.couponsList.onLoadMore();
        // Load-more follows the same fetch-then-merge order as news, with moreCoupons as the
        // reference that changes.
        fetchedOffTheMainThread(() -> list.moreCoupons);
        assertEquals("4 3 2", ids(list.coupons));
        await(() -> list.coupons.size() == 4);
        // One older coupon, 1, is appended after the first page.
        assertEquals("4 3 2 1", ids(list.coupons));

        // The free refill, claimed.
        Coupons_Info_Fragment coupon = openCoupon(1);
        View page = coupon.rootView;
        assertEquals(Utils.getValue("menu_label_270", host), text(page, R.id.btn_ok));
        // The time left is the number of days followed by the coupon's end date in brackets.
        assertTrue(text(page, R.id.timeLeft).matches("\\d+ days \\(01/31/2032\\)"));
        assertEquals("https://example.com/terms", text(page, R.id.terms));
        String claimedBefore = list.coupons.get(1).get("cuponClaimed");
        assertTrue(text(page, R.id.cuponClaimed).startsWith(claimedBefore + " "));
        // Claiming stores a redeem code for coupon 3 in the local table and returns to the coupon
        // list.
        page.findViewById(R.id.btn_ok).performClick();
        Coupons_Fragment back = coupons();
        String code = storedCode();
        assertTrue(code.startsWith("3"));

        // The device's own coupons: the claimed one, showing its code, and claimed again it goes.
        selectDeviceCoupons(back);
        assertEquals(code, back.coupons.get(0).get("redeem_code"));
        Coupons_Info_Fragment kept = openCoupon(0);
        await(() -> text(kept.rootView, R.id.cuponCodeNumber).equals(code));
        assertEquals(View.VISIBLE, kept.rootView.findViewById(R.id.cuponCodeLayout).getVisibility());
        assertEquals(Utils.getValue("menu_label_113", host), text(kept.rootView, R.id.btn_ok));
        // Pressing the button on the claimed coupon deletes its stored code, leaves source at 0
        // and shows the server rows again, with the same claimed count as before.
        kept.rootView.findViewById(R.id.btn_ok).performClick();
        Coupons_Fragment again = coupons();
        assertEquals("", storedCode());
        assertEquals(0, again.source);
        assertEquals(claimedBefore, again.coupons.get(1).get("cuponClaimed"));

        // A coupon new on the server joins at the top on refresh.
        HashMap<String, String> fresh = new HashMap<String, String>();
        fresh.put("cuponHeader", "Free cookie");
        String id = StubServer.addRow("coupons", fresh);
        again.couponsList.onRefresh();
        // The refresh follows the same wait pattern as load-more, but the new coupon goes to the
        // top of the list.
        fetchedOffTheMainThread(() -> again.moreCoupons);
        assertEquals("4 3 2", ids(again.coupons));
        await(() -> again.coupons.size() == 4);
        assertEquals(id + " 4 3 2", ids(again.coupons));
    }

    @Test
    public void aRedeemedCouponShowsItsRedeemDate() throws Exception {
        MenuTestSupport.openModule(host, "Coupons");
        coupons();
        openCoupon(1).rootView.findViewById(R.id.btn_ok).performClick();
        Coupons_Fragment back = coupons();
        // Redeeming the stored code on the stub server makes the device copy of the coupon show
        // label 269 with its button hidden; INVISIBLE keeps the button's space in the layout.
        StubServer.redeem(storedCode());
        selectDeviceCoupons(back);
        Coupons_Info_Fragment kept = openCoupon(0);
        await(() -> text(kept.rootView, R.id.cuponCodeLabel).equals(Utils.getValue("menu_label_269", host)));
        assertEquals(View.INVISIBLE, kept.rootView.findViewById(R.id.btn_ok).getVisibility());
    }

    @Test
    public void aPaidCouponIsBoughtThroughThePurchasePopup() throws Exception {
        MenuTestSupport.openModule(host, "Coupons");
        coupons();
        // Row 2 is a paid coupon, and its button shows the price in place of a claim label.
        Coupons_Info_Fragment coupon = openCoupon(2);
        assertEquals("15 USD", text(coupon.rootView, R.id.btn_ok));
        coupon.rootView.findViewById(R.id.btn_ok).performClick();
        ActionPopUp purchase = MenuTestSupport.popup(host, "purchase");
        // The popup shows the total with two decimals, 15 becoming 15.00.
        assertEquals("Total: 15.00 USD", text(purchase.getWindow().getDecorView(), R.id.cartTotal));
        purchase.findViewById(R.id.btnOrder).performClick();
        // the bought coupon answers 2: back to the coupons; the closed popup drops the coupon cart
        assertEquals(2, MenuTestSupport.answer(host, purchase));
        shown(host, Coupons_Fragment.class);
        // After the popup closes, the coupon cart is null, and the stub server's first order holds
        // item c2 as its first item.
        assertNull(BizDetails.getCouponCart());
        assertEquals("c2", new JSONArray(StubServer.orders()).getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("item_id"));
    }

    @Test
    public void anEmptyCouponListOnTheDeviceFallsBackToTheServer() throws Exception {
        MenuTestSupport.openModule(host, "Coupons");
        Coupons_Fragment list = coupons();
        // With no claimed coupon stored, choosing the device option shows toast 111 and keeps the
        // server rows, with source 0.
        selectOption(list, 0);
        await(() -> list.source == 0 && list.coupons == list.fetchedCoupons && !loading(host));
        assertEquals(Utils.getValue("menu_label_111", host),
                MenuTestSupport.lastToast());
        assertEquals("4 3 2", ids(list.coupons));
    }
}
