// Stand-in for the app's backend, used by the tests and the start command: its memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the stand-in knows. The business (modules, item rows, subscriptions, passes, coupons,
 * deals, news, pushes, staff, classes, theme) comes from the seed file; what the app posts
 * (customers, verification codes, orders, bookings, claims, punches, uses of subscriptions, pushes
 * read, chat, admin edits) is added here and read back by later replies.
 *
 * All records are Gson objects with the field names the app reads. Handlers hold this object's
 * lock for the whole request, so nothing here is synchronized on its own except the test
 * accessors, which return copies.
 */
public final class Store {
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- the business (from the seed; admin screens may edit it) ----
    final String bizId;
    final JsonObject biz;
    final JsonObject theme;
    final JsonObject membershipDef;
    final JsonObject social;                                 // the outside services' data (OutsideApi)
    final List<JsonObject> packs;                            // app packs the business is in (DirectoryApi)
    final List<JsonObject> modules, items, categories, variants, attributes, shipping, coupons,
            loyalty, pointsShop, scratchCards, news, pushes, employees, services, classes, groups;

    // ---- what the app posted ----
    final List<JsonObject> customers = new ArrayList<>();
    final List<JsonObject> custSubs = new ArrayList<>();      // subscriptions a customer holds
    final List<JsonObject> custPasses = new ArrayList<>();    // punch passes a customer holds
    final List<JsonObject> orders = new ArrayList<>();
    final List<JsonObject> meetings = new ArrayList<>();      // booked private sessions
    final List<JsonObject> classBookings = new ArrayList<>(); // places taken in class dates
    final List<JsonObject> claims = new ArrayList<>();        // coupons claimed
    final List<JsonObject> punches = new ArrayList<>();       // loyalty stamps given
    final List<JsonObject> rewards = new ArrayList<>();       // loyalty rewards earned by stamps
    final List<JsonObject> uses = new ArrayList<>();          // uses of a subscription or pass
    final List<JsonObject> pushReads = new ArrayList<>();
    final List<JsonObject> chat = new ArrayList<>();
    final List<JsonObject> levelSaves = new ArrayList<>();    // admin saves of a screen's elements
    final List<JsonObject> events = new ArrayList<>();        // smaller things: tokens, ratings...
    final Map<String, JsonObject> pendingCodes = new LinkedHashMap<>(); // phone digits -> code
    final Map<String, String> inviteCodes = new HashMap<>();  // invite code -> inviter cust_id
    final Map<String, Integer> seenVersion = new HashMap<>(); // user -> data version seen
    final Map<String, String> paymentReturns = new HashMap<>(); // payment token -> app's PayPal return URL
    int dataVersion = 1;
    boolean acceptCards;
    String currentCustomerId = "";
    ChatSocketServer chatSocket;                              // told of each stored chat message
    private int nextCustomer = 1001;
    private int nextRecord = 20001;

    Store(JsonObject seed) {
        biz = obj(seed, "biz");
        bizId = str(biz, "biz_id", "1001");
        theme = obj(seed, "theme");
        membershipDef = obj(seed, "membership");
        social = obj(seed, "social");
        packs = list(seed, "packs");
        modules = list(seed, "modules");
        items = list(seed, "items");
        categories = list(seed, "categories");
        variants = list(seed, "variants");
        attributes = list(seed, "attributes");
        shipping = list(seed, "shipping");
        coupons = list(seed, "coupons");
        loyalty = list(seed, "loyalty");
        pointsShop = list(seed, "points_shop");
        scratchCards = list(seed, "scratch_cards");
        news = list(seed, "news");
        pushes = list(seed, "pushes");
        employees = list(seed, "employees");
        services = list(seed, "services");
        classes = list(seed, "classes");
        groups = list(seed, "groups");
        placeClassDates();
        for (JsonObject c : list(seed, "customers")) seedCustomer(c);
        currentCustomerId = "";
    }

