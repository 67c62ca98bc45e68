/*
 * Tests the cart-to-order path. Products added through DataManager.SessionHolder.addToCart are
 * read back from the local tbl_cart table with CartOrderApi. They are turned into an order for
 * saveBenefit, checked in the server's store and in the personal-zone order history, and then
 * deleted. A second test shows applyLoyalty splitting a cart line for one rewarded unit and
 * removeLoyalty merging it back. tbl_cart is the state that the CartOrderApi calls and cartLines
 * share.
 */
package com.admin.elements;

import static org.junit.Assert.assertEquals;

import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.biz.dataManagement.OrderData;
import com.biz.dataManagement.PTLoyaltyObject;
import devTools.PaptapApi;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AppRun;
import testsupport.Backend;
import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class CartOrderApiTest {

    /**
     * Used both as the bizid in requests and as the key for reading this business's cart rows.
     */
    private static final String BIZ = "429723";

    @Rule
    public Backend backend = new Backend();

    /**
     * Only row id, head and price are set, which is enough for the cart calls below; the price is
     * given as text.
     */
    private static ModuleItem product(int id, String name, String price) {
        ModuleItem item = new ModuleItem();
        item.setRowId(id);
        item.setHead(name);
        item.setPrice(price);
        return item;
    }

    /** Add to the cart, read it, place the order (cash) on the server, then clear the cart. */
    @Test
    public void cartBecomesAnOrderOnTheServer() throws Exception {
        AppRun.start();
        DataManager.SessionHolder.addToCart(product(201, "Oat latte", "4.50"));
        DataManager.SessionHolder.addToCart(product(202, "Acai bowl", "9.00"));
        // Index 1 is the second product added, so the check relies on loadCartItems returning rows
        // in insertion order.
        List<CartItem> cart = CartOrderApi.loadCartItems(BIZ, "tbl_cart");
        assertEquals("Acai bowl", cart.get(1).getName());
        JSONArray items = new JSONArray();
        for (CartItem line : cart) {
            // Each cart line becomes one JSON item with rewardRedeemCode "0"; the whole array is
            // later put into the order as a string via toString, not as a nested array.
            items.put(new JSONObject().put("name", line.getName()).put("quantity", line.getQuantity())
                    .put("price", line.getPrice()).put("item_id", line.getItemId()).put("rewardRedeemCode", "0"));
        }
        // The amount is the sum of the two lines: 4.50 + 9.00 = 13.50, matching the cto_amount
        // checked on the server.
        JSONObject order = new JSONObject().put("items", items.toString()).put("paymentMethodType", "Cash")
                .put("amount", "13.50").put("bizid", BIZ).put("customerID", config.Constants.customerId);
        Replies replies = new Replies();
        CartOrderApi.saveBenefit(replies, config.Constants.buildRequest(order, "US", "", ""));
        // saveBenefit answers under id 634; the order_id it returns is compared with the id read
        // back from the order history.
        String orderId = new JSONObject((String) replies.await(634)).getString("order_id");
        assertEquals("13.50", backend.server.store().orders().get(0).get("cto_amount").getAsString());
        // the order history reads it back: items come as JSON text
        JSONObject zone = PaptapApi.getPersonalZone(BIZ, "orders", "", "0", "0", "", RuntimeEnvironment.getApplication());
        // Only one order was placed, so index 0 is that order.
        OrderData placed = CartOrderApi.parseOrders(zone.getJSONArray("orders")).get(0);
        assertEquals(orderId, placed.getServerId());
        assertEquals("Acai bowl", placed.getItems().get(1).getName());

        // With "" as the second argument the whole table is emptied, as the empty cartLines result
        // shows.
        CartOrderApi.deleteCartItem("tbl_cart", "");
        assertEquals("", cartLines());
    }

    /**
     * Renders each cart line as "quantity x price; ", so one string comparison checks order,
     * quantities and prices together. An empty cart gives "".
     */
    private static String cartLines() {
        StringBuilder lines = new StringBuilder();
        for (CartItem c : CartOrderApi.loadCartItems(BIZ, "tbl_cart")) lines.append(c.getQuantity()).append(" x ").append(c.getPrice()).append("; ");
        return lines.toString();
    }

    /** A reward on one of three lattes splits the line, the free one keeping its price aside; removing it merges back. */
    @Test
    public void rewardSplitsTheLineAndMergesBackWhenRemoved() {
        AppRun.start();
        CartItem line = CartOrderApi.productToCartItem(product(201, "Oat latte", "4.50"), "", 4.5f);
        // The quantity is set as text before the insert, so the stored line holds three units.
        line.setQuantity("3");
        CartOrderApi.insertCartItem(line);
        // The line is reloaded from the table so applyLoyalty gets the stored row and not the
        // object built above.
        CartItem inCart = CartOrderApi.loadCartItems(BIZ, "tbl_cart").get(0);
        PTLoyaltyObject reward = new PTLoyaltyObject();
        reward.setCardId(801);
        reward.setRewardNumber("1");

        CartOrderApi.applyLoyalty(reward, inCart, "tbl_cart");
        // Trace: 3 x 4.5 becomes 2 x 4.5 plus a new line of 1 x 0. The free unit keeps 4.5 as its
        // original price and card id 801 as its reward id.
        assertEquals("2 x 4.5; 1 x 0; ", cartLines());
        CartItem free = CartOrderApi.loadCartItems(BIZ, "tbl_cart").get(1);
        assertEquals("4.5", free.getOriginalPrice());
        assertEquals(801, free.getRewardId());
        // The same reloaded line is passed back, and the two rows merge into 3 x 4.5 again.
        CartOrderApi.removeLoyalty(inCart, "tbl_cart");
        assertEquals("3 x 4.5; ", cartLines());
    }
}
