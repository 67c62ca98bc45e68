/*
 * Robolectric tests for the coupon screen of coupon 701 and for a coupon link naming parent 799.
 * Each test signs up with this file's own signUp, and openCoupon then reaches the coupon through
 * the Today's deal menu item. Claims, unclaims and a counter redeem are checked in the backend
 * store and on screen. The coupon screen is also opened directly with hand-built bundles: one
 * naming parent 799, which the backend is expected not to have, and one carrying a loyalty record.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import com.biz.dataManagement.PTLoyaltyObject;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.lamudi.phonefield.PhoneEditText;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import testsupport.AppRun;
import testsupport.Backend;

/** A coupon (Coupons_Info): claimed and given back on the server, and shown as redeemed once used. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CouponFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** Signs up on the start screen's sheet with the code the stand-in sent. */
    static void signUp(Activity home, Backend backend, String phone) {
        ((TextView) home.findViewById(R.id.fullName)).setText("Noa Bar");
        ((EditText) ((PhoneEditText) home.findViewById(R.id.phone_edit_text)).getChildAt(1)).setText(phone);
        ((CheckBox) home.findViewById(R.id.agreeCheckBox)).setChecked(true);
        // The first verify tap asks the backend for a code, so lastCode for the phone is read only
        // after that tap has settled. The second tap then submits the code.
        home.findViewById(R.id.verifyButton).performClick();
        AppRun.settle();
        ((EditText) home.findViewById(R.id.validationCode)).setText(backend.server.lastCode(phone));
        home.findViewById(R.id.verifyButton).performClick();
        AppRun.settle();
    }

    /** The coupon screen as the Today's deal button opens it (coupon 701). */
    private static void openCoupon(Activity home) {
        AppRun.tap(home.findViewById(R.id.menuLayout), "Today's deal");
        // Taps the button on the Today's deal screen that opens the coupon itself.
        home.findViewById(R.id.baseButtonInnerFill).performClick();
        AppRun.settle();
    }

    @Test
    public void claimingKeepsTheCouponOnTheServerAndUnclaimGivesItBack() {
        Activity home = AppRun.start();
        signUp(home, backend, "5550123");
        openCoupon(home);
        // contains compares whole strings, so "0  claimed" must match the screen text exactly, two
        // spaces included.
        assertTrue(AppRun.shown(home).containsAll(List.of("Two lattes for one", "0  claimed", "Buy one oat latte, get one free.")));

        // The floating button claims the coupon, after which the store must hold one claim, for
        // coupon 701.
        home.findViewById(R.id.floatingButtonIcon).performClick();
        AppRun.settle();
        List<JsonObject> claims = backend.server.store().claims();
        assertEquals(1, claims.size());
        assertEquals("701", claims.get(0).get("coupon_id").getAsString());

        // Reopening builds the screen again from the claimed state: the claim button is gone and
        // unclaim is shown.
        openCoupon(home);
        assertEquals(View.GONE, home.findViewById(R.id.floatingButton).getVisibility());
        View unclaim = home.findViewById(R.id.unclaimBtn);
        assertTrue(unclaim.isShown());

        unclaim.performClick();
        AppRun.settle();
        // Unclaiming must empty the store's claims, and the claim button shows again on the next
        // open.
        assertTrue(backend.server.store().claims().isEmpty());
        openCoupon(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.floatingButton).getVisibility());
    }

    @Test
    public void aCouponRedeemedAtTheCounterShowsWhenItWasRedeemed() throws Exception {
        Activity home = AppRun.start();
        signUp(home, backend, "5550123");
        openCoupon(home);
        home.findViewById(R.id.floatingButtonIcon).performClick();
        AppRun.settle();
        JsonObject claim = backend.server.store().claims().get(0);
        // Calls the admin redeemCoupon action as a counter would, with the redeem code that the
        // claim received. A single byte is read so the request completes.
        try (InputStream counter = new URL(backend.server.url() + "/api/app_admin.php?action=redeemCoupon&bizid=429723&couponId=701&code="
                + claim.get("redeem_code").getAsString()).openStream()) {
            counter.read();
        }

        openCoupon(home);
        // A redeemed coupon shows the menu_label_269 text and hides unclaim.
        assertTrue(AppRun.shown(home).contains(home.getString(R.string.menu_label_269)));
        assertEquals(View.GONE, home.findViewById(R.id.unclaimBtn).getVisibility());
    }

    /** A coupon link (as a points card opens one) to a coupon the server no longer has shows the error. */
    @Test
    public void aCouponLinkToACouponTheServerNoLongerHasShowsTheError() {
        Activity home = AppRun.start();
        signUp(home, backend, "5550123");
        Bundle link = new Bundle();
        // frompush 1 and md_parent 799 make this a link by parent id. The test expects the
        // comunication_error toast because the backend has no such coupon.
        link.putString("frompush", "1");
        link.putString("md_parent", "799");
        link.putString("ms_view_type", "Coupons_Info");
        link.putString("modID", "26");
        link.putString("biz_id", "429723");
        link.putString("biz_num_mod", "0");
        ((BizBaseActivity) home).openScreen(link);
        AppRun.settle();
        assertEquals(home.getString(R.string.comunication_error), ShadowToast.getTextOfLatestToast());
    }

    /** A claimed custom coupon opened from its loyalty record (as a benefits list holds it) shows its code and QR. */
    @Test
    public void aClaimedCustomCouponShowsItsRedeemCodeAndQr() {
        Activity home = AppRun.start();
        signUp(home, backend, "5550123");
        openCoupon(home);
        home.findViewById(R.id.floatingButtonIcon).performClick();
        AppRun.settle();
        String code = backend.server.store().claims().get(0).get("redeem_code").getAsString();

        // Leaves the coupon screen for News before opening the coupon again from a loyalty record.
        AppRun.tap(home.findViewById(R.id.menuLayout), "News");
        // A custom-type loyalty record with source 701 and the claim's redeem code, shaped as a
        // benefits list would hold it, is passed as coupon_data.
        PTLoyaltyObject benefit = new PTLoyaltyObject().withBizId("429723");
        benefit.setSourceId("701");
        benefit.setProgramType("custom");
        benefit.setRedeemCode(code);
        Bundle bundle = new Bundle();
        bundle.putString("ms_view_type", "Coupons_Info");
        bundle.putString("modID", "26");
        bundle.putSerializable("coupon_data", benefit);
        ((BizBaseActivity) home).openScreen(bundle);
        AppRun.settle();
        // The screen must show the menu_label_123 text and the code itself, and the qrCode view
        // must be shown with a drawable set.
        assertTrue(AppRun.shown(home).containsAll(List.of(home.getString(R.string.menu_label_123), code)));
        ImageView qr = home.findViewById(R.id.qrCode);
        assertTrue(qr.isShown());
        assertNotNull(qr.getDrawable());
    }
}
