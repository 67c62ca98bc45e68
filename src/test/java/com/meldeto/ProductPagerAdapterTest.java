package com.meldeto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaltaTix.BizBaseActivity;
import com.paptap.pt429723.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/**
 * The validity and usage rules of the Layout120 cards: a count of units (singular for exactly 1),
 * unlimited, or from a date; usage as times a period.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductPagerAdapterTest {

    /**
     * Backend parses stubs/backend/business.json, passes it to the seed function, and starts the
     * server on the changed copy.
     */
    @Rule
    public Backend backend = new Backend(ProductPagerAdapterTest::homeSellsPassesOfEachValidity);

    /** The home screen sells four versions of the 10-class pass, one for each rule. */
    static void homeSellsPassesOfEachValidity(JsonObject seed) {
        JsonObject pass = null;
        JsonArray items = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            // If no item has md_row_id "401", pass stays null and deepCopy below throws.
            if (item.get("md_row_id").getAsString().equals("401")) pass = item;
            // Drops every existing home item (md_mod_id "0"), so only the four copies are sold at
            // home.
            if (!item.get("md_mod_id").getAsString().equals("0")) items.add(item);
        }
        // Each row's seven columns go, in order, into the extra_data fields set below.
        String[][] rules = {
                // validity, number, unit, start, usage type, usage count, usage unit
                {"limited", "1", "month", "null", "limited", "2", "day"},
                {"limited", "3", "week", "null", "limited", "4", "week"},
                {"unlimited", "0", "month", "null", "unlimited", "0", "all"},
                {"dates", "0", "month", "1893499200", "limited", "1", "hour"}};
        for (int i = 0; i < rules.length; i++) {
            // deepCopy keeps the copies' extra_data objects apart; otherwise every copy would show
            // the last rule.
            JsonObject home = pass.deepCopy();
            home.addProperty("md_mod_id", "0");
            home.addProperty("md_index", String.valueOf(i + 1));
            JsonObject extra = home.getAsJsonObject("extra_data");
            extra.addProperty("usage_period", rules[i][0]);
            extra.addProperty("usage_period_number", rules[i][1]);
            extra.addProperty("usage_period_unit", rules[i][2]);
            // Rows without a start date carry the text "null", not a JSON null.
            extra.addProperty("usage_period_start", rules[i][3]);
            extra.addProperty("usage_rule_type", rules[i][4]);
            extra.addProperty("usage_rule_capacity", rules[i][5]);
            extra.addProperty("usage_rule_period_unit", rules[i][6]);
            items.add(home);
        }
        seed.add("items", items);
    }

    @Test
    public void cardsShowValidityAndUsageByTheirRules() {
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, "Ruth Cohen", "5550142");
        // Discards the activity that sign-up started; the checks read the home activity itself.
        shadowOf(home).getNextStartedActivity();
        Bundle module = new Bundle();
        module.putString("biz_id", "429723");
        module.putString("biz_num_mod", "0");
        module.putString("modID", "14");
        module.putString("biz_mod_mod_name", "Join");
        module.putString("ms_level_no", "1");
        module.putString("md_parent", "0");
        module.putString("ms_view_type", "Layout120");
        module.putString("fromMenu", "1");
        ((BizBaseActivity) home).openScreen(module);
        AppRun.settle();
        ViewPager pager = home.findViewById(R.id.pager);

        // Number 1 gives the singular unit: "1 month".
        assertCard(pager, 0, "Valid", "1 month", "2 times a day");
        // Number 3 gives the plural unit: "3 weeks".
        assertCard(pager, 1, "Valid", "3 weeks", "4 times a week");
        assertCard(pager, 2, "Valid", "Unlimited time", "Unlimited");
        // For the dates rule, the label becomes "Valid from" and the start timestamp is shown as a
        // date. The usage count is not made singular: "1 times".
        assertCard(pager, 3, "Valid from", "01/01/2030", "1 times a hour");
    }

    private static void assertCard(ViewPager pager, int position, String validLabel, String valid, String usage) {
        pager.setCurrentItem(position);
        AppRun.settle();
        // Relies on the adapter tagging each page view with its Integer position.
        View card = pager.findViewWithTag(position);
        assertEquals(validLabel, ((TextView) card.findViewById(R.id.validLabel)).getText().toString());
        assertEquals(valid, ((TextView) card.findViewById(R.id.validValue)).getText().toString());
        assertEquals(usage, ((TextView) card.findViewById(R.id.usageValue)).getText().toString());
    }
}
