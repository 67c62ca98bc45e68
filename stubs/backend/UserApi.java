// Stand-in for the app's backend, used by the tests and the start command: user_api.php and
// user_class.php, the calls the customer side makes about the business and its own account.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static backend.Store.arr;
import static backend.Store.kv;
import static backend.Store.num;
import static backend.Store.put;
import static backend.Store.str;

final class UserApi {
    private UserApi() {}

    static Reply userApi(Store s, Req r) {
        JsonObject cust = s.caller(r);
        switch (r.get("action")) {
            case "initialBizCall": return initialBizCall(s, r, cust);
            case "getBiz": return Reply.json(biz(s, r, false));
            case "getBizFull": return Reply.json(biz(s, r, true));
            case "getLevel": return getLevel(s, r, cust);
            case "getPointsShop": return pointsShop(s, cust);
            case "buyPointsShopDeal": return buyDeal(s, r, cust);
            case "getCustomerScratchCard": return scratchCard(s, r, cust);
            case "claimScratchReward": return claimScratch(s, r, cust);
            case "cancelSubscription": return cancelSubscription(s, r, cust);
            case "setPrimarySubscription": return setPrimary(s, cust, r.get("cust_sub_id"), false);
            case "setPrimaryPunchpass": return setPrimary(s, cust, r.get("cust_pass_id"), true);
            case "getSubscriptionToUseForProduct": return toUseFor(s, r, cust, "product");
            case "getSubscriptionToUseForService": return toUseFor(s, r, cust, "service");
            case "getSubscriptionToUseForClass": return toUseFor(s, r, cust, "class");
            case "usedGeoSubscription":
            case "usedGeoPunchPass": return usedGeo(s, r, cust);
            case "validateMultiuseInCheckout": return validateMultiuse(s, r, cust);
            case "zeroCustomerBadge":
            case "subtractBadge": return badge(s, r, cust);
            case "getInstagram": return OutsideApi.instagram(s, r);
            case "setCustomerHistory": {
                s.log("history", cust, "status", r.get("status"));
                return ok();
            }
            default: return Reply.notFound("user_api action " + r.get("action"));
        }
    }

    // ---------------------------------------------------------------- the business

    private static Reply initialBizCall(Store s, Req r, JsonObject cust) {
        // An invite code pasted from a friend's link credits the friend once, for a new customer.
        String invite = r.get("invite_clipboard_code");
        String inviter = s.inviteCodes.get(invite);
        if (inviter != null && str(cust, "invited_by", "").isEmpty() && !inviter.equals(str(cust, "cust_id", ""))) {
            cust.addProperty("invited_by", inviter);
            JsonObject friend = s.findCustomer(inviter);
            if (friend != null) s.addPoints(friend, num(s.biz, "invite_points", 0));
            s.log("invite", cust, "inviter", inviter, "code", invite);
        }
        JsonObject o = kv("biz_x", str(s.biz, "biz_x", "0"), "server_customer_id", str(cust, "cust_id", ""),
                "biz_theme", str(s.theme, "template", ""),
                "biz_theme_live_background", str(s.theme, "live_background", "0"),
                "biz_theme_live_magic", str(s.theme, "live_magic", "0"),
                "points_balance", String.valueOf(num(cust, "points", 0)));
        // An update is offered when the caller says which version it runs and it is older.
        int have = r.intParam("app_version", r.intParam("version", Integer.MAX_VALUE));
        String type = str(s.biz, "apk_update_type", "no_update_needed");
        if (have < num(s.biz, "apk_version", 1)) type = "have_update";
        put(o, "bizApkUpdateType", type,
                "bizApkUpdateLocation", str(s.biz, "apk_update_location", "google_play"),
                "bizApkUpdateUrl", r.base + "/apk/" + s.bizId + ".apk",
                "bizPrivacyUrl", r.base + "/privacy.php?bizid=" + s.bizId,
                "biz_theme_color3", str(s.theme, "color3", ""), "stripe_pk", str(s.biz, "stripe_pk", ""),
                "biz_logo_no_shadow", str(s.theme, "logo_no_shadow", ""),
                "biz_lang", str(s.biz, "biz_lang", "en"), "membership_percent_discount", s.discountOf(cust),
                "bizHasHash", str(cust, "hash", "").isEmpty() ? "0" : "1",
                "cust_data", custData(s, cust, r.base));
        return Reply.json(o);
    }

