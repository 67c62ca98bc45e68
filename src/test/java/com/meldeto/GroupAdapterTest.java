package com.meldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import com.admin.elements.CustomerManager;
import com.biz.dataManagement.CustomerList;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.SyncPayload;
import com.lormeDex.MyApp;
import com.paptap.pt429723.R;
import devTools.AppUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import testsupport.AppRun;
import testsupport.Backend;

/**
 * An admin screen's list of customer groups, as the backend stand-in sends them with a customer
 * (CustomerManager.fetchCustomer), and the menu of a group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAdapterTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Filled only by the GroupAdapter callback in showGroups as "status position". JUnit makes a
     * new test instance for each test, so the list starts empty every time.
     */
    private final List<String> actions = new ArrayList<>();

    @Test
    public void groupsAreListedAndOneWithCustomersIsDeletedAfterAWarning() {
        RecyclerView list = showGroups();
        // Each row shows two visible texts, so these four strings are two groups.
        assertEquals("[Morning regulars, Come before 9, Cafe friends, Order at the cafe]", texts(list).toString());

        ListView menu = openMenu(list, 0);
        // Clicks the third entry of the full three-entry menu, which the next steps expect to open
        // the delete confirmation.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, menu.getAdapter().getItemId(2));
        AppRun.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        MyApp admin = (MyApp) list.getContext();
        // The message is two strings joined by a blank line. The second part is expected because
        // this group is one of the seeded customer's groups.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(admin.getString(R.string.confirm_delete_group)
                + "\n\n" + admin.getString(R.string.contains_customers)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        assertEquals("[Cafe friends, Order at the cafe]", texts(list).toString());
        // The callback fired exactly once, with position -1 rather than the deleted row's index.
        assertEquals("[Morning regulars -1]", actions.toString());
        // The server also dropped the group: one group remains, and the customer's groups array is
        // now empty.
        assertEquals(1, backend.server.store().groups().size());
        assertEquals("2", backend.server.store().groups().get(0).get("group_id").getAsString());
        assertEquals(0, backend.server.store().customers().get(0).getAsJsonArray("groups").size());
    }

    @Test
    public void aPlanWithoutUsersHasNoConnectCustomersInTheGroupMenu() {
        RecyclerView list = showGroups();
        assertEquals(3, openMenu(list, 1).getAdapter().getCount());

        // With "users" restricted, reopening row 1 builds its menu again, and the
        // connect-customers entry is gone.
        AppUtils.setSetting("restrictedFeatures", "chat,users");
        ListView menu = openMenu(list, 1);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) items.add(menu.getAdapter().getItem(i).toString());
        assertEquals("[Edit group, Delete group]", items.toString());
        assertFalse(items.contains(list.getContext().getString(R.string.connect_customers)));
    }

    /** Starts the app, fetches the seeded customer's groups and lists them in an admin screen. */
    private RecyclerView showGroups() {
        AppRun.start();
        MyApp admin = Robolectric.buildActivity(MyApp.class).setup().get();
        // A one-element array lets the callback lambda store the result.
        Object[] reply = new Object[1];
        String customer = backend.server.store().customers().get(0).get("cust_id").getAsString();
        new CustomerManager((code, result) -> reply[0] = result)
                .fetchCustomer(DataManager.SessionHolder.session.getBizId(), customer);
        // Runs the main looper until the callback fires; Backend.waitFor fails after 10 seconds.
        Backend.waitFor(() -> reply[0] != null);
        ArrayList<CustomerList> groups = ((SyncPayload) reply[0]).getRewards();
        RecyclerView list = new RecyclerView(admin);
        list.setLayoutManager(new LinearLayoutManager(admin));
        list.setAdapter(new GroupAdapter(admin, groups, R.layout.admin_group_item,
                (group, position) -> actions.add(group.getStatus() + " " + position)));
        admin.setContentView(list);
        // Lets the layout pass and queued work run, so that getChildAt returns bound rows.
        AppRun.settle();
        return list;
    }

    /** Taps the row's options icon; the menu that opens. */
    private static ListView openMenu(RecyclerView list, int row) {
        // getChildAt counts only laid-out children, so row must be a visible row.
        list.getChildAt(row).findViewById(R.id.textViewOptions).performClick();
        AppRun.settle();
        // Reads the application's most recent popup window, which is the one this click opened.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static List<String> texts(android.view.View view) {
        List<String> out = new ArrayList<>();
        AppRun.texts(view, out);
        return out;
    }
}
