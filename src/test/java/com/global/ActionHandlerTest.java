/*
 * Drives the started app under Robolectric against the Backend rule's test server. Each test runs
 * an action through ActionHandler, taps a menu entry or opens a screen bundle. It then inspects
 * the fragment in mainLayout, the started intents, the dialogs and toasts, and the events, claims
 * and settings the server store recorded. The act helper builds a handler from the session's first
 * action params and calls AppRun.settle. drainStarted empties the intents queued by startup or
 * sign-in, so next() sees only the intent of the action under test. Actions that need a permission
 * run twice, once before and once after the permission is granted on the application shadow. The
 * view-type test reads ActionHandler's own source to collect the case names of createFragment.
 */
package com.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import com.biz.dataManagement.ActionParams;
import com.biz.dataManagement.DataManager;
import com.google.gson.JsonObject;
import com.jaltaTix.ActionPopUp;
import com.jaltaTix.BizBaseActivity;
import com.jaltaTix.CalendarFragment;
import com.jaltaTix.CouponFragment;
import com.jaltaTix.MapFragment;
import com.jaltaTix.NotificationFragment;
import com.jaltaTix.OneButtonFragment;
import com.jaltaTix.PersonalZoneFragment;
import com.paptap.pt429723.R;
import devTools.AppUtils;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.AppRun;
import testsupport.Backend;

