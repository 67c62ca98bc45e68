// Stand-in for the app's backend, used by the tests and the start command: app_admin.php, the
// actions the admin screens send (screen elements, products, orders, customers, staff, classes).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import static backend.Store.kv;
import static backend.Store.num;
import static backend.Store.put;
import static backend.Store.str;
import static backend.UserApi.code;
import static backend.UserApi.ok;

/**
 * Dispatches each admin request on its action parameter to a handler that reads or edits the
 * shared Store's lists of JSON rows in place, and answers with a Reply: JSON, text or ok() on
 * success, a code 0 object naming the error when a row is missing, and notFound for an unknown
 * action. Most edits call bump on the Store, and element saves also log into levelSaves. Order
 * lists, and product lists without a categoryid, page by the posted existingItems offset, 20 rows
 * at a time. Links such as product categories, customer groups and staff services are id arrays
 * inside the rows, toggled by mark from a posted list of checked flags.
 */
final class AdminApi {
    private AdminApi() {}

    private static final String[] STATUS = {"", "New", "In progress", "Ready", "Shipped", "Completed", "Cancelled"};
    private static final int PAGE = 20;

    static String statusName(String id) {
        int i = (int) Store.money(id);
        return i > 0 && i < STATUS.length ? STATUS[i] : "Status " + id;
    }

