/*
 * Robolectric test that starts StartActivity the way a home-screen widget would, with a widgetType
 * extra, and checks which screen's texts show. The member is signed up first on a normal start, so
 * the later widget starts have a subscription and a personal zone to show. Type 2 carries a
 * subscription object in its extras, and type 4 carries nothing more.
 */
package com.jaltaTix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.admin.elements.MembershipDataMapper;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** A home-screen widget starts the app on the item its extras name. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BizBaseActivityWidgetTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Builds the launch intent for StartActivity with only the widgetType extra set; callers chain
     * any further extras onto the returned intent.
     */
    private static Intent widget(int type) {
        return new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra("widgetType", type);
    }

    @Test
    public void widgetOpensTheSubscriptionOrThePersonalZoneItNames() {
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, "Dana Levi", "5550199"); // a member holding the Coffee club

        // The first subscription that MembershipDataMapper loads for 429723 travels in the
        // subscription extra, so this step needs the sign-up above to have given the member one.
        Intent subscription = widget(2).putExtra("subscription", MembershipDataMapper.loadSubscriptions("429723").get(0));
        List<String> shown = AppRun.shown(AppRun.start(subscription));
        assertTrue(shown.toString(), shown.containsAll(List.of("Coffee club", "Cancel subscription")));

        // Type 4 needs no item extra; the screen must show the personal zone with the signed-up
        // member's name.
        shown = AppRun.shown(AppRun.start(widget(4)));
        assertTrue(shown.toString(), shown.containsAll(List.of("Personal zone", "Dana Levi")));
    }
}
