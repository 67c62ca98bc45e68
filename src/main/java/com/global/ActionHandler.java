/*
 * Turns menu actions and module selections into Android intents and screen openings for the
 * business held in DataManager.SessionHolder. handleAction maps an action name to one method that
 * dials, texts, mails, shows the map, opens the club, shares, rates, claims a coupon, opens the
 * appointment screen or invites a friend. openModuleWithOptions builds the navigation bundle for a
 * menu item, and createFragment maps a layout name to a new fragment. Network work (share and
 * invite short links, coupon lookup) runs on a plain thread and returns to the UI thread through
 * runOnUiThread or MessageHandler, which reads the pendingBundle and static errorMessage that the
 * coupon worker writes before it posts. Actions that read params need it set through a constructor
 * or setParams before they run.
 */
package com.global;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lormeDex.ProductFragment;
import com.lormeDex.ProductsFragment;
import com.lormeDex.RegisterFragment;
import com.lormeDex.RegisterNameFragment;
import com.lormeDex.ServiceFragment;
import com.lormeDex.SettingsFragment;
import com.lormeDex.ShopOrdersFragment;
import com.lormeDex.StructureFragment;
import com.lormeDex.SubmissionFragment;
import com.lormeDex.SwitchLayoutFragment;
import com.lormeDex.SwitchStyleFragment;
import com.lormeDex.WorkingHoursFragment;
import com.lormeDex.YouTubeFragment;
import com.biz.dataManagement.AddressRecord;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.PTCouponObject;
import com.biz.dataManagement.PTLoyaltyObject;
import com.biz.dataManagement.ActionParams;
import com.biz.dataManagement.MenuItem2;
import com.biz.dataManagement.PTLoyaltyObjectInfo;
import com.jaltaTix.ActionPopUp;
import com.jaltaTix.MobileShopFragment;
import com.jaltaTix.PackMenuFragment;
import com.jaltaTix.EventsFragment;
import com.jaltaTix.OneButtonFragment;
import com.jaltaTix.OrderDetailFragment;
import com.jaltaTix.PersonalFragment;
import com.jaltaTix.PersonalZoneFragment;
import com.jaltaTix.PointsShopFragment;
import com.jaltaTix.SubscriptionDetailFragment;
import com.jaltaTix.PunchPassFragment;
import com.jaltaTix.NotificationFragment;
import com.jaltaTix.RegistrationFragment;
import com.jaltaTix.SocialFragment;
import com.jaltaTix.PostFragment;
import com.jaltaTix.SubscriptionInfoFragment;
import com.jaltaTix.SubscriptionFragment;
import com.jaltaTix.WebBrowserFragment;
import com.jaltaTix.WelcomeFragment;
import com.jaltaTix.BizBaseActivity;
import com.jaltaTix.BookingFragment;
import com.jaltaTix.MembershipPointsFragment;
import com.jaltaTix.BookingListFragment;
import com.jaltaTix.BookingPickerFragment;
import com.jaltaTix.ProductPagerFragment;
import com.jaltaTix.BookingPagerFragment;
import com.jaltaTix.ItemListFragment;
import com.jaltaTix.LoyaltyCardsFragment;
import com.jaltaTix.MenuFragment;
import com.market.MarketHelper;
import com.paptap.pt429723.R;
import com.admin.elements.CouponParser;
import com.admin.elements.CustomerManager;
import com.admin.elements.ScheduleApi;

import devTools.JsonTask;
import devTools.PaptapApi;
import devTools.AppUtils;
import devTools.SocialPoster;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance wraps one activity, plus an optional fragment and ActionParams; the setters supply
 * optional inputs such as the share text and module label before an action method is called.
 */
public class ActionHandler {

    /**
     * Gives the action type and a list of JSON entries, each read through its paramName and
     * paramValue keys; it is null after the constructors that take no params, so addAppointment,
     * claimCoupon and isActionAvailable need setParams first.
     */
    ActionParams params;
    private Activity activity;
    final int KIND_ZERO = 0;
    final int KIND_ONE = 1;
    final int KIND_TWO = 2;
    /**
     * Built once per instance in init from the business id held in SessionHolder.
     */
    private DataManager session;
    /**
     * Of the methods here, only openMap uses it, to request location permissions, so the map
     * action needs an instance built with a fragment.
     */
    private Fragment fragment;
    private String layoutName;
    private String extraText;
    private String extraUrl;
    private String extraTitle;
    private String extraParam = "";
    private View view;
    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that builds this ActionHandler; messages posted from worker threads run there.
     */
    private final MessageHandler handler = new MessageHandler(this);
    /**
     * Static, so every ActionHandler shares it: the claimCoupon worker writes it just before
     * posting MSG_ERROR and the handler shows whatever text was last written.
     */
    private static String errorMessage;

    /**
     * Message codes read by MessageHandler.handleMessage, which also acts on the codes 2 and 3.
     */
    static int MSG_ERROR = 0;
    static int MSG_LOADED = 1;

    /**
     * Both dialogs are dismissed by MessageHandler on every message it handles while this instance
     * is still reachable and the field is set.
     */
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * Leads the share text built in doShare; String.format turns a null value into the text
     * "null".
     */
    private String shareMessage;
    /**
     * Sent as biz_mod_mod_name by openMap and joinClub, and as the popup Label when the customer
     * club is turned off.
     */
    private String modName;

    public ActionHandler(Activity activity) {
        init(activity, null, null);
    }

    public ActionHandler(Activity activity, Fragment fragment) {
        init(activity, null, fragment);
    }

    public ActionHandler(Activity activity, ActionParams params) {
        init(activity, params, null);
    }

    public ActionHandler(Activity activity, ActionParams params,
                         Fragment fragment) {
        init(activity, params, fragment);
    }

    public void setParams(ActionParams params) {
        this.params = params;
    }

    /**
     * Every constructor runs this; it reads DataManager.SessionHolder.bizInfo, so the session must
     * already hold business info or the DataManager construction throws a NullPointerException.
     */
    private void init(Activity activity, ActionParams params, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        session = new DataManager(DataManager.SessionHolder.bizInfo.getBizId(), activity);
        this.params = params;
    }

