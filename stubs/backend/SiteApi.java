// Stand-in for the app's backend, used by the tests and the start command: the other /api/*.php
// endpoints of the customer side (sign-up by phone, coupons, news, pushes, chat, meetings, the
// checkout's orders and shipping, personal zone, and the small "remember this" calls).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static backend.Store.money;
import static backend.Store.kv;
import static backend.Store.num;
import static backend.Store.put;
import static backend.Store.str;
import static backend.UserApi.code;
import static backend.UserApi.ok;

final class SiteApi {
    private SiteApi() {}

    /** Answers /api/<name>.php, or null when the name is not one of these endpoints. */
    static Reply handle(Store s, Req r, String name) {
        switch (name) {
            case "validate_full_phone_number": return validatePhone(s, r);
            case "validate_phone_code": return validateCode(s, r);
            case "set_customer": return setCustomer(s, r);
            case "get_customers": return customers(s, r);
            case "get_coupons": return coupons(s, r);
            case "claim_coupon": return claimCoupon(s, r);
            case "get_is_redeemed": return isRedeemed(s, r);
            case "get_loyalty": return loyalty(s, r);
            case "get_news": return news(s, r, false);
            case "get_feed": return news(s, r, true);
            case "get_push": return pushRead(s, r);
            case "get_personal_zone": return personalZone(s, r);
            case "get_chat": return chat(s, r);
            case "get_cust_meetings": return custMeetings(s, r);
            case "get_meetings_list": return freeSlots(s, r);
            case "get_employees": return employees(s, r);
            case "get_meet_types": return meetTypes(s, r);
            case "set_meeting": return setMeeting(s, r);
            case "calculate_shipping": return Reply.json(shippingOptions(s, r.get("shipCountry"), items(r)));
            case "set_customer_order": return order(s, r, false);
            case "set_customer_stripe_order": return order(s, r, true);
            case "get_customer_number": return customerNumber(s, r);
            case "get_shop_display": return shopDisplay(s, r);
            case "get_need_update": return needUpdate(s, r);
            case "set_is_updated": {
                s.seenVersion.put(userKey(s, r), s.dataVersion);
                s.log("set_is_updated", s.caller(r), "user", r.get("user"));
                return Reply.text("1");
            }
            case "get_yelp": return OutsideApi.yelpKeys(s);
            case "get_active": return Reply.text("0".equals(str(s.biz, "active", "1")) ? "0" : "1");
            case "get_rate": return Reply.text(rating(s));
            case "check_user": return Reply.text(r.get("email").equalsIgnoreCase(str(Store.obj(s.biz, "admin"), "email", "-"))
                    && r.get("pass").equals(str(Store.obj(s.biz, "admin"), "pass", "-")) ? "1" : "0");
            case "gsm_reg": case "gsm_unreg": case "set_hash": case "set_user": case "set_favorites":
            case "unset_favorites": case "set_stats": case "set_rate": case "set_tap_like": case "ask_for_module":
            case "setCustLocation":
                return remember(s, r, name);
            default: return DirectoryApi.handle(s, r, name);
        }
    }

    // ---------------------------------------------------------------- sign-up by phone

    /** Makes a code for the phone (see Store.lastCode) and answers "1", or "0" for a bad phone. */
    private static Reply validatePhone(Store s, Req r) {
        JsonObject cust = s.caller(r);
        String phone = r.get("phone").trim();
        if (Store.digits(phone).length() < 6) return Reply.text("0");
        // checkExistence=1 is the returning-customer path: only phones already known get a code.
        if (r.get("checkExistence").equals("1") && s.customerByPhone(phone) == null) return Reply.text("0");
        s.makeCode(phone, Req.soft(r.get("fullName")), cust);
        s.log("sms", cust, "phone", phone, "countryCode", r.get("countryCode"));
        return Reply.text("1");
    }

    /** The code alone is sent back; it is matched to the phone it was made for. */
    private static Reply validateCode(Store s, Req r) {
        JsonObject caller = s.caller(r);
        String code = r.get("code").trim();
        String phoneKey = null;
        for (java.util.Map.Entry<String, JsonObject> e : s.pendingCodes.entrySet()) {
            if (!str(e.getValue(), "code", "").equals(code)) continue;
            if (phoneKey == null || str(e.getValue(), "cust_id", "").equals(str(caller, "cust_id", ""))) phoneKey = e.getKey();
        }
        if (code.isEmpty() || phoneKey == null) return code("0", "error", "wrong_code");
        JsonObject p = s.pendingCodes.remove(phoneKey);
        String phone = str(p, "phone", "");
        // A phone already on file is a returning customer: the caller becomes that customer.
        JsonObject cust = s.customerByPhone(phone);
        if (cust == null) cust = caller;
        if (cust != caller) { // this device now belongs to that customer
            cust.addProperty("device_id", str(caller, "device_id", ""));
            caller.addProperty("device_id", "merged-into-" + str(cust, "cust_id", ""));
        }
        put(cust, "cust_phone1", phone, "valid_phone", "1");
        if (str(cust, "cust_first_name", "").isEmpty() || str(cust, "cust_first_name", "").startsWith("Guest")) {
            cust.addProperty("cust_first_name", str(p, "name", ""));
        }
        s.currentCustomerId = str(cust, "cust_id", "");
        s.log("verified", cust, "phone", phone);
        JsonObject o = kv("code", "1", "phone", phone, "customer_server_id", str(cust, "cust_id", ""));
        JsonObject data = UserApi.custData(s, cust, r.base);
        for (java.util.Map.Entry<String, JsonElement> e : Rows.customer(cust).entrySet()) data.add(e.getKey(), e.getValue());
        data.add("membership", Rows.membership(s, cust));
        o.add("cust_data", data);
        if (r.get("welcome").equals("1")) o.addProperty("points_balance", String.valueOf(num(cust, "points", 0)));
        return Reply.json(o);
    }

