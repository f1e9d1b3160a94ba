package com.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.jaltaTix.extendBaseFragment;

import devTools.ActivityHelper;
import devTools.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BizDetailsTest {
    static final String BIZ = AppSessionTest.BIZ;
    AppSessionTest.Host host;
    ActivityHelper db;
    extendBaseFragment fragment = new extendBaseFragment() {
    };

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        StubServer.reset();
        host = Robolectric.buildActivity(AppSessionTest.Host.class).create().get();
        host.bizId = BIZ;
        host.session = new AppSession(BIZ, host);
        fragment.activity = host;
        db = new ActivityHelper(host);
    }

    @Test
    public void cartBadgeCountsTheOpenRowsOfThisBusiness() throws Exception {
        HashMap<String, Object> latte = ApiClient.getModuleItems(BIZ, "9", "2", "901", "", "", host).get(1);
        BizDetails.addToCart(latte, null, 4f);
        BizDetails.addToCart(latte, new JSONObject().put("id", "72").put("server_values", "Cup:Red,Size:M"), 6.5f);
        db.execute("insert into tbl_cart (cart_biz_id, cart_order_id) values (?, 0)", "999");
        assertEquals(2, host.getCartCount());
        db.execute("update tbl_cart set cart_order_id=5 where cart_price=4");
        assertEquals(1, host.getCartCount());
        BizDetails.refreshCart();
        assertEquals("Cup:Red,Size:M", BizDetails.cart.get(0).get("cart_variant_values"));
        assertEquals("LAT-1", BizDetails.cart.get(0).get("cart_item_sku"));
    }

    private List<String> ids(LinkedList<HashMap<String, String>> coupons) {
        List<String> ids = new ArrayList<String>();
        for (HashMap<String, String> c : coupons) ids.add(c.get("recordID"));
        return ids;
    }

    @Test
    public void storedCouponsComeOrderedByEndDate() {
        assertEquals(asList("error"), ids(fragment.queryCoupons(BIZ)));
        String[][] coupons = {{"1", BIZ, "2031-06-30"}, {"2", BIZ, "2030-12-31"}, {"3", BIZ, "2032-01-31"}, {"4", "999", "2033-01-01"}};
        for (String[] c : coupons) {
            db.execute("insert into tbl_coupons (cou_id, cou_biz_id, cou_enddate) values (?,?,?)", (Object[]) c);
        }
        assertEquals(asList("3", "1", "2"), ids(fragment.queryCoupons(BIZ)));
        assertEquals(asList("2", "1", "3"), ids(fragment.queryCouponsOrdered(BIZ, "asc")));
    }
}