    public void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setExtraUrl(String extraUrl) {
        this.extraUrl = extraUrl;
    }

    public void setExtraTitle(String extraTitle) {
        this.extraTitle = extraTitle;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setModName(String modName) {
        this.modName = modName;
    }

    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    /**
     * Matches the target exactly and case-sensitively, starts the matching action and returns
     * true; an unknown target returns false with no side effect. A true result only means the
     * action was started, since share, coupon and invite work continue on background threads, and
     * a null target throws a NullPointerException from the String switch.
     */
    public boolean handleAction(final String target) {
        switch (target) {
            case "callme":
                dialPhone();
                return true;
            case "textme":
                sendSms();
                return true;
            case "mailme":
                sendEmail();
                return true;
            case "mapme":
                openMap();
                return true;
            case "joinclub":
                joinClub();
                return true;
            case "shareme":
                shareApp();
                return true;
            case "claimCoupon":
                claimCoupon();
                return true;
            case "rateme":
                rateApp();
                return true;
            case "addAppointment":
                addAppointment();
                return true;
            case "invitefriend":
                inviteFriend();
                return true;
        }
        return false;
    }

    /**
     * Reads the business phone from the session; with no phone it shows an error toast, otherwise
     * it needs the CALL_PHONE permission before it starts a tel: intent.
     */
    public void dialPhone() {
        String phone = DataManager.SessionHolder.bizInfo.getPhone();
        if(AppUtils.isEmpty(phone))
        {
            // The message joins the business name and a resource string with one space, e.g. a
            // name "Cafe" gives "Cafe " followed by the resource text.
            AppUtils.showToast(activity, (ViewGroup) activity
                            .findViewById(R.id.custom_toast_layout_id),
                    String.format("%s %s", DataManager.SessionHolder.bizInfo.getBizName(),
                            activity.getResources().getString(
                                    R.string.menu_label_50)), "error");
        }
        else {
            try
            {
                // Without the permission this call only asks for it and does not open the tel:
                // URI; the user has to trigger the action again after granting it.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                {
                    // Request code 3 comes back in the activity's permission result callback.
                    ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.CALL_PHONE }, 3);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(String.format("tel:%s", phone)));
                    activity.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                AppUtils.showToast(
                        activity,
                        (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                        activity.getResources().getString(
                                R.string.menu_label_39), "error");
            }
        }
    }

    /**
     * Same shape as dialPhone but uses the mobile number with an sms: URI, needs no permission and
     * checks no network.
     */
    public void sendSms() {
        if(AppUtils.isEmpty(DataManager.SessionHolder.bizInfo.getMobile()))
        {
            AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(R.id.custom_toast_layout_id),
                    String.format("%s %s", DataManager.SessionHolder.bizInfo.getBizName(),
                            activity.getResources().getString(
                                    R.string.menu_label_51)), "error");
        }
        else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // For a mobile value such as 5551234 the URI text is "sms:5551234".
                String uriText = String.format("sms:%s", DataManager.SessionHolder.bizInfo.getMobile());

                Uri uri = Uri.parse(uriText);
                intent.setData(uri);

                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppUtils.showToast(activity, (ViewGroup) activity
                                .findViewById(R.id.custom_toast_layout_id),
                        activity.getResources().getString(
                                R.string.menu_label_29), "error");
            }
        }
    }

    /**
     * Opens a send intent addressed to the business e-mail with a fixed subject and an empty body,
     * after checking first that an address exists and then that a network is available.
     */
    public void sendEmail() {

        String email =  DataManager.SessionHolder.bizInfo.getEMail();
        if(AppUtils.isEmpty(email))
        {
            AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(R.id.custom_toast_layout_id),
                    String.format("%s %s", DataManager.SessionHolder.bizInfo.getBizName(),
                            activity.getResources().getString(
                                    R.string.menu_label_52)), "error");
        }
        else {

            // An offline device only gets a toast; no intent is started.
            if(!AppUtils.isNetworkAvailable(activity))
                AppUtils.showToast(
                        activity,
                        (ViewGroup) activity
                                .findViewById(R.id.custom_toast_layout_id),
                        activity.getResources().getString(
                                R.string.no_internet), "error");
            else {
                try {

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // EXTRA_EMAIL takes an array of recipients, here just the single business
                    // address.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,
                            new String[] {email });
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App Contact Us");
                    // The type string "plain/text" is set as written; which apps offer themselves
                    // for it depends on how they declare their intent filters.
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    activity.startActivity(emailIntent);

                } catch (ActivityNotFoundException e) {
                    AppUtils.showToast(activity, (ViewGroup) activity
                                    .findViewById(R.id.custom_toast_layout_id),
                            activity.getResources().getString(
                                    R.string.menu_label_30), "error");
                }
            }
        }
    }

    /**
     * Opens the in-app Map screen for the business address through BizBaseActivity.openScreen,
     * after checking the address, the network and, on non-isAmazonDevice devices, the location
     * permissions and the package lookup.
     */
    public void openMap() {
        String address = DataManager.SessionHolder.getAddress();
        if(AppUtils.isEmpty(address))
        {
            AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(R.id.custom_toast_layout_id),
                    String.format("%s %s", DataManager.SessionHolder.bizInfo.getBizName(),
                            activity.getResources().getString(
                                    R.string.menu_label_53)), "error");
            // Returning here keeps the network check and the permission request from running when
            // there is nothing to show.
            return;
        }

        // Stays true unless a permission request is made or the package lookup fails; when
        // AppUtils.isAmazonDevice is true neither check runs and the screen opens.
        boolean bMapView = true;
        if(!AppUtils.isNetworkAvailable(activity))
            AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(
                            R.string.no_internet), "error");
        else {

            if(!AppUtils.isAmazonDevice())
            {
                // Fails when either the fine or the coarse permission is missing, so both have to
                // be granted to go on.
                if ((!AppUtils.isAmazonDevice()
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Asks through the fragment with request code 1, so the result arrives in that
                    // fragment's onRequestPermissionsResult; the map is not opened on this call.
                    fragment.requestPermissions(
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);
                    bMapView = false;
                } else {
                    // the map screen needs Google Play services
                    try {
                        // getApplicationInfo throws NameNotFoundException when the package is
                        // absent, which is the only way this check turns bMapView off.
                        activity.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        bMapView = false;
                    }

                }
            }
            // The bundle is read by BizBaseActivity.openScreen; ms_view_type "Map" matches the
            // "Map" case in createFragment.
            if (bMapView) {
                Bundle pendingBundle = new Bundle();


                pendingBundle.putString("biz_id", DataManager.SessionHolder.bizInfo.getBizId());
                pendingBundle.putString("biz_num_mod", DataManager.SessionHolder.getBizNumMod());
                pendingBundle.putString("ms_view_type", "Map");
                pendingBundle.putString("fromMenu", "0");
                pendingBundle.putString("address", DataManager.SessionHolder.getAddress());

                // The address goes with the bundle as read at call time, a second read of the same
                // session value that passed the empty check above.
                pendingBundle.putString("modID", "-1");
                pendingBundle.putString("biz_mod_mod_name", modName);

                ((BizBaseActivity) activity).openScreen(pendingBundle);
            }
        }
    }

    /**
     * With customers enabled it opens the Customers screen, which createFragment maps to
     * PersonalZoneFragment; otherwise it shows ActionPopUp with the "customers" layout.
     */
    public void joinClub() {
        if (DataManager.SessionHolder.isCustomersEnabled()) {

            // Skips opening when a fragment tagged "Customers" is already in the support fragment
            // manager, so repeated taps do not stack the same screen.
            if(((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("Customers")==null)
            {
                Bundle pendingBundle = new Bundle();
                pendingBundle.putString("biz_id", DataManager.SessionHolder.bizInfo.getBizId());
                pendingBundle.putString("biz_num_mod", DataManager.SessionHolder.getBizNumMod());

                pendingBundle.putString("modID", "7");
                pendingBundle.putString("biz_mod_mod_name", modName);
                pendingBundle.putString("ms_level_no", "1");
                pendingBundle.putString("md_parent", "0");
                pendingBundle.putString("ms_view_type", "Customers");
                pendingBundle.putString("fromMenu", "1");

                ((BizBaseActivity) activity).openScreen(pendingBundle);
            }
        } else {
            // The popup gets the module label and layout name as extras and slides up over the
            // current screen, which stays in place.
            android.content.Intent intent = new android.content.Intent(activity, ActionPopUp.class);
            Bundle bundle = new Bundle();
            bundle.putString("Label", modName);
            bundle.putString("Layout", "customers");
            intent.putExtras(bundle);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_up,R.anim.stay);
        }
    }

    /**
     * The work runs on a new thread because doShare may make a blocking network request.
     */
    public void shareApp() {
        Thread theread = new Thread(this::doShare);
        theread.start();
    }

    /**
     * Runs off the UI thread; it builds the store link from the package name, takes the share link
     * from the cached "shareUrl" setting or fetches it once, then hands the finished texts to
     * sendShare on the UI thread.
     */
    private void doShare() {
        String storeLink = String.format(
                "https://play.google.com/store/apps/details?id=%s",
                activity.getPackageName());
        String share_url;
        // An empty setting means no link was cached yet; the fetched value is stored as returned,
        // so every later share reuses it without a request.
        if (AppUtils.getSetting("shareUrl").isEmpty()) {
            String url = String.format("%s/admin/api/get_share_short_url/%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                    DataManager.SessionHolder.bizInfo.getBizId());
            JsonTask task = new JsonTask(PaptapApplication.getAppContext());
            // JsonTask.execute is called synchronously here and returns the response as a string
            // on this worker thread.
            share_url = task.execute(url);
            AppUtils.setSetting("shareUrl", share_url);
        } else
            share_url = AppUtils.getSetting("shareUrl");
        String subject = String.format("Wanted to share %s with you.",
                DataManager.SessionHolder.bizInfo.getBizName());
        // E.g. shareMessage "Try us" and link L give "Try us", a blank line, then "Download it
        // from: L".
        String text = String.format("%s\n\nDownload it from: %s", shareMessage, share_url);

        // Starting the share intent touches the activity, so it is posted back to the UI thread.
        activity.runOnUiThread(() -> sendShare(text, subject, storeLink));
    }

    private void sendShare(String text, String subject, String storeLink) {
        // the SMS text is cut to fit a single message
        String smsExtra = text;
        // A 200-character text gives smsExtra of its first 139 characters; a text of exactly 140
        // characters is passed unchanged, while the full text is always used as the main share
        // body.
        if (!text.equals("") && text.length() > 140) {
            smsExtra = text.substring(0, 139);
        }
        AppUtils.sendShareIntent(activity, subject, text, smsExtra, storeLink);
    }

    public void rateApp() {
        String url = String.format("market://details?id=%s",
                activity.getPackageName());
        if (AppUtils.isAmazonDevice()) {
            url = String.format("amzn://apps/android?p=%s",
                    activity.getPackageName());
        }
        // The user_id setting defaults to 0 and is parsed as an int outside the try, so a
        // non-numeric value throws NumberFormatException to the caller; any non-zero id opens the
        // store page directly.
        if (Integer.parseInt(AppUtils.getSettingOrDefault("user_id", 0,
                activity).toString()) != 0) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));

                // Any failure to start the intent is only logged, so the user sees nothing when no
                // store app handles the URI.
                activity.startActivity(intent);
            } catch (Exception e) {
                if (e.getMessage() != null)
                    Log.e("Error", e.getMessage());
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError is caught separately because it is an Error, not an
                // Exception, and is answered with a garbage collection request.
                System.gc();
            }
        } else {
            // With no user id the rating goes through MarketHelper with the business id and app
            // name instead of the store URI.
            String bizId = DataManager.SessionHolder.bizInfo.getBizId();
            String appName = DataManager.SessionHolder.bizInfo.getAppName();
            MarketHelper helper = new MarketHelper(activity);
            helper.rate(bizId, appName, null);
        }
    }

    /**
     * Reads the optional emp_id and meet_type entries from params and opens the Calendar screen in
     * its addevent layout with those values preselected.
     */
    public void addAppointment() {
        // "-1" marks a value that was not supplied; only values different from it are added to the
        // bundle.
        String empId = "-1";
        String meetType = "-1";
        if (params.getParamList().size() > 0) {
            // Entries are scanned in order, so when emp_id appears twice the later value wins; an
            // entry missing paramName or paramValue is logged and skipped.
            for (JSONObject json : params.getParamList()) {
                try {
                    if (json.get("paramName").equals("emp_id"))
                        empId = json.get("paramValue").toString();
                    else if (json.get("paramName").equals("meet_type"))
                        meetType = json.get("paramValue").toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Bundle pendingBundle = new Bundle();
        pendingBundle.putString("Label", activity.getResources().getString(R.string.menu_label_215));
        pendingBundle.putString("Layout", "addevent");
        pendingBundle.putString("ms_view_type", "Calendar");
        pendingBundle.putString("modID", "17");
        pendingBundle.putString("biz_id", DataManager.SessionHolder.bizInfo.getBizId());
        pendingBundle.putString("biz_num_mod", DataManager.SessionHolder.getBizNumMod());
        pendingBundle.putString("Label", activity.getResources().getString(R.string.menu_label_215));
        pendingBundle.putString("Layout", "addevent");

        // E.g. one entry {paramName: emp_id, paramValue: 12} puts preSelectedEmployeeId "12" and
        // leaves out preSelectedMeetingTypeId.
        if (!empId.equals("-1"))
            pendingBundle.putString("preSelectedEmployeeId", empId);
        if (!meetType.equals("-1"))
            pendingBundle.putString("preSelectedMeetingTypeId", meetType);

        ((BizBaseActivity) activity).navigateToScreen(pendingBundle, true, 0, 0, false, false);
    }

    /**
     * Written by the claimCoupon worker thread and read by MessageHandler when MSG_LOADED arrives,
     * so it holds the bundle of the most recent successful claim.
     */
    Bundle pendingBundle;
    final int FLAG_ONE = 1;
    /**
     * A field rather than a local, so it keeps its value between claimCoupon calls on the same
     * instance; a call whose params have no record_id entry reuses the earlier id.
     */
    String recordId = "";

    /**
     * Takes the record_id from params and, when online, loads the coupon on a worker thread that
     * posts MSG_LOADED or MSG_ERROR to MessageHandler; an empty param list makes the call do
     * nothing.
     */
    public void claimCoupon() {

        if (params.getParamList().size() > 0) {
            for (JSONObject json : params.getParamList()) {
                try {
                    // Every record_id entry overwrites the previous one, so the last one in the
                    // list is used.
                    if (json.getString("paramName").equals("record_id")) {
                        recordId = json.getString("paramValue");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The network check runs after the params are read, so offline calls still update
            // recordId before showing the toast.
            if (AppUtils.isNetworkAvailable(activity)) {

                // The worker runs the blocking coupon request; MessageHandler then opens the
                // screen or shows the error on its own looper thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception here ends in MSG_ERROR with the communication error
                            // text. That includes an empty coupon list inside buildCouponBundle
                            // and a null bundle from it.
                            pendingBundle = buildCouponBundle(recordId);
                            if (pendingBundle == null)
                                throw new IllegalStateException("coupon data unavailable");
                            handler.sendEmptyMessage(MSG_LOADED);
                        } catch (Exception e) {
                            if (e.getMessage() != null)
                                Log.e("error", e.getMessage());
                            // The resource text is read on the worker thread and stored in the
                            // static field before the message is posted, so the handler finds it
                            // set.
                            errorMessage = activity.getResources().getString(R.string.comunication_error);
                            handler.sendEmptyMessage(MSG_ERROR);
                        }
                    }
                }).start();

            } else
                AppUtils.showToast(
                        activity,
                        (ViewGroup) activity
                                .findViewById(R.id.custom_toast_layout_id),
                        activity.getResources().getString(R.string.no_internet),
                        "error");
        }
    }

    /**
     * Fetches coupons for the business filtered by recordId and builds the Coupons_Info bundle
     * from the first result, which createFragment maps to CouponFragment.
     */
    public Bundle buildCouponBundle(String recordId) {
        try {
            Bundle pendingBundle = new Bundle();
            // The call blocks on the request, so this method is run from the claimCoupon worker
            // thread rather than the UI thread.
            ArrayList<PTCouponObject> result = PaptapApi.getCoupons(
                    DataManager.SessionHolder.bizInfo.getBizId(), "", "",
                    recordId, activity);

            // The coupon title is trimmed for the screen label and the whole PTCouponObject
            // travels as a serializable extra.
            pendingBundle.putString("Label", result.get(0).getTitle().trim());
            pendingBundle.putString("Layout", "coupon");
            pendingBundle.putString("ms_view_type", "Coupons_Info");
            pendingBundle.putSerializable("coupon_data", result.get(0));
            return pendingBundle;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only "claimCoupon" and "addAppointment" can yield true; every other action type returns false.
     * For claimCoupon the answer is false when no coupons are loaded for the business. Otherwise
     * it is decided by the first record_id entry alone, and it is false when there are no entries
     * or no record_id entry. Entries that fail to read are skipped.
     */
    public boolean isActionAvailable() {
        if (params.getActionType().equals("claimCoupon")) {
            if (CouponParser.loadCoupons(DataManager.SessionHolder.bizInfo.getBizId()).size() == 0) {
                return false;
            } else {
                if (params.getParamList().size() > 0) {
                    for (int i = 0; i < params.getParamList().size(); i++) {

                        JSONObject json = params.getParamList().get(i);
                        try {
                            if (json.getString("paramName").equals("record_id")) {
                                String rid = json.getString("paramValue");

                                if (hasCoupon(DataManager.SessionHolder.bizInfo.getBizId(),
                                        rid)) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }

            }
        } else if (params.getActionType().equals("addAppointment")) {

            // addAppointment is available when at least one meeting is loaded for the business.
            if (ScheduleApi.loadBizMeetings(DataManager.SessionHolder.bizInfo.getBizId()).size() == 0) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs a query on the local PTLoyaltyObject store for rows whose bizid, externalId and
     * benefit_type "coupon" all match, and returns true when at least one row is found; it does
     * not contact the server.
     */
    public boolean hasCoupon(String bizId, String externalId) {

        return PaptapApplication.getDataStore().boxFor(PTLoyaltyObject.class).query()
                .equal(PTLoyaltyObjectInfo.bizid,
                        bizId).and()
                .equal(PTLoyaltyObjectInfo.externalId, externalId)
                .and().equal(PTLoyaltyObjectInfo.benefit_type,
                        "coupon").build()
                .find().size() > 0;
    }

    /**
     * Opens the module with no prepared arguments and no custom animations, so
     * openModuleWithOptions builds the bundle itself.
     */
    public void openModule(MenuItem2 currentItem, String prevLevelNo) {
        openModuleWithOptions(currentItem, prevLevelNo, null, 0, 0);
    }

    /**
     * Resolves the level number, view type and city for the item, refuses network-only modules
     * when offline, builds a bundle unless args is given, then hands it to
     * BizBaseActivity.navigateToScreen; any exception is logged and swallowed.
     */
    public void openModuleWithOptions(MenuItem2 currentItem, String prevLevelNo, Bundle args, int enterAnim, int exitAnim) {
        String remLevelNo = "";
        String viewType = "";
        String city = "0";
        AddressRecord rec = new AddressRecord();
        // A stored AddressRecord for the module id takes priority: its state, zip and city fields
        // supply the level number, view type and city value. Without one, the item's own level
        // info is used when present, otherwise the level and view type stay empty and the city
        // stays "0".
        rec = DataManager.SessionHolder.getAddressRecord(currentItem.getModId());
        if (rec != null) {
            remLevelNo = rec.getState();
            viewType = rec.getZip();
            city = rec.getCity();
        } else {
            if (currentItem.hasLevelInfo()) {
                remLevelNo = currentItem.getLevelNo();
                viewType = currentItem.getViewType();
            }
        }
        String modId = currentItem.getModId();
        String modName = currentItem.getName();

        // Modules "32" and "35" are shown full screen; the flag is passed on whether or not args
        // was supplied.
        boolean displayInFullScreen = modId.equals("32") || modId.equals("35");

        // these modules cannot be opened offline
        if (!AppUtils.isNetworkAvailable(activity) && (modId.equals("3") || modId.equals("4") ||
                modId.equals("7") || modId.equals("24") || modId.equals("19") || modId.equals("9")
                || modId.equals("32"))) {
            // The offline refusal also covers calls with prepared args, since this check comes
            // before args is looked at.
            AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.menu_label_230),
                    "error");
        } else {
            try {

                // A caller-supplied bundle is passed through unchanged and none of the branches
                // below run.
                if(args == null)
                {
                    Bundle pendingBundle = new Bundle();
                    // Module "29" always opens the Push view at level 1 with a resource label,
                    // whatever the stored level and view type are.
                    if (modId.equals("29")) {
                        pendingBundle.putString("biz_id", DataManager.SessionHolder.bizInfo.getBizId());
                        pendingBundle.putString("biz_num_mod", DataManager.SessionHolder.getBizNumMod());
                        pendingBundle.putString("modID", modId);
                        pendingBundle.putString("biz_mod_mod_name", activity.getResources().getString(R.string.menu_label_302));
                        pendingBundle.putString("ms_level_no", "1");
                        pendingBundle.putString("md_parent", "0");
                        pendingBundle.putString("ms_view_type", "Push");
                        pendingBundle.putString("fromMenu", "1");
                        pendingBundle.putString("row_id", String.valueOf(currentItem.getRowId()));

                    } else if (modId.equals("9") && !prevLevelNo.equals("0")) {
                        pendingBundle.putString("biz_id", DataManager.SessionHolder.bizInfo.getBizId());
                        pendingBundle.putString("biz_num_mod", DataManager.SessionHolder.getBizNumMod());

                        pendingBundle.putString("modID", modId);
                        pendingBundle.putString("biz_mod_mod_name", modName);
                        pendingBundle.putString("ms_level_no", remLevelNo);
                        pendingBundle.putString("md_parent", prevLevelNo);
                        pendingBundle.putString("ms_view_type", viewType);
                        pendingBundle.putString("fromMenu", "1");
                        pendingBundle.putString("row_id", String.valueOf(currentItem.getRowId()));

                    } else if (modId.equals("0")) {
                        // Module "0" opens at level 0 with the session's default view type and an
                        // empty module name.
                        pendingBundle.putString("biz_id", DataManager.SessionHolder.bizInfo.getBizId());
                        pendingBundle.putString("biz_num_mod", city);

                        pendingBundle.putString("modID", "0");
                        pendingBundle.putString("biz_mod_mod_name", "");
                        pendingBundle.putString("ms_level_no", "0");
                        pendingBundle.putString("md_parent", "0");
                        pendingBundle.putString("ms_view_type", DataManager.SessionHolder.getDefaultViewType());
                        pendingBundle.putString("fromMenu", "0");
                        pendingBundle.putString("row_id", String.valueOf(currentItem.getRowId()));

                    } else if (viewType.equals("Chat") &&
                            DataManager.SessionHolder.isCustomersEnabled()) {

                        // A Chat view type with customers enabled is redirected to the Customers
                        // screen under module "7", like joinClub does; with customers disabled it
                        // takes the general branch and stays Chat.
                        pendingBundle.putString("biz_id", DataManager.SessionHolder.bizInfo.getBizId());
                        pendingBundle.putString("biz_num_mod", DataManager.SessionHolder.getBizNumMod());

                        pendingBundle.putString("modID", "7");
                        pendingBundle.putString("biz_mod_mod_name", currentItem.getName().trim());
                        pendingBundle.putString("ms_level_no", "1");
                        pendingBundle.putString("md_parent", "0");
                        pendingBundle.putString("ms_view_type", "Customers");
                        pendingBundle.putString("fromMenu", "1");
                        pendingBundle.putString("row_id", String.valueOf(currentItem.getRowId()));

                    } else {

                        // Only module "35" carries a real instance id; every other module in this
                        // branch sends 0.
                        int instance = 0;
                        if (modId.equals("35"))
                            instance = currentItem.getInstanceId();

                        pendingBundle.putString("biz_id", DataManager.SessionHolder.bizInfo.getBizId());
                        pendingBundle.putString("biz_num_mod", city);

                        pendingBundle.putString("modID", modId);
                        pendingBundle.putString("biz_mod_mod_name", currentItem.getName().trim());
                        pendingBundle.putString("ms_level_no", remLevelNo);
                        pendingBundle.putString("md_parent", prevLevelNo);
                        pendingBundle.putString("ms_view_type", viewType);
                        pendingBundle.putString("fromMenu", "1");
                        pendingBundle.putString("row_id", String.valueOf(currentItem.getRowId()));
                        pendingBundle.putInt("instance_id", instance);

                    }
                    // Reassigning args lets the single navigateToScreen call below serve both the
                    // supplied and the built bundle.
                    args = pendingBundle;
                }

                ((BizBaseActivity) activity).navigateToScreen(args, true, enterAnim, exitAnim, displayInFullScreen, false);
            } catch (Exception e) {
                // Errors from the casts, the bundle building or navigation end here, so a failed
                // open leaves the user on the current screen without a message.
                if (e.getMessage() != null)
                    Log.e("error", e.getMessage());
            }
        }
    }

    // Maps a layout or view type name to a new instance of its fragment.
    public static Fragment createFragment(String layoutName) throws ClassNotFoundException
    {
        // The switch compares with String.equals, so names are case-sensitive and a null name
        // throws NullPointerException; each call returns a new fragment, and several names, such
        // as "Account" and "Account_Fragment", map to the same class.
        switch(layoutName) {
            case "Actions":
                return new com.jaltaTix.ActionsFragment();
            case "Add_Document":
                return new com.jaltaTix.AddDocumentFragment();
            case "Bubbles":
                return new com.jaltaTix.BubblesFragment();
            case "Calendar":
                return new com.jaltaTix.CalendarFragment();
            case "Chat":
                return new com.jaltaTix.ChatFragment();
            case "Class_Info":
                return new com.jaltaTix.ClassInfoFragment();
            case "Class_Set_Meeting":
                return new com.jaltaTix.ClassSetMeetingFragment();
            case "Classes":
                return new com.jaltaTix.ClassListFragment();
            case "Coupons":
                return new com.jaltaTix.CouponsListFragment();
            case "Coupons_Info":
                return new com.jaltaTix.CouponFragment();
            case "CustomForms":
                return new com.jaltaTix.CustomFormsFragment();
            case "Gallery":
                return new com.jaltaTix.PhotoGalleryFragment();
            case "Info":
                return new com.jaltaTix.InfoFragment();
            case "Layout111":
                return new com.jaltaTix.MembershipFragment();
            case "Layout112":
                return new BookingFragment();
            case "Layout113":
                return new MembershipPointsFragment();
            case "Layout114":
                return new BookingListFragment();
            case "Layout115":
                return new BookingPickerFragment();
            case "Layout116":
                return new ProductPagerFragment();
            case "Layout120":
                return new BookingPagerFragment();
            case "PersonalLayout120":
                return new PersonalFragment();
            case "List":
                return new ItemListFragment();
            case "Loyalty_Info":
                return new com.jaltaTix.LoyaltyInfoFragment();
            case "LoyaltyCards":
                return new LoyaltyCardsFragment();
            case "Map":
                return new com.jaltaTix.MapFragment();
            case "Menu":
                return new MenuFragment();
            case "MenuGrid":
                return new com.jaltaTix.MenuGridFragment();
            case "MobileShop":
                return new MobileShopFragment();
            case "Modules":
                return new PackMenuFragment();
            case "My_Calendar":
                return new EventsFragment();
            case "News":
                return new com.jaltaTix.NewsFragment();
            case "OneButton":
                return new OneButtonFragment();
            case "Order_info":
                return new OrderDetailFragment();
            // Callers open "Customers" for the customer's own club area, the personal zone.
            case "Customers":
            case "PersonalZone":
                return new PersonalZoneFragment();
            case "PointsShop":
                return new PointsShopFragment();
            case "Products":
                return new com.jaltaTix.ProductGridFragment();
            case "Push":
                return new NotificationFragment();
            case "Registration":
                return new RegistrationFragment();
            case "Social":
                return new SocialFragment();
            case "Social_Info":
                return new PostFragment();
            case "WebBrowser":
                return new WebBrowserFragment();
            case "WelcomeX":
                return new WelcomeFragment();
            case "Subscriptions":
                return new SubscriptionFragment();
            case "Subscription_Info":
                return new SubscriptionInfoFragment();
            case "PunchPasses":
                return new PunchPassFragment();
            case "PunchPass_Info":
                return new SubscriptionDetailFragment();
            case "Account_Fragment":
            case "Account":
                return new com.marketNew.MarketAccountFragment();
            case "Category_Fragment":
            case "Category":
                return new com.marketNew.MarketCategoryFragment();
            case "Deals_Fragment":
            case "Deals":
                return new com.marketNew.MarketDealsFragment();
            case "Favorites_Fragment":
            case "Favorites":
                return new com.marketNew.MarketFavoritesFragment();
            case "Featured_Fragment":
            case "Featured":
                return new com.marketNew.MarketFeaturedFragment();
            case "NearMe_Fragment":
            case "NearMe":
                return new com.marketNew.MarketNearMeFragment();
            case "Notifications_Fragment":
            case "Notifications":
                return new com.marketNew.MarketNotificationsFragment();
            case "Profile_Fragment":
            case "Profile":
                return new com.marketNew.MarketProfileFragment();
            case "Reviews_Fragment":
            case "Reviews":
                return new com.marketNew.MarketReviewsFragment();
            case "Search_Fragment":
            case "Search":
                return new com.marketNew.MarketSearchFragment();
            case "Settings_Fragment":
            case "Settings":
                return new com.marketNew.MarketSettingsFragment();
            case "SubCategory_Fragment":
            case "SubCategory":
                return new com.marketNew.MarketSubCategoryFragment();
            case "AddressFragment":
                return new com.lormeDex.AddressFragment();
            case "AppPageFragment":
                return new com.lormeDex.AppPageFragment();
            case "AppPagesFragment":
                return new com.lormeDex.AppPagesFragment();
            case "BillingFragment":
                return new com.lormeDex.BillingFragment();
            case "BrandFragment":
                return new com.lormeDex.BrandFragment();
            case "CategoryFragment":
                return new com.lormeDex.CategoryFragment();
            case "CategoryProductFragment":
                return new com.lormeDex.CategoryProductFragment();
            case "ChatFragment":
                return new com.lormeDex.ChatPreviewFragment();
            case "ClassesFragment":
                return new com.lormeDex.ClassesFragment();
            case "ClassFragment":
                return new com.lormeDex.ClassFragment();
            case "ConnectProdToCategoryFragment":
                return new com.lormeDex.ConnectProdToCategoryFragment();
            case "ContactInfoFragment":
                return new com.lormeDex.ContactInfoFragment();
            case "CouponFragment":
                return new com.lormeDex.CouponFragment();
            case "CouponsFragment":
                return new com.lormeDex.CouponsFragment();
            case "CreatorFragment":
                return new com.lormeDex.CreatorFragment();
            case "CustomerActionsFragment":
                return new com.lormeDex.CustomerActionsFragment();
            case "CustomerFragment":
                return new com.lormeDex.CustomerFragment();
            case "CustomerLoyaltyFragment":
                return new com.lormeDex.CustomerLoyaltyFragment();
            case "CustomersDateFragment":
                return new com.lormeDex.CustomersDateFragment();
            case "CustomersFragment":
                return new com.lormeDex.CustomersFragment();
            case "CustomersGroupFragment":
                return new com.lormeDex.CustomersGroupFragment();
            case "EditCategoryFragment":
                return new com.lormeDex.EditCategoryFragment();
            case "EditElementFragment":
                return new com.lormeDex.EditElementFragment();
            case "EditEmployeeFragment":
                return new com.lormeDex.EditEmployeeFragment();
            case "EditFragment":
                return new com.lormeDex.EditFragment();
            case "EditGroupFragment":
                return new com.lormeDex.EditGroupFragment();
            case "EditServiceFragment":
                return new com.lormeDex.EditServiceFragment();
            case "EmployeeServiceFragment":
                return new com.lormeDex.EmployeeServiceFragment();
            case "EmployeesFragment":
                return new com.lormeDex.EmployeesFragment();
            case "EndTrialFragment":
                return new com.lormeDex.EndTrialFragment();
            case "FacebookFragment":
                return new com.lormeDex.FacebookFragment();
            case "FinishFragment":
                return new com.lormeDex.FinishFragment();
            case "GalleryFragment":
                return new com.lormeDex.GalleryFragment();
            case "GroupsFragment":
                return new com.lormeDex.GroupsFragment();
            case "ListFragment":
                return new com.lormeDex.ListFragment();
            case "LoginFragment":
                return new com.lormeDex.LoginFragment();
            case "MainPageFragment":
                return new com.lormeDex.MainPageFragment();
            case "ManageFragment":
                return new com.lormeDex.ManageFragment();
            case "AdminOrderInfoFragment":
                return new com.lormeDex.AdminOrderInfoFragment();
            case "PlansFragment":
                return new com.lormeDex.PlansFragment();
            case "ProductCategoryFragment":
                return new com.lormeDex.ProductCategoryFragment();
            case "ProductFragment":
                return new ProductFragment();
            case "ProductsFragment":
                return new ProductsFragment();
            case "RegisterFragment":
                return new RegisterFragment();
            case "RegisterNameFragment":
                return new RegisterNameFragment();
            case "RewardFragment":
                return new com.lormeDex.RewardFragment();
            case "RewardsFragment":
                return new com.lormeDex.RewardsFragment();
            case "SelectorFragment":
                return new com.lormeDex.SelectorFragment();
            case "ServiceEmployeeFragment":
                return new com.lormeDex.ServiceEmployeeFragment();
            case "ServiceFragment":
                return new ServiceFragment();
            case "SettingsFragment":
                return new SettingsFragment();
            case "ShopOrdersFragment":
                return new ShopOrdersFragment();
            case "StructureFragment":
                return new StructureFragment();
            case "SubmissionFragment":
                return new SubmissionFragment();
            case "SwitchLayoutFragment":
                return new SwitchLayoutFragment();
            case "SwitchStyleFragment":
                return new SwitchStyleFragment();
            case "WorkingHoursFragment":
                return new WorkingHoursFragment();
            case "YouTubeFragment":
                return new YouTubeFragment();
            case "ConnectItemsFragment":
                return new com.lormeDex.ConnectItemsFragment();
            case "ConnectServiceFragment":
                return new com.lormeDex.ConnectServiceFragment();
            // Unknown names throw ClassNotFoundException, which callers have to catch to tell an
            // unsupported layout from a real fragment.
            default:
                throw new ClassNotFoundException();
        }
    }

    /**
     * Static nested class holding only a weak reference, so queued messages do not keep the
     * ActionHandler and its activity alive; once it is collected, messages are ignored.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ActionHandler> ref;

        public MessageHandler(ActionHandler service) {
            ref = new WeakReference<ActionHandler>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null reference means the ActionHandler is gone, and the message is dropped without
            // calling the superclass.
            ActionHandler service = ref.get();
            if (service != null) {

                if (service.progressDialog != null)
                    service.progressDialog.dismiss();

                if (service.alertDialog != null)
                    service.alertDialog.dismiss();

                // MSG_ERROR shows the shared errorMessage as an error toast on the owning
                // activity.
                if (msg.what == MSG_ERROR) {
                    AppUtils.showToast(
                            service.activity,
                            (ViewGroup) service.activity
                                    .findViewById(R.id.custom_toast_layout_id),
                            errorMessage, "error");
                }
                // The claimCoupon worker wrote pendingBundle before sending this message, so it
                // holds that request's bundle. A null bundle is reported as MSG_ERROR instead.
                if (msg.what == MSG_LOADED) {
                    ((BizBaseActivity) service.activity)
                            .openScreen(service.pendingBundle);
                }

                // Code 2 publishes the business through SocialPoster and confirms with a toast
                // using the "ok" style.
                if (msg.what == 2) {
                    new SocialPoster(service.activity).publish(
                            DataManager.SessionHolder.bizInfo.getBizName(),
                            DataManager.SessionHolder.bizInfo.getBizId());

                    AppUtils.showToast(
                            service.activity,
                            (ViewGroup) service.activity
                                    .findViewById(R.id.custom_toast_layout_id),
                            service.activity.getResources().getString(
                                    R.string.menu_label_44), "ok", 0, true);
                }

                // Code 3 unpublishes the business, confirms with a toast and then marks the
                // session inactive.
                if (msg.what == 3) {
                    new SocialPoster(service.activity).unpublish(
                            DataManager.SessionHolder.bizInfo.getBizName(),
                            DataManager.SessionHolder.bizInfo.getBizId());

                    AppUtils.showToast(
                            service.activity,
                            (ViewGroup) service.activity
                                    .findViewById(R.id.custom_toast_layout_id),
                            service.activity.getResources().getString(
                                    R.string.menu_label_45), "ok", 0, true);

                    DataManager.SessionHolder.setActive(false);

                }

                // Called only while the ActionHandler is still reachable, after the codes above
                // are handled.
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Requires a customer with a phone for the business; otherwise it shows the sign-up dialog.
     * The first confirmed invite shows an explanation dialog and every later one sends the link
     * directly.
     */
    public void inviteFriend() {

        // The check goes through CustomerManager for the current business id, and the early return
        // keeps the dialog and link request from running.
        if (!CustomerManager.hasCustomerWithPhone(DataManager.SessionHolder.bizInfo.getBizId())) {
            ((BizBaseActivity) activity).showSignupRequiredDialog();
            return;
        }

        // The invite remembers its dialog under the setting key "showGainPointsDialog"; an empty
        // value means the explanation has not been confirmed yet.
        String showInviteFriendDialog = AppUtils.getSetting("showGainPointsDialog");
        if (showInviteFriendDialog.isEmpty())
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Only the positive button stores the setting, so cancelling leaves the explanation to
            // show again on the next invite.
            builder.setMessage(R.string.invite_friend_explanation)
                    .setPositiveButton(R.string.invite_friend_start, this::onInviteConfirmed)
                    .setNegativeButton(android.R.string.cancel, ActionHandler::onInviteCancelled);
            builder.show();
        } else {
            sendInviteLink();
        }
    }

    /**
     * Stores "1" before sending, so the explanation dialog is skipped on later invites even if
     * sending the link fails.
     */
    private void onInviteConfirmed(DialogInterface dialog, int which) {
        AppUtils.setSetting("showGainPointsDialog", "1");
        dialog.dismiss();
        sendInviteLink();
    }

    /**
     * Static because it needs nothing from this instance; it only closes the dialog.
     */
    private static void onInviteCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shows the activity's progress view, then gets the invite link on a worker thread and builds
     * and sends the invite on the UI thread, where the progress view is hidden.
     */
    public void sendInviteLink() {

        ((BizBaseActivity) activity).showProgress("");

        Thread theread = new Thread(new Runnable() {
            @Override
            public void run() {

                String shortLink;
                // The link is cached in the "shortUrl" setting; the request URL carries the
                // business id and the device id, and the fetched value is stored as returned and
                // reused by every later invite.
                if (AppUtils.getSetting("shortUrl").isEmpty()) {
                    String url = String.format("%s/admin/api/get_invite_short_url/%s/%s",
                            AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                            DataManager.SessionHolder.bizInfo.getBizId(), config.Constants.deviceId);
                    JsonTask task = new JsonTask(PaptapApplication.getAppContext());
                    shortLink = task.execute(url);
                    AppUtils.setSetting("shortUrl", shortLink);
                } else
                    shortLink = AppUtils.getSetting("shortUrl");

                // The UI work is posted only when an activity is attached; the local copy of the
                // link is there because the inner Runnable can only capture effectively final
                // variables.
                if (activity != null) {
                    String finalShortLink = shortLink;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            String body;
                            String inviteText = DataManager.SessionHolder.getInviteText();
                            // Without custom invite text, the resource template has its #bizname#
                            // and #url# placeholders replaced; with it, the text is followed by a
                            // newline and the link, e.g. "Join us" gives "Join us" and the link on
                            // the next line.
                            if (inviteText.equals("")) {
                                body = activity.getString(R.string.invite_friend_body)
                                        .replace("#bizname#", DataManager.SessionHolder.bizInfo.getBizName())
                                        .replace("#url#", finalShortLink);
                            } else {
                                body = String.format("%s\n%s",
                                        inviteText, finalShortLink);
                            }

                            ((BizBaseActivity) activity).hideProgress();

                            // Unlike sendShare, the same uncut body is passed as both the main
                            // text and the SMS text, and the short link goes as the last argument.
                            AppUtils.sendShareIntent(activity, activity.getString(R.string.invite_friend_subject), body, body, finalShortLink);
                        }
                    });
                }
            }
        });
        theread.start();
    }
}
