/*
 * Tests the cafe's two-column product grid against a server whose items array the seed extends.
 * The seed adds top-level products by index and two second-level products whose md_parent points
 * at one of them. One test checks that two cells share a row, that the first page holds 20 items
 * and that scrolling to its end brings the other 5. The other test checks that tapping the
 * category reloads the grid with its two children.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** The Products module (the cafe): a two-column grid that loads its next page of 20 when scrolled. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductGridFragmentTest {

    /** 22 more products: 25 in all, two pages; "Cookies" is a category with two products below it. */
    @Rule
    public Backend backend = new Backend(seed -> {
        // i runs from 4 to 25: 22 items with row ids 2104 to 2125 and md_index equal to i. Item 4
        // is named Cookies and the rest are Cookie 5 to Cookie 25.
        for (int i = 4; i <= 25; i++) {
            JsonObject product = new JsonObject();
            product.addProperty("md_row_id", String.valueOf(2100 + i));
            product.addProperty("md_mod_id", "9");
            product.addProperty("md_index", String.valueOf(i));
            product.addProperty("md_type", "product");
            product.addProperty("item_type", "1");
            product.addProperty("md_head", i == 4 ? "Cookies" : "Cookie " + i);
            product.addProperty("md_price", "2.00");
            seed.getAsJsonArray("items").add(product);
        }
        for (String name : new String[]{"Oat cookie", "Chocolate cookie"}) {
            JsonObject product = new JsonObject();
            // Row ids come from the name's length: "Oat cookie" has 10 characters and gives 2210,
            // and "Chocolate cookie" has 16 and gives 2216, so the two do not clash.
            product.addProperty("md_row_id", String.valueOf(2200 + name.length()));
            product.addProperty("md_mod_id", "9");
            product.addProperty("md_level_no", "2");
            // 2104 is the row id the loop gave Cookies (2100 + 4), which puts these two under it
            // at level 2.
            product.addProperty("md_parent", "2104");
            product.addProperty("md_type", "product");
            product.addProperty("item_type", "1");
            product.addProperty("md_head", name);
            product.addProperty("md_price", "1.50");
            seed.getAsJsonArray("items").add(product);
        }
    });

    @Test
    public void showsTwoColumnsAndScrollingLoadsTheNextPage() {
        Activity home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "Cafe");
        RecyclerView grid = home.findViewById(R.id.gridview);
        // Each text's parent is its cell; equal tops and a larger left for the bowl mean both sit
        // in one row, in two columns.
        View latte = (View) AppRun.find(grid, "Oat latte").getParent();
        View bowl = (View) AppRun.find(grid, "Acai bowl").getParent();
        assertEquals(latte.getTop(), bowl.getTop());
        assertTrue(bowl.getLeft() > latte.getLeft());
        assertNotNull(AppRun.find(grid, "4.50 USD"));
        // 25 items are seeded, but only the first page of 20 is loaded.
        assertEquals(20, grid.getAdapter().getItemCount());

        // Scrolling to position 19, the last loaded, must fetch the next page: 20 + 5 = 25.
        grid.scrollToPosition(19);
        AppRun.settle();
        assertEquals(25, grid.getAdapter().getItemCount());
        grid.scrollToPosition(24);
        AppRun.settle();
        assertNotNull(AppRun.find(grid, "Cookie 25"));
    }

    @Test
    public void tappingACategoryReloadsTheGridWithItsProductsUnderItsName() {
        Activity home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "Cafe");
        AppRun.tap(home.findViewById(R.id.gridview), "Cookies");
        RecyclerView grid = home.findViewById(R.id.gridview);
        // After the tap the grid holds only the two level-2 products, and the category's name
        // still shows.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertNotNull(AppRun.find(grid, "Oat cookie"));
        assertNotNull(AppRun.find(grid, "Chocolate cookie"));
        assertTrue(AppRun.shown(home).contains("Cookies"));
    }
}
