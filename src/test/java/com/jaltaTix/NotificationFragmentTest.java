/*
 * Tests the Messages inbox. receivePush feeds one push straight into the messaging service and
 * polls the local box store until it holds two notifications. The test then opens the inbox and
 * taps a push. receivePush is static and PopUpTest calls it too, so it must leave both pushes
 * stored and the screen settled.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.biz.dataManagement.PTNotificationObject;
import com.global.MyFirebaseMessagingService;
import com.global.PaptapApplication;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** The Messages module: the pushes the app has received, and a tapped push opened and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** A push arrives; the service stores the inbox the stand-in holds (the business's two pushes). */
    static void receivePush() {
        // The service is built and created by Robolectric and onMessageReceived is called
        // directly; the extra_params JSON carries the push id that the read record must echo.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("biz",
                Map.of("push_type", "1", "message", "Welcome to Harbor Studio!", "extra_params", "{\"push_id\":\"1101\",\"biz_id\":\"429723\"}")));
        // Polls until exactly two notification objects are stored; a single read could run before
        // the push is stored.
        Backend.waitFor(() -> PaptapApplication.getBoxStore().boxFor(PTNotificationObject.class).count() == 2);
        AppRun.settle();
    }

    @Test
    public void inboxListsPushesAndATapMarksItOpenedAndShowsIt() {
        Activity home = AppRun.start();
        receivePush();
        AppRun.tap(home.findViewById(R.id.menuLayout), "Messages");
        assertTrue(AppRun.shown(home).containsAll(List.of("Welcome", "Welcome to Harbor Studio!", "A gift for you")));

        AppRun.tap(home.findViewById(R.id.listBtnList), "Welcome");
        // Index 1: the record of this tap is expected second in the server's list of read pushes.
        JsonObject read = backend.server.store().pushesRead().get(1);
        assertEquals("1101", read.get("push_id").getAsString());
        assertEquals("open", read.get("action").getAsString());
        assertTrue(AppRun.shown(home).contains("Welcome to Harbor Studio!"));
        // The other push's title no longer shows, so the tapped push replaced the list.
        assertTrue(!AppRun.shown(home).contains("A gift for you"));
    }
}