    static Reply handle(Store s, Req r) {
        String a = r.get("action");
        switch (a) {
            // ---- screen elements (Composer / ElementEditor)
            case "getBizLevels": return bizLevels(s, r);
            case "saveBizLevels": return saveLevels(s, r);
            case "editElement": return editElement(s, r);
            case "hideElement": return setField(s, s.item(r.get("rowid")), "md_visible_element", r.get("tostate"));
            case "deleteElement":
                // The staff screen sends deleteElement too, with employeeid instead of rowid.
                if (!r.get("employeeid").isEmpty()) return remove(s, s.employees, "be_id", r.get("employeeid"));
                return remove(s, s.items, "md_row_id", r.get("rowid"));
            case "deleteMultiElement": {
                for (String id : r.get("rowids").split(",")) s.items.removeIf(it -> str(it, "md_row_id", "").equals(id.trim()));
                s.bump();
                return ok();
            }
            case "getVideoThumbnail": {
                String url = r.get("url");
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:v=|youtu\\.be/|embed/)([\\w-]{6,})").matcher(url);
                String key = m.find() ? m.group(1) : Integer.toHexString(url.hashCode());
                return Reply.text(r.base + "/bizImages/video_" + key + ".png");
            }
            // ---- products and categories
            case "getProductsList": return products(s, r);
            case "hideProduct": return setField(s, product(s, r), "md_visible_element", r.get("tostate"));
            case "setProductFeatured": {
                JsonObject p = product(s, r);
                return setField(s, p, "md_bool1", "1".equals(str(p, "md_bool1", "0")) ? "0" : "1");
            }
            case "deleteProduct": return remove(s, s.items, "md_row_id", r.get("productid"));
            case "saveProductCategory": return productCategories(s, r);
            case "saveCategoryProduct": return categoryProducts(s, r);
            case "getCategoriesList": return categories(s);
            case "categoryStatus": return setField(s, s.byField(s.categories, "id", r.get("categoryid")), "active", r.get("active"));
            case "deleteCategory": {
                for (JsonObject it : s.items) if (it.has("category_ids")) remove(it.getAsJsonArray("category_ids"), r.get("categoryid"));
                return remove(s, s.categories, "id", r.get("categoryid"));
            }
            case "deleteAttribute": return remove(s, s.attributes, "id", r.get("attributeid"));
            case "saveAttributes": return saveAttributes(s, r);
            // ---- orders
            case "getOrdersList": return ordersList(s, r);
            case "setOrderStatus":
            case "setOrderPaymentStatus": return orderStatus(s, r, a.equals("setOrderStatus"));
            // ---- customers
            case "getCustomer": return customer(s, r);
            case "getGroupCustomers": return groupCustomers(s, r);
            case "saveGroupCustomers": return saveGroupCustomers(s, r);
            case "setCustomerGroups": return customerGroups(s, r);
            case "deleteGroup": {
                for (JsonObject c : s.customers) remove(c.getAsJsonArray("groups"), r.get("groupid"));
                return remove(s, s.groups, "group_id", r.get("groupid"));
            }
            case "getDateCustomers": return dateCustomers(s, r);
            case "saveDateCustomers": return saveDateCustomers(s, r);
            case "redeemCoupon": return redeemCoupon(s, r);
            case "redeemReward": {
                JsonObject rw = s.byField(s.rewards, "reward_id", r.get("rewardId"));
                if (rw == null) return code("0", "error", "not_found");
                return SiteApi.redeemCode(s, str(rw, "redeem_code", "")) ? code("1", "redeem_date", Store.now()) : code("0", "error", "already_redeemed");
            }
            case "punchLoyalty": return punch(s, r);
            // ---- staff and services
            case "getEmployeesList": return employees(s);
            case "getServicesList": return services(s);
            case "deleteService": return remove(s, s.services, "bmt_id", r.get("serviceid"));
            case "employeeStatus": return setField(s, s.employee(r.get("employeeid")), "be_active", r.get("be_active"));
            case "serviceStatus": return setField(s, s.service(r.get("serviceid")), "bmt_active", r.get("bmt_active"));
            case "saveEmployeeService": return linkStaff(s, r, true);
            case "saveServiceEmployee": return linkStaff(s, r, false);
            // ---- classes
            case "getClassesList": {
                JsonArray a2 = new JsonArray();
                for (JsonObject c : s.classes) a2.add(Rows.clazz(s, c, null, true));
                return Reply.json(a2);
            }
            case "getSingleClass": {
                JsonObject c = s.clazz(r.any("classId", "classid"));
                return c == null ? code("0", "error", "not_found") : Reply.json(Rows.clazz(s, c, null, true));
            }
            case "addClassDate": return addClassDate(s, r);
            case "deleteClass": return remove(s, s.classes, "recordID", r.get("classid"));
            case "hideClass": return setField(s, s.clazz(r.get("classid")), "class_visible", r.get("tostate"));
            case "deleteDate": {
                JsonObject c = s.classOfDate(r.get("dateid"));
                if (c == null) return code("0", "error", "not_found");
                remove(c.getAsJsonArray("dates"), "ccd_id", r.get("dateid"));
                s.bump();
                return ok();
            }
            case "toggleDateVisible": return setField(s, s.classDate(r.get("id")), "visible", r.get("visible"));
            default: return Reply.notFound("app_admin action " + a);
        }
    }

    // ---------------------------------------------------------------- screen elements

    private static Reply bizLevels(Store s, Req r) {
        String mod = r.get("modId"), parent = r.get("parentId").isEmpty() ? "0" : r.get("parentId");
        JsonArray data = new JsonArray();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject it : s.items) {
            if (str(it, "md_mod_id", "").equals(mod) && str(it, "md_parent", "0").equals(parent)) found.add(it);
        }
        found.sort((x, y) -> Integer.compare(num(x, "md_index", 0), num(y, "md_index", 0)));
        for (JsonObject it : found) data.add(Rows.md(s, it, null));
        JsonObject o = kv("code", "1", "data", data);
        return Reply.json(o);
    }

    /** Replaces the elements of one screen (mod_id, level, parent) with the posted list. */
    private static Reply saveLevels(Store s, Req r) {
        String mod = r.any("mod_id", "modId"), level = r.any("level").isEmpty() ? "1" : r.get("level");
        String parent = r.get("parent").isEmpty() ? "0" : r.get("parent");
        JsonElement els = Req.parseJson(r.get("elements"));
        if (mod.isEmpty() || els == null || !els.isJsonArray()) return code("0", "error", "no_elements");
        s.items.removeIf(it -> str(it, "md_mod_id", "").equals(mod) && str(it, "md_level_no", "1").equals(level)
                && str(it, "md_parent", "0").equals(parent));
        JsonArray saved = new JsonArray();
        int index = 0;
        for (JsonObject e : UserApi.asList(els.getAsJsonArray())) {
            JsonObject it = element(s, e);
            put(it, "md_mod_id", mod, "md_level_no", level, "md_parent", parent,
                    "md_index", String.valueOf(++index));
            s.items.add(it);
            saved.add(Rows.md(s, it, null));
        }
        JsonObject save = kv("seq", s.seq(), "action", "saveBizLevels", "mod_id", mod, "level", level,
                "parent", parent, "elements", saved, "time", Store.now());
        s.levelSaves.add(save);
        s.bump();
        JsonObject o = kv("code", "1", "data", saved);
        return Reply.json(o);
    }

    private static Reply editElement(Store s, Req r) {
        JsonObject posted = new JsonObject();
        for (java.util.Map.Entry<String, String> e : r.params.entrySet()) {
            if (e.getKey().startsWith("md_") || e.getKey().equals("biz_level_img")) posted.addProperty(e.getKey(), e.getValue());
        }
        if (posted.has("biz_level_img")) {
            JsonElement img = Req.parseJson(str(posted, "biz_level_img", ""));
            if (img != null) posted.add("biz_level_img", img);
        }
        JsonObject el = element(s, posted);
        JsonObject old = s.item(str(el, "md_row_id", ""));
        if (old == null) s.items.add(el);
        else for (java.util.Map.Entry<String, JsonElement> e : el.entrySet()) old.add(e.getKey(), e.getValue());
        JsonObject save = kv("seq", s.seq(), "action", "editElement", "element", el.deepCopy(),
                "time", Store.now());
        s.levelSaves.add(save);
        s.bump();
        JsonObject o = kv("code", "1", "data", Rows.md(s, old == null ? el : old, null));
        return Reply.json(o);
    }

    /** An element as the editor posts it: texts URL-encoded with \" for quotes; new ones have id 0. */
    private static JsonObject element(Store s, JsonObject e) {
        JsonObject it = new JsonObject();
        for (java.util.Map.Entry<String, JsonElement> f : e.entrySet()) {
            JsonElement v = f.getValue();
            if (v.isJsonPrimitive()) {
                String t = v.getAsString();
                if (f.getKey().matches("md_(head|desc|info\\d?)")) t = Req.decode(t).replace("\\\"", "\"");
                it.addProperty(f.getKey(), t);
            } else {
                it.add(f.getKey(), v.deepCopy());
            }
        }
        String id = str(it, "md_row_id", "0");
        if (id.isEmpty() || id.equals("0") || id.equals("-1")) it.addProperty("md_row_id", String.valueOf(s.newId()));
        it.remove("md_biz_id");
        // the map element (30) sends its address line as md_info; the app reads it back from md_loc
        if (str(it, "md_element", "0").equals("30")) it.addProperty("md_loc", str(it, "md_info", ""));
        return it;
    }

    // ---------------------------------------------------------------- products

    private static JsonObject product(Store s, Req r) {
        return s.item(r.get("productid"));
    }

    private static List<JsonObject> allProducts(Store s) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject it : s.items) if ("9".equals(str(it, "md_mod_id", "")) && "product".equals(str(it, "md_type", "product"))) out.add(it);
        return out;
    }

    /** categoryid: all products marked by connection; else a page (existingItems) with a text filter. */
    private static Reply products(Store s, Req r) {
        String catId = r.get("categoryid");
        String filter = Req.soft(r.get("filter")).toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : allProducts(s)) {
            if (!filter.isEmpty() && !str(p, "md_head", "").toLowerCase(Locale.ROOT).contains(filter)) continue;
            list.add(p);
        }
        if (catId.isEmpty()) {
            int from = Math.min(list.size(), Math.max(0, r.intParam("existingItems", 0)));
            list = list.subList(from, Math.min(list.size(), from + PAGE));
        }
        JsonArray a = new JsonArray();
        for (JsonObject p : list) {
            JsonObject o = new JsonObject();
            double price = Store.money(str(p, "md_price", "0")), orig = Store.money(str(p, "md_original_price", "0"));
            put(o, "id", str(p, "md_row_id", ""), "name", str(p, "md_head", ""),
                    "price", str(p, "md_price", "0"), "original_price", str(p, "md_original_price", "0"),
                    "description", str(p, "md_desc", ""), "pic", str(p, "md_icon", ""),
                    "is_featured", str(p, "md_bool1", "0"), "is_visible", str(p, "md_visible_element", "1"),
                    "has_discount", orig > price ? "1" : "0", "discount_type", "amount",
                    "discount_amount", Store.money(Math.max(0, orig - price)), "sku", str(p, "item_sku", ""),
                    "weight", str(p, "weight", "0"), "weight_units", "kg", "currency", s.currency(),
                    "currency_symbol", str(s.biz, "currency_symbol", ""),
                    "tax_rate", str(s.biz, "tax_rate", "0"));
            int variants = 0;
            for (JsonObject v : s.variants) if (str(v, "product_id", "").equals(str(p, "md_row_id", ""))) variants++;
            o.addProperty("variants", String.valueOf(variants));
            JsonArray cats = p.has("category_ids") ? p.getAsJsonArray("category_ids").deepCopy() : new JsonArray();
            put(o, "categories", cats, "categories_count", String.valueOf(cats.size()),
                    "connected_to_cat", !catId.isEmpty() && UserApi.inCategory(p, catId) ? "1" : "0",
                    "attributes", UserApi.toArray(s.attributes));
            a.add(o);
        }
        return Reply.json(a);
    }

    private static Reply productCategories(Store s, Req r) {
        JsonObject p = product(s, r);
        if (p == null) return code("0", "error", "not_found");
        if (!p.has("category_ids")) p.add("category_ids", new JsonArray());
        for (JsonObject c : checks(r)) mark(p.getAsJsonArray("category_ids"), str(c, "category_id", ""), checked(c));
        s.bump();
        return ok();
    }

    private static Reply categoryProducts(Store s, Req r) {
        String cat = r.get("categoryid");
        for (JsonObject c : checks(r)) {
            JsonObject p = s.item(str(c, "id", ""));
            if (p == null) continue;
            if (!p.has("category_ids")) p.add("category_ids", new JsonArray());
            mark(p.getAsJsonArray("category_ids"), cat, checked(c));
        }
        s.bump();
        return ok();
    }

    private static Reply categories(Store s) {
        JsonArray a = new JsonArray();
        for (JsonObject c : s.categories) {
            JsonObject o = c.deepCopy();
            int n = 0;
            for (JsonObject p : allProducts(s)) if (UserApi.inCategory(p, str(c, "id", ""))) n++;
            o.addProperty("connected_products", n);
            a.add(o);
        }
        return Reply.json(a);
    }

    /** data is a list of attributes {id?, name, values}; one without an id is added. */
    private static Reply saveAttributes(Store s, Req r) {
        JsonElement d = r.dataJson();
        if (d == null) return code("0", "error", "no_data");
        for (JsonObject at : d.isJsonArray() ? UserApi.asList(d.getAsJsonArray()) : Arrays.asList(d.getAsJsonObject())) {
            JsonObject old = s.byField(s.attributes, "id", str(at, "id", "-"));
            if (old != null) s.attributes.remove(old);
            JsonObject copy = at.deepCopy();
            if (!copy.has("id") || str(copy, "id", "0").equals("0")) copy.addProperty("id", String.valueOf(s.newId()));
            s.attributes.add(copy);
        }
        s.bump();
        return ok();
    }

    // ---------------------------------------------------------------- orders

    private static Reply ordersList(Store s, Req r) {
        List<JsonObject> all = new ArrayList<>(s.orders);
        all.sort((x, y) -> Integer.compare(num(y, "recordID", 0), num(x, "recordID", 0)));
        int from = Math.min(all.size(), Math.max(0, r.intParam("existingItems", 0)));
        JsonArray a = new JsonArray();
        for (JsonObject o : all.subList(from, Math.min(all.size(), from + PAGE))) a.add(Rows.order(o));
        return Reply.json(a.size() == 0 ? Rows.none() : a);
    }

    private static Reply orderStatus(Store s, Req r, boolean status) {
        JsonObject o = s.byField(s.orders, "recordID", r.get("orderId"));
        if (o == null) return code("0", "error", "not_found");
        if (status) {
            put(o, "status_id", r.get("status"), "status_name", statusName(r.get("status")),
                    "status_date", Store.now());
        } else {
            o.addProperty("tr_paymentMethodStatus", r.get("status").equals("1") ? "1" : "0");
        }
        JsonObject cust = s.findCustomer(str(o, "cust_id", ""));
        if (cust != null) s.badge(cust, "orders", 1);
        return ok();
    }

    // ---------------------------------------------------------------- customers

    private static Reply customer(Store s, Req r) {
        JsonObject c = s.findCustomer(r.get("customer_id_for_admin"));
        if (c == null) return Reply.text("");
        String id = str(c, "cust_id", "");
        JsonObject o = kv("code", "1", "details", Rows.customer(c));
        JsonArray history = new JsonArray();
        for (JsonObject e : s.events) {
            if (!str(e, "cust_id", "").equals(id)) continue;
            JsonObject h = kv("ch_created", str(e, "time", ""), "ch_status", str(e, "kind", ""),
                    "ch_short_mess", str(e, "status", str(e, "kind", "")));
            history.add(h);
        }
        o.add("history", history);
        JsonArray groups = new JsonArray();
        for (JsonObject g : s.groups) {
            JsonObject go = g.deepCopy();
            go.addProperty("checked", has(c.getAsJsonArray("groups"), str(g, "group_id", "")) ? "1" : "0");
            // The admin's group list (RewardParser): name, description and the customers' numbers.
            JsonArray members = new JsonArray();
            for (JsonObject m : s.customers) if (has(m.getAsJsonArray("groups"), str(g, "group_id", ""))) members.add(str(m, "cust_number", ""));
            put(go, "group_name", str(g, "name", ""), "group_description", str(g, "description", ""), "customers", members);
            groups.add(go);
        }
        put(o, "groups", groups, "rewards", SiteApi.benefits(s, c));
        JsonArray coupons = new JsonArray();
        for (JsonObject cl : s.claims) {
            if (!str(cl, "cust_id", "").equals(id)) continue;
            JsonObject cp = s.byField(s.coupons, "recordID", str(cl, "coupon_id", ""));
            if (cp == null) continue;
            JsonObject data = Rows.coupon(s, cp, c);
            put(data, "redeemed", str(cl, "redeemed", "0"), "redeem_date", str(cl, "redeem_date", ""));
            JsonObject w = kv("data", data.toString());
            coupons.add(w);
        }
        put(o, "coupons", coupons, "meetings", SiteApi.meetingsOf(s, id));
        JsonArray orders = new JsonArray();
        for (JsonObject ord : s.orders) if (str(ord, "cust_id", "").equals(id)) orders.add(Rows.order(ord));
        o.add("orders", orders);
        JsonArray loyalty = new JsonArray();
        for (JsonObject l : s.loyalty) loyalty.add(SiteApi.card(s, l, c));
        o.add("loyalty", loyalty);
        return Reply.json(o);
    }

    private static Reply groupCustomers(Store s, Req r) {
        String g = r.get("groupid");
        JsonArray a = new JsonArray();
        for (JsonObject c : s.customers) {
            JsonObject row = Rows.customer(c);
            row.addProperty("connected_to_group", has(c.getAsJsonArray("groups"), g) ? "1" : "0");
            a.add(row);
        }
        return Reply.json(a);
    }

    private static Reply saveGroupCustomers(Store s, Req r) {
        for (JsonObject ch : checks(r)) {
            JsonObject c = s.findCustomer(str(ch, "cust_number", ""));
            if (c != null) mark(c.getAsJsonArray("groups"), r.get("groupid"), checked(ch));
        }
        return ok();
    }

    private static Reply customerGroups(Store s, Req r) {
        JsonObject c = s.findCustomer(r.get("custid"));
        if (c == null) return code("0", "error", "not_found");
        for (JsonObject ch : checks(r)) mark(c.getAsJsonArray("groups"), str(ch, "group_id", ""), checked(ch));
        return ok();
    }

    private static Reply dateCustomers(Store s, Req r) {
        String date = r.get("dateid");
        JsonArray a = new JsonArray();
        for (JsonObject c : s.customers) {
            boolean booked = false;
            for (JsonObject b : s.classBookings) booked |= str(b, "date_id", "").equals(date) && str(b, "cust_id", "").equals(str(c, "cust_id", ""));
            JsonObject row = Rows.customer(c);
            row.addProperty("connected_to_group", booked ? "1" : "0");
            a.add(row);
        }
        return Reply.json(a);
    }

    /** The admin books customers into a class date (checked) or frees their place. */
    private static Reply saveDateCustomers(Store s, Req r) {
        String date = r.get("dateid");
        if (s.classDate(date) == null) return code("0", "error", "not_found");
        for (JsonObject ch : checks(r)) {
            JsonObject c = s.findCustomer(str(ch, "cust_number", ""));
            if (c == null) continue;
            String id = str(c, "cust_id", "");
            boolean booked = false;
            for (JsonObject b : s.classBookings) booked |= str(b, "date_id", "").equals(date) && str(b, "cust_id", "").equals(id);
            if (checked(ch) && !booked) UserApi.classBooking(s, c, r.get("classid"), date).addProperty("by", "admin");
            if (!checked(ch)) s.classBookings.removeIf(b -> str(b, "date_id", "").equals(date) && str(b, "cust_id", "").equals(id));
        }
        return ok();
    }

    /** At the counter: the customer (code = customer id or device id) shows a claimed coupon. */
    private static Reply redeemCoupon(Store s, Req r) {
        JsonObject c = s.findCustomer(r.get("code"));
        if (c == null) c = s.findCustomer(r.get("custDeviceId"));
        for (JsonObject cl : s.claims) {
            boolean mine = c != null && str(cl, "cust_id", "").equals(str(c, "cust_id", ""));
            if (str(cl, "coupon_id", "").equals(r.get("couponId")) && (mine || str(cl, "redeem_code", "").equals(r.get("code")))) {
                if ("1".equals(str(cl, "redeemed", "0"))) return code("0", "error", "already_redeemed");
                SiteApi.redeemCode(s, str(cl, "redeem_code", ""));
                return code("1", "redeem_date", str(cl, "redeem_date", ""));
            }
        }
        return code("0", "error", "not_claimed");
    }

    /** One stamp on the customer's card; a full card becomes a reward with its own code. */
    private static Reply punch(Store s, Req r) {
        JsonObject c = s.findCustomer(r.get("custid"));
        String prog = r.any("programId", "cardId");
        JsonObject l = s.byField(s.loyalty, "card_id", prog);
        if (l == null) l = s.byField(s.loyalty, "card_id", r.get("cardId"));
        if (c == null || l == null) return code("0", "error", "not_found");
        String cardId = str(l, "card_id", "");
        JsonObject stamps = c.getAsJsonObject("stamps");
        int n = num(stamps, cardId, 0) + 1;
        JsonObject p = kv("seq", s.seq(), "card_id", cardId, "cust_id", str(c, "cust_id", ""), "stamp", n,
                "time", Store.now());
        s.punches.add(p);
        String reward = "";
        if (n >= num(l, "stamp_number", 10)) {
            n = 0;
            JsonObject rw = kv("reward_id", String.valueOf(s.newId()), "card_id", cardId,
                    "cust_id", str(c, "cust_id", ""),
                    "redeem_code", String.format("%08d", s.newId() * 104729L % 100_000_000), "redeemed", "0",
                    "time", Store.now());
            s.rewards.add(rw);
            s.badge(c, "benefits", 1);
            reward = str(rw, "reward_id", "");
        }
        stamps.addProperty(cardId, n);
        JsonObject o = kv("code", "1", "stamps", String.valueOf(n), "reward_id", reward);
        return Reply.json(o);
    }

    // ---------------------------------------------------------------- staff and services

    private static Reply employees(Store s) {
        JsonArray a = new JsonArray();
        for (JsonObject e : s.employees) {
            JsonObject o = e.deepCopy();
            JsonArray svcs = new JsonArray();
            for (JsonObject sv : s.services) {
                JsonObject so = sv.deepCopy();
                so.addProperty("active", has(e.getAsJsonArray("services"), str(sv, "bmt_id", "")) ? "1" : "0");
                svcs.add(so);
            }
            o.add("services", svcs);
            a.add(o);
        }
        return Reply.json(a);
    }

    private static Reply services(Store s) {
        JsonArray a = new JsonArray();
        for (JsonObject sv : s.services) {
            JsonObject o = sv.deepCopy();
            JsonArray emps = new JsonArray();
            for (JsonObject e : s.employees) {
                if (!has(e.getAsJsonArray("services"), str(sv, "bmt_id", ""))) continue;
                JsonObject eo = kv("be_id", str(e, "be_id", ""), "be_name", str(e, "be_name", ""));
                emps.add(eo);
            }
            o.add("employee", emps);
            a.add(o);
        }
        return Reply.json(a);
    }

    /** saveEmployeeService: data [{bmt_id, checked}] for employeeid; saveServiceEmployee: [{bm_id, checked}]. */
    private static Reply linkStaff(Store s, Req r, boolean forEmployee) {
        for (JsonObject ch : checks(r)) {
            JsonObject e = s.employee(forEmployee ? r.get("employeeid") : str(ch, "bm_id", ""));
            String svc = forEmployee ? str(ch, "bmt_id", "") : r.get("serviceid");
            if (e == null) continue;
            if (!e.has("services")) e.add("services", new JsonArray());
            mark(e.getAsJsonArray("services"), svc, checked(ch));
        }
        s.bump();
        return ok();
    }

    // ---------------------------------------------------------------- classes

    /** {date, time, class_id, durtion (sic), id, visible}; id 0 adds a date. */
    private static Reply addClassDate(Store s, Req r) {
        JsonObject c = s.clazz(r.get("class_id"));
        if (c == null) return code("0", "error", "not_found");
        if (!c.has("dates")) c.add("dates", new JsonArray());
        JsonObject d = s.classDate(r.get("id"));
        if (d == null || r.get("id").equals("0")) {
            d = new JsonObject();
            d.addProperty("ccd_id", String.valueOf(s.newId()));
            c.getAsJsonArray("dates").add(d);
        }
        long start;
        String date = r.get("date"), time = r.get("time").isEmpty() ? "09:00" : r.get("time");
        try {
            java.time.LocalDate day = date.contains("/")
                    ? java.time.LocalDate.parse(date, java.time.format.DateTimeFormatter.ofPattern("d/M/yyyy"))
                    : java.time.LocalDate.parse(date);
            start = day.atTime(java.time.LocalTime.parse(time.length() == 4 ? "0" + time : time))
                    .atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
        } catch (RuntimeException e) {
            start = (long) Store.money(date);
            if (start <= 0) return code("0", "error", "bad_date");
        }
        int minutes = r.intParam("durtion", r.intParam("duration", num(c, "class_duration", 60)));
        Store.setDateTimes(d, start, start + minutes * 60L);
        d.addProperty("visible", r.get("visible").equals("0") ? "0" : "1");
        s.bump();
        return code("1", "id", str(d, "ccd_id", ""));
    }

    // ---------------------------------------------------------------- helpers

    private static Reply setField(Store s, JsonObject o, String field, String value) {
        if (o == null) return code("0", "error", "not_found");
        o.addProperty(field, value);
        s.bump();
        return ok();
    }

    private static Reply remove(Store s, List<JsonObject> list, String field, String id) {
        boolean gone = list.removeIf(o -> str(o, field, "").equals(id));
        if (gone) s.bump();
        return gone ? ok() : code("0", "error", "not_found");
    }

    private static void remove(JsonArray a, String field, String id) {
        for (Iterator<JsonElement> i = a.iterator(); i.hasNext(); ) {
            JsonElement e = i.next();
            if (e.isJsonObject() && str(e.getAsJsonObject(), field, "").equals(id)) i.remove();
        }
    }

    private static void remove(JsonArray a, String value) {
        for (Iterator<JsonElement> i = a.iterator(); i.hasNext(); ) if (i.next().getAsString().equals(value)) i.remove();
    }

    private static boolean has(JsonArray a, String value) {
        if (a == null) return false;
        for (JsonElement e : a) if (e.getAsString().equals(value)) return true;
        return false;
    }

    /** Adds or removes a value in a list of ids. */
    private static void mark(JsonArray a, String value, boolean on) {
        if (value.isEmpty()) return;
        if (on && !has(a, value)) a.add(value);
        if (!on) remove(a, value);
    }

    /** The posted "data" list of {..., checked}. */
    private static List<JsonObject> checks(Req r) {
        JsonElement d = r.dataJson();
        return d != null && d.isJsonArray() ? UserApi.asList(d.getAsJsonArray()) : new ArrayList<>();
    }

    private static boolean checked(JsonObject o) {
        String v = str(o, "checked", "false");
        return v.equals("true") || v.equals("1");
    }
}
