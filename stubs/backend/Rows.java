// Stand-in for the app's backend, used by the tests and the start command: reply rows.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import static backend.Store.arr;
import static backend.Store.fmt;
import static backend.Store.kv;
import static backend.Store.num;
import static backend.Store.put;
import static backend.Store.str;

/**
 * Turns store records into the rows the app's parsers read, with every field they read by
 * getString present (a missing one makes the app drop the row), numbers as strings, and the
 * "0"/"null" spellings the app tests for.
 */
final class Rows {
    private Rows() {}

    static final String TIME = "yyyy-MM-dd HH:mm:ss";

    /** Fields of an item row and their value when the seed leaves them out. */
    private static final String[][] MD_DEFAULTS = {
            {"md_level_no", "1"}, {"md_parent", "0"}, {"md_index", "0"}, {"md_icon", ""}, {"md_head", ""},
            {"md_desc", ""}, {"md_loc", ""}, {"md_date", ""}, {"md_info", ""}, {"md_score", "0"},
            {"md_price", "0"}, {"cnt", "0"}, {"md_next_view", ""}, {"md_type", ""}, {"md_bool1", "0"},
            {"md_bool2", "0"}, {"md_link", ""}, {"md_albums", "0"}, {"md_photos", "0"}, {"md_folders", "0"},
            {"md_videos", "0"}, {"md_original_price", "0"}, {"variations_count", "0"}, {"item_type", "null"},
            {"item_sku", ""}, {"md_external_type", ""}, {"md_external_id", "0"}, {"md_external_sub_id", "0"},
            {"md_int1", "0"}, {"md_int2", "0"}, {"md_int3", "0"}, {"md_info1", ""}, {"md_info2", ""},
            {"md_info3", ""}, {"md_info4", ""}, {"md_info5", ""}, {"md_element", "0"},
            {"md_visible_element", "1"}, {"md_content", "0"}, {"md_first_img", ""}, {"md_review_score", "0"},
            {"md_country", ""}, {"in_sub", "0"}};

    /** An item row as getLevel sends it. in_sub says whether the caller's subscriptions cover it. */
    static JsonObject md(Store s, JsonObject item, JsonObject cust) {
        JsonObject r = item.deepCopy();
        r.addProperty("md_biz_id", s.bizId);
        for (String[] d : MD_DEFAULTS) if (!r.has(d[0])) r.addProperty(d[0], d[1]);
        if (!r.has("currency")) r.addProperty("currency", s.currency());
        // biz_level_img must be an object (the app casts it), keyed "1".."11".
        if (!r.has("biz_level_img") || !r.get("biz_level_img").isJsonObject()) {
            JsonObject img = new JsonObject();
            img.addProperty("1", "");
            r.add("biz_level_img", img);
        }
        if (cust != null && inSubscription(s, cust, item)) r.addProperty("in_sub", "1");
        if (r.has("attribute_ids")) r.remove("attribute_ids");
        return r;
    }

    private static boolean inSubscription(Store s, JsonObject cust, JsonObject item) {
        String id = str(item, "md_row_id", "");
        String ext = str(item, "md_external_id", "");
        for (boolean pass : new boolean[]{false, true}) {
            for (JsonObject h : s.holdings(cust, pass)) {
                if (s.usable(h) && (s.covers(h, id, null) || (!ext.equals("0") && s.covers(h, ext, null)))) return true;
            }
        }
        return false;
    }

    /** A subscription (SUBROW) or punch pass (PASSROW) the customer holds. */
    static JsonObject holding(Store s, JsonObject h, JsonObject cust, String base) {
        JsonObject row = s.item(str(h, "row_id", ""));
        JsonObject r = md(s, row == null ? new JsonObject() : row, null);
        JsonObject extra = Store.obj(r, "extra_data");
        if (!r.has("extra_data")) r.add("extra_data", extra);
        if (!extra.has("connected_items")) extra.add("connected_items", new JsonArray());
        boolean pass = h.get("pass").getAsBoolean();
        String id = str(h, "id", "");
        long start = h.get("start").getAsLong(), end = h.get("end").getAsLong();
        String started = fmt(start, TIME), ends = end == 0 ? "null" : fmt(end, TIME);
        // The uses renew with the rule's period; without an end the next renewal is one period on.
        long renew = end == 0 ? Store.addPeriod(start, 1, str(extra, "usage_rule_period_unit", "month")) : end;
        String left = String.valueOf(Math.max(0, h.get("uses_left").getAsInt()));
        String primary = str(cust, "primary", "").equals((pass ? "pass:" : "sub:") + id) ? "1" : "0";
        String qr = base + "/bizImages/qr_" + id + ".png", cap = str(h, "capacity", "0");
        if (!pass) {
            r.add("cust_sub_data", kv("csu_id", id, "csu_sub_id", str(h, "row_id", ""), "csu_status", s.statusOf(h),
                    "csu_usage_next_renew", fmt(renew, TIME), "csu_usage_uses_left", left,
                    "csu_purchase_time", started, "csu_usage_start_time", started, "csu_usage_end_time", ends,
                    "csu_price", str(h, "price", "0"), "csu_usage_period_unit", str(extra, "usage_period_unit", "month"),
                    "csu_usage_capacity", cap, "csu_usage_rule", str(extra, "usage_rule_type", "unlimited"),
                    "csu_billing_type", str(extra, "billing_type", "one_time"),
                    "csu_billing_period_unit", str(extra, "billing_period_unit", "month"),
                    "csu_is_primary", primary, "csu_qr_url", qr));
        } else {
            r.add("cust_pass_data", kv("cpp_id", id, "cpp_pass_id", str(h, "row_id", ""), "cpp_status", s.statusOf(h),
                    "cpp_usage_rule_next_renew", fmt(renew, TIME), "cpp_usage_rule_next_renew_unix", renew / 1000,
                    "cpp_usage_rule_uses_left", left, "cpp_purchase_time", started, "cpp_usage_start_time", started,
                    "cpp_usage_end_time", ends, "cpp_price", str(h, "price", "0"),
                    "cpp_usage_rule_period", str(extra, "usage_rule_period_unit", "all"), "cpp_usage_rule_capacity", cap,
                    "cpp_usage_rule", str(extra, "usage_rule_type", "limited"), "cpp_is_primary", primary,
                    "cpp_uses_left", left, "cpp_usage_capacity", cap, "cpp_qr_url", qr));
        }
        return r;
    }

