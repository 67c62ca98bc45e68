/*
 * Checks BizBaseActivity from a normal start: theme and menu, when business data is reloaded,
 * offline starts, module navigation and back handling, the cart, app updates, server switching,
 * launch extras from the creator and from pushes, locale, and form buttons that depend on admin
 * mode. Where a test needs a different business, it changes a setting in the Backend rule's store
 * before AppRun.start. Assertions read views, dialogs, toasts, started intents or the store's
 * events. home() also dismisses the sign-up sheet so the module menu can be used.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import backend.BackendServer;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import devTools.AppUtils;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.AppRun;
import testsupport.Backend;

/** The first screen and the jobs of BizBaseActivity around it, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BizBaseActivityTest {

    @Rule
    public Backend backend = new Backend();

    /** Starts the app and closes the sign-in sheet a new user gets, as "Not now" does. */
    private static BizBaseActivity home() {
        BizBaseActivity home = (BizBaseActivity) AppRun.start();
        // The sheet's close button is found by its label text anywhere in the decor view.
        AppRun.find(home.getWindow().getDecorView(), home.getString(R.string.menu_label_409)).performClick();
        AppRun.settle();
        return home;
    }

    /** Starts the launcher with no network and returns it once it has closed. */
    private static Activity offlineStart() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity manager reports no connection when the
        // launcher checks at start.
        shadowOf(network).setActiveNetworkInfo(null);
        // The launcher is built directly because the offline cases open no next screen for
        // AppRun.start to return; waitFor holds until the launcher finishes itself.
        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        Backend.waitFor(launcher::isFinishing);
        AppRun.settle();
        return launcher;
    }

    private static TextView menuButton(Activity screen, String module) {
        // The search is limited to menuLayout; the tests treat a null result as a module that is
        // absent.
        return AppRun.find(screen.findViewById(R.id.menuLayout), module);
    }

    private static boolean highlighted(TextView button) {
        // A button counts as lit when its text wears the theme's button text colour.
        return button.getCurrentTextColor() == Color.parseColor(DataManager.SessionHolder.theme.getButtonTextColor());
    }

    private static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a support AlertDialog that is still showing counts; a dismissed or other kind of
        // latest dialog yields null.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private long updatesConfirmed() {
        // Counts the store's set_is_updated events, one for each time the app confirmed that it
        // loaded the business.
        return backend.server.store().events().stream().filter(e -> e.get("kind").getAsString().equals("set_is_updated")).count();
    }

    @Test
    public void theFirstScreenWearsTheThemeAndListsTheBusinessModules() {
        Activity home = AppRun.start();
        // The main container takes the theme's background colour from the business data.
        assertEquals(Color.parseColor("#37A2B7"), ((ColorDrawable) home.findViewById(R.id.container_main).getBackground()).getColor());
        // subList(0, 13) fails when fewer than 13 texts are shown; the first 13 must be the module
        // labels in menu order.
        List<String> menu = AppRun.shown(home).subList(0, 13);
        assertEquals(Arrays.asList("About", "Cafe", "Memberships", "Class passes", "Classes", "Private session", "Coupons",
                "News", "Harbor Club", "Points shop", "Chat", "Messages", "My zone"), menu);
        // The first module, About, is the one selected at start.
        assertTrue(highlighted(menuButton(home, "About")));
        assertTrue(AppRun.shown(home).contains("Welcome to Harbor Studio"));
    }

    @Test
    public void theBusinessIsLoadedOnTheFirstRunAndAgainOnlyWhenTheServerSaysItChanged() {
        AppRun.start();
        // The first start loads the business and confirms it once.
        Backend.waitFor(() -> updatesConfirmed() == 1);
        assertEquals("0", AppUtils.getSetting("CAT_ID"));
        // A start with nothing changed on the server must not load and confirm again.
        AppRun.start();
        AppRun.settle();
        assertEquals(1, updatesConfirmed());

        // Changing a business setting marks the business as changed, so the next start loads it
        // again and the count becomes 2.
        backend.server.store().setBusinessSetting("biz_short_name", "Harbor Yoga");
        AppRun.start();
        Backend.waitFor(() -> updatesConfirmed() == 2);
        AppRun.settle();
        assertEquals(2, updatesConfirmed());
    }

    @Test
    public void offlineTheAppOpensOnTheBusinessSavedByTheLastStart() throws Exception {
        AppRun.start();
        // another business loaded since, from another server
        Path seed = Files.createTempFile("business", ".json");
        // The seed file is a renamed copy of the stub business: id 429724 and "Coffee bar" in
        // place of "Cafe".
        seed.toFile().deleteOnExit();
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/backend/business.json")), StandardCharsets.UTF_8)
                .replace("429723", "429724").replace("\"name\": \"Cafe\"", "\"name\": \"Coffee bar\"").getBytes(StandardCharsets.UTF_8));
        BackendServer other = BackendServer.start(0, seed);
        // Pointing paptapUrl and biz_id at the second server makes the next start load that
        // business.
        AppUtils.setSetting("paptapUrl", other.url());
        AppUtils.setSetting("biz_id", "429724");
        assertNotNull(menuButton(AppRun.start(), "Coffee bar"));
        other.stop();

        AppUtils.setSetting("paptapUrl", other.url()); // stopped: no server answers
        // Back to business 429723, but with the url of a server that no longer answers and no
        // network.
        AppUtils.setSetting("biz_id", "429723");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // The event count taken here must not grow, which proves the offline start sent nothing to
        // the main server.
        long requests = backend.server.store().events().size();
        Activity offline = AppRun.start();
        // The offline start must show 429723's saved menu (Cafe), not the 429724 menu loaded last.
        assertNotNull(menuButton(offline, "Cafe"));
        assertNull(menuButton(offline, "Coffee bar"));
        assertTrue(AppRun.shown(offline).contains("Welcome to Harbor Studio"));
        assertEquals(requests, backend.server.store().events().size());
    }

    @Test
    public void offlineOutsideAppMode1TheStartSaysThereIsNoInternetAndOpensNothing() {
        // app_mode "0" is a mode other than 1; offline, such an app refuses to open.
        backend.server.store().setBusinessSetting("app_mode", "0");
        AppRun.start();
        // The test waits for a full load so a saved copy exists before going offline.
        Backend.waitFor(() -> updatesConfirmed() == 1);
        Activity launcher = offlineStart();
        assertEquals(launcher.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // Nothing is started, so the launcher closes without opening a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void offlineWithNoSavedCopyTheStartShowsTheErrorAndOpensNothing() {
        AppRun.start(); // appMode "1", as on a first start
        // Clearing the biz_data preferences removes the saved copy the offline start would fall
        // back on.
        RuntimeEnvironment.getApplication().getSharedPreferences("biz_data", Context.MODE_PRIVATE).edit().clear().commit();
        Activity launcher = offlineStart();
        assertEquals(launcher.getString(R.string.comunication_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theMenuOpensAModuleAndBackReturnsToTheLastOneWithItsButtonLit() {
        BizBaseActivity home = home();
        menuButton(home, "Memberships").performClick();
        AppRun.settle();
        // The Memberships button opens the fragment tagged Subscriptions and moves the highlight
        // to itself.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("Subscriptions"));
        assertTrue(highlighted(menuButton(home, "Memberships")));
        assertFalse(highlighted(menuButton(home, "About")));
        assertFalse(home.progressDialog.isShowing());

        home.onBackPressed();
        // Back's return to the previous module runs on the main looper within one second.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.settle();
        assertTrue(AppRun.shown(home).contains("Welcome to Harbor Studio"));
        assertTrue(highlighted(menuButton(home, "About")));
        assertFalse(highlighted(menuButton(home, "Memberships")));
        assertFalse(home.progressDialog.isShowing());
    }

    @Test
    public void inTheSideMenuLayoutTheListButtonOpensTheMenuAndAChoiceClosesIt() {
        // biz_layout "2" selects the side-menu layout, whose menu is the first child of
        // slideHolder.
        backend.server.store().setBusinessSetting("biz_layout", "2");
        BizBaseActivity home = home();
        View menu = ((ViewGroup) home.findViewById(R.id.slideHolder)).getChildAt(0);
        home.findViewById(R.id.imgButtonList).performClick();
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list button reveals the side menu after its one-second delay.
        assertEquals(View.VISIBLE, menu.getVisibility());

        AppRun.find(menu, "Memberships").performClick();
        AppRun.settle();
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("Subscriptions"));
        // Choosing a module hides the menu as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }

    @Test
    public void onTheLastScreenBackAsksBeforeLeavingAndTheDeviceBackLeaves() {
        BizBaseActivity home = home();
        // On the last screen, the top-bar back button asks before leaving.
        home.findViewById(R.id.imgButtonBack).performClick();
        AlertDialog leave = shownDialog();
        assertEquals("Leave Harbor Studio?", ((TextView) leave.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the app open on the same screen.
        leave.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertFalse(leave.isShowing());
        assertFalse(home.isFinishing());
        assertTrue(AppRun.shown(home).contains("Welcome to Harbor Studio"));

        // The device back key finishes the activity directly, with no dialog.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertTrue(AppRun.shown(home).contains("Welcome to Harbor Studio"));
    }

    @Test
    public void theCartBadgeCountsTheCartAndTheCartButtonOpensTheCheckout() {
        // cart_enabled "1" shows the cart button in the top bar.
        backend.server.store().setBusinessSetting("cart_enabled", "1");
        BizBaseActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutImgChart).getVisibility());
        ModuleItem latte = new ModuleItem();
        latte.setHead("Oat latte");
        latte.setPrice("4.50");
        DataManager.SessionHolder.addToCart(latte);
        // The same item is added twice, and the badge counts both additions.
        DataManager.SessionHolder.addToCart(latte);

        home.findViewById(R.id.imgButtonChart).performClick();
        ShadowActivity.IntentForResult checkout = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("purchase", checkout.intent.getStringExtra("Layout"));
        // The checkout's result is delivered back to the activity before the badge is read.
        shadowOf(home).receiveResult(checkout.intent, 626, null);
        TextView badge = home.findViewById(R.id.num_txt);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void anOptionalUpdateCanBeDeclinedAndAForcedOneClosesTheApp() {
        // have_update makes the start offer an optional update.
        backend.server.store().setBusinessSetting("apk_update_type", "have_update");
        Activity home = AppRun.start();
        AlertDialog update = shownDialog();
        assertEquals(home.getString(R.string.update_availble_version), ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        update.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // Update opens the app's page in the store through a market link.
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getData().toString());
        // The same dialog is then dismissed with its negative button, and the app stays open.
        update.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertFalse(update.isShowing());
        assertFalse(home.isFinishing());

        backend.server.store().setBusinessSetting("apk_update_type", "must_update");
        Activity forced = AppRun.start();
        // With must_update, declining closes the app.
        shownDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertTrue(forced.isFinishing());
    }

    @Test
    public void aLongPressOnTheTopBarSwitchesTheServer() {
        Activity home = AppRun.start();
        // performLongClick returns true only when a long-click listener handled it.
        assertTrue(home.findViewById(R.id.topNavigationBar).performLongClick());
        AlertDialog servers = shownDialog();
        assertEquals("Sandbox", servers.getListView().getAdapter().getItem(1));
        // The second entry, Sandbox, rewrites both the API and WebSocket settings.
        shadowOf(servers.getListView()).performItemClick(1);
        assertEquals("https://sandboxapi.service.example", AppUtils.getSetting("paptapUrl"));
        assertEquals("wss://sandboxws.service.example/", AppUtils.getSetting("webSocketUrl"));
    }

    @Test
    public void openedFromTheCreatorTheAdminBarLeadsBack() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        // fromCreator "1" shows the continue-registration bar instead of the sign-up sheet.
        launch.putExtra("fromCreator", "1");
        Activity home = AppRun.start(launch);
        assertTrue(AppRun.shown(home).contains(home.getString(R.string.continue_registration)));
        assertFalse(AppRun.shown(home).contains("Full name"));
        home.findViewById(R.id.backToAdminLayout).performClick();
        assertTrue(home.isFinishing());
        // The admin bar finishes the activity with result code 26.
        assertEquals(26, shadowOf(home).getResultCode());
    }

    @Test
    public void aUseYourSubscriptionPushAsksAndTheUseIsConfirmed() {
        String holding = "";
        // holding is the part after the first colon in primary; for example "a:b" gives "b". It
        // stays empty if no customer matches, and split fails if the value has no colon.
        for (JsonObject c : backend.server.store().customers())
            if (c.get("cust_phone1").getAsString().equals("5550199")) holding = c.get("primary").getAsString().split(":")[1];
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        // A push of type 33 whose extra_params name the Subscriptions fragment, the business and
        // the holding opens that fragment with its prompt.
        launch.putExtra("push_type", "33");
        launch.putExtra("extra_params", "{\"fragment_to_open\":\"Subscriptions\",\"biz_id\":\"429723\",\"csub_id\":\"" + holding + "\"}");
        Activity home = AppRun.start(launch);
        assertNotNull(((BizBaseActivity) home).getSupportFragmentManager().findFragmentByTag("Subscriptions"));
        assertTrue(AppRun.shown(home).contains("Use your Subscription now?"));

        home.findViewById(R.id.yesBtn).performClick();
        AppRun.settle();
        // Confirming records a use whose holding_id is the one sent in the push.
        assertEquals(holding, backend.server.store().subscriptionUses().get(0).get("holding_id").getAsString());
        assertTrue(AppRun.shown(home).contains(home.getString(R.string.good_to_go)));
        home.findViewById(R.id.yesBtn).performClick();
        // The second yes closes the alert after a one-second delay.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(home.findViewById(R.id.mainAlert));
    }

    @Test
    public void theBusinessLanguageIsTheScreensLocale() {
        // biz_lang becomes the first locale in the activity's configuration.
        backend.server.store().setBusinessSetting("biz_lang", "he");
        Activity home = AppRun.start();
        assertEquals(new Locale("he").getLanguage(), home.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void anImageBoxOfAFormOpensTheImagePicker() {
        BizBaseActivity home = home();
        ImageView box = new ImageView(home);
        home.btn_imgBox_Click(box);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(box, home.selectedImageView);
    }

    @Test
    public void inAdminModeACustomersEmailAndPhoneButtonsWriteAndCall() {
        BizBaseActivity home = home();
        View email = new View(home);
        // The tags carry the address and the number the buttons act on.
        email.setTag("dana@example.com");
        View phone = new View(home);
        phone.setTag("5550199");
        home.btn_email_Customer_Click(email);
        home.btn_phone_Customer_Click(phone);
        // Outside admin mode, neither button starts anything.
        assertNull(shadowOf(home).getNextStartedActivity());

        backend.server.store().setBusinessSetting("admin_mode", "1");
        BizBaseActivity admin = (BizBaseActivity) AppRun.start();
        Backend.waitFor(DataManager.SessionHolder::isAdminMode); // the server said the business changed: loaded again
        admin.btn_imgBox_Click(new ImageView(admin));
        // peekNextStartedActivity leaves the queue intact; in admin mode the image box starts no
        // picker.
        assertNull(shadowOf(admin).peekNextStartedActivity());
        admin.btn_email_Customer_Click(email);
        Intent write = shadowOf(admin).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, write.getAction());
        // The email button starts ACTION_SEND with the tag as the first recipient.
        assertEquals("dana@example.com", write.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        admin.btn_phone_Customer_Click(phone);
        // The phone button starts a tel: intent built from the tag.
        assertEquals("tel:5550199", shadowOf(admin).getNextStartedActivity().getDataString());
    }
}