/**
 * The actions a business sets on its screens (ActionHandler.handleAction), the module navigation
 * of the menu (openModule) and the view-type map (createFragment), run from the started app.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionHandlerTest {

    /**
     * JUnit needs a public field for a Rule. Its server provides sign-in codes, claims, events and
     * business settings.
     */
    @Rule
    public Backend backend = new Backend();

    // ---------------------------------------------------------------- actions

    @Test
    public void oneButtonClaimsTheBusinessCouponAndThenOffersIt() {
        // signIn returns the activity it was given, so the start and the sign-in chain in one
        // line.
        Activity app = signIn(AppRun.start(), "Dana Levi", "5550199");
        openOneButton(app);
        // Before the coupon is claimed, the button shows this pair of texts. After the claim it
        // shows the pair checked further down.
        assertEquals(List.of("Two lattes for one", "Tap to claim"), shown(app));

        // The click goes to the button's inner fill view.
        screen(app).getView().findViewById(R.id.baseButtonInnerFill).performClick();
        AppRun.settle();
        assertTrue(screen(app) instanceof CouponFragment);
        assertTrue(shown(app).contains("Buy one oat latte, get one free."));

        // The floating button on the coupon screen claims the coupon, and the server records the
        // claim.
        app.findViewById(R.id.floatingButtonIcon).performClick();
        AppRun.settle();
        // This is the first claim the test server received, so its coupon_id names the coupon that
        // was just claimed.
        assertEquals("701", backend.server.store().claims().get(0).get("coupon_id").getAsString());

        // Claimed, the coupon is available: the button shows its other texts and still opens it.
        openOneButton(app);
        assertEquals(List.of("Your coupon", "Tap to show it"), shown(app));
        screen(app).getView().findViewById(R.id.baseButtonInnerFill).performClick();
        AppRun.settle();
        assertTrue(screen(app) instanceof CouponFragment);
    }

    @Test
    public void callAsksForThePermissionFirstThenDialsTextAndMailOpenTheirApps() {
        Activity app = AppRun.start();
        // Startup intents are drained so the loop below sees only what the call action started.
        drainStarted(app);
        act(app, "callme");
        // Without CALL_PHONE the action asks for it.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        // Every intent started so far is checked, and none uses the tel scheme, so no number was
        // dialed before the permission was granted.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals("tel", started.getScheme());
        }

        // The grant goes on the application shadow, which the activity's permission checks
        // consult.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        act(app, "callme");
        // Call and text both use the business's number and differ only in scheme.
        assertEquals("tel:5550100", next(app).getDataString());
        act(app, "textme");
        assertEquals("sms:5550100", next(app).getDataString());
        act(app, "mailme");
        // Mail is an ACTION_SEND intent whose recipient is the first entry of EXTRA_EMAIL.
        Intent mail = next(app);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("hello@harbor-studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void mapAsksForLocationThenOpensTheMapScreenWithTheAddress() {
        Activity app = AppRun.start();
        drainStarted(app);
        // Unlike act, this handler also receives the current screen.
        new ActionHandler(app, firstAction(), screen(app)).handleAction("mapme");
        AppRun.settle();
        assertTrue(List.of(shadowOf(app).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Until location is granted, the action only asks for the permission and does not open the
        // map.
        assertFalse(screen(app) instanceof MapFragment);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A package with this name is installed on the shadow package manager before the second
        // attempt, and that attempt reaches the map screen.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        act(app, "mapme");
        assertTrue(screen(app) instanceof MapFragment);
        // The map screen lists the business name and then the address.
        assertEquals(List.of("Harbor Studio", "1 Pier Road"), shown(app));
    }

    @Test
    public void joinClubWithCustomersOffOpensTheSignUpPopUp() {
        Activity app = AppRun.start();
        drainStarted(app);
        // Here the customers setting is left at its server default. The action starts the
        // ActionPopUp activity with Layout "customers", whereas the navigation test below, which
        // turns the setting on, gets a fragment.
        act(app, "joinclub");
        Intent popUp = next(app);
        assertEquals(ActionPopUp.class.getName(), popUp.getComponent().getClassName());
        assertEquals("customers", popUp.getStringExtra("Layout"));
    }

    @Test
    public void shareSendsTheShortLinkAndKeepsItForLaterShares() {
        Activity app = AppRun.start();
        drainStarted(app);
        act(app, "shareme");
        // The expected link is the test server's URL followed by the short path shown.
        String link = backend.server.url() + "/s/429723";
        // sharedIntent waits for the chooser and unwraps the share intent inside it.
        Intent share = sharedIntent(app);
        assertEquals("Wanted to share Harbor Studio with you.", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Download it from: " + link));

        // The link is not asked for again: with no server to ask, the next share still has it.
        AppUtils.setSetting("paptapUrl", "");
        act(app, "shareme");
        assertTrue(sharedIntent(app).getStringExtra(Intent.EXTRA_TEXT).contains("Download it from: " + link));
    }

    @Test
    public void rateShowsTheRatingDialogAndSendsTheStars() {
        Activity app = AppRun.start();
        // Only the dialog and the server events are checked here, so startup intents are not
        // drained.
        act(app, "rateme");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<RatingBar> bars = new ArrayList<>();
        // find walks the dialog's view tree and collects every RatingBar. The first one gets 4
        // stars.
        find(dialog.getWindow().getDecorView(), RatingBar.class, bars);
        bars.get(0).setRating(4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rating reaches the server asynchronously, so the test polls for the set_rate event
        // before reading it.
        Backend.waitFor(() -> backend.server.store().events().stream().anyMatch(e -> kind(e).equals("set_rate")));
        JsonObject rated = backend.server.store().events().stream().filter(e -> kind(e).equals("set_rate")).findFirst().get();
        // The event holds the rating as a string, so it is parsed and compared with a tolerance of
        // 0.001.
        assertEquals(4.0, Double.parseDouble(rated.get("rating").getAsString()), 0.001);
    }

    @Test
    public void addAppointmentOpensTheCalendarOnTheEmployeeAndMeetingType() throws Exception {
        Activity app = AppRun.start();
        // The params name employee 2 and meeting type 1, and the calendar screen must show both.
        ActionParams appointment = ActionParams.fromJson(new JSONObject("{\"action_type\":\"addAppointment\","
                + "\"params\":[{\"paramName\":\"emp_id\",\"paramValue\":\"2\"},{\"paramName\":\"meet_type\",\"paramValue\":\"1\"}]}"));
        // No meeting is booked yet, so a one-button screen would not offer it as available.
        assertFalse(new ActionHandler(app, appointment).isActionAvailable());
        new ActionHandler(app, appointment).handleAction("addAppointment");
        AppRun.settle();
        assertTrue(screen(app) instanceof CalendarFragment);
        List<String> texts = shown(app);
        // On failure, the message lists every text that was shown.
        assertTrue(texts.toString(), texts.contains("Private yoga") && texts.contains("Avi"));
    }

    @Test
    public void inviteNeedsASignedUpCustomerExplainsOnceAndSharesTheInviteLink() {
        Activity app = AppRun.start();
        // With no customer signed in, the invite shows a dialog that offers sign-up instead.
        act(app, "invitefriend");
        assertEquals(List.of("Sign up with your phone number to continue.", "Cancel", "Sign up"), dialogTexts());
        // The sign-up dialog is dismissed before signing in.
        ShadowDialog.getLatestDialog().dismiss();

        // signIn opens the sign-in sheet itself because no verify button is showing.
        signIn(app, "Dana Levi", "5550199");
        // Intents started by the sign-in are drained before the invite.
        drainStarted(app);
        act(app, "invitefriend");
        assertEquals(List.of("Invite your friends to join the app.", "Cancel", "Invite"), dialogTexts());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent share = sharedIntent(app);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text must be exactly the phrase, the server URL, "/i/" and a word. Pattern.quote
        // keeps the dots and colon of the URL literal.
        assertTrue(text, text.matches("Join me at Harbor Studio: " + Pattern.quote(backend.server.url()) + "/i/\\w+"));

        // Confirmed once, the next invite shares at once with the same link.
        act(app, "invitefriend");
        // No second dialog is confirmed here, so the next started intent is the share itself,
        // carrying the same text.
        assertEquals(text, sharedIntent(app).getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---------------------------------------------------------------- module navigation

    @Test
    public void menuOpensPushAndWithCustomersOnChatAndJoinClubReachTheCustomersScreen() {
        // The setting is changed before AppRun.start so the started app loads it.
        backend.server.store().setBusinessSetting("customers_enabled", "1");
        Activity app = AppRun.start();
        drainStarted(app);
        act(app, "joinclub");
        assertTrue(screen(app) instanceof PersonalZoneFragment);
        assertEquals("Customers", screen(app).getTag());
        // With customers on, join club replaces the screen and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The Messages entry lands on a NotificationFragment tagged "Push".
        AppRun.tap(app.findViewById(R.id.menuLayout), "Messages");
        assertTrue(screen(app) instanceof NotificationFragment);
        assertEquals("Push", screen(app).getTag());

        // With customers on, the Chat entry leads to the same Customers screen as join club.
        AppRun.tap(app.findViewById(R.id.menuLayout), "Chat");
        assertTrue(screen(app) instanceof PersonalZoneFragment);
        assertEquals("Customers", screen(app).getTag());
    }

    @Test
    public void offlineTheOnlineModulesAreRefusedAndOthersStillOpen() {
        Activity app = AppRun.start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Fragment before = screen(app);
        AppRun.tap(app.findViewById(R.id.menuLayout), "News");
        // News is refused with the menu_label_230 toast, and the screen is the very same fragment
        // object as before.
        assertEquals(app.getString(R.string.menu_label_230), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(app) == before);

        // Points shop still opens while offline.
        AppRun.tap(app.findViewById(R.id.menuLayout), "Points shop");
        assertEquals("PointsShop", screen(app).getTag());
    }

    // ---------------------------------------------------------------- the view-type map

    @Test
    public void everyViewTypeInTheMapMakesAFragmentAndAnUnknownOneShowsTheModuleError() throws Exception {
        // The path is relative to the working directory the tests run in.
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/com/global/ActionHandler.java")),
                StandardCharsets.UTF_8);
        // The text starts at the createFragment declaration. The first "default:" after it ends
        // the section matched by the regex, so only that switch's case labels are collected.
        String map = source.substring(source.indexOf("Fragment createFragment("));
        Matcher name = Pattern.compile("case \"([^\"]+)\":").matcher(map.substring(0, map.indexOf("default:")));
        int names = 0;
        while (name.find()) {
            // The view-type name is the failure message, so a case that makes no fragment names
            // itself.
            assertNotNull(name.group(1), ActionHandler.createFragment(name.group(1)));
            names++;
        }
        // The lower bound fails the test if the source layout changes and the regex finds almost
        // nothing.
        assertTrue(names > 100);

        Activity app = AppRun.start();
        Fragment before = screen(app);
        Bundle unknown = new Bundle();
        unknown.putString("ms_view_type", "NoSuchScreen");
        ((BizBaseActivity) app).openScreen(unknown);
        AppRun.settle();
        assertEquals(app.getString(R.string.comunication_error), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(app) == before);
        try {
            // createFragment throws ClassNotFoundException for a name outside the map, and the
            // test fails if it returns instead.
            ActionHandler.createFragment("NoSuchScreen");
            fail();
        } catch (ClassNotFoundException expected) {
            // callers show the module error
        }
    }

    // ---------------------------------------------------------------- helpers

    private static ActionParams firstAction() {
        // This assumes the session holds at least one action's params, loaded by the started app.
        return DataManager.SessionHolder.getActionParams().get(0);
    }

    /** Runs an action of the business's one-button action, as its button does. */
    private static void act(Activity app, String action) {
        // The two-argument constructor passes no screen, unlike the map test.
        new ActionHandler(app, firstAction()).handleAction(action);
        AppRun.settle();
    }

    private static void openOneButton(Activity app) {
        Bundle bundle = new Bundle();
        // View type OneButton with module id "26" is the bundle openScreen receives.
        bundle.putString("ms_view_type", "OneButton");
        bundle.putString("modID", "26");
        ((BizBaseActivity) app).openScreen(bundle);
        AppRun.settle();
        assertTrue(screen(app) instanceof OneButtonFragment);
    }

    /** Signs in on the sign-in sheet the started app shows, with the code the server sent. */
    private Activity signIn(Activity app, String name, String phone) {
        // The started app may already show the sign-in sheet, so it is opened only when the verify
        // button is missing.
        if (app.findViewById(R.id.verifyButton) == null) {
            ((BizBaseActivity) app).openSignIn(false);
        }
        ((EditText) app.findViewById(R.id.fullName)).setText(name);
        ((EditText) ((ViewGroup) app.findViewById(R.id.phone_edit_text)).getChildAt(1)).setText(phone);
        CheckBox agree = app.findViewById(R.id.agreeCheckBox);
        // The agreement box is ticked only if it is not ticked already.
        if (!agree.isChecked()) agree.setChecked(true);
        // The first click sends the phone number, after which the server holds a code for it. The
        // second click submits that code.
        app.findViewById(R.id.verifyButton).performClick();
        AppRun.settle();
        ((EditText) app.findViewById(R.id.validationCode)).setText(backend.server.lastCode(phone));
        app.findViewById(R.id.verifyButton).performClick();
        AppRun.settle();
        return app;
    }

    private static Fragment screen(Activity app) {
        // The fragment in mainLayout is what these tests call the screen.
        return ((FragmentActivity) app).getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    private static List<String> shown(Activity app) {
        List<String> texts = new ArrayList<>();
        // AppRun.texts collects the texts of the screen's view tree into the list.
        AppRun.texts(screen(app).getView(), texts);
        return texts;
    }

    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        // The same collection runs over the latest dialog's decor view.
        AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static Intent next(Activity app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Asserting here makes a missing intent fail at the call site instead of causing a null
        // dereference later.
        assertNotNull(intent);
        return intent;
    }

    private static void drainStarted(Activity app) {
        // Each call removes one queued intent, so the loop stops once the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier screens' intents
        }
    }

    /** The share sheet's intent (it answers on the main thread once the link is fetched). */
    private static Intent sharedIntent(Activity app) {
        // peek leaves the intent queued, so next() can still take it.
        Backend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = next(app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static <T> void find(View view, Class<T> type, List<T> out) {
        // The search is depth-first pre-order, so a parent is collected before its children.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    private static String kind(JsonObject event) {
        // Every server event carries a "kind" field naming what the app sent.
        return event.get("kind").getAsString();
    }
}