    /** The club membership block (validate_phone_code, getLevel mod 0, personal zone). */
    static JsonObject membership(Store s, JsonObject cust) {
        JsonObject level = s.levelOf(cust), next = s.nextLevelOf(cust);
        JsonObject on = "1".equals(str(cust, "valid_phone", "")) && level != null ? level : new JsonObject();
        JsonObject lv = level == null ? new JsonObject() : level;
        return kv("total_points", String.valueOf(num(cust, "total_points", 0)),
                "current_points", String.valueOf(num(cust, "points", 0)), "current_level", str(on, "level", "0"),
                "membership_name", str(on, "name", ""), "membership_color", str(lv, "color", ""),
                "membership_text_color", str(lv, "text_color", ""), "membership_benefits", str(on, "benefits", ""),
                "next_membership_name", next == null ? "" : str(next, "name", ""),
                "next_membership_point_left", next == null ? "0" : String.valueOf(num(next, "min_points", 0) - num(cust, "total_points", 0)),
                "membership_notes", str(lv, "notes", ""), "membership_discount", s.discountOf(cust),
                "club_name", str(s.membershipDef, "name", ""), "is_member", on.has("level") ? "1" : "0");
    }

    /** A customer as the admin lists and saveCustomer read it. */
    static JsonObject customer(JsonObject c) {
        JsonObject r = new JsonObject();
        for (Map.Entry<String, JsonElement> e : c.entrySet()) {
            if (e.getValue().isJsonPrimitive()) r.addProperty(e.getKey(), e.getValue().getAsString());
        }
        r.addProperty("cust_need_photo_update", "0");
        r.remove("hash");
        r.remove("primary");
        return r;
    }

    /** An order (ORDER) as the app's parseOrder reads it. */
    static JsonObject order(JsonObject o) {
        JsonObject r = o.deepCopy();
        r.remove("seq");
        // items must be the JSON text of the array, not the array.
        if (r.has("items") && r.get("items").isJsonArray()) r.addProperty("items", r.get("items").toString());
        return r;
    }

    /** A coupon row (get_coupons): the claim count, and the caller's redeem code once claimed. */
    static JsonObject coupon(Store s, JsonObject c, JsonObject cust) {
        JsonObject r = c.deepCopy();
        long endMs = java.time.LocalDate.parse(str(c, "enddate", "2099-12-31")).plusDays(1)
                .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        long left = endMs - System.currentTimeMillis();
        int count = 0;
        for (JsonObject cl : s.claims) {
            if (!str(cl, "coupon_id", "").equals(str(c, "recordID", ""))) continue;
            count++;
            if (cust != null && str(cl, "cust_id", "").equals(str(cust, "cust_id", ""))) r.addProperty("redeem_code", str(cl, "redeem_code", ""));
        }
        // Every coupon carries the caller's code for it (the one a claim keeps), so the coupon
        // screen finds a claimed coupon in its local store by that code.
        if (!r.has("redeem_code")) {
            r.addProperty("redeem_code", cust == null ? "" : str(c, "recordID", "") + String.format("%08d", num(cust, "cust_id", 0)));
        }
        for (String f : new String[]{"cuponType", "cuponHeader", "cuponImage", "shortDescription", "hours",
                "disclaimer", "full_description", "terms"}) if (!r.has(f)) r.addProperty(f, "");
        for (String f : new String[]{"price", "vat", "item_id", "item_type"}) if (!r.has(f)) r.addProperty(f, "0");
        return put(r, "timeLeft", left <= 0 ? "Expired" : (left / 86_400_000L) + " days", "cuponClaimed", count,
                "bizID", s.bizId, "bizIcon", str(s.biz, "biz_icon", ""), "cat_name", str(s.biz, "cat_name", ""),
                "long", str(s.biz, "long", ""), "lati", str(s.biz, "lati", ""), "sms", str(s.biz, "sms", ""),
                "call", str(s.biz, "call", ""), "email", str(s.biz, "email", ""));
    }

