/*
 * Robolectric tests of the shop module in a freshly started app: its category levels, the product
 * grid, a product's info page, the search box and an empty level. Helpers wait for the expected
 * fragment class before they look up its list or grid by id, and read row text by building each
 * row through the adapter.
 */
package com.jaltaTix;

import static com.jaltaTix.MenuTestSupport.current;
import static com.jaltaTix.MenuTestSupport.shown;
import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shop: its levels, their products, a product's page, the search and the empty answers. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private BaseActivity host;

    @Before
    public void start() throws Exception {
        host = MenuTestSupport.startAfresh();
    }

    /** The text of row position of a list or grid, drawn as the screen draws it. */
    private static String rowText(AdapterView<?> list, int position, int id) {
        // Builds the row through the adapter with no recycled view, so it works for rows not yet
        // laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private ListView categories() {
        // Both category levels use the same fragment class and the same list id.
        shown(host, MobileShop_Fragment.class);
        return (ListView) host.findViewById(R.id.listBtnList);
    }

    private GridView products() {
        shown(host, Products_Fragment.class);
        return (GridView) host.findViewById(R.id.gridview);
    }

    private TextView nothingHere() {
        return (TextView) host.findViewById(R.id.nothing_here);
    }

    @Test
    public void categoryToSubLevelToProductsToProductInfo() throws Exception {
        MenuTestSupport.openModule(host, "MobileShop");
        ListView level1 = categories();
        assertEquals(3, level1.getAdapter().getCount());
        assertEquals("Bakery", rowText(level1, 1, R.id.catName));

        MenuTestSupport.tap(host, level1, 1);
        ListView level2 = categories();
        // Tapping Bakery opens the second level, with ms_level_no set to "2".
        assertEquals("2", current(host).getArguments().getString("ms_level_no"));
        assertEquals("Bread", rowText(level2, 0, R.id.catName));

        MenuTestSupport.tap(host, level2, 0);
        GridView grid = products();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Sourdough loaf", rowText(grid, 0, R.id.productDesc));
        assertEquals("6.00 USD", rowText(grid, 0, R.id.productPrice));

        MenuTestSupport.tap(host, grid, 0);
        Fragment info = shown(host, Info_Fragment.class);
        // The product page is an Info_Fragment with modID "9" and md_parent "931", and its data is
        // read back through AppConfig.getProductInfo.
        assertEquals("9", info.getArguments().getString("modID"));
        assertEquals("931", info.getArguments().getString("md_parent"));
        assertEquals("Sourdough loaf", AppConfig.getProductInfo().get("md_head"));
    }

    @Test
    public void searchFromTheShopOpensTheMatchingProducts() throws Exception {
        MenuTestSupport.openModule(host, "MobileShop");
        categories();
        EditText search = (EditText) host.findViewById(R.id.searchString);
        search.setText("LAT");
        // The IME search action starts the search, and the query itself becomes the products
        // screen's biz_mod_mod_name.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        GridView grid = products();
        assertEquals("LAT", current(host).getArguments().getString("biz_mod_mod_name"));
        assertEquals(1, grid.getAdapter().getCount());
        // The query "LAT" matches "Latte", so the match ignores case.
        assertEquals("Latte", rowText(grid, 0, R.id.productDesc));
    }

    @Test
    public void leavingTheProductsBeforeTheyArriveChangesNothing() throws Exception {
        MenuTestSupport.openModule(host, "MobileShop");
        final ListView level1 = categories();
        // Row 2 is tapped while the products call is held, and the screen is left before it
        // answers.
        MenuTestSupport.leaveWhileLoading(host, "products", false, () -> MenuTestSupport.press(level1, 2));
    }

    @Test
    public void anEmptyLevelShowsNothingHere() throws Exception {
        MenuTestSupport.openModule(host, "MobileShop");
        MenuTestSupport.tap(host, categories(), 2);
        GridView grid = products();
        // Row 2 is an empty level: the products screen shows label 267 and hides the grid.
        assertEquals(Utils.getValue("menu_label_267", host), nothingHere().getText().toString());
        assertEquals(View.VISIBLE, nothingHere().getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }
}
