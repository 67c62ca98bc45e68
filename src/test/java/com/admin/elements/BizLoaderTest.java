/*
 * Checks how the business config is loaded. Starting the app stores this device's customer id,
 * theme and points in preferences and fills the session badges. After sign-in, loadBizConfig makes
 * the customer's subscription the session default. A level's rows parse into ModuleItems. Badges,
 * the default subscription and the server-side hash are filled later than the call that starts
 * them, so those checks poll with Backend.waitFor instead of asserting at once.
 */
package com.admin.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.biz.dataManagement.Appointment;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import devTools.AppUtils;
import devTools.JsonTask;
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
public class BizLoaderTest {

    /**
     * JUnit builds a new test object for each test, so each test method gets its own Backend
     * instance; myCustomer() reads this device's customer record from it.
     */
    @Rule
    public Backend backend = new Backend();

    /** The start loads the business config for this device's customer. */
    @Test
    public void startLoadsTheConfigOfThisDevicesCustomer() {
        AppRun.start();
        // The stored customer_server_id must equal the cust_id the server holds for this device.
        assertEquals(backend.myCustomer().get("cust_id").getAsString(), AppUtils.getPref("customer_server_id"));
        assertEquals("t12", AppUtils.getPref("biz_theme"));
        assertEquals("0", AppUtils.getPref("points_balance"));
        String pushBadge = backend.myCustomer().getAsJsonObject("badges").get("push").getAsString();
        // pushBadge is read before waiting so the lambda compares against a fixed string; the null
        // check keeps the poll from failing before the badge map exists.
        Backend.waitFor(() -> DataManager.SessionHolder.badges != null && pushBadge.equals(DataManager.SessionHolder.badges.get("push")));
        // no saved card (""), and no hash on the server yet ("0"), so the device sends one
        assertNull(DataManager.SessionHolder.defaultPaymentSource);
        Backend.waitFor(() -> backend.myCustomer().get("hash").getAsString().length() > 0);
    }

    /** A signed-in customer's primary subscription (md_mod_id 10) becomes the default one. */
    @Test
    public void primarySubscriptionOfTheCustomerBecomesTheDefault() {
        AppRun.start();
        backend.signIn("Dana Levi", "5550199");
        // Startup may already have set a default, so it is cleared first; otherwise the wait below
        // could pass without loadBizConfig doing anything.
        DataManager.SessionHolder.defaultSubscription = null;
        BizLoader.loadBizConfig(429723);
        Backend.waitFor(() -> DataManager.SessionHolder.defaultSubscription != null);
        Appointment sub = (Appointment) DataManager.SessionHolder.defaultSubscription;
        assertEquals("302", sub.getParentId());
        assertEquals(6, sub.getUsesLeft());
        // The balance is "240" here, where a plain start without sign-in leaves it at "0".
        assertEquals("240", AppUtils.getPref("points_balance"));
    }

    /** A level's rows as a screen reads them: an empty row on top, then only the element asked for. */
    @Test
    public void parsesTheRowsOfALevel() throws Exception {
        Replies replies = new Replies();
        // The reply is delivered to replies under id 607, the same id awaited below; the URL asks
        // for level 1 of module 0 with parent 0.
        new JsonTask(607, replies, RuntimeEnvironment.getApplication()).execute(AppUtils.getSetting("paptapUrl")
                + "/api/user_api.php?action=getLevel&bizid=429723&mod_id=0&level_no=1&parent=0", "429723");
        JSONArray rows = new JSONObject((String) replies.await(607)).getJSONArray("rows");
        int cards = 0;
        // Counts the rows whose md_element is "46", the element number passed to parseModules
        // below.
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("md_element").equals("46")) cards++;
        List<ModuleItem> services = BizLoader.parseModules(rows, true, 46);
        // With the flag true, parseModules puts one empty item first, so two matching rows give a
        // list of three.
        assertEquals(1 + cards, services.size());
        assertEquals("", services.get(0).getName());
        assertEquals("Private yoga", services.get(1).getName());
    }
}