    /** A push (PUSH); push_open_time is set once this customer opened it. */
    static JsonObject push(Store s, JsonObject p, JsonObject cust) {
        JsonObject r = p.deepCopy();
        String open = "";
        for (JsonObject rd : s.pushReads) {
            if (str(rd, "push_id", "").equals(str(p, "push_id", "")) && "open".equals(str(rd, "action", ""))
                    && (cust == null || str(rd, "cust_id", "").equals(str(cust, "cust_id", "")))) open = str(rd, "time", "");
        }
        for (String f : new String[]{"push_mod_id", "push_html", "push_message", "push_sent_time", "push_header",
                "push_type", "push_external_id", "push_level", "push_view_android", "push_source"}) if (!r.has(f)) r.addProperty(f, "");
        return put(r, "push_open_time", open, "push_in_server", "true");
    }

    /** A private session (booked, or a free slot) in the app's meet_* form. */
    static JsonObject meeting(Store s, JsonObject m) {
        JsonObject emp = s.employee(str(m, "emp_id", ""));
        JsonObject svc = s.service(str(m, "type_id", ""));
        if (emp == null) emp = new JsonObject();
        return kv("meet_id", str(m, "meet_id", ""), "meet_secondary_id", str(m, "secondary_id", ""),
                "meet_biz_id", s.bizId, "meet_emp_id", str(m, "emp_id", ""), "meet_emp_name", str(emp, "be_name", ""),
                "meet_emp_pic", str(emp, "be_pic", ""), "meet_type_id", str(m, "type_id", ""),
                "meet_type_name", svc == null ? str(m, "meet_name", "") : str(svc, "bmt_name", ""),
                "meet_start_timestamp", str(m, "start", ""), "meet_end_timestamp", str(m, "end", ""),
                "meet_cust_name", str(m, "cust_name", ""), "meet_price", svc == null ? "0" : str(svc, "bmt_price", "0"),
                "meet_device_meeting_id", str(m, "device_meeting_id", ""), "meet_payment_source", str(m, "payment_source", ""),
                "meet_payment_source_id", str(m, "payment_source_id", ""), "meet_custom_text", str(m, "custom_text", ""));
    }

    /** A class with its dates; taken_slots and customersPics come from the bookings. */
    static JsonObject clazz(Store s, JsonObject c, JsonObject cust, boolean withHidden) {
        JsonObject emp = s.employee(str(c, "employee_id", ""));
        if (emp == null) emp = new JsonObject();
        JsonObject r = put(c.deepCopy(), "employee_name", str(emp, "be_name", ""), "employee_email", str(emp, "be_mail", ""),
                "employee_pic", str(emp, "be_pic", ""));
        boolean covered = false;
        for (boolean pass : new boolean[]{false, true}) {
            for (JsonObject h : cust == null ? new java.util.ArrayList<JsonObject>() : s.holdings(cust, pass)) {
                covered |= s.usable(h) && s.covers(h, str(c, "recordID", ""), "class");
            }
        }
        JsonArray dates = new JsonArray();
        for (JsonObject d : arr(c, "dates")) {
            if (!withHidden && "0".equals(str(d, "visible", "1"))) continue;
            JsonObject dr = d.deepCopy();
            dr.remove("days_from_now");
            dr.remove("time");
            JsonArray pics = new JsonArray();
            for (JsonObject b : s.classBookings) {
                if (!str(b, "date_id", "").equals(str(d, "ccd_id", ""))) continue;
                JsonObject bc = s.findCustomer(str(b, "cust_id", ""));
                pics.add(kv("pic", bc == null ? "" : str(bc, "cust_pic", "")));
            }
            dates.add(put(dr, "taken_slots", String.valueOf(pics.size()), "customersPics", pics, "in_sub", covered ? "1" : "0"));
        }
        r.add("dates", dates);
        return r;
    }

    /** The benefit object the app stores as a PTLoyaltyObject (BENEFIT); data gets every field. */
    static JsonObject benefit(Store s, String recordId, String type, String date, JsonObject data) {
        for (String f : new String[]{"image", "header", "description", "program_type", "stamp_type", "stamp_number",
                "reward_type", "reward_number", "valid_from", "valid_to", "disclaimer", "customer_card_id",
                "customer_card_redeemed", "customer_card_code", "recordID", "stamp_items", "reward_items"}) {
            if (!data.has(f)) data.addProperty(f, "");
        }
        for (String f : new String[]{"card_id", "stamps", "excluded"}) if (!data.has(f)) data.addProperty(f, "0");
        if (!data.has("rewards_list")) data.add("rewards_list", new JsonArray());
        return kv("recordID", recordId, "benefit_bizID", s.bizId, "benefit_date", date, "benefit_type", type, "data", data);
    }

    /** The one-element list the app reads as "nothing here". */
    static JsonArray none() {
        JsonArray a = new JsonArray();
        a.add(kv("recordID", "0"));
        return a;
    }
}
