package devTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.biz.dataManagement.PTCouponObject;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AppRun;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class PaptapApiTest {

    private static final String BIZ = "429723";

    @Rule
    public Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    /** A screen's rows become the level's items with the shop's variants; no rows is one "error" item; the shop pages. */
    @Test
    public void levelRowsBecomeTheScreensItems() throws Exception {
        AppRun.start();
        List<ModuleItem> cafe = PaptapApi.getLevel(BIZ, "9", "1", "0", "", "", context);
        assertEquals("Oat latte", cafe.get(0).getName());
        assertEquals("4.50", cafe.get(0).getPrice());
        assertEquals(cafe, DataManager.SessionHolder.loadItems("9", "1", "0"));
        assertEquals(2, DataManager.SessionHolder.session.getShop().getVariants().size());
        assertEquals("error", PaptapApi.getLevel(BIZ, "1", "2", "999", "", "", context).get(0).getType());
        List<ModuleItem> first = PaptapApi.getLevel(BIZ, "9", "1", "0", "", "", "", context, 2, 0);
        List<ModuleItem> more = PaptapApi.getLevel(BIZ, "9", "1", "0", "", "", "", context, 2, first.size());
        assertEquals(2, first.size());
        assertEquals("Cork yoga mat", more.get(0).getName());
        assertEquals(1, more.size());
    }

    /** Claiming a coupon gives it a redeem code, not yet redeemed; an unknown coupon is "0", an empty list. */
    @Test
    public void claimedCouponGetsARedeemCode() throws Exception {
        AppRun.start();
        List<PTCouponObject> all = PaptapApi.getCoupons(BIZ, "-1", "0", "0", context);
        assertEquals(3, all.size());
        HashMap<String, String> details = new HashMap<>();
        details.put("itmName", "Oat latte");
        assertEquals("ok", PaptapApi.claimCoupon(BIZ, "701", details, "0", "USD", "", context));
        String code = PaptapApi.getCoupons(BIZ, "0", "0", "701", context).get(0).getRedeemCode();
        assertEquals(3, all.size());
        assertTrue(code.length() > 0);
        assertEquals("", PaptapApi.getRedeemStatus(code, context));
        assertTrue(PaptapApi.getCoupons(BIZ, "0", "0", "999", context).isEmpty());
    }

    /** News come newest first; asking below the oldest gives "0", read as one "error" row. */
    @Test
    public void newsPageUntilThereIsNoMore() throws Exception {
        AppRun.start();
        LinkedList<HashMap<String, String>> news = PaptapApi.getNews(BIZ, "0", "0", context);
        assertEquals("Oat latte is back", news.get(0).get("headLine"));
        String oldest = news.getLast().get("recordID");
        LinkedList<HashMap<String, String>> older = PaptapApi.getNews(BIZ, "0", oldest, context);
        assertEquals(1, older.size());
        assertEquals("error", older.get(0).get("recordID"));
    }

    /** The social feeds (Facebook, Instagram, Twitter) are read page by page from their stand-ins. */
    @Test
    public void socialFeedsAreReadFromTheirStandIns() throws Exception {
        String graph = AppUtils.getSetting("facebookUrl");
        LinkedList<HashMap<String, String>> facebook = PaptapApi.getFacebookPosts(graph + "/harborstudio/posts?limit=2", "", "");
        assertEquals(2, facebook.size());
        assertEquals(graph + "/5003/picture", facebook.get(0).get("mediaUrlString"));
        assertEquals(1, PaptapApi.getFacebookPosts(facebook.get(0).get("NextPageUrl"), "", "").size());

        String first = AppUtils.getSetting("paptapUrl") + "/api/user_api.php?action=getInstagram&instagramUser=harborstudio&max_id=";
        LinkedList<HashMap<String, String>> instagram = PaptapApi.getInstagramPosts("harborstudio", first);
        assertEquals(2, instagram.size());
        assertEquals("video", instagram.get(1).get("type"));
        assertEquals("The pier at dawn", PaptapApi.getInstagramPosts("harborstudio", instagram.get(0).get("NextPageUrl")).get(0).get("description"));

        LinkedList<HashMap<String, String>> twitter = PaptapApi.getTwitterTimeline("harborstudio", 1, context);
        assertEquals(3, twitter.size());
        assertEquals("Oat latte is back on the menu", twitter.get(0).get("description"));
    }

    /** The visitor's country (ip-api) and the business's reviews (Yelp) come from their stand-ins. */
    @Test
    public void locationAndReviewsAreReadFromTheirStandIns() throws Exception {
        assertEquals("IL", PaptapApi.getIpLocation().get("countryCode"));
        LinkedList<HashMap<String, String>> yelp = PaptapApi.getYelpReviews("harbor-studio-tel-aviv", context);
        assertEquals(3, yelp.size());
        assertEquals("Yoga,yoga", yelp.get(0).get("caption"));
        assertEquals("Best yin class in town.", yelp.get(1).get("description"));
        assertTrue(PaptapApi.getYelpReviews("elsewhere", context).isEmpty());
    }

    /** The admin check sends the email and password in its body, out of the URL that servers log. */
    @Test
    public void theAdminCheckSendsThePasswordInItsBody() throws Exception {
        AppUtils.setSetting("paptapUrl", serve("1"));
        assertEquals("1", PaptapApi.checkUser("owner@harbor.example", "s3cret", "android", context, "t1"));
        assertFalse(requests.get(0).contains("s3cret"));
        assertTrue(requests.get(1).contains("email=owner%40harbor.example&pass=s3cret"));
    }

    /** A Google+ page without a next page token is the last page: its posts come with no next page. */
    @Test
    public void aGooglePlusPageWithoutANextPageIsTheLast() throws Exception {
        String url = serve("{\"items\": [{\"object\": {\"content\": \"Sunrise class\"}, \"actor\": {\"displayName\": \"Harbor\", \"id\": \"9\"}}]}");
        LinkedList<HashMap<String, String>> posts = PaptapApi.getGooglePlusPosts("", url + "/posts");
        assertEquals("Sunrise class", posts.get(0).get("description"));
        assertEquals("", posts.get(0).get("NextPageUrl"));
    }

    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Starts a server on a free local port that answers every request with this text and keeps each request's query and body; returns its URL. */
    private String serve(String reply) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }
}
