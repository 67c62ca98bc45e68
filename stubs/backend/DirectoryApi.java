// Stand-in for the app's backend, used by the tests and the start command: the directory calls
// (categories, business lists, search, businesses near the customer, app packs), answered from
// the one business of the store.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

import static backend.Store.arr;
import static backend.Store.kv;
import static backend.Store.money;
import static backend.Store.str;

final class DirectoryApi {
    private DirectoryApi() {}

    /** Answers /api/<name>.php, or null when the name is not a directory call. "0" is "none". */
    static Reply handle(Store s, Req r, String name) {
        JsonObject b = s.biz;
        switch (name) {
            case "get_category":
                return rows(kv("cat_id", str(b, "cat_id", ""), "cat_name", str(b, "cat_name", ""), "biz_count", "1",
                        "cat_icon", "", "cat_background", "", "cat_stamp", ""));
            case "get_sub_category":
                return !r.get("category").equals(str(b, "cat_id", "")) ? Reply.text("0")
                        : rows(kv("sub_cat_id", str(b, "sub_cat_id", ""), "sub_cat_name", str(b, "sub_cat_name", ""),
                        "biz_count", "1", "sub_cat_icon", "", "sub_cat_background", "", "sub_cat_stamp", ""));
            case "get_biz_list":
                return r.get("subcategory").equals(str(b, "sub_cat_id", "")) ? rows(biz(s)) : Reply.text("0");
            case "search": {
                String q = Req.soft(r.get("search")).toLowerCase(Locale.ROOT).trim();
                String text = (str(b, "biz_short_name", "") + " " + str(b, "description", "")).toLowerCase(Locale.ROOT);
                return !q.isEmpty() && text.contains(q) ? rows(biz(s)) : Reply.text("0");
            }
            case "get_near_me": return nearMe(s, r);
            case "get_pack":
            case "get_pack_apps": {
                JsonObject pack = s.byField(s.packs, "pack_id", r.get("packid"));
                if (pack == null) return Reply.text("0");
                if (name.equals("get_pack")) {
                    JsonObject p = pack.deepCopy();
                    p.remove("apps");
                    return rows(p);
                }
                return pack.has("apps") && pack.get("apps").toString().contains("\"" + s.bizId + "\"") ? rows(biz(s)) : Reply.text("0");
            }
            default: return null;
        }
    }

    /** The business within distance (km, or miles with unit "mi") of where the customer last was. */
    private static Reply nearMe(Store s, Req r) {
        JsonObject cust = s.caller(r);
        JsonObject at = null;
        for (JsonObject e : s.events) {
            if ("setCustLocation".equals(str(e, "kind", "")) && str(e, "cust_id", "").equals(str(cust, "cust_id", ""))) at = e;
        }
        String cat = r.get("category");
        if (at == null || (!cat.isEmpty() && !cat.equals("0") && !cat.equals(str(s.biz, "cat_id", "")))) return Reply.text("0");
        double km = distanceKm(money(str(at, "latiCust", "0")), money(str(at, "longtCust", "0")),
                money(str(s.biz, "lati", "0")), money(str(s.biz, "long", "0")));
        double max = money(r.get("distance")) * (r.get("unit").startsWith("mi") ? 1.609 : 1);
        if (km > max) return Reply.text("0");
        JsonObject row = biz(s);
        row.remove("biz_mod_mod_name");
        Store.put(row, "cat_id", str(s.biz, "cat_id", ""), "biz_address", str(s.biz, "biz_address", ""));
        JsonArray a = new JsonArray();
        a.add(row);
        return Reply.json(kv("near_app", a));
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** The business as the directory lists it (BIZ). */
    private static JsonObject biz(Store s) {
        JsonObject first = s.modules.isEmpty() ? new JsonObject() : s.modules.get(0);
        JsonObject o = kv("biz_id", s.bizId, "biz_first_id", str(first, "mod_id", "0"), "biz_mod_mod_name", str(first, "name", ""),
                "ms_view_type", str(first, "view_type", ""), "biz_num_mod", String.valueOf(s.modules.size()),
                "biz_modules", String.valueOf(s.modules.size()));
        for (String f : new String[]{"biz_short_name", "biz_icon", "cat_name", "email", "sms", "call", "lati", "long",
                "description", "rating", "biz_layout"}) o.addProperty(f, str(s.biz, f, ""));
        return o;
    }

    private static Reply rows(JsonObject row) {
        JsonArray a = new JsonArray();
        a.add(row);
        return Reply.json(kv("rows", a));
    }
}