    /** Badges, saved card and default subscription: the cust_data block of several replies. */
    static JsonObject custData(Store s, JsonObject cust, String base) {
        JsonObject d = new JsonObject();
        JsonObject badges = new JsonObject();
        for (java.util.Map.Entry<String, JsonElement> e : cust.getAsJsonObject("badges").entrySet()) {
            badges.addProperty(e.getKey(), e.getValue().getAsString());
        }
        d.add("badges", badges);
        if (cust.has("card")) d.add("default_payment_source", cust.get("card"));
        else d.addProperty("default_payment_source", "");
        JsonObject primary = primaryHolding(s, cust);
        if (primary != null) d.add("cust_default_sub", Rows.holding(s, primary, cust, base));
        else d.addProperty("cust_default_sub", "");
        return d;
    }

    static JsonObject primaryHolding(Store s, JsonObject cust) {
        String p = str(cust, "primary", "");
        if (p.isEmpty()) return null;
        JsonObject h = s.holding(p.substring(p.indexOf(':') + 1));
        return h != null && s.usable(h) ? h : null;
    }

    /** getBiz / getBizFull: the business, its theme and its modules (full adds all item rows). */
    static JsonObject biz(Store s, Req r, boolean full) {
        JsonObject o = new JsonObject();
        if ("0".equals(str(s.biz, "active", "1"))) {
            o.addProperty("code", 0);
            return o;
        }
        o.addProperty("code", 1);
        for (java.util.Map.Entry<String, JsonElement> e : s.biz.entrySet()) {
            if (e.getValue().isJsonPrimitive() && !e.getKey().endsWith("_text")) o.add(e.getKey(), e.getValue());
        }
        if (s.biz.has("action_params")) o.add("action_params", s.biz.get("action_params").deepCopy());
        JsonArray mods = new JsonArray();
        int i = 0;
        for (JsonObject m : s.modules) {
            JsonObject mo = kv("biz_mod_mod_id", str(m, "mod_id", ""), "biz_mod_mod_name", str(m, "name", ""), "ms_level_no", "1",
                    "ms_view_type", str(m, "view_type", ""), "biz_mod_mod_pic", str(m, "icon", ""),
                    "biz_mod_index", String.valueOf(++i), "biz_mod_active", str(m, "active", "1"));
            mods.add(mo);
        }
        JsonObject first = s.modules.isEmpty() ? new JsonObject() : s.modules.get(0);
        put(o, "biz_first_id", str(first, "mod_id", "0"), "biz_mod_mod_name", str(first, "name", ""),
                "ms_view_type", str(first, "view_type", ""), "biz_num_mod", String.valueOf(s.modules.size()),
                "modules", mods, "biz_modules", mods, "biz_theme", str(s.theme, "template", ""),
                "theme", s.theme.deepCopy());
        for (int c = 1; c <= 5; c++) o.addProperty("biz_theme_color" + c, str(s.theme, "color" + c, ""));
        put(o, "biz_last_update", String.valueOf(s.dataVersion), "club_name", str(s.membershipDef, "name", ""));
        if (full) {
            JsonArray rows = new JsonArray();
            JsonObject cust = s.caller(r);
            for (JsonObject it : s.items) if (visible(it)) rows.add(Rows.md(s, it, cust));
            put(o, "levels", rows, "categories", toArray(s.categories));
        }
        return o;
    }

    static boolean visible(JsonObject it) {
        return !"0".equals(str(it, "md_visible_element", "1"));
    }

