/*
 * Tests SubscriptionRepository alongside MembershipDataMapper. It covers listing subscriptions for
 * sale and keeping them for offline use, the home pager's empty offline list, and cancelling a
 * bought subscription. It also covers picking a punch pass as primary, both locally and on the
 * server, and finding the pass that pays for a class. State on the server is checked by fetching
 * the personal zone's subscriptions section again through zone(), so each check reads the server's
 * current answer.
 */
package com.admin.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.biz.dataManagement.Appointment;
import com.biz.dataManagement.Organization;
import com.biz.dataManagement.ProductItem;
import config.Constants;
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
public class SubscriptionRepositoryTest {

    private static final String BIZ = "429723";

    @Rule
    public Backend backend = new Backend();

    /**
     * One Replies per test object; each request is awaited under its own id (629, 634, 633, 649).
     */
    private final Replies replies = new Replies();

    /**
     * Asks the personal zone for its subscriptions section, with "0", "0" and "" for the remaining
     * arguments.
     */
    private JSONObject zone() throws Exception {
        return PaptapApi.getPersonalZone(BIZ, "subscriptions", Constants.getUserId(), "0", "0", "", RuntimeEnvironment.getApplication());
    }

    /**
     * The first punch pass's cust_pass_data, fetched again on each call so it shows server
     * changes.
     */
    private JSONObject firstPass() throws Exception {
        return zone().getJSONArray("punch_passes").getJSONObject(0).getJSONObject("cust_pass_data");
    }

    /** The subscriptions on sale, the featured one first, kept for the screen to show offline. */
    @Test
    public void listsSubscriptionsAndKeepsThemForOffline() throws Exception {
        AppRun.start();
        SubscriptionRepository.fetchSubscriptionLevelOne(replies);
        JSONArray rows = new JSONObject((String) replies.await(629)).getJSONArray("rows");
        // With the flag true, the featured first row is part of the list.
        List<Organization> all = SubscriptionRepository.parseSubscriptions(rows, true);
        assertEquals("Unlimited monthly", all.get(0).getTitle());
        assertTrue(all.get(0).isFeatured());
        // without the flag the first (featured) row is left to the screen's header
        assertEquals("Coffee club", SubscriptionRepository.parseSubscriptions(rows, false).get(0).getTitle());

        // All rows are kept, including the featured one, so the offline list has two entries with
        // the featured one first.
        SubscriptionRepository.saveSubscriptions(rows, BIZ);
        List<Organization> offline = SubscriptionRepository.loadSubscriptions(BIZ);
        assertEquals(2, offline.size());
        assertEquals("Unlimited monthly", offline.get(0).getTitle());
        // Each kept subscription also keeps the items it includes.
        assertEquals("Morning flow", offline.get(0).getIncludedItems().get(0).getName());
    }

    /** Offline, before the home pager kept anything, its list of subscriptions and passes is empty. */
    @Test
    public void theHomePagersOfflineListIsEmptyBeforeAnythingIsKept() {
        AppRun.start();
        // Nothing has been saved for the home pager, so loadMixedItems returns an empty list and
        // not null.
        assertTrue(SubscriptionRepository.loadMixedItems(BIZ).isEmpty());
    }

    /** A bought subscription that may be cancelled is cancelled on the server. */
    @Test
    public void cancelsABoughtSubscription() throws Exception {
        AppRun.start();
        // A cash order for one item 301 at 120.00; the items are given as JSON text, as
        // saveBenefit takes them.
        JSONObject order = new JSONObject().put("paymentMethodType", "Cash").put("bizid", BIZ)
                .put("items", "[{\"item_id\":\"301\",\"quantity\":\"1\",\"price\":\"120.00\",\"name\":\"Unlimited monthly\",\"rewardRedeemCode\":\"0\"}]");
        CartOrderApi.saveBenefit(replies, Constants.buildRequest(order, "US", "", ""));
        replies.await(634);
        // Only one subscription was bought, so index 0 is it; this call takes the business id as
        // an int.
        Appointment bought = MembershipDataMapper.parseSubscriptions(zone().getJSONArray("subscriptions"), 429723).get(0);
        assertEquals("active", bought.getStatus());

        // The cancel request carries the subscription id and a reason text; its reply comes under
        // id 633.
        SubscriptionRepository.cancelSubscription(replies, bought.getSubscriptionId(), "Moving away");
        assertEquals("1", new JSONObject((String) replies.await(633)).getString("code"));
        // Fetching the zone again shows the status changed on the server from active to cancelled.
        assertEquals("cancelled", MembershipDataMapper.parseSubscriptions(zone().getJSONArray("subscriptions"), 429723).get(0).getStatus());
    }

    /** Picking the punch pass as primary: kept locally and on the server. */
    @Test
    public void picksThePunchPassAsPrimary() throws Exception {
        AppRun.start();
        backend.signIn("Dana Levi", "5550199");
        JSONObject zone = zone();
        // Both lists are kept locally first so that the primary pass can be resolved by
        // loadPrimaryMembership.
        MembershipDataMapper.saveSubscriptions(zone.getJSONArray("subscriptions"), BIZ);
        MembershipDataMapper.savePunchPasses(zone.getJSONArray("punch_passes"), BIZ);
        int passId = firstPass().getInt("cpp_id");

        // The local call makes loadPrimaryMembership return the pass; the remote call sets
        // cpp_is_primary on the server.
        SubscriptionRepository.setPrimaryPunchPassLocal(passId, BIZ, true);
        SubscriptionRepository.setPrimaryPunchPassRemote(passId, BIZ, true);
        // A primary punch pass comes back as a ProductItem, where a primary subscription comes
        // back as an Appointment.
        ProductItem primary = (ProductItem) MembershipDataMapper.loadPrimaryMembership(BIZ);
        assertEquals("401", primary.getParentId());
        assertTrue(SubscriptionRepository.hasPrimaryItem(BIZ));
        assertEquals("1", firstPass().getString("cpp_is_primary"));
    }

    /** A class is paid by the customer's pass that covers it. */
    @Test
    public void findsThePassThatPaysForAClass() throws Exception {
        AppRun.start();
        backend.signIn("Dana Levi", "5550199");
        // Asks which of the customer's items pays for class "501"; the reply under id 649 names
        // the type and its multi_id.
        SubscriptionRepository.fetchSubscriptionForClass(replies, BIZ, "501");
        JSONObject use = new JSONObject((String) replies.await(649));
        assertEquals("punchpass", use.getString("type"));
        // multi_id is the cpp_id of the customer's first punch pass.
        assertEquals(firstPass().getString("cpp_id"), use.getString("multi_id"));
    }
}
