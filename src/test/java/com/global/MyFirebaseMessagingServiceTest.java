/*
 * Hands data messages straight to MyFirebaseMessagingService's onMessageReceived and checks what
 * follows: the notifications posted, the read receipts reported to the server, the stored
 * PTNotificationObject rows, and the screens a notification's content intent opens. The server
 * store's sendPush builds each data map from key-value pairs. The scratch-card test runs in
 * Robolectric's native graphics mode and drives touch strokes over the card. A live-data message
 * of type "point" is shown in the prize view without any notification.
 */
package com.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.biz.dataManagement.PTNotificationObject;
import com.github.jinatonic.confetti.ConfettiView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.jaltaTix.PopUp;
import com.paptap.pt429723.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import testsupport.AppRun;
import testsupport.Backend;

/** Pushes the business sends reach the running app through its push service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyFirebaseMessagingServiceTest {

    @Rule
    public Backend backend = new Backend();

    /** Hands a data message to the app's push service as the push client does; the notifications shown. */
    private static List<Notification> deliver(Map<String, String> data) {
        // A fresh service instance handles each message.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("biz", data));
        AppRun.settle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The result is every notification posted in this test so far, not just those from this
        // delivery.
        return shadowOf(manager).getAllNotifications();
    }

    private static String pushId(Map<String, String> data) {
        // The regex keeps the digits after "push_id" in the extra_params JSON text. If nothing
        // matches, replaceAll returns the text unchanged.
        return data.get("extra_params").replaceAll(".*\"push_id\":\"(\\d+)\".*", "$1");
    }

    private JsonObject lastRead() {
        List<JsonObject> reads = backend.server.store().pushesRead();
        // The method throws on an empty list, so callers wait for a receipt first.
        return reads.get(reads.size() - 1);
    }

    @Test
    public void pushShowsInTheInboxAndItsNotificationOpensItsScreen() {
        Activity home = AppRun.start();
        // Type 1 push with a header, a message, an Android view, module id "26" and external id
        // "702".
        Map<String, String> push = backend.server.store().sendPush("push_type", "1", "push_header", "Mat sale",
                "push_message", "20% off the cork mat this week", "push_view_android", "Coupons_Info", "push_mod_id", "26",
                "push_external_id", "702");
        List<Notification> shown = deliver(push);
        assertEquals(1, shown.size());
        assertEquals("20% off the cork mat this week", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first receipt, sent on delivery, carries the push's id with action "delivered".
        Backend.waitFor(() -> !backend.server.store().pushesRead().isEmpty());
        assertEquals(pushId(push), lastRead().get("push_id").getAsString());
        assertEquals("delivered", lastRead().get("action").getAsString());

        // The notification is stored under its push id as the box key, and the inbox is opened
        // only after it appears.
        Backend.waitFor(() -> PaptapApplication.getBoxStore().boxFor(PTNotificationObject.class).get(Long.parseLong(pushId(push))) != null);
        AppRun.tap(home.findViewById(R.id.menuLayout), "Messages");
        assertTrue(AppRun.shown(home).containsAll(List.of("Mat sale", "20% off the cork mat this week")));

        // Starting the app with the content intent's saved intent opens the push's coupon screen
        // and then sends an "open" receipt.
        Activity opened = AppRun.start(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        assertTrue(AppRun.shown(opened).contains("20% off the cork mat."));
        Backend.waitFor(() -> lastRead().get("action").getAsString().equals("open"));
        assertEquals(pushId(push), lastRead().get("push_id").getAsString());
    }

    @Test
    public void popUpPushOpensItsScreenOverTheApp() {
        AppRun.start();
        // A type 5 push names the News view.
        List<Notification> shown = deliver(backend.server.store().sendPush("push_type", "5", "push_header", "News",
                "push_message", "Read what is new", "push_view_android", "News", "push_mod_id", "3"));
        Activity home = AppRun.start(shadowOf(shown.get(0).contentIntent).getSavedIntent());

        // The app opened from the notification starts PopUp, which AppRun.open runs so its texts
        // can be read.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PopUp.class.getName(), next.getComponent().getClassName());
        assertTrue(AppRun.shown(AppRun.open(next)).contains("New evening yin class"));
    }

    /** Drags a finger across the whole view, row by row, as one stroke. */
    private static void scratch(View card, boolean across) {
        // Every event of the stroke shares one timestamp.
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Lines are 40 pixels apart. When across is true, the rows are swept top to bottom, each
        // from the left edge to the right edge. Otherwise the columns are swept left to right,
        // each from top to bottom. A card 200 pixels high gets rows at 0, 40, 80, 120, 160 and
        // 200.
        for (int i = 0; i <= (across ? card.getHeight() : card.getWidth()); i += 40) {
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, across ? 0 : i, across ? i : 0, 0));
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, across ? card.getWidth() : i, across ? i : card.getHeight(), 0));
        }
        // A single up at the bottom-right corner ends the one stroke.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, card.getWidth(), card.getHeight(), 0));
        AppRun.settle();
    }

    /** A scratch card push: the card the push names is shown; scratched off, it reveals the prize. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scratchCardPushRevealsThePrizeAndGotItClaimsIt() {
        AppRun.start();
        List<Notification> shown = deliver(backend.server.store().sendPush("push_type", "9", "push_header", "A card for you",
                "push_message", "Scratch and win", "push_external_id", "951"));
        Activity home = AppRun.start(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        // The prize area is shown as soon as the app opens, with the scratch surface as the only
        // child of the card wrapper.
        ViewGroup prize = (ViewGroup) home.findViewById(R.id.prizeBobileX);
        ViewGroup card = (ViewGroup) home.findViewById(R.id.scratchImageWrapper);
        assertTrue(prize.isShown());
        assertEquals(1, card.getChildCount());

        List<View> appeared = new ArrayList<>();
        // Children added to the prize view are recorded so the test can check that confetti
        // appeared.
        prize.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                appeared.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Rows first and then columns. After both passes the surface is removed from the wrapper.
        scratch(card.getChildAt(0), true);
        scratch(card.getChildAt(0), false);
        assertEquals(0, card.getChildCount());
        List<String> texts = new ArrayList<>();
        AppRun.texts(prize, texts);
        // The revealed prize is 25 points.
        assertTrue(texts.contains("25 " + home.getString(R.string.points)));
        assertTrue(appeared.stream().anyMatch(v -> v instanceof ConfettiView));

        // Tapping the confirm text hides the prize view and credits the points to the server
        // customer whose device_id equals Constants.getUserId().
        AppRun.tap(prize, "OK, got it");
        assertEquals(View.GONE, prize.getVisibility());
        JsonObject me = backend.server.store().customers().stream()
                .filter(c -> c.get("device_id").getAsString().equals(config.Constants.getUserId())).findFirst().get();
        assertEquals(25, me.get("points").getAsInt());
    }

    @Test
    public void liveDataIsShownAtOnceWithoutANotification() {
        Activity home = AppRun.start();
        // The map comes from no sendPush call and has no push id, only a type and a JSON data
        // string.
        List<Notification> shown = deliver(Map.of("type", "point", "data", "{\"amount\":30,\"text\":\"Thanks for your review\"}"));

        // No notification is posted; the prize view shows the amount and text at once.
        assertTrue(shown.isEmpty());
        View prize = home.findViewById(R.id.prizeBobileX);
        assertTrue(prize.isShown());
        List<String> texts = new ArrayList<>();
        AppRun.texts(prize, texts);
        assertTrue(texts.containsAll(List.of("30 " + home.getString(R.string.points), "Thanks for your review")));
    }
}
