package com.meldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import com.admin.elements.CartOrderApi;
import com.biz.dataManagement.TreeNode;
import com.lormeDex.MyApp;
import com.paptap.pt429723.R;
import devTools.AppUtils;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.AppRun;
import testsupport.Backend;

/**
 * An admin screen's list of managed items: the shop categories the backend stand-in sends
 * (CartOrderApi.loadCategories), each with its switch.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedItemAdapterTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void categoriesAreListedAndASwitchTurnsItsItemOff() throws Exception {
        AppRun.start();
        // The admin session's colour, which the selected switches take.
        AppUtils.setSetting("appManagerColor", "#1565C0");
        MyApp admin = Robolectric.buildActivity(MyApp.class).setup().get();
        Object[] reply = new Object[1];
        new CartOrderApi(admin, (code, result) -> reply[0] = result).loadCategories();
        Backend.waitFor(() -> reply[0] != null);
        ArrayList<TreeNode> items = CartOrderApi.parseCategories(new JSONArray(reply[0].toString()));
        RecyclerView list = new RecyclerView(admin);
        list.setLayoutManager(new LinearLayoutManager(admin));
        ManagedItemAdapter adapter = new ManagedItemAdapter(admin, items, R.layout.admin_managed_item, item -> { }, item -> { });
        list.setAdapter(adapter);
        admin.setContentView(list);
        AppRun.settle();
        List<String> texts = new ArrayList<>();
        AppRun.texts(list, texts);
        assertEquals("[Drinks, Food, Gear]", texts.toString());

        // The switches start as the server's "active" flags; a tap turns one off, and that is
        // what saving the product's categories sends.
        assertTrue(((SwitchCompat) list.getChildAt(1).findViewById(R.id.isActive)).isChecked());
        list.getChildAt(1).findViewById(R.id.isActive).performClick();
        assertFalse(items.get(1).isChecked());
        adapter.notifyDataSetChanged();
        AppRun.settle();
        assertFalse(((SwitchCompat) list.getChildAt(1).findViewById(R.id.isActive)).isChecked());
        assertTrue(((SwitchCompat) list.getChildAt(0).findViewById(R.id.isActive)).isChecked());
    }
}