    /** Registration and profile: customerID is the device id, the other fields are cust_*. */
    private static Reply setCustomer(Store s, Req r) {
        JsonObject cust = s.caller(r);
        for (java.util.Map.Entry<String, String> e : r.params.entrySet()) {
            if (e.getKey().startsWith("cust_") && !e.getKey().equals("cust_id")) cust.addProperty(e.getKey(), Req.soft(e.getValue()));
        }
        if (!r.get("image").isEmpty() && !r.get("imageName").isEmpty()) cust.addProperty("cust_pic", r.get("imageName"));
        s.log("set_customer", cust, "type", r.get("type"), "preview", r.get("preview"));
        return code("1", "customer_server_id", str(cust, "cust_id", ""));
    }

    /** The admin's customer list: qs filters by name, phone or email. */
    private static Reply customers(Store s, Req r) {
        String q = Req.soft(r.get("qs")).toLowerCase(Locale.ROOT);
        JsonArray rows = new JsonArray();
        for (JsonObject c : s.customers) {
            String hay = (str(c, "cust_first_name", "") + " " + str(c, "cust_phone1", "") + " " + str(c, "cust_email", "")).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !hay.contains(q)) continue;
            JsonObject row = Rows.customer(c);
            JsonObject last = null;
            for (JsonObject m : s.chat) if (str(m, "cust_id", "").equals(str(c, "cust_id", ""))) last = m;
            put(row, "msg_text", last == null ? "" : str(last, "ch_message", ""),
                    "msg_time", last == null ? "" : str(last, "ch_time", ""));
            rows.add(row);
        }
        return Reply.json(kv("rows", rows));
    }

    // ---------------------------------------------------------------- coupons and loyalty

    /** coupid picks one coupon; redeem_code the caller's claimed one; else lastid/oldestid page. */
    private static Reply coupons(Store s, Req r) {
        JsonObject cust = s.caller(r);
        String one = r.get("coupid"), code = r.get("redeem_code");
        if (!code.isEmpty()) {
            JsonObject cl = s.byField(s.claims, "redeem_code", code);
            if (cl != null) one = str(cl, "coupon_id", one);
        }
        int last = r.intParam("lastid", -1), oldest = r.intParam("oldestid", 0);
        JsonArray rows = new JsonArray();
        for (JsonObject c : s.coupons) {
            int id = num(c, "recordID", 0);
            if (!one.isEmpty() && !one.equals("0")) {
                if (!str(c, "recordID", "").equals(one)) continue;
            } else {
                if ("1".equals(str(c, "hidden", "0"))) continue;
                if (last > 0 && id <= last) continue;
                if (oldest > 0 && id >= oldest) continue;
            }
            JsonObject row = Rows.coupon(s, c, cust);
            if (!code.isEmpty()) row.addProperty("redeem_code", code);
            rows.add(row);
        }
        if (rows.size() == 0) return Reply.text("0");
        return Reply.json(kv("rows", rows));
    }

    /**
     * Answers "ok" or a message the app shows as it is. Like the coupon screen, the call toggles:
     * a coupon the caller holds (and has not redeemed) is given back, any other is claimed.
     */
    private static Reply claimCoupon(Store s, Req r) {
        JsonObject cust = s.caller(r);
        JsonObject c = s.byField(s.coupons, "recordID", r.get("couponID"));
        if (c == null) return Reply.text("Coupon not found");
        for (JsonObject cl : s.claims) {
            if (str(cl, "coupon_id", "").equals(str(c, "recordID", "")) && str(cl, "cust_id", "").equals(str(cust, "cust_id", ""))) {
                if ("1".equals(str(cl, "redeemed", "0"))) return Reply.text("This coupon was already redeemed");
                s.claims.remove(cl);
                return Reply.text("ok");
            }
        }
        if ("Expired".equals(str(Rows.coupon(s, c, null), "timeLeft", ""))) return Reply.text("This coupon has expired");
        String redeem = r.get("redeemCode");
        if (redeem.isEmpty()) redeem = String.format("%08d", s.newId() * 7919 % 100_000_000);
        JsonObject cl = kv("seq", s.seq(), "claim_id", String.valueOf(s.newId()),
                "coupon_id", str(c, "recordID", ""), "cust_id", str(cust, "cust_id", ""), "redeem_code", redeem,
                "amount", r.get("amount"), "item_id", r.get("item_id"), "item_name", Req.soft(r.get("itmName")),
                "time", Store.now(), "redeemed", "0", "redeem_date", "");
        s.claims.add(cl);
        s.badge(cust, "benefits", 1);
        return Reply.text("ok");
    }

    /** When the claim was redeemed at the counter (epoch seconds; the app reads a number), or "" while it is not. */
    private static Reply isRedeemed(Store s, Req r) {
        JsonObject cl = s.byField(s.claims, "redeem_code", r.get("redeemcode"));
        if (cl == null || str(cl, "redeem_date", "").isEmpty()) return Reply.text("");
        try {
            return Reply.text(String.valueOf(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str(cl, "redeem_date", "")).getTime() / 1000));
        } catch (java.text.ParseException e) {
            return Reply.text("");
        }
    }

    /** A bare array of the loyalty programs with the caller's stamps. */
    private static Reply loyalty(Store s, Req r) {
        JsonObject cust = s.caller(r);
        JsonArray a = new JsonArray();
        for (JsonObject l : s.loyalty) a.add(card(s, l, cust));
        return Reply.json(a);
    }

    static JsonObject card(Store s, JsonObject l, JsonObject cust) {
        JsonObject o = l.deepCopy();
        put(o, "customer_card_id", str(cust, "cust_id", "") + "-" + str(l, "card_id", ""),
                "stamps", String.valueOf(num(cust.getAsJsonObject("stamps"), str(l, "card_id", ""), 0)));
        return o;
    }

    /**
     * The caller's benefits: claimed coupons, earned loyalty rewards and loyalty cards in progress,
     * in the app's BENEFIT form; one row with recordID "0" when there are none.
     */
    static JsonArray benefits(Store s, JsonObject cust) {
        JsonArray out = new JsonArray();
        String me = str(cust, "cust_id", "");
        for (JsonObject cl : s.claims) {
            if (!str(cl, "cust_id", "").equals(me)) continue;
            JsonObject c = s.byField(s.coupons, "recordID", str(cl, "coupon_id", ""));
            if (c == null) continue;
            JsonObject d = kv("card_id", str(c, "recordID", ""), "image", str(c, "cuponImage", ""),
                    "header", str(c, "cuponHeader", ""), "description", str(c, "shortDescription", ""),
                    "program_type", "coupon",
                    "reward_type", str(c, "cuponType", "").contains("%") ? "discount" : "product",
                    "reward_number", str(c, "cuponType", "").contains("%") ? Store.digits(str(c, "cuponType", "")) : "1",
                    "valid_to", str(c, "enddate", ""), "disclaimer", str(c, "disclaimer", ""),
                    "customer_card_redeemed", str(cl, "redeemed", "0"),
                    "customer_card_code", str(cl, "redeem_code", ""), "recordID", str(c, "recordID", ""));
            // A coupon for no item is a discount on the whole cart from a minimum total.
            if (str(c, "item_id", "0").replace("0", "").isEmpty()) {
                put(d, "stamp_type", "cart_discount", "stamp_number", str(c, "min_cart_total", "0"),
                        "reward_type", str(c, "cuponType", "").contains("%") ? "discount" : "amount",
                        "reward_number", Store.digits(str(c, "cuponType", "")));
            }
            d.add("rewards_list", rewardsList(str(c, "item_id", ""), str(c, "item_type", ""),
                    str(d, "reward_type", ""), str(d, "reward_number", ""), str(cl, "redeem_code", "")));
            out.add(Rows.benefit(s, str(cl, "claim_id", ""), "coupon", str(cl, "time", ""), d));
        }
        for (JsonObject l : s.loyalty) {
            JsonObject d = card(s, l, cust);
            put(d, "customer_card_redeemed", "0", "customer_card_code", str(d, "customer_card_id", ""),
                    "recordID", str(l, "card_id", ""), "rewards_list", new JsonArray());
            out.add(Rows.benefit(s, "9" + str(l, "card_id", ""), "loyalty", "", d));
        }
        for (JsonObject rw : s.rewards) {
            if (!str(rw, "cust_id", "").equals(me) || "1".equals(str(rw, "redeemed", "0"))) continue;
            JsonObject l = s.byField(s.loyalty, "card_id", str(rw, "card_id", ""));
            JsonObject d = card(s, l == null ? new JsonObject() : l, cust);
            // card_id is the app's key for the benefit: each reward has its own. A free product is
            // an "item" reward in the checkout's terms (reward_value free units).
            put(d, "program_type", "reward", "customer_card_redeemed", "0", "card_id", str(rw, "reward_id", ""),
                    "customer_card_code", str(rw, "redeem_code", ""), "recordID", str(rw, "reward_id", ""));
            String kind = str(d, "reward_type", "").equals("product") ? "item" : str(d, "reward_type", "");
            d.add("rewards_list", rewardsList(str(d, "reward_items", ""), "1", kind,
                    str(d, "reward_number", ""), str(rw, "redeem_code", "")));
            out.add(Rows.benefit(s, str(rw, "reward_id", ""), "reward", str(rw, "time", ""), d));
        }
        return out.size() == 0 ? Rows.none() : out;
    }

    private static JsonArray rewardsList(String itemId, String itemType, String type, String value, String code) {
        JsonArray a = new JsonArray();
        if (itemId.isEmpty() || itemId.equals("0")) return a;
        JsonObject o = kv("item_id", itemId, "item_type", itemType, "reward_type", type, "reward_value", value,
                "redeemed_code", code);
        a.add(o);
        return a;
    }

    // ---------------------------------------------------------------- news, pushes, zone

    static final int NEWS_PAGE = 10;

    private static Reply news(Store s, Req r, boolean feed) {
        int last = r.intParam("lastid", 0), oldest = r.intParam("oldestid", 0);
        JsonArray rows = new JsonArray();
        List<JsonObject> sorted = new ArrayList<>(s.news);
        sorted.sort((a, b) -> Integer.compare(num(b, "recordID", 0), num(a, "recordID", 0)));
        JsonObject first = s.modules.isEmpty() ? new JsonObject() : s.modules.get(0);
        for (JsonObject n : sorted) {
            int id = num(n, "recordID", 0);
            if ((last > 0 && id <= last) || (oldest > 0 && id >= oldest)) continue;
            JsonObject o = n.deepCopy();
            put(o, "bizID", s.bizId, "bizShortName", str(s.biz, "biz_short_name", ""),
                    "bizIcon", str(s.biz, "biz_icon", ""), "postTime_date", str(n, "postTime", "").split(" ")[0],
                    "html", str(n, "html", "<p>" + Reply.esc(str(n, "story", "")) + "</p>"),
                    "biz_first_id", str(first, "mod_id", "0"), "biz_mod_mod_name", str(first, "name", ""),
                    "md_next_view", str(n, "md_next_view", "Info"), "ms_view_type", str(first, "view_type", ""),
                    "biz_num_mod", String.valueOf(s.modules.size()), "news", "1",
                    "story_short", str(n, "story", "").length() > 80 ? str(n, "story", "").substring(0, 80) : str(n, "story", ""),
                    "cat_id", str(s.biz, "cat_id", ""), "cat_name", str(s.biz, "cat_name", ""),
                    "tap_likes", String.valueOf(likes(s, str(n, "recordID", ""))));
            for (String f : new String[]{"headLine", "story", "bodyImage", "postTime", "md_price", "md_external_type"}) {
                if (!o.has(f)) o.addProperty(f, "");
            }
            for (String f : new String[]{"md_int1", "md_external_id", "md_review_score"}) if (!o.has(f)) o.addProperty(f, "0");
            rows.add(o);
            if (rows.size() == NEWS_PAGE) break; // the app asks for older ones below the last it shows
        }
        if (rows.size() == 0) return Reply.text("0");
        return Reply.json(kv("rows", rows));
    }

    private static int likes(Store s, String recId) {
        int n = 0;
        for (JsonObject e : s.events) {
            if ("set_tap_like".equals(str(e, "kind", "")) && recId.equals(str(e, "recid", ""))) n += "0".equals(str(e, "addlike", "1")) ? -1 : 1;
        }
        return Math.max(0, n);
    }

    /** action=delivered or setOpen; the first opening lowers the push badge. */
    private static Reply pushRead(Store s, Req r) {
        JsonObject cust = s.caller(r);
        String id = r.get("push_id");
        if (s.byField(s.pushes, "push_id", id) == null) return Reply.text("0");
        String action = r.get("action").equals("setOpen") ? "open" : "delivered";
        boolean openedBefore = false;
        for (JsonObject rd : s.pushReads) {
            openedBefore |= str(rd, "push_id", "").equals(id) && "open".equals(str(rd, "action", ""))
                    && str(rd, "cust_id", "").equals(str(cust, "cust_id", ""));
        }
        JsonObject rd = kv("seq", s.seq(), "push_id", id, "cust_id", str(cust, "cust_id", ""), "action", action,
                "time", Store.now());
        s.pushReads.add(rd);
        if (action.equals("open") && !openedBefore) s.badge(cust, "push", -1);
        return Reply.text("1");
    }

    /**
     * The personal zone. The app asks for one type at a time; every block is sent each time
     * (benefits, push as the JSON text the app expects, orders, meetings, friends, holdings).
     */
    private static Reply personalZone(Store s, Req r) {
        JsonObject cust = s.caller(r);
        String me = str(cust, "cust_id", "");
        JsonObject o = kv("type", r.get("type"), "membershipDiscount", s.discountOf(cust),
                "benefits", benefits(s, cust));
        int lastPush = r.intParam("lastpushid", 0);
        JsonArray featured = new JsonArray();
        for (JsonObject p : s.pushes) if (num(p, "push_id", 0) > lastPush) featured.add(Rows.push(s, p, cust));
        JsonObject push = kv("featured", featured);
        o.addProperty("push", featured.size() == 0 ? "" : push.toString());
        JsonArray orders = new JsonArray();
        for (JsonObject ord : s.orders) if (str(ord, "cust_id", "").equals(me)) orders.add(Rows.order(ord));
        put(o, "orders", orders.size() == 0 ? Rows.none() : orders, "requests", Rows.none(),
                "meetings", meetingsOf(s, me));
        JsonArray friends = new JsonArray();
        for (JsonObject c : s.customers) {
            if (!str(c, "invited_by", "").equals(me)) continue;
            JsonObject f = kv("fr_id", str(c, "cust_id", ""), "fr_name", str(c, "cust_first_name", ""),
                    "fr_registration_date", str(c, "cust_reg_date", ""),
                    "fr_earned_points", str(s.biz, "invite_points", "0"));
            friends.add(f);
        }
        o.add("friends", friends);
        JsonArray subs = new JsonArray(), passes = new JsonArray();
        for (JsonObject h : s.holdings(cust, false)) subs.add(Rows.holding(s, h, cust, r.base));
        for (JsonObject h : s.holdings(cust, true)) passes.add(Rows.holding(s, h, cust, r.base));
        put(o, "subscriptions", subs, "punch_passes", passes, "membership", Rows.membership(s, cust),
                "badges", cust.getAsJsonObject("badges").deepCopy());
        return Reply.json(o);
    }

    // ---------------------------------------------------------------- chat

    /** Adds the message (if any) and answers the thread's messages after lastid. */
    private static Reply chat(Store s, Req r) {
        boolean fromBiz = r.get("direction").equals("1");
        JsonObject cust = fromBiz ? s.findCustomer(r.get("custid")) : s.caller(r);
        if (cust == null) return Reply.text("0");
        String me = str(cust, "cust_id", "");
        String text = Req.soft(r.get("message")).trim();
        if (!text.isEmpty()) {
            JsonObject m = kv("seq", s.seq(), "ch_id", String.valueOf(s.newId()), "ch_time", Store.now(),
                    "ch_message", text, "ch_dir", fromBiz ? "1" : "0", "cust_id", me,
                    "cust_pic", str(cust, "cust_pic", ""));
            s.chat.add(m);
            if (s.chatSocket != null) s.chatSocket.messageStored(m);
            if (fromBiz) {
                s.badge(cust, "chat", 1);
                cust.addProperty("new_messages", String.valueOf(num(cust, "new_messages", 0) + 1));
            }
        }
        int last = r.intParam("lastid", 0);
        JsonArray data = new JsonArray();
        for (JsonObject m : s.chat) {
            if (str(m, "cust_id", "").equals(me) && num(m, "ch_id", 0) > last) {
                JsonObject c = m.deepCopy();
                c.remove("seq");
                // the thread is keyed by the id the caller named it with (the app: its device id)
                if (!r.get("custid").isEmpty()) c.addProperty("cust_id", r.get("custid"));
                data.add(c);
            }
        }
        JsonObject row = kv("chat_data", data);
        JsonArray rows = new JsonArray();
        rows.add(row);
        return Reply.json(kv("rows", rows));
    }

    // ---------------------------------------------------------------- meetings

    private static Reply custMeetings(Store s, Req r) {
        JsonObject cust = s.caller(r);
        return Reply.json(kv("featured", meetingsOf(s, str(cust, "cust_id", ""))));
    }

    /** Private sessions and class places of a customer, as meeting rows. */
    static JsonArray meetingsOf(Store s, String custId) {
        JsonArray a = new JsonArray();
        for (JsonObject m : s.meetings) if (str(m, "cust_id", "").equals(custId)) a.add(Rows.meeting(s, m));
        for (JsonObject b : s.classBookings) {
            if (!str(b, "cust_id", "").equals(custId)) continue;
            JsonObject c = s.clazz(str(b, "class_id", ""));
            JsonObject d = s.classDate(str(b, "date_id", ""));
            if (c == null || d == null) continue;
            JsonObject m = kv("meet_id", str(b, "id", ""), "emp_id", str(c, "employee_id", ""),
                    "meet_name", str(c, "class_name", ""), "start", str(d, "start_timestamp", ""),
                    "end", str(d, "end_timestamp", ""), "cust_name", str(b, "cust_name", ""),
                    "payment_source", str(b, "payment_source", ""),
                    "payment_source_id", str(b, "payment_source_id", ""));
            JsonObject row = Rows.meeting(s, m);
            put(row, "meet_class_id", str(c, "recordID", ""), "meet_date_id", str(d, "ccd_id", ""));
            a.add(row);
        }
        return a;
    }

    /**
     * Free slots on the day of date_from (a Unix time; offset is the phone's UTC offset in
     * seconds): each working staff member who gives the service, stepping by its duration, without
     * the slots already booked or already past.
     */
    private static Reply freeSlots(Store s, Req r) {
        String empId = r.get("emp_id"), type = r.get("meet_type");
        JsonObject svc = s.service(type);
        if (svc == null && !type.isEmpty() && !type.equals("0")) return Reply.text("0");
        long from = (long) Store.money(r.get("date_from"));
        if (from > 100_000_000_000L) from /= 1000;
        if (from <= 0) from = System.currentTimeMillis() / 1000;
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(Math.max(-64800, Math.min(64800, r.intParam("offset", 0))));
        ZonedDateTime day = Instant.ofEpochSecond(from).atZone(zone).toLocalDate().atStartOfDay(zone);
        int weekday = day.getDayOfWeek().getValue() % 7; // Sunday = 0
        JsonArray rows = new JsonArray();
        for (JsonObject e : s.employees) {
            if (!empId.isEmpty() && !empId.equals("0") && !str(e, "be_id", "").equals(empId)) continue;
            if ("0".equals(str(e, "be_active", "1"))) continue;
            for (JsonObject sv : svc != null ? java.util.Collections.singletonList(svc) : s.services) {
                if (!gives(e, str(sv, "bmt_id", "")) || "0".equals(str(sv, "bmt_active", "1"))) continue;
                for (JsonObject wh : Store.arr(e, "work_hours")) {
                    if (num(wh, "day_no", -1) != weekday || "0".equals(str(wh, "day_is_active", "1"))) continue;
                    long open = day.toEpochSecond() + minutes(str(wh, "day_start_hour", "09:00")) * 60L;
                    long close = day.toEpochSecond() + minutes(str(wh, "day_end_hour", "17:00")) * 60L;
                    long len = num(sv, "bmt_duration", 60) * 60L;
                    for (long t = open; t + len <= close; t += len) {
                        if (t < System.currentTimeMillis() / 1000 || busy(s, str(e, "be_id", ""), t, t + len)) continue;
                        JsonObject m = kv("emp_id", str(e, "be_id", ""), "type_id", str(sv, "bmt_id", ""),
                                "start", String.valueOf(t), "end", String.valueOf(t + len));
                        rows.add(Rows.meeting(s, m));
                    }
                }
            }
        }
        return Reply.json(kv("rows", rows));
    }

    private static boolean gives(JsonObject emp, String serviceId) {
        if (!emp.has("services")) return false;
        for (JsonElement e : emp.getAsJsonArray("services")) if (e.getAsString().equals(serviceId)) return true;
        return false;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        try {
            return Integer.parseInt(p[0].trim()) * 60 + (p.length > 1 ? Integer.parseInt(p[1].trim()) : 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean busy(Store s, String empId, long start, long end) {
        for (JsonObject m : s.meetings) {
            if (!str(m, "emp_id", "").equals(empId) || "0".equals(str(m, "status", "1"))) continue;
            long ms = (long) money(str(m, "start", "0")), me = (long) money(str(m, "end", "0"));
            if (start < me && ms < end) return true;
        }
        return false;
    }

    private static Reply employees(Store s, Req r) {
        String type = r.get("meet_type");
        JsonArray rows = new JsonArray();
        for (JsonObject e : s.employees) {
            if ("0".equals(str(e, "be_active", "1"))) continue;
            if (!type.isEmpty() && !type.equals("0") && !gives(e, type)) continue;
            JsonObject o = kv("emp_id", str(e, "be_id", ""), "emp_name", str(e, "be_name", ""),
                    "emp_pic", r.base + "/" + str(e, "be_pic", ""));
            rows.add(o);
        }
        return Reply.json(kv("rows", rows));
    }

    private static Reply meetTypes(Store s, Req r) {
        JsonObject emp = s.employee(r.get("emp_id"));
        JsonArray rows = new JsonArray();
        for (JsonObject sv : s.services) {
            if ("0".equals(str(sv, "bmt_active", "1")) || "0".equals(str(sv, "bmt_mobile_active", "1"))) continue;
            if (emp != null && !gives(emp, str(sv, "bmt_id", ""))) continue;
            JsonObject o = kv("type_id", str(sv, "bmt_id", ""), "type_name", str(sv, "bmt_name", ""),
                    "type_duration", str(sv, "bmt_duration", "60"), "type_price", str(sv, "bmt_price", "0"));
            rows.add(o);
        }
        return Reply.json(kv("rows", rows));
    }

    /** Books a private session if the staff member is free then; a subscription may pay for it. */
    private static Reply setMeeting(Store s, Req r) {
        JsonObject cust = s.caller(r);
        String emp = r.get("emp_id"), type = r.get("meet_type");
        long start = (long) money(r.get("start_time")), end = (long) money(r.get("end_time"));
        if (s.employee(emp) == null || end <= start) return code("0", "error", "not_found");
        if (busy(s, emp, start, end)) return code("0", "error", "no_place");
        String paySrc = r.get("payment_source"), payId = r.get("payment_source_id");
        JsonObject h = s.holding(payId);
        if (h != null && (paySrc.contains("sub") || paySrc.contains("pass")) && !s.use(h, "meeting " + type)) {
            return code("0", "error", "no_uses_left");
        }
        JsonObject m = kv("seq", s.seq(), "kind", "meeting", "meet_id", String.valueOf(s.newId()),
                "secondary_id", String.valueOf(s.newId()), "emp_id", emp, "type_id", type,
                "meet_name", Req.soft(r.get("meet_name")), "start", String.valueOf(start),
                "end", String.valueOf(end), "cust_id", str(cust, "cust_id", ""),
                "cust_name", str(cust, "cust_first_name", ""), "custom_text", Req.soft(r.get("custom_text")),
                "payment_source", paySrc, "payment_source_id", payId, "status", "1", "time", Store.now());
        s.meetings.add(m);
        s.badge(cust, "calendar", 1);
        JsonObject o = Rows.meeting(s, m);
        o.addProperty("code", "1");
        return Reply.json(o);
    }

    // ---------------------------------------------------------------- checkout

    /** The cart lines: "items" is the JSON text of an array (or an array inside a JSON body). */
    static List<JsonObject> items(Req r) {
        JsonElement e = Req.parseJson(r.get("items"));
        if (e == null) e = Req.parseJson(Req.decode(r.get("items")));
        return e != null && e.isJsonArray() ? UserApi.asList(e.getAsJsonArray()) : new ArrayList<>();
    }

    /** The shipping methods for the country, priced for the number of pieces in the cart. */
    static JsonArray shippingOptions(Store s, String country, List<JsonObject> lines) {
        int pieces = 0;
        for (JsonObject l : lines) pieces += Math.max(1, num(l, "quantity", 1));
        JsonArray a = new JsonArray();
        for (JsonObject m : s.shipping) {
            boolean ok = false;
            for (JsonElement c : m.getAsJsonArray("countries")) ok |= c.getAsString().equals("*") || c.getAsString().equalsIgnoreCase(country);
            if (!ok) continue;
            JsonObject o = kv("id", str(m, "id", ""), "name", str(m, "name", ""),
                    "price", money(money(str(m, "price", "0")) + pieces * money(str(m, "per_item", "0"))),
                    "time", str(m, "time", "0"));
            a.add(o);
        }
        return a;
    }

    /**
     * Places an order from the cart the checkout posts. Prices of the business's own items come
     * from the store, not from the post; lines paid by a subscription or pass use it up once; the
     * club discount, shipping and tax are added here; subscriptions and passes bought are given
     * to the customer; points are earned on the total. "stripe" is the card path: with a total
     * above zero it is declined unless a test turned card payments on.
     */
    private static Reply order(Store s, Req r, boolean stripe) {
        JsonObject cust = s.caller(r);
        if (!r.get("orderId").isEmpty()) return payOrder(s, r, cust, stripe);
        List<JsonObject> lines = items(r);
        if (lines.isEmpty()) return code("0", "charge_message", "The cart is empty");
        double sub = 0;
        JsonArray tri = new JsonArray();
        List<JsonObject> toUse = new ArrayList<>();
        List<JsonObject> bought = new ArrayList<>();
        for (JsonObject l : lines) {
            int qty = Math.max(1, num(l, "quantity", 1));
            JsonObject it = s.item(str(l, "item_id", ""));
            double unit = money(str(l, "price", "0"));
            if (it != null && (str(it, "md_mod_id", "").matches("9|10|11"))) {
                unit = money(str(it, "md_price", "0")) + surcharge(s, it, str(l, "productSKU", ""));
                if (!str(it, "md_mod_id", "").equals("9")) bought.add(it);
            }
            String orig = money(unit);
            if (!str(l, "multiuse_src_type", "").isEmpty()) {
                JsonObject h = s.holding(str(l, "multiuse_id", ""));
                if (h == null || !s.usable(h)) return code("0", "charge_message", "A subscription in the cart can no longer be used");
                toUse.add(h);
                unit = 0;
            }
            String rType = str(l, "rewardType", "");
            double rValue = money(str(l, "rewardValue", "0"));
            if (!"0".equals(str(l, "rewardRedeemCode", "0")) && !rType.isEmpty()) {
                if (rType.equals("discount")) unit = unit * (100 - Math.min(100, rValue)) / 100;
                else if (rType.equals("amount")) unit = Math.max(0, unit - rValue / qty);
                else if (rType.equals("product") || rType.equals("item")) unit = 0;
                redeemCode(s, str(l, "rewardRedeemCode", ""));
            }
            sub += unit * qty;
            JsonObject t = kv("tri_name", it != null ? str(it, "md_head", "") : Req.soft(str(l, "name", "")),
                    "tri_quantity", String.valueOf(qty), "tri_price", money(unit), "tri_orig_price", orig,
                    "tri_variation_values", Req.soft(str(l, "variationValues", "")),
                    "md_icon", it != null ? str(it, "md_icon", "") : "", "item_id", str(l, "item_id", ""),
                    "item_type", str(l, "item_type", ""));
            tri.add(t);
        }
        // The totals are reckoned as the checkout shows them: the cart discount (a claimed coupon
        // for the whole cart, by its redeem code) from the subtotal, the club discount from what
        // is left, shipping, then tax: added on all of that, or already inside the prices.
        double benefit = 0;
        String benefitName = "";
        JsonObject cartCoupon = cartCoupon(s, cust, r.get("cartBenefitRedeem"));
        if (cartCoupon != null && redeemCode(s, r.get("cartBenefitRedeem"))) {
            String type = str(cartCoupon, "cuponType", "");
            double value = money(Store.digits(type));
            benefit = Math.min(sub, type.contains("%") ? Math.round(sub * value) / 100.0 : value);
            benefitName = str(cartCoupon, "cuponHeader", "");
        }
        double discount = Math.round((sub - benefit) * money(s.discountOf(cust))) / 100.0;
        JsonObject ship = null;
        for (JsonElement e : shippingOptions(s, r.get("shipCountry"), lines)) {
            if (str(e.getAsJsonObject(), "id", "").equals(r.get("shipMethodId"))) ship = e.getAsJsonObject();
        }
        double shipping = ship == null ? 0 : money(str(ship, "price", "0"));
        double net = Math.max(0, sub - discount - benefit);
        double rate = money(str(s.biz, "tax_rate", "0")) / 100;
        boolean taxIncluded = "1".equals(str(s.biz, "tax_included", "0"));
        double vat = taxIncluded ? sub - sub / (1 + rate) : (net + shipping) * rate;
        double total = net + shipping + (taxIncluded ? 0 : vat);
        boolean card = stripe || !"Cash".equalsIgnoreCase(r.get("paymentMethodType"));
        if (stripe && total > 0.005 && !s.acceptCards) {
            return code("0", "charge_message", "Card payments are not accepted by this server");
        }
        for (JsonObject h : toUse) s.use(h, "order");
        for (JsonObject it : bought) {
            s.addHolding(cust, str(it, "md_row_id", ""), str(it, "md_mod_id", "").equals("11"));
        }
        // Details typed at checkout fill the customer's empty fields.
        fill(cust, "cust_first_name", Req.soft(r.any("name", "shipName")));
        fill(cust, "cust_email", Req.soft(r.get("email")));
        fill(cust, "cust_phone1", r.get("phone"));
        JsonObject o = new JsonObject();
        String id = String.valueOf(s.newId());
        put(o, "seq", s.seq(), "recordID", id, "cust_id", str(cust, "cust_id", ""),
                "cto_order_tyme", Store.now(), "cto_due_date", "",
                "cto_title", tri.size() == 0 ? "" : str(tri.get(0).getAsJsonObject(), "tri_name", ""),
                "status_id", "1", "status_name", AdminApi.statusName("1"), "status_date", Store.now(),
                "cto_amount", money(total), "cto_without_vat", money(total - vat), "cto_vat", money(vat),
                "cto_addr_country", r.get("shipCountry"), "cto_addr_state", Req.soft(r.get("shipState")),
                "cto_addr_city", Req.soft(r.get("shipCity")), "cto_addr_line1", Req.soft(r.get("shipLine1")),
                "cto_addr_line2", Req.soft(r.get("shipLine2")), "cto_addr_postcode", r.get("shipZip"),
                "cto_addr_name", Req.soft(r.get("shipName")), "cto_addr_phone", r.get("shipPhone"),
                "cto_note", Req.soft(r.get("comments")), "cto_buyer_email", Req.soft(r.get("email")),
                "cto_sipping", money(shipping), "cto_shipping_type_id", ship == null ? "" : str(ship, "id", ""),
                "ship_method_name", ship == null ? "" : str(ship, "name", ""),
                "ship_method_time", ship == null ? "" : str(ship, "time", ""),
                "cto_long_order_id", "HS" + s.bizId + "-" + id, "cto_currency", s.currency(),
                "tr_paymentMethodType", stripe ? "CreditCard" : r.get("paymentMethodType"));
        // Cash is paid at the counter later; other methods reached this call after paying.
        put(o, "tr_paymentMethodStatus", card || total <= 0.005 ? "1" : "0", "items", tri,
                "cto_membership_discount", money(discount), "cto_benefit_value", money(benefit),
                "cto_benefit_name", benefitName, "cto_benefit_orig_value_type", benefit > 0 ? "amount" : "",
                "cto_benefit_orig_value", money(benefit), "client_amount", r.get("amount"));
        s.orders.add(o);
        s.addPoints(cust, (int) Math.floor(total * money(str(s.membershipDef, "points_per_unit", "0"))));
        s.badge(cust, "orders", 1);
        JsonObject out = kv("code", "1", "order_id", id, "order_total", money(total),
                "points_balance", String.valueOf(num(cust, "points", 0)));
        if (stripe && total > 0.005) {
            JsonObject src = new JsonObject();
            String last4 = Store.digits(r.get("paymentMethodLastDigits"));
            put(src, "last4", last4.length() >= 4 ? last4.substring(last4.length() - 4) : last4, "type", "card",
                    "vendor", "card",
                    "card_inner_id", r.get("card_inner_id").isEmpty() ? "card_" + id : r.get("card_inner_id"));
            cust.add("card", src);
            out.add("default_payment_source", src);
        }
        return Reply.json(out);
    }

    /**
     * Pays an order placed before (the receipt's "pay now", orderId): its own total is charged; a
     * card is declined unless a test turned card payments on.
     */
    private static Reply payOrder(Store s, Req r, JsonObject cust, boolean stripe) {
        JsonObject o = s.byField(s.orders, "recordID", r.get("orderId"));
        if (o == null || !str(o, "cust_id", "").equals(str(cust, "cust_id", ""))) {
            return code("0", "charge_message", "The order was not found");
        }
        if (stripe && !s.acceptCards) return code("0", "charge_message", "Card payments are not accepted by this server");
        boolean paid = stripe || !"Cash".equalsIgnoreCase(r.get("paymentMethodType"));
        put(o, "tr_paymentMethodType", stripe ? "CreditCard" : r.get("paymentMethodType"),
                "tr_paymentMethodStatus", paid ? "1" : str(o, "tr_paymentMethodStatus", "0"));
        JsonObject out = kv("code", "1", "order_id", str(o, "recordID", ""), "order_total", str(o, "cto_amount", "0"));
        return Reply.json(out);
    }

    private static double surcharge(Store s, JsonObject it, String sku) {
        for (JsonObject v : s.variants) {
            if (str(v, "product_id", "").equals(str(it, "md_row_id", "")) && str(v, "sku", "").equals(sku)) return money(str(v, "surcharge", "0"));
        }
        return 0;
    }

    /** The customer's open claim of a coupon for no item (a cart discount) with this code, as its coupon. */
    private static JsonObject cartCoupon(Store s, JsonObject cust, String code) {
        for (JsonObject cl : s.claims) {
            if (code.isEmpty() || !str(cl, "redeem_code", "").equals(code) || "1".equals(str(cl, "redeemed", "0"))
                    || !str(cl, "cust_id", "").equals(str(cust, "cust_id", ""))) continue;
            JsonObject c = s.byField(s.coupons, "recordID", str(cl, "coupon_id", ""));
            if (c != null && str(c, "item_id", "0").replace("0", "").isEmpty()) return c;
        }
        return null;
    }

    /** Uses a claimed coupon or loyalty reward by its code; false when there is none open. */
    static boolean redeemCode(Store s, String code) {
        for (JsonObject cl : s.claims) {
            if (str(cl, "redeem_code", "").equals(code) && "0".equals(str(cl, "redeemed", "0"))) {
                put(cl, "redeemed", "1", "redeem_date", Store.now());
                return true;
            }
        }
        for (JsonObject rw : s.rewards) {
            if (str(rw, "redeem_code", "").equals(code) && "0".equals(str(rw, "redeemed", "0"))) {
                put(rw, "redeemed", "1", "redeem_date", Store.now());
                return true;
            }
        }
        return false;
    }

    private static void fill(JsonObject cust, String field, String value) {
        if (str(cust, field, "").isEmpty() && value != null && !value.isEmpty()) cust.addProperty(field, value);
    }

    /**
     * Saves the checkout's contact details and answers the customer's number for the payment, as
     * plain text (the app reads the reply as that number).
     */
    private static Reply customerNumber(Store s, Req r) {
        JsonObject cust = s.caller(r);
        for (String f : new String[]{"cust_first_name", "cust_email", "cust_phone1"}) {
            if (!r.get(f).isEmpty()) cust.addProperty(f, Req.soft(r.get(f)));
        }
        if (!r.get("country").isEmpty()) cust.addProperty("cust_country", r.get("country"));
        return Reply.text(str(cust, "cust_number", ""));
    }

    private static Reply shopDisplay(Store s, Req r) {
        JsonObject cust = s.caller(r);
        JsonArray featured = new JsonArray(), discounted = new JsonArray();
        for (JsonObject it : s.items) {
            if (!"9".equals(str(it, "md_mod_id", "")) || !UserApi.visible(it)) continue;
            if ("1".equals(str(it, "md_bool1", "0"))) featured.add(Rows.md(s, it, cust));
            if (money(str(it, "md_original_price", "0")) > money(str(it, "md_price", "0"))) discounted.add(Rows.md(s, it, cust));
        }
        JsonObject o = kv("featured", featured, "discounted", discounted);
        return Reply.json(o);
    }

    // ---------------------------------------------------------------- small calls

    private static String userKey(Store s, Req r) {
        return r.get("user") + "/" + str(s.caller(r), "cust_id", "");
    }

    /** "1" when the business changed (an admin edit) since this user last said it was updated. */
    private static Reply needUpdate(Store s, Req r) {
        Integer seen = s.seenVersion.get(userKey(s, r));
        return Reply.text(seen == null || seen < s.dataVersion ? "1" : "0");
    }

    private static String rating(Store s) {
        double sum = 0;
        int n = 0;
        for (JsonObject e : s.events) {
            if ("set_rate".equals(str(e, "kind", ""))) {
                sum += money(str(e, "rating", "0"));
                n++;
            }
        }
        return n == 0 ? str(s.biz, "rating", "0") : money(sum / n);
    }

    /** Calls whose answer the app ignores: each is logged (and tokens/hash kept) and answered "1". */
    private static Reply remember(Store s, Req r, String name) {
        JsonObject cust = s.caller(r);
        List<String> kv = new ArrayList<>();
        for (String k : new String[]{"token", "user", "hash", "rating", "recid", "addlike", "modid", "custName",
                "latiCust", "longtCust", "in_favorites", "nick"}) {
            if (r.params.containsKey(k)) {
                kv.add(k);
                kv.add(Req.soft(r.get(k)));
            }
        }
        s.log(name, cust, kv.toArray(new String[0]));
        if (name.equals("gsm_reg")) cust.addProperty("gsm_token", r.get("token"));
        if (name.equals("gsm_unreg")) cust.addProperty("gsm_token", "");
        if (name.equals("set_hash")) cust.addProperty("hash", r.get("hash"));
        if (name.equals("set_tap_like")) return Reply.text(String.valueOf(likes(s, r.get("recid"))));
        return Reply.text("1");
    }
}
