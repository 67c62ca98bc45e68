/*
 * Tests an unpaid order's receipt in My zone. openUnpaidOrder signs up, fills the session cart
 * straight from getLevel, checks out to create the order and opens it from the personal zone. Its
 * flag sets has_merchant before the app starts, and that setting decides what pay now does. With a
 * merchant, pay now starts the express checkout with the order. Without one, it starts no activity
 * and shows an alert.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.biz.dataManagement.OrderData;
import com.paptap.pt429723.R;
import devTools.PaptapApi;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import testsupport.AppRun;
import testsupport.Backend;

/** An order's receipt (Order_info) from the personal zone, and "pay now" while it is unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderDetailFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** Signs up, orders an oat latte to pay in cash at the counter, and opens the order in My zone. */
    private Activity openUnpaidOrder(boolean merchant) throws Exception {
        // Written before AppRun.start so the started app sees the setting.
        backend.server.store().setBusinessSetting("has_merchant", merchant ? "1" : "0");
        Activity home = AppRun.start();
        CouponFragmentTest.signUp(home, backend, "5550142");
        // Pops the intent the sign-up started, so the next getNextStartedActivity returns the
        // cart.
        shadowOf(home).getNextStartedActivity();
        // Adds every item named "Oat latte" that getLevel returns for these arguments to the
        // session cart; with no such item the cart stays empty.
        for (ModuleItem item : PaptapApi.getLevel(DataManager.SessionHolder.session.getBizId(), "9", "1", "0", false, home))
            if (item.getName().equals("Oat latte")) DataManager.SessionHolder.addToCart(item);
        // The cart button starts the cart activity, and AppRun.open runs that intent so its
        // checkout can be driven.
        home.findViewById(R.id.imgButtonChart).performClick();
        AppRun.settle();
        Activity cart = AppRun.open(shadowOf(home).getNextStartedActivity());
        cart.findViewById(R.id.checkoutBtn).performClick();
        AppRun.settle();
        ((EditText) cart.findViewById(R.id.emailEdit)).setText("ruth@example.com");
        ((CheckBox) cart.findViewById(R.id.termsCheckBox)).setChecked(true);
        // The purchase is submitted only after the e-mail and terms box are filled, and it creates
        // the order read back from My zone.
        cart.findViewById(R.id.btn_ok_buy).performClick();
        AppRun.settle();

        AppRun.tap(home.findViewById(R.id.menuLayout), "My zone");
        AppRun.tap(home.findViewById(R.id.personalZoneList), "Oat latte");
        return home;
    }

    @Test
    public void anUnpaidOrderShowsItsReceiptAndPayNowOpensTheExpressCheckout() throws Exception {
        Activity home = openUnpaidOrder(true);
        // The receipt shows the item and its price as a string with its currency.
        assertTrue(AppRun.shown(home).containsAll(List.of("Oat latte", "4.50 USD")));
        View payNow = home.findViewById(R.id.purchaseBtn);
        assertEquals(View.VISIBLE, payNow.getVisibility());

        payNow.performClick();
        Intent checkout = shadowOf(home).getNextStartedActivity();
        assertEquals(ActionPopUp.class.getName(), checkout.getComponent().getClassName());
        // The checkout must start in express mode, with the order passed as an OrderData extra
        // whose total is 4.50 for the one latte.
        assertEquals("1", checkout.getStringExtra("express"));
        assertEquals("4.50", ((OrderData) checkout.getSerializableExtra("orderData")).getTotalAmount());
    }

    @Test
    public void withoutAMerchantAccountPayNowOnlyExplains() throws Exception {
        Activity home = openUnpaidOrder(false);
        home.findViewById(R.id.purchaseBtn).performClick();
        // No activity starts; the latest alert dialog's title must equal the menu_label_330 string
        // resource.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.menu_label_330), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
