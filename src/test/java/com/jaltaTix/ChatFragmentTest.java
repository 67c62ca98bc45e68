/*
 * Robolectric tests for the customer chat. openChat signs up, opens the Chat menu item and waits
 * until the backend counts one open chat connection. The tests then send messages with send and
 * reply as the business with answer. Sent messages land in the server store with ch_dir 0. Answers
 * are posted over HTTP with direction 1 and are expected on the open screen, or on the menu badge
 * while the chat is closed. conversation reads whatever texts the chat list holds, so every check
 * compares visible messages in order.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import config.Constants;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import testsupport.AppRun;
import testsupport.Backend;

/** The customer's chat with the business: sent to the server, answered live over the chat socket. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** A signed-up customer on the chat screen, with the chat socket connected. */
    private Activity openChat() {
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, "Noa Cohen", "5550123");
        AppRun.tap(home.findViewById(R.id.menuLayout), "Chat");
        // Waiting for exactly one connection keeps the tests from sending or answering before the
        // socket is up.
        Backend.waitFor(() -> backend.server.chat().openConnections() == 1);
        return home;
    }

    private static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.textBox)).setText(text);
        screen.findViewById(R.id.bt_send).performClick();
        // Blocks until the typed text shows in the chat list, so callers can read the store and
        // the screen right after it returns.
        Backend.waitFor(() -> conversation(screen).contains(text));
    }

    /** The business answers from its side of the chat (the same endpoint, direction 1). */
    private void answer(String text) throws Exception {
        // Finds the server's customer whose device_id matches this device's user id. With several
        // matches the last one wins. With none, custId stays null and Gson writes it as a JSON
        // null.
        String custId = null;
        for (JsonObject c : backend.server.store().customers())
            if (c.get("device_id").getAsString().equals(Constants.getUserId())) custId = c.get("cust_id").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("bizid", "429723");
        body.addProperty("custid", custId);
        body.addProperty("direction", "1");
        body.addProperty("message", text);
        // The business's answer is posted as a JSON body to the same get_chat.php endpoint that
        // the app uses.
        HttpURLConnection post = (HttpURLConnection) new URL(backend.server.url() + "/api/get_chat.php").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request, and the test fails unless the server
        // answers 200.
        assertEquals(200, post.getResponseCode());
    }

    /**
     * Returns an empty list when chatList is not in the activity's view tree, so waits that call
     * it keep polling instead of failing.
     */
    private static List<String> conversation(Activity screen) {
        List<String> texts = new ArrayList<>();
        View list = screen.findViewById(R.id.chatList);
        if (list != null) AppRun.texts(list, texts);
        return texts;
    }

    @Test
    public void typedMessageReachesTheBusinessAndItsAnswerShows() throws Exception {
        Activity screen = openChat();
        send(screen, "Is the 9:00 class on?");
        JsonObject sent = backend.server.store().chatMessages().get(0);
        assertEquals("Is the 9:00 class on?", sent.get("ch_message").getAsString());
        // Direction 0 marks the customer's own message, while answer posts the business's side
        // with 1.
        assertEquals("0", sent.get("ch_dir").getAsString());
        assertEquals(List.of("Is the 9:00 class on?"), conversation(screen));

        answer("Yes, see you there");
        // The answer arrives asynchronously over the socket, so the test waits for a second entry
        // before comparing the whole list.
        Backend.waitFor(() -> conversation(screen).size() == 2);
        assertEquals(List.of("Is the 9:00 class on?", "Yes, see you there"), conversation(screen));
    }

    @Test
    public void answersWhileTheChatIsClosedAreCountedOnTheChatButton() throws Exception {
        Activity screen = openChat();
        send(screen, "Can I bring a friend?");
        // Moving to About closes the chat screen before both answers are posted, so they can only
        // be counted on the menu.
        AppRun.tap(screen.findViewById(R.id.menuLayout), "About");
        answer("Of course!");
        answer("Bring a mat");
        TextView chatButton = AppRun.find(screen.findViewById(R.id.menuLayout), "Chat");
        // The badge is taken to be the second child of the Chat button's parent layout.
        TextView badge = (TextView) ((ViewGroup) chatButton.getParent()).getChildAt(1);
        // Two answers posted while away must show on the badge as 2.
        Backend.waitFor(() -> badge.isShown() && badge.getText().toString().equals("2"));

        AppRun.tap(screen.findViewById(R.id.menuLayout), "Chat");
        // Reopening the chat hides the badge, and the list then holds the sent message and both
        // answers in order.
        assertTrue(!badge.isShown());
        assertEquals(List.of("Can I bring a friend?", "Of course!", "Bring a mat"), conversation(screen));
    }

    @Test
    public void theBarNamesTheScreenInFrontAlsoAfterBack() {
        Activity screen = openChat();
        // The test taps Close and then moves to About. Back must return the bar title to Chat, not
        // leave it on About.
        AppRun.tap(screen.getWindow().getDecorView(), "Close");
        TextView bar = (TextView) screen.findViewById(R.id.toolbarTitle);
        AppRun.tap(screen.findViewById(R.id.menuLayout), "About");
        assertEquals("About", bar.getText().toString());
        screen.onBackPressed();
        AppRun.settle();
        assertEquals("Chat", bar.getText().toString());
    }

    /** Native graphics: the legacy BitmapFactory makes a bitmap of any file, SVG included. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBarsListButtonAndTheChatsSendButtonShowTheirThemeIcons() {
        Activity screen = openChat();
        ImageView list = (ImageView) screen.findViewById(R.id.imgButtonList);
        ImageView send = (ImageView) screen.findViewById(R.id.bt_send);
        // Icons load asynchronously, so the test waits until both image views hold a drawable
        // before checking that they are shown.
        Backend.waitFor(() -> list.getDrawable() != null && send.getDrawable() != null);
        assertTrue(list.isShown() && send.isShown());
    }
}
