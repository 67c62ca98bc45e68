/*
 * Tests the local customer record that CustomerManager keeps per business. A phone sign-in answer
 * saved through saveCustomer makes hasCustomerWithPhone true. Checkout data from an OrderData is
 * first inserted, then updated, and read back through queryCustomer. A record without a phone
 * counts as existing but not signed up until a phone value is written, here through
 * updateCustomerField.
 */
package com.admin.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import com.biz.dataManagement.OrderData;
import com.google.gson.JsonObject;
import config.Constants;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.AppRun;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class CustomerManagerTest {

    private static final String BIZ = "429723";

    @Rule
    public Backend backend = new Backend();

    /** Sign-up by phone: the server checks the code it sent, and the customer it answers is kept. */
    @Test
    public void registersByPhoneAndKeepsTheCustomer() throws Exception {
        // signIn returns the server's answer as JSON text: code "1" and a cust_data object, which
        // is then saved locally.
        JSONObject answer = new JSONObject(backend.signIn("Noa Cohen", "0541234567"));
        assertEquals("1", answer.getString("code"));
        CustomerManager.saveCustomer(answer.getJSONObject("cust_data"));
        assertTrue(CustomerManager.hasCustomerWithPhone(BIZ));
        assertEquals("Noa Cohen", CustomerManager.getCustomerFirstName(BIZ, Constants.getUserId()));
        // Index 1, because the signed-up customer is not the first record in the server's customer
        // list.
        JsonObject onServer = backend.server.store().customers().get(1);
        assertEquals("0541234567", onServer.get("cust_phone1").getAsString());
        assertEquals("1", onServer.get("valid_phone").getAsString());
    }

    /** The checkout keeps the buyer: a new row, then later orders update it; no phone means not signed up. */
    @Test
    public void checkoutInsertsThenUpdatesTheBuyer() {
        AppRun.start();
        String me = Constants.getUserId();
        OrderData order = new OrderData();
        order.setCustomerName("Avi");
        order.setBuyerEmail("avi@example.com");
        // The empty phone is what keeps hasCustomerWithPhone false after the insert.
        order.setCustomerPhone("");
        order.setShipName("Avi Home");
        CustomerManager.insertCustomer(me, order);
        assertTrue(CustomerManager.customerExists(BIZ));
        assertFalse(CustomerManager.hasCustomerWithPhone(BIZ));

        order.setCustomerName("Avi Levi");
        order.setShipName("Avi's office");
        CustomerManager.updateCustomer(me, order);
        // No moveToFirst is called here, so the test relies on queryCustomer returning the cursor
        // already on the customer's row.
        Cursor row = CustomerManager.queryCustomer(BIZ, me);
        assertEquals("Avi Levi", row.getString(row.getColumnIndex("cust_first_name")));
        assertEquals("Avi's office", row.getString(row.getColumnIndex("cust_ship_name")));

        // The third argument is a full SQL assignment, column and quoted value, and not a bare
        // value.
        CustomerManager.updateCustomerField(BIZ, me, "cust_phone1='0547654321'");
        assertTrue(CustomerManager.hasCustomerWithPhone(BIZ));
    }
}