    /**
     * getLevel: the rows of one screen (mod_id, level_no, parent), or one item (prodId). Level 2+
     * with no rows under the parent answers the parent itself (its detail page). mod_id 0 is the
     * home screen several layouts load under that one id: its cards (each md_row_id is what the
     * card stands for: a service, class, product, coupon or points-shop deal), with the caller's
     * membership and the booking card's staff names.
     */
    private static Reply getLevel(Store s, Req r, JsonObject cust) {
        String mod = r.get("mod_id"), level = r.get("level_no").isEmpty() ? "1" : r.get("level_no");
        String parent = r.get("parent").isEmpty() ? "0" : r.get("parent");
        String prodId = r.get("prodId");
        List<JsonObject> found = new ArrayList<>();
        if (!prodId.isEmpty() && !prodId.equals("0")) {
            JsonObject it = s.item(prodId);
            if (it != null) found.add(it);
        } else {
            // mod_id 0 is the home screen: its cards keep in md_parent what they open (a class
            // date, a product), so they are not filtered by parent.
            found.addAll(at(s, mod, level, mod.equals("0") ? null : parent));
            // A push opened from the inbox (module 29) or a news item opened from the feed (module 3,
            // level 2) shows as its one row.
            JsonObject push = mod.equals("29") ? s.byField(s.pushes, "push_id", parent) : null;
            if (push != null) {
                found.add(kv("md_row_id", str(push, "push_id", ""), "md_mod_id", "29", "md_parent", parent,
                        "md_type", "Paragraph", "md_head", str(push, "push_header", ""), "md_desc", str(push, "push_message", "")));
            }
            JsonObject news = mod.equals("3") && level.equals("2") ? s.byField(s.news, "recordID", parent) : null;
            if (news != null) {
                found.add(kv("md_row_id", parent, "md_mod_id", "3", "md_level_no", "2", "md_parent", parent,
                        "md_type", "Paragraph", "md_head", str(news, "headLine", ""), "md_desc", str(news, "story", "")));
            }
            if (found.isEmpty() && !level.equals("1")) {
                JsonObject it = s.item(parent);
                if (it != null && visible(it)) found.add(it);
            }
        }
        // Optional filters: qs (text), paging (module 9). category and subcategory name the
        // business's directory category (the app's CAT_ID settings; the product grid sends "1"),
        // not a product category, so they filter nothing here.
        String qs = r.get("qs").toLowerCase(Locale.ROOT);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject it : found) {
            if (!qs.isEmpty() && !(str(it, "md_head", "") + " " + str(it, "md_desc", "")).toLowerCase(Locale.ROOT).contains(qs)) continue;
            rows.add(it);
        }
        if (mod.equals("10") || mod.equals("11")) {
            // The screen shows row 0 as the featured one.
            rows.sort((a, b) -> Boolean.compare(featured(b), featured(a)));
        }
        int per = r.intParam("itemsPerPage", 0);
        if (mod.equals("9") && per > 0) {
            int from = Math.min(rows.size(), Math.max(0, r.intParam("existingItems", 0)));
            rows = rows.subList(from, Math.min(rows.size(), from + per));
        }
        JsonObject o = new JsonObject();
        JsonArray out = new JsonArray();
        for (JsonObject it : rows) out.add(Rows.md(s, it, cust));
        o.add("rows", out);
        JsonArray vars = new JsonArray();
        for (JsonObject v : s.variants) {
            for (JsonObject it : rows) if (str(it, "md_row_id", "").equals(str(v, "product_id", ""))) vars.add(v.deepCopy());
        }
        o.add("variants", vars);
        if (mod.equals("0")) {
            put(o, "membership", Rows.membership(s, cust), "extra_data", bookingNames(s, rows));
        }
        return Reply.json(o);
    }

    private static List<JsonObject> at(Store s, String mod, String level, String parent) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject it : s.items) {
            if (str(it, "md_mod_id", "").equals(mod) && str(it, "md_level_no", "1").equals(level)
                    && (parent == null || str(it, "md_parent", "0").equals(parent)) && visible(it)) out.add(it);
        }
        out.sort((a, b) -> Integer.compare(num(a, "md_index", 0), num(b, "md_index", 0)));
        return out;
    }

    static boolean inCategory(JsonObject it, String cat) {
        if (!it.has("category_ids")) return false;
        for (JsonElement e : it.getAsJsonArray("category_ids")) if (e.getAsString().equals(cat)) return true;
        return false;
    }

    private static boolean featured(JsonObject it) {
        return "1".equals(str(Store.obj(it, "extra_data"), "is_featured", "0"));
    }

    /** be_name, be_pic, bmt_name of the staff member and service on the booking button (element 48). */
    private static JsonObject bookingNames(Store s, List<JsonObject> rows) {
        JsonObject x = new JsonObject();
        JsonObject main = null;
        for (JsonObject it : rows) if (str(it, "md_element", "").equals("48")) main = it;
        JsonObject emp = main == null ? null : s.employee(str(main, "md_int1", ""));
        JsonObject svc = main == null ? null : s.service(str(main, "md_external_id", ""));
        put(x, "be_name", emp == null ? "" : str(emp, "be_name", ""),
                "be_pic", emp == null ? "" : str(emp, "be_pic", ""),
                "bmt_name", svc == null ? "" : str(svc, "bmt_name", ""));
        return x;
    }

    /** A bare array of deals; can_afford compares the price with the caller's points. */
    private static Reply pointsShop(Store s, JsonObject cust) {
        JsonArray a = new JsonArray();
        int points = num(cust, "points", 0);
        for (JsonObject d : s.pointsShop) {
            JsonObject o = d.deepCopy();
            put(o, "id", str(d, "deal_id", ""), "recordID", str(d, "deal_id", ""), "price", str(d, "points", "0"),
                    "date", str(d, "valid_to", ""), "can_afford", points >= num(d, "points", 0) ? "1" : "0");
            a.add(o);
        }
        return Reply.json(a);
    }

    /** Pays a deal with the caller's points; code "1" with the new points_balance, or "0". */
    private static Reply buyDeal(Store s, Req r, JsonObject cust) {
        JsonObject d = s.byField(s.pointsShop, "deal_id", r.get("deal_id"));
        if (d == null) return code("0", "error", "not_found");
        int price = num(d, "points", 0);
        if (num(cust, "points", 0) < price) return code("0", "error", "not_enough_points");
        s.addPoints(cust, -price);
        s.log("points_shop", cust, "deal_id", str(d, "deal_id", ""), "points", String.valueOf(price));
        return code("1", "points_balance", String.valueOf(num(cust, "points", 0)));
    }

    // ---------------------------------------------------------------- scratch cards

    private static Reply scratchCard(Store s, Req r, JsonObject cust) {
        JsonObject card = s.byField(s.scratchCards, "cscard_id", r.get("cscard_id"));
        if (card == null) return code("0", "error", "not_found");
        JsonObject data = card.deepCopy();
        String img = str(card, "image", "");
        if (!img.isEmpty() && !img.startsWith("http")) data.addProperty("image", r.base + "/" + img);
        data.addProperty("claimed", scratchClaimed(s, cust, r.get("cscard_id")) ? "1" : "0");
        JsonObject o = kv("code", "1", "data", data);
        return Reply.json(o);
    }

    private static boolean scratchClaimed(Store s, JsonObject cust, String id) {
        for (JsonObject e : s.events) {
            if ("scratch".equals(str(e, "kind", "")) && id.equals(str(e, "cscard_id", ""))
                    && str(e, "cust_id", "").equals(str(cust, "cust_id", ""))) return true;
        }
        return false;
    }

    private static Reply claimScratch(Store s, Req r, JsonObject cust) {
        String id = r.get("cscard_id");
        JsonObject card = s.byField(s.scratchCards, "cscard_id", id);
        if (card == null) return code("0", "error", "not_found");
        if (scratchClaimed(s, cust, id)) return code("0", "error", "already_claimed");
        if ("points".equals(str(card, "prize_type", ""))) s.addPoints(cust, num(card, "prize_value", 0));
        s.log("scratch", cust, "cscard_id", id, "prize_type", str(card, "prize_type", ""));
        return code("1", "points_balance", String.valueOf(num(cust, "points", 0)));
    }

    // ---------------------------------------------------------------- subscriptions and passes

    private static Reply cancelSubscription(Store s, Req r, JsonObject cust) {
        JsonObject h = s.holding(r.get("cust_sub_id"));
        if (h == null || !str(h, "cust_id", "").equals(str(cust, "cust_id", ""))) return code("0", "error", "not_found");
        JsonObject row = s.item(str(h, "row_id", ""));
        if (!"1".equals(str(Store.obj(row, "extra_data"), "can_cancel", "0"))) return code("0", "error", "cannot_cancel");
        put(h, "status", "cancelled", "cancellation_notes", Req.soft(r.get("cancellation_notes")));
        s.log("cancel", cust, "cust_sub_id", str(h, "id", ""));
        return ok();
    }

    private static Reply setPrimary(Store s, JsonObject cust, String id, boolean pass) {
        if (id.isEmpty() || id.equals("0")) {
            cust.addProperty("primary", "");
            return ok();
        }
        JsonObject h = s.holding(id);
        if (h == null || !str(h, "cust_id", "").equals(str(cust, "cust_id", ""))) return code("0", "error", "not_found");
        cust.addProperty("primary", (pass ? "pass:" : "sub:") + id);
        return ok();
    }

    /** Which of the caller's subscriptions or passes pays for this item (the primary one first). */
    private static Reply toUseFor(Store s, Req r, JsonObject cust, String type) {
        JsonObject h = coveringHolding(s, cust, r.get("item_id"), type);
        if (h == null) return code("0", "error", "no_subscription");
        JsonObject o = kv("code", "1", "type", h.get("pass").getAsBoolean() ? "punchpass" : "subscription",
                "multi_id", str(h, "id", ""), "uses_left", str(h, "uses_left", "-1"));
        return Reply.json(o);
    }

    static JsonObject coveringHolding(Store s, JsonObject cust, String itemId, String type) {
        JsonObject primary = primaryHolding(s, cust);
        if (primary != null && s.covers(primary, itemId, type)) return primary;
        for (boolean pass : new boolean[]{false, true}) {
            for (JsonObject h : s.holdings(cust, pass)) if (s.usable(h) && s.covers(h, itemId, type)) return h;
        }
        return null;
    }

    private static Reply usedGeo(Store s, Req r, JsonObject cust) {
        JsonObject h = s.holding(r.get("csu_id"));
        if (h == null) return code("0", "error", "not_found");
        if (!s.use(h, "visit")) return code("0", "error", h.get("uses_left").getAsInt() == 0 ? "no_uses_left" : "expired");
        return code("1", "uses_left", String.valueOf(Math.max(0, h.get("uses_left").getAsInt())));
    }

    /** subs is the JSON text of [{type, id}]; each must be the caller's and still usable. */
    private static Reply validateMultiuse(Store s, Req r, JsonObject cust) {
        JsonElement subs = Req.parseJson(r.get("subs"));
        JsonArray errors = new JsonArray();
        if (subs != null && subs.isJsonArray()) {
            for (JsonElement e : subs.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                JsonObject h = s.holding(str(o, "id", ""));
                String problem = null;
                if (h == null || !str(h, "cust_id", "").equals(str(cust, "cust_id", ""))) problem = "expired";
                else if (!s.usable(h)) problem = h.get("uses_left").getAsInt() == 0 ? "no_uses_left" : "expired";
                if (problem != null) {
                    JsonObject err = kv("code", "0", "type", str(o, "type", ""), "id", str(o, "id", ""),
                            "message", problem);
                    errors.add(err);
                }
            }
        }
        JsonObject out = kv("code", errors.size() == 0 ? "1" : "0", "errors", errors);
        return Reply.json(out);
    }

    private static Reply badge(Store s, Req r, JsonObject cust) {
        String b = r.get("badge");
        if (b.isEmpty()) return code("0", "error", "no_badge");
        JsonObject badges = cust.getAsJsonObject("badges");
        if (r.get("action").equals("zeroCustomerBadge")) badges.addProperty(b, 0);
        else s.badge(cust, b, -1);
        if (b.equals("chat")) cust.addProperty("new_messages", "0");
        JsonObject o = kv("code", "1", "badges", badges.deepCopy());
        return Reply.json(o);
    }

    // ---------------------------------------------------------------- user_class.php

    static Reply userClass(Store s, Req r) {
        JsonObject cust = s.caller(r);
        String action = r.get("action");
        String classId = r.get("classId"), dateId = r.get("dateId");
        switch (action) {
            case "getClasses":
            case "getClassesDates": {
                JsonArray rows = new JsonArray();
                for (JsonObject c : s.classes) {
                    if ("0".equals(str(c, "class_visible", "1"))) continue;
                    if (action.equals("getClassesDates") && !classId.isEmpty() && !str(c, "recordID", "").equals(classId)) continue;
                    rows.add(Rows.clazz(s, c, cust, false));
                }
                JsonObject o = kv("code", rows.size() > 0 ? "1" : "0", "rows", rows, "classes", rows);
                return Reply.json(o);
            }
            case "checkClassDates": {
                String err = classProblem(s, cust, classId, dateId);
                return err == null ? ok() : code("0", "error", err);
            }
            case "setClassesDates": {
                String err = classProblem(s, cust, classId, dateId);
                if (err != null) return code("0", "error", err);
                String paySrc = r.get("payment_source"), payId = r.get("payment_source_id");
                JsonObject h = s.holding(payId);
                if (h != null && (paySrc.contains("sub") || paySrc.contains("pass"))) {
                    if (!s.use(h, "class " + classId + "/" + dateId)) return code("0", "error", "no_uses_left");
                }
                JsonObject b = classBooking(s, cust, classId, dateId);
                put(b, "comments", Req.soft(r.get("comments")), "payment_source", paySrc,
                        "payment_source_id", payId);
                s.badge(cust, "calendar", 1);
                return code("1", "booking_id", str(b, "id", ""));
            }
            default: return Reply.notFound("user_class action " + action);
        }
    }

    /** null when the caller may take a place in this class date, else the app's error word. */
    static String classProblem(Store s, JsonObject cust, String classId, String dateId) {
        JsonObject c = s.classOfDate(dateId);
        if (c == null || (!classId.isEmpty() && !str(c, "recordID", "").equals(classId))) return "not_found";
        int taken = 0;
        for (JsonObject b : s.classBookings) {
            if (!str(b, "date_id", "").equals(dateId)) continue;
            taken++;
            if (str(b, "cust_id", "").equals(str(cust, "cust_id", ""))) return "already_exist";
        }
        return taken >= num(c, "class_total_positions", 0) ? "no_place" : null;
    }

    static JsonObject classBooking(Store s, JsonObject cust, String classId, String dateId) {
        JsonObject b = kv("seq", s.seq(), "kind", "class", "id", String.valueOf(s.newId()),
                "class_id", str(s.classOfDate(dateId), "recordID", classId), "date_id", dateId,
                "cust_id", str(cust, "cust_id", ""), "cust_name", str(cust, "cust_first_name", ""),
                "time", Store.now());
        s.classBookings.add(b);
        return b;
    }

    // ---------------------------------------------------------------- small helpers

    static Reply ok() { return code("1", null, null); }

    static Reply code(String code, String key, String value) {
        JsonObject o = kv("code", code);
        if (key != null) o.addProperty(key, value);
        return Reply.json(o);
    }

    static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o.deepCopy());
        return a;
    }

    static List<JsonObject> asList(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }
}
