// Stand-in for the outside services the app reads (Facebook Graph, Twitter REST v1.1, Yelp v2,
// ip-api.com, checkip), served by the backend stand-in under /ext/ (and the app backend's own Instagram
// and Yelp-key calls). Their data is the "social" part of the seed; the app reaches them only
// through its service settings (ipApiUrl, facebookUrl, twitterUrl, yelpUrl), never the internet.
// The payment service (/ext/zooz, setting paymentUrl) is PaymentServiceApi.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import static backend.Store.arr;
import static backend.Store.kv;
import static backend.Store.num;
import static backend.Store.obj;
import static backend.Store.put;
import static backend.Store.str;

final class OutsideApi {
    private OutsideApi() {}

    /** /ext/<service>/...: the reply, or null for a path none of them serves. */
    static Reply handle(Store s, Req r) {
        String[] p = r.path.substring("/ext/".length()).split("/");
        switch (p[0]) {
            case "ip-api": return Reply.json(put(obj(s.social, "location").deepCopy(), "status", "success"));
            case "facebook": return p.length == 3 && p[2].equals("posts") ? facebook(s, r, p[1]) : null;
            case "twitter": return twitter(s, r, r.path.substring(r.path.indexOf("/1.1/") + 5));
            case "yelp": return p.length == 3 && p[1].equals("business") ? yelp(s, p[2]) : null;
            case "zooz": return PaymentServiceApi.handle(s, r);
            case "checkip": return new Reply(200, "text/plain", (r.remote + "\n").getBytes());
            default: return null;
        }
    }

    /** A page's posts, newest first, limit at a time; paging.next names the following page. */
    private static Reply facebook(Store s, Req r, String page) {
        JsonObject fb = obj(s.social, "facebook");
        if (!page.equals(str(fb, "page", "")) && !page.equals(str(fb, "id", ""))) {
            return new Reply(404, "application/json", "{\"error\":{\"message\":\"Unknown page\",\"code\":803}}".getBytes());
        }
        List<JsonObject> posts = arr(fb, "posts");
        int limit = r.intParam("limit", 25), after = r.intParam("after", 0);
        JsonArray data = new JsonArray();
        for (int i = after; i < Math.min(posts.size(), after + limit); i++) {
            JsonObject post = posts.get(i).deepCopy();
            post.addProperty("id", str(fb, "id", "") + "_" + str(post, "id", ""));
            post.add("from", kv("id", str(fb, "id", ""), "name", str(fb, "name", "")));
            post.add("likes", kv("summary", kv("total_count", num(post, "likes", 0)), "data", new JsonArray()));
            data.add(post);
        }
        JsonObject o = kv("data", data);
        if (after + limit < posts.size()) {
            o.add("paging", kv("next", r.base + "/ext/facebook/" + page + "/posts?limit=" + limit + "&after=" + (after + limit)));
        }
        return Reply.json(o);
    }

    /** verify_credentials answers the account; user_timeline pages a user's tweets, newest first. */
    private static Reply twitter(Store s, Req r, String call) {
        JsonObject tw = obj(s.social, "twitter");
        JsonObject user = kv("id", num(tw, "id", 0), "id_str", str(tw, "id", ""), "name", str(tw, "name", ""),
                "screen_name", str(tw, "user", ""), "profile_image_url", r.base + "/bizImages/twitter_" + str(tw, "user", "") + ".png",
                "created_at", "Mon Jan 06 09:00:00 +0000 2020");
        if (call.equals("account/verify_credentials.json")) return Reply.json(user);
        if (!call.equals("statuses/user_timeline.json")) return null;
        if (!r.get("screen_name").equalsIgnoreCase(str(tw, "user", ""))) {
            return new Reply(404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}".getBytes());
        }
        List<JsonObject> tweets = arr(tw, "tweets");
        int count = Math.max(1, r.intParam("count", 20)), page = Math.max(1, r.intParam("page", 1));
        JsonArray a = new JsonArray();
        for (int i = (page - 1) * count; i < Math.min(tweets.size(), page * count); i++) {
            JsonObject t = tweets.get(i).deepCopy();
            put(t, "id_str", str(t, "id", ""), "user", user.deepCopy(), "favorited", false, "retweeted", false);
            if (!t.has("entities")) t.add("entities", kv("urls", new JsonArray()));
            a.add(t);
        }
        return Reply.json(a);
    }

    /** A business with its reviews; an unknown id answers Yelp's error object. */
    private static Reply yelp(Store s, String id) {
        JsonObject y = obj(s.social, "yelp");
        if (!id.equals(str(y, "id", ""))) return Reply.json(kv("error", kv("id", "BUSINESS_UNAVAILABLE")));
        JsonObject o = y.deepCopy();
        o.remove("keys");
        return Reply.json(o);
    }

    /** get_yelp.php: the API keys the app signs its Yelp requests with. */
    static Reply yelpKeys(Store s) {
        return Reply.json(obj(obj(s.social, "yelp"), "keys").deepCopy());
    }

    /** user_api getInstagram: a user's posts, page by page after max_id (the last id seen). */
    static Reply instagram(Store s, Req r) {
        JsonObject ig = obj(s.social, "instagram");
        if (!r.get("instagramUser").equalsIgnoreCase(str(ig, "user", ""))) return Reply.text("0");
        List<JsonObject> posts = arr(ig, "posts");
        int from = 0;
        for (int i = 0; i < posts.size(); i++) if (str(posts.get(i), "id", "").equals(r.get("max_id"))) from = i + 1;
        int size = num(ig, "page_size", 12);
        JsonArray data = new JsonArray();
        for (int i = from; i < Math.min(posts.size(), from + size); i++) {
            JsonObject post = posts.get(i).deepCopy();
            put(post, "full_name", str(ig, "full_name", ""), "profile_pic_url", r.base + "/bizImages/ig_" + str(ig, "user", "") + ".png",
                    "thumbnail_src", r.base + "/bizImages/ig_" + str(post, "id", "") + ".jpg");
            data.add(post);
        }
        boolean more = from + size < posts.size();
        JsonObject o = kv("data", data, "has_next_page", more, "end_cursor", more ? str(posts.get(from + size - 1), "id", "") : "");
        return Reply.json(o);
    }
}
