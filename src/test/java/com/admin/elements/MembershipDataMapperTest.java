/*
 * Tests how MembershipDataMapper keeps and reads the signed-in customer's club membership, primary
 * subscription, subscription uses, personal-zone benefits and badge counts. The sign-in helper
 * yields cust_data. Its membership and cust_default_sub objects are saved and then read back
 * through DataManager.loadMembership and loadPrimaryMembership. Effects on the server are checked
 * through backend.server.store() or myCustomer(). Badge counts come from the shared
 * DataManager.SessionHolder.badges map.
 */
package com.admin.elements;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.biz.dataManagement.Appointment;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.MembershipInfo;
import com.biz.dataManagement.PTLoyaltyObject;
import devTools.DatabaseHelper;
import java.util.HashMap;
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
public class MembershipDataMapperTest {

    private static final String BIZ = "429723";

    @Rule
    public Backend backend = new Backend();

    /**
     * Starts the app, signs in, and returns the answer's cust_data object, which carries
     * membership and cust_default_sub.
     */
    private JSONObject signInAsDana() throws Exception {
        AppRun.start();
        return new JSONObject(backend.signIn("Dana Levi", "5550199")).getJSONObject("cust_data");
    }

    /** Sign-in keeps the club membership and the primary subscription with what it includes. */
    @Test
    public void keepsMembershipAndPrimarySubscriptionOfTheSignedInCustomer() throws Exception {
        JSONObject custData = signInAsDana();
        Context context = RuntimeEnvironment.getApplication();
        MembershipDataMapper.saveMembership(custData.getJSONObject("membership"));
        // saveSubscription also needs a DatabaseHelper, built here on the application context.
        MembershipDataMapper.saveSubscription(custData.getJSONObject("cust_default_sub"), new DatabaseHelper(context));

        MembershipInfo club = DataManager.loadMembership(context);
        assertEquals("Silver", club.getName());
        assertEquals(240, club.getPoints());
        // The saved membership holds 240 points, with 280 more needed to reach the next level.
        assertEquals(280, club.getPointsToNextLevel());
        // Reads the primary membership back by business id; for a subscription it is cast to
        // Appointment.
        Appointment primary = (Appointment) MembershipDataMapper.loadPrimaryMembership(BIZ);
        assertEquals("302", primary.getParentId());
        assertEquals(6, primary.getUsesLeft());
        // The subscription includes exactly one item.
        assertEquals(1, primary.getIncludedItems().size());
        assertEquals("Oat latte", primary.getIncludedItems().get(0).getName());
    }

    /** A visit on the spot uses one of the subscription's uses on the server. */
    @Test
    public void geoVisitUsesTheSubscription() throws Exception {
        JSONObject sub = signInAsDana().getJSONObject("cust_default_sub");
        Replies replies = new Replies();
        // The subscription-use id comes from cust_sub_data.csu_id; the reply arrives under id 651.
        MembershipDataMapper.markGeoSubscriptionUsed(replies, sub.getJSONObject("cust_sub_data").getInt("csu_id"), BIZ);
        // Trace: the signed-in customer's subscription starts with 6 uses, so one visit leaves
        // "5".
        assertEquals("5", new JSONObject((String) replies.await(651)).getString("uses_left"));
        // The server records the use with "for" set to "visit".
        assertEquals("visit", backend.server.store().subscriptionUses().get(0).get("for").getAsString());
    }

    /** The personal zone's benefits become loyalty objects; a card keeps its stamps. */
    @Test
    public void personalZoneBenefitsBecomeLoyaltyObjects() throws Exception {
        signInAsDana();
        Replies replies = new Replies();
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "benefits");
        // Here the reply id, 1000, is chosen by the caller and awaited with the same number.
        MembershipDataMapper.fetchPersonalZone(replies, params, 1000);
        JSONArray benefits = new JSONObject((String) replies.await(1000)).getJSONArray("benefits");
        // The first benefit is the card. Its stamps come back as text "3" and its id as the int
        // 801.
        PTLoyaltyObject card = MembershipDataMapper.toLoyaltyObject(benefits.getJSONObject(0));
        assertEquals("Coffee card", card.getTitle());
        assertEquals("3", card.getStamps());
        assertEquals(801, card.getId());
    }

    /** The badge total leaves out chat; clearing a badge reaches the server. */
    @Test
    public void badgeTotalLeavesOutChat() {
        AppRun.start();
        // The badge map is replaced outright, so only these three counts take part in the total.
        DataManager.SessionHolder.badges = new HashMap<>();
        DataManager.SessionHolder.badges.put("push", "2");
        DataManager.SessionHolder.badges.put("chat", "5");
        DataManager.SessionHolder.badges.put("orders", "1");
        // Trace: push 2 + orders 1 = 3; the chat badge of 5 is not added.
        assertEquals(3, MembershipDataMapper.totalBadgeCount());
        MembershipDataMapper.clearBadge("push");
        // clearBadge reaches the server later than it returns, so the test polls until the push
        // badge is 0.
        Backend.waitFor(() -> backend.myCustomer().getAsJsonObject("badges").get("push").getAsInt() == 0);
    }
}