    static Store load(Path seedFile) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        return new Store(new JsonParser().parse(text).getAsJsonObject());
    }

    // =====================================================================================
    // Read access for tests. Each call returns copies taken under the lock.
    // =====================================================================================

    public synchronized List<JsonObject> customers() { return copy(customers); }
    public synchronized List<JsonObject> orders() { return copy(orders); }
    /** Private sessions (set_meeting) and class places (setClassesDates), in booking order. */
    public synchronized List<JsonObject> bookings() {
        List<JsonObject> all = copy(meetings);
        all.addAll(copy(classBookings));
        all.sort((a, b) -> Integer.compare(a.get("seq").getAsInt(), b.get("seq").getAsInt()));
        return all;
    }
    public synchronized List<JsonObject> claims() { return copy(claims); }
    public synchronized List<JsonObject> punches() { return copy(punches); }
    public synchronized List<JsonObject> subscriptionUses() { return copy(uses); }
    public synchronized List<JsonObject> pushesRead() { return copy(pushReads); }
    public synchronized List<JsonObject> chatMessages() { return copy(chat); }
    public synchronized List<JsonObject> levelSaves() { return copy(levelSaves); }
    /** The business's customer groups (the admin may delete them). */
    public synchronized List<JsonObject> groups() { return copy(groups); }
    /** The smaller calls the app made (kind = the call: set_rate, set_stats, gsm_reg...), in order. */
    public synchronized List<JsonObject> events() { return copy(events); }

    /** The last verification code made for this phone (any formatting; digits are compared). */
    public synchronized String lastCode(String phone) {
        String d = digits(phone);
        for (Map.Entry<String, JsonObject> e : pendingCodes.entrySet()) {
            String k = e.getKey();
            if (!d.isEmpty() && (k.equals(d) || k.endsWith(d) || d.endsWith(k))) {
                return str(e.getValue(), "code", null);
            }
        }
        return null;
    }

    /** Card charges are declined unless a test turns them on (there is no payment provider). */
    public synchronized void acceptCardPayments(boolean accept) { acceptCards = accept; }

    /** Sets one of the business's settings (getBiz keys such as tax_rate, tax_included), as its owner would. */
    public synchronized void setBusinessSetting(String key, String value) { biz.addProperty(key, value); bump(); }

    /**
     * The business sends a push, as its push console would: the push is kept (the inbox sync
     * returns it), every customer's push badge goes up, and the data message the push service
     * carries to the app is returned (push_type, message, extra_params). Fields are key, value
     * pairs: push_* keys (push_type, push_header, push_message, push_view_android, push_mod_id,
     * push_level, push_external_id: empty when it targets nothing) describe the push; other keys
     * (received_points, points_reason_text...) go into extra_params only.
     */
    public synchronized Map<String, String> sendPush(String... fields) {
        JsonObject p = kv("push_id", String.valueOf(newId()), "push_sent_time", now(), "push_source", "push",
                "push_level", "1", "push_external_id", "");
        JsonObject extra = new JsonObject();
        for (int i = 0; i + 1 < fields.length; i += 2) (fields[i].startsWith("push_") ? p : extra).addProperty(fields[i], fields[i + 1]);
        if (!p.has("push_html")) p.addProperty("push_html", "<p>" + Reply.esc(str(p, "push_message", "")) + "</p>");
        pushes.add(p);
        for (JsonObject c : customers) badge(c, "push", 1);
        put(extra, "push_id", str(p, "push_id", ""), "biz_id", bizId, "fragment_to_open", str(p, "push_view_android", ""),
                "mod_id", str(p, "push_mod_id", ""), "level", str(p, "push_level", ""), "external_id", str(p, "push_external_id", ""));
        Map<String, String> data = new LinkedHashMap<>();
        data.put("push_type", str(p, "push_type", ""));
        data.put("message", str(p, "push_message", ""));
        data.put("extra_params", extra.toString());
        return data;
    }

    // =====================================================================================
    // Business lookups
    // =====================================================================================

    JsonObject item(String rowId) {
        for (JsonObject it : items) if (str(it, "md_row_id", "").equals(rowId)) return it;
        return null;
    }

    JsonObject byField(List<JsonObject> list, String field, String value) {
        for (JsonObject o : list) if (str(o, field, "").equals(value)) return o;
        return null;
    }

    JsonObject service(String id) { return byField(services, "bmt_id", id); }
    JsonObject employee(String id) { return byField(employees, "be_id", id); }
    JsonObject clazz(String id) { return byField(classes, "recordID", id); }

    JsonObject classDate(String dateId) {
        for (JsonObject c : classes) for (JsonObject d : arr(c, "dates")) if (str(d, "ccd_id", "").equals(dateId)) return d;
        return null;
    }

    JsonObject classOfDate(String dateId) {
        for (JsonObject c : classes) for (JsonObject d : arr(c, "dates")) if (str(d, "ccd_id", "").equals(dateId)) return c;
        return null;
    }

    String currency() { return str(biz, "currency", "USD"); }

    /** Marks the business data as changed, so get_need_update answers "1" to every user. */
    void bump() { dataVersion++; }

    // =====================================================================================
    // Customers
    // =====================================================================================

    /**
     * Who is calling. The app's signing keys (in classes that are missing) may carry the caller;
     * the keys below are used when present. A device id not seen before becomes a new customer.
     * Without any, the caller is the customer this stand-in last served (one app per server).
     */
    JsonObject caller(Req r) {
        for (String key : new String[]{"customer_server_id", "server_customer_id", "geo_customer_id",
                "custid", "cust_id", "customerID", "customer_id", "deviceID", "device_id", "deviceid", "uuid"}) {
            String v = r.get(key).trim();
            if (v.isEmpty() || v.equals("0") || v.equals("null")) continue;
            JsonObject c = findCustomer(v);
            if (c == null && (key.startsWith("device") || key.equals("uuid") || key.equals("customerID"))) {
                c = newCustomer(v);
            }
            if (c != null) {
                currentCustomerId = str(c, "cust_id", "");
                return c;
            }
        }
        JsonObject cur = findCustomer(currentCustomerId);
        if (cur == null) {
            cur = newCustomer("device-" + nextCustomer);
            currentCustomerId = str(cur, "cust_id", "");
        }
        return cur;
    }

    /** By server id, device id or customer number. */
    JsonObject findCustomer(String id) {
        if (id == null || id.isEmpty()) return null;
        for (JsonObject c : customers) {
            if (id.equals(str(c, "cust_id", "")) || id.equals(str(c, "device_id", ""))
                    || id.equals(str(c, "cust_number", ""))) return c;
        }
        return null;
    }

    JsonObject customerByPhone(String phone) {
        String d = digits(phone);
        if (d.length() < 5) return null;
        for (JsonObject c : customers) {
            String p = digits(str(c, "cust_phone1", ""));
            if (!p.isEmpty() && (p.equals(d) || p.endsWith(d) || d.endsWith(p))) return c;
        }
        return null;
    }

    JsonObject newCustomer(String deviceId) {
        int id = nextCustomer++;
        JsonObject c = new JsonObject();
        c.addProperty("cust_id", String.valueOf(id));
        c.addProperty("customer_server_id", String.valueOf(id));
        c.addProperty("cust_number", String.valueOf(10000 + id));
        c.addProperty("device_id", deviceId);
        c.addProperty("cust_biz_id", bizId);
        for (String f : new String[]{"cust_first_name", "cust_email", "cust_phone1", "cust_phone2", "cust_address",
                "cust_city", "cust_zip", "cust_state", "cust_country", "cust_gender", "cust_birth_date",
                "cust_wedding_date", "cust_pic", "hash", "gsm_token", "invited_by"}) c.addProperty(f, "");
        c.addProperty("cust_reg_date", now());
        c.addProperty("cust_last_seen", now());
        c.addProperty("valid_phone", "0");
        c.addProperty("cust_status", "1");
        c.addProperty("new_messages", "0");
        c.addProperty("points", 0);
        c.addProperty("total_points", 0);
        c.addProperty("primary", "");
        c.add("stamps", new JsonObject());
        c.add("groups", new JsonArray());
        JsonObject badges = new JsonObject();
        badges.addProperty("push", pushes.size());
        for (String b : new String[]{"chat", "benefits", "orders", "calendar"}) badges.addProperty(b, 0);
        c.add("badges", badges);
        customers.add(c);
        return c;
    }

    private void seedCustomer(JsonObject s) {
        JsonObject c = newCustomer("seed-" + nextCustomer);
        for (Map.Entry<String, JsonElement> e : s.entrySet()) {
            if (e.getValue().isJsonPrimitive() && e.getKey().startsWith("cust_")) c.add(e.getKey(), e.getValue());
        }
        c.addProperty("valid_phone", str(c, "cust_phone1", "").isEmpty() ? "0" : "1");
        c.addProperty("points", num(s, "points", 0));
        c.addProperty("total_points", num(s, "total_points", num(s, "points", 0)));
        if (s.has("stamps")) c.add("stamps", s.getAsJsonObject("stamps").deepCopy());
        if (s.has("groups")) c.add("groups", s.getAsJsonArray("groups").deepCopy());
        for (JsonObject sub : arr(s, "subscriptions")) {
            JsonObject h = addHolding(c, str(sub, "sub_row_id", ""), false);
            if (h != null && sub.has("uses_left")) h.addProperty("uses_left", num(sub, "uses_left", -1));
            if (h != null && "1".equals(str(sub, "primary", ""))) c.addProperty("primary", "sub:" + str(h, "id", ""));
        }
        for (JsonObject p : arr(s, "punch_passes")) {
            JsonObject h = addHolding(c, str(p, "pass_row_id", ""), true);
            if (h != null && p.has("uses_left")) h.addProperty("uses_left", num(p, "uses_left", -1));
        }
        // Loyalty rewards earned before (a full card) and coupons claimed before, not yet used.
        for (JsonObject rw : arr(s, "rewards")) {
            rewards.add(kv("reward_id", String.valueOf(newId()), "card_id", str(rw, "card_id", ""),
                    "cust_id", str(c, "cust_id", ""), "redeem_code", String.format("%08d", newId() * 104729L % 100_000_000),
                    "redeemed", "0", "time", now()));
        }
        for (JsonObject cl : arr(s, "claims")) {
            claims.add(kv("seq", seq(), "claim_id", String.valueOf(newId()), "coupon_id", str(cl, "coupon_id", ""),
                    "cust_id", str(c, "cust_id", ""), "redeem_code", String.format("%08d", newId() * 7919L % 100_000_000),
                    "time", now(), "redeemed", "0", "redeem_date", ""));
        }
    }

    void badge(JsonObject cust, String name, int delta) {
        JsonObject b = cust.getAsJsonObject("badges");
        int v = b.has(name) ? b.get(name).getAsInt() : 0;
        b.addProperty(name, Math.max(0, v + delta));
    }

    // =====================================================================================
    // Membership and points
    // =====================================================================================

    /** The level a customer is on: the highest level whose min_points total_points reach. */
    JsonObject levelOf(JsonObject cust) {
        JsonObject best = null;
        for (JsonObject l : arr(membershipDef, "levels")) {
            if (num(cust, "total_points", 0) >= num(l, "min_points", 0)) best = l;
        }
        return best;
    }

    JsonObject nextLevelOf(JsonObject cust) {
        for (JsonObject l : arr(membershipDef, "levels")) {
            if (num(l, "min_points", 0) > num(cust, "total_points", 0)) return l;
        }
        return null;
    }

    /** Only customers with a verified phone are club members and get the level's discount. */
    String discountOf(JsonObject cust) {
        JsonObject l = levelOf(cust);
        return l == null || !"1".equals(str(cust, "valid_phone", "")) ? "0" : str(l, "discount", "0");
    }

    void addPoints(JsonObject cust, int n) {
        cust.addProperty("points", Math.max(0, num(cust, "points", 0) + n));
        if (n > 0) cust.addProperty("total_points", num(cust, "total_points", 0) + n);
    }

    // =====================================================================================
    // Subscriptions and punch passes a customer holds
    // =====================================================================================

    /** Gives a customer the subscription (mod 10) or pass (mod 11) of that item row. */
    JsonObject addHolding(JsonObject cust, String rowId, boolean pass) {
        JsonObject row = item(rowId);
        if (row == null) return null;
        JsonObject extra = row.has("extra_data") ? row.getAsJsonObject("extra_data") : new JsonObject();
        JsonObject h = new JsonObject();
        h.addProperty("id", String.valueOf(nextRecord++));
        h.addProperty("row_id", rowId);
        h.addProperty("cust_id", str(cust, "cust_id", ""));
        h.addProperty("status", "active");
        long start = System.currentTimeMillis();
        h.addProperty("start", start);
        // Validity as the app reads it: "limited" lasts usage_period_number units from the
        // purchase, "unlimited" never ends, anything else ends at usage_period_end (epoch seconds).
        String validity = str(extra, "usage_period", "");
        h.addProperty("end", "limited".equals(validity) ? addPeriod(start,
                num(extra, "usage_period_number", 1), str(extra, "usage_period_unit", "month"))
                : "unlimited".equals(validity) ? 0L : 1000L * num(extra, "usage_period_end", 0));
        int capacity = num(extra, pass ? "total_uses" : "usage_rule_capacity", 0);
        boolean limited = pass || "limited".equals(str(extra, "usage_rule_type", ""));
        h.addProperty("capacity", capacity);
        h.addProperty("uses_left", limited ? capacity : -1);
        h.addProperty("price", str(row, "md_price", "0"));
        h.addProperty("pass", pass);
        (pass ? custPasses : custSubs).add(h);
        return h;
    }

    List<JsonObject> holdings(JsonObject cust, boolean pass) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject h : pass ? custPasses : custSubs) {
            if (str(h, "cust_id", "").equals(str(cust, "cust_id", ""))) out.add(h);
        }
        return out;
    }

    JsonObject holding(String id) {
        for (JsonObject h : custSubs) if (str(h, "id", "").equals(id)) return h;
        for (JsonObject h : custPasses) if (str(h, "id", "").equals(id)) return h;
        return null;
    }

    /** "active", "cancelled" (still usable until its end), "expired" or "used". */
    String statusOf(JsonObject h) {
        long end = h.get("end").getAsLong();
        if (end > 0 && end < System.currentTimeMillis()) return "expired";
        if (h.get("uses_left").getAsInt() == 0) return "used";
        return str(h, "status", "active");
    }

    boolean usable(JsonObject h) {
        String s = statusOf(h);
        return s.equals("active") || s.equals("cancelled");
    }

    /** Whether the holding's item row lists this item (by id, and by type when given). */
    boolean covers(JsonObject h, String itemId, String itemType) {
        JsonObject row = item(str(h, "row_id", ""));
        if (row == null || !row.has("extra_data")) return false;
        for (JsonObject ci : arr(row.getAsJsonObject("extra_data"), "connected_items")) {
            if (str(ci, "ext_id", "").equals(itemId)
                    && (itemType == null || str(ci, "item_type", "").equals(itemType))) return true;
        }
        return false;
    }

    /** Records one use of a subscription or pass; false when it cannot be used. */
    boolean use(JsonObject h, String what) {
        if (!usable(h)) return false;
        int left = h.get("uses_left").getAsInt();
        if (left > 0) h.addProperty("uses_left", left - 1);
        JsonObject u = new JsonObject();
        u.addProperty("holding_id", str(h, "id", ""));
        u.addProperty("row_id", str(h, "row_id", ""));
        u.addProperty("cust_id", str(h, "cust_id", ""));
        u.addProperty("type", h.get("pass").getAsBoolean() ? "punchpass" : "subscription");
        u.addProperty("for", what);
        u.addProperty("time", now());
        uses.add(u);
        return true;
    }

    // =====================================================================================
    // Verification codes
    // =====================================================================================

    /** Makes and keeps a fresh random 6-digit code for this phone. */
    String makeCode(String phone, String name, JsonObject cust) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        JsonObject p = new JsonObject();
        p.addProperty("code", code);
        p.addProperty("phone", phone);
        p.addProperty("name", name);
        p.addProperty("cust_id", str(cust, "cust_id", ""));
        p.addProperty("time", now());
        pendingCodes.remove(digits(phone));
        pendingCodes.put(digits(phone), p);
        return code;
    }

    // =====================================================================================
    // Helpers
    // =====================================================================================

    int newId() { return nextRecord++; }

    /** A sequence number shared by all records, so tests can order them. */
    int seq() { return nextRecord++; }

    void log(String kind, JsonObject cust, String... kv) {
        JsonObject e = new JsonObject();
        e.addProperty("kind", kind);
        e.addProperty("cust_id", cust == null ? "" : str(cust, "cust_id", ""));
        for (int i = 0; i + 1 < kv.length; i += 2) e.addProperty(kv[i], kv[i + 1]);
        e.addProperty("time", now());
        events.add(e);
    }

    /** Lays each seeded class date (days_from_now + time, or start_date + start_time) on a clock. */
    private void placeClassDates() {
        for (JsonObject c : classes) {
            int minutes = num(c, "class_duration", 60) * ("hours".equals(str(c, "duration_units", "")) ? 60 : 1);
            for (JsonObject d : arr(c, "dates")) {
                LocalDate day = d.has("start_date") ? LocalDate.parse(str(d, "start_date", ""))
                        : LocalDate.now().plusDays(num(d, "days_from_now", 1));
                LocalTime time = LocalTime.parse(str(d, "time", str(d, "start_time", "09:00")));
                long start = day.atTime(time).atZone(ZoneId.systemDefault()).toEpochSecond();
                setDateTimes(d, start, start + minutes * 60L);
            }
        }
    }

    static void setDateTimes(JsonObject d, long start, long end) {
        d.addProperty("start_timestamp", String.valueOf(start));
        d.addProperty("end_timestamp", String.valueOf(end));
        d.addProperty("start_date", fmt(start * 1000, "yyyy-MM-dd"));
        d.addProperty("start_time", fmt(start * 1000, "HH:mm"));
        d.addProperty("end_time", fmt(end * 1000, "HH:mm"));
    }

    static long addPeriod(long startMs, int n, String unit) {
        java.time.ZonedDateTime t = java.time.Instant.ofEpochMilli(startMs).atZone(ZoneId.systemDefault());
        switch (unit) {
            case "day": t = t.plusDays(n); break;
            case "week": t = t.plusWeeks(n); break;
            case "year": t = t.plusYears(n); break;
            default: t = t.plusMonths(n);
        }
        return t.toInstant().toEpochMilli();
    }

    /** Sets key, value pairs on o (JSON values kept, numbers kept, anything else as text). */
    static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = String.valueOf(kv[i]);
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v == null ? "" : String.valueOf(v));
        }
        return o;
    }

    static JsonObject kv(Object... kv) { return put(new JsonObject(), kv); }

    static String now() { return fmt(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"); }

    static String fmt(long ms, String pattern) { return new SimpleDateFormat(pattern).format(new Date(ms)); }

    static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    static String str(JsonObject o, String key, String def) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return def;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String key, int def) {
        try {
            return (int) Double.parseDouble(str(o, key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double money(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String money(double d) { return String.format(java.util.Locale.ROOT, "%.2f", d); }

    static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    /** The objects in an array field; the list is live (edits reach the JSON). */
    static List<JsonObject> arr(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonArray()) return Collections.emptyList();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(key)) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : arr(seed, key)) out.add(o.deepCopy());
        return out;
    }

    private static List<JsonObject> copy(List<JsonObject> in) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : in) out.add(o.deepCopy());
        return out;
    }
}
