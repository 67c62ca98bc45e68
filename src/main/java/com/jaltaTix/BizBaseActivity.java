package com.jaltaTix;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.agimind.widget.SlideHolder;
import com.biz.dataManagement.Appointment;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.OrderData;
import com.biz.dataManagement.ProductItem;
import com.biz.dataManagement.ScratchCardPrize;
import com.admin.elements.CartOrderApi;
import com.admin.elements.MembershipDataMapper;
import com.admin.elements.CustomerManager;
import com.core.GroupManager;
import com.core.LocaleManager;
import com.admin.elements.ScratchCardHelper;
import com.admin.elements.PushHelper;
import com.admin.elements.SubscriptionRepository;
import com.global.ActionHandler;
import com.global.ActivityMessageListener;
import com.global.LocationService;
import com.global.MyFirebaseMessagingService;
import com.global.PaptapApplication;
import com.global.SmsReceiver;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.lamudi.phonefield.Country;
import com.lamudi.phonefield.PhoneEditText;
import com.paptap.pt429723.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import devTools.AppUtils;
import devTools.ChatSocket;
import devTools.DatabaseHelper;
import devTools.FixAppBarLayoutBehavior;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.PaptapApi;
import devTools.RootViewWatcher;

import com.bumptech.glide.Glide;

import config.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements the click, long-click, customer, cart, notification, socket and JSON callbacks
 * itself, so helpers hand their results straight back to this activity; onResult,
 * onNotificationData, onSocketMessage and getJSON sort them by action code or type.
 */
public abstract class BizBaseActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, CustomerManager.Callback, CartOrderApi.ResultCallback, MyFirebaseMessagingService.NotificationListener, ChatSocket.Listener, JsonTask.JsonCallback {

    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;
    /**
     * Set to true just before the image picker starts and just after the dialer starts.
     */
    public boolean awaitingResult = false;
    /**
     * True when the launching intent carried a fromCreator extra; it shows the admin bar with the
     * continue-registration text and keeps the credentials form from opening on its own.
     */
    public boolean fromCreator = false;
    public String fromMenu = null;
    /**
     * These string defaults only last until readIntentExtras, which overwrites them with getString
     * results that are null when the extra is missing; only pushType is turned back into an empty
     * string there.
     */
    public String fromPush = "0";
    public String fromChat = "0";
    public String pushId = "0";
    public String chatId = "";
    public boolean isNewVisitor = false;
    /**
     * Numeric push type kept as text; showFragment parses it with Integer.valueOf and passes it to
     * handlePushMessage when it is non-empty.
     */
    public String pushType = "";
    public String externalId = "";
    public String modId = "";
    public String level = "";
    public String fragmentToOpen = "";
    public String message = "";
    /**
     * JSON text from the extra_params extra: showFragment hands it to handlePushMessage as the
     * push payload, and the yes button of the subscription alert reads its csub_id.
     */
    public String extraParams = "";
    public String custId = "";

    public String bizNumMod = "";
    /**
     * While true, navigateBack ignores the back press; closeAlert sets it back to false once the
     * alert view is removed.
     */
    public boolean isAlertShowing = false;
    public final String datePickerKey = "datepicker";

    public TextView titleText = null;
    public ImageView selectedImageView = null;
    public TextView subtitleText = null;

    final int defaultMode = 1;
    public Bitmap pendingBitmap = null;
    //used to check if data is updating in background
    public boolean isDataUpdating = false;
    //used to check if a webview fullscreen is open
    public boolean isWebViewOpen = false;
    ImageLoader imageLoader;
    Bundle argsBundle;
    private JSONObject pushResponse = null;
    public int selectedTab = 0;
    public int lastTab = 0;
    /**
     * Result code of the last customer verification reply: handleCustomerResponse resets it to "0"
     * before parsing, and completeSignUp treats "0" as a failed code and anything else as success.
     */
    String responseCode = "";
    /**
     * Layout number as a string, "1" to "4"; navigation, badges and back handling use it to pick
     * ButtonsMenu1Fragment to ButtonsMenu4Fragment and, for "2" and "3", to cast this activity to
     * Layout2 or Layout3 and close its menu.
     */
    public String layoutType;
    public String bizId;
    public int widgetType;
    public String actionType;
    public String actionId;
    public String actionModId;
    public String actionDealView;
    /**
     * Filled with the communication error text when loadBizData fails; showErrorScreen shows it,
     * or the same default text when it is empty.
     */
    public String errorMessage;
    public RelativeLayout mainContainer;
    /**
     * onBackPressed dereferences webContainer and webView whenever isWebViewOpen is true, so both
     * must be assigned before that flag is set.
     */
    public RelativeLayout webContainer;
    public WebView webView;
    public DataManager dataManager;
    public ProgressDialog progressDialog;
    public DatabaseHelper dbHelper;
    ArrayList<JSONObject> jsonDataList;
    HashMap<String, String> valueMap;
    /**
     * Display height in pixels, measured again by each applyTheme pass through getScreenHeight.
     */
    public int screenHeight;
    public Uri fileUri;
    public MediaPlayer mediaPlayer;
    private LinearLayout fadeLayout;
    /**
     * The listener currently attached to the app bar, kept so setupAppBarFade can remove it before
     * adding a new one, so listeners do not pile up across screens.
     */
    private AppBarLayout.OnOffsetChangedListener appBarFadeListener;
    /**
     * File chooser callback for a web view; onActivityResult answers it for request code 84 and
     * then clears it, so a callback is answered once.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Request codes for the image picker started in btn_imgBox_Click: 3 for the GET_CONTENT
     * chooser below API 19, 7 for OPEN_DOCUMENT from API 19 on.
     */
    final int requestGetContent = 3;
    final int requestOpenDocument = 7;
    final int segmentFirst = 0;
    final int segmentSecond = 1;
    final int segmentThird = 2;
    /**
     * Index of the menu button that started the current navigation, or -1; navigateToScreen pushes
     * it onto menuStack and then resets it to -1.
     */
    public int menuPosition = -1;
    /**
     * When navigateToScreen opens this module id again, previousMenuPosition replaces
     * menuPosition, so reopening that module restores its button.
     */
    public String previousModId = "";
    public int previousMenuPosition = -1;
    //used to keep track of menu selection
    public ArrayList<String> menuStack = new ArrayList<>();
    public int scrollOffset = 0;
    public SlideHolder slideHolder;
    /**
     * When false, the next navigateBack skips the menu animation and the menuStack pop;
     * navigateBack sets it back to true whenever it gets past its early returns.
     */
    public boolean menuNavigationEnabled = true;
    /**
     * Set to false when the purchase sheet opens and back to true by onActivityResult for any
     * returning activity.
     */
    public boolean purchaseInProgress = true;
    public String viewType;
    /**
     * True while the credentials form is attached; navigateBack ignores back presses during that
     * time.
     */
    public boolean credentialsShowing = false;
    public boolean skipWelcome = false;
    /**
     * Popup card inflated once into container_main by setContentView and reused by showPopup,
     * showBlurPopup and animatePopupHide, which all expect it to be non-null.
     */
    public RelativeLayout popupLayout;
    private ViewGroup popupParentGroup;
    RelativeLayout credentialsContainer;
    View credentialsView;
    /**
     * Mode flags stored by showCredentialsForm; the new-visitor link switches isNewUser to false
     * while the form is open.
     */
    boolean isNewUser;
    boolean isVerifyOnly;
    /**
     * Phone number and name captured when stage one is submitted; handleCustomerResponse replaces
     * the phone with the one returned by the server.
     */
    String phoneNumber = "";
    String customerName = "";
    /**
     * Customer table passed to CustomerManager.updateCustomerField; completeSignUp fills it with
     * Constants.getUserId() when it is still null.
     */
    String custTable;
    /**
     * Set when the register or already-member welcome buttons are pressed, and cleared when the
     * form is dismissed or sign-in finishes.
     */
    public boolean isRegistering = false;
    public boolean isSigningIn = false;
    /**
     * Watcher on the content root attached by setContentView for every layout except billing_page;
     * showPopup and animatePopupHide replace it with a new instance.
     */
    RootViewWatcher loadingOverlay;
    private TextView chatBadge;

    /**
     * Submit handler built by showCredentialsForm; the agree checkbox attaches and removes it, and
     * the SMS auto-fill calls it directly.
     */
    private View.OnClickListener verifyClickListener;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleManager.setLocale(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * Picks the first screen before showFragment runs, so argsBundle and viewType from
     * readIntentExtras must already be set. Welcome X is chosen while the openWelcome pref is
     * still empty and biz_x is "1", outside admin mode and the isAppetize setting; it gets modID
     * "-1" and the credentials pref is turned off so the form does not open over it. A default
     * subscription in the session, or outside preview a stored primary item for the business,
     * turns Layout120 into PersonalLayout120.
     */
    protected void configureLaunchView() {
        if (AppUtils.getPref("openWelcome").equals("") && AppUtils.getPref("biz_x").equals("1") && !DataManager.SessionHolder.isAdminMode()
                && !AppUtils.getSetting("isAppetize", this).equals("1")){
            AppUtils.setPref("showCredentials", "0");
            argsBundle.putString("modID", "-1");
            viewType = "WelcomeX";
        }

        //check if this is a subscriber and it's a Layout120
        if ((DataManager.SessionHolder.defaultSubscription != null || (!AppUtils.isPreview() && SubscriptionRepository.hasPrimaryItem(DataManager.SessionHolder.biz.getId()))) && !viewType.equals("WelcomeX") && viewType.equals("Layout120"))
            viewType = "PersonalLayout120";
        // The app bar is made visible after the choice, whichever screen was picked.
        findViewById(R.id.appbar).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.topNavigationBar:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // Each choice writes the API address, the web socket address and the storage
                // bucket together as one set: index 0 is Dev, 1 Sandbox and 2 Prod.
                builder.setTitle("Set Server")
                        .setItems(new String[]
                                        {"Dev", "Sandbox", "Prod"},
                                (dialog, which) -> {
                                    switch (which) {
                                        case 0:
                                            AppUtils.setSetting("paptapUrl", "https://devapi.service.example", this);
                                            AppUtils.setSetting("webSocketUrl", "wss://devws.service.example/", this);
                                            AppUtils.setSetting("storageBucket", "storage_dev", this);
                                            break;
                                        case 1:
                                            AppUtils.setSetting("paptapUrl", "https://sandboxapi.service.example", this);
                                            AppUtils.setSetting("webSocketUrl", "wss://sandboxws.service.example/", this);
                                            AppUtils.setSetting("storageBucket", "storage_dev", this);
                                            break;
                                        case 2:
                                            AppUtils.setSetting("paptapUrl", "https://api.service.example", this);
                                            AppUtils.setSetting("webSocketUrl", "wss://ws.service.example/", this);
                                            AppUtils.setSetting("storageBucket", "storage", this);
                                            break;
                                    }
                                    // The chat socket is dropped and opened again right after the
                                    // settings are written, so it is rebuilt under the new choice.
                                    ChatSocket.disconnect();
                                    ChatSocket.connect(this);
                                });
                builder.create().show();
                break;
            default:
                return false;
        }
        return true;
    }

    public void registerPushNotifications() {
        // Makes this activity the static notification listener; onResume calls this and onPause
        // removes it, so only the resumed activity receives onNotificationData.
        MyFirebaseMessagingService.setListener(this);
    }

    public void showAdminBar() {
        // The bar appears only in admin mode or when the activity was opened from the creator.
        if (DataManager.SessionHolder.isAdminMode() || fromCreator) {

            LinearLayout customAdminBar = (LinearLayout) findViewById(R.id.backToAdminLayout);
            if (!AppUtils.getPref("appManagerColor").isEmpty()) {
                // A custom colour from the appManagerColor pref replaces the bar's layout colour
                // only when the pref is not empty.
                customAdminBar.setBackgroundColor(Color.parseColor(AppUtils.getPref("appManagerColor")));
            }
            customAdminBar.setVisibility(View.VISIBLE);

            switch (layoutType) {
                // In layout 1 the main content gets a 45 dp bottom margin so the admin bar does
                // not sit on top of its bottom edge.
                case "1":
                    CoordinatorLayout root = (CoordinatorLayout) findViewById(R.id.main_content);

                    if (root != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) root.getLayoutParams();
                        layoutParams.bottomMargin = AppUtils.dpToPx(45);
                        root.setLayoutParams(layoutParams);
                    }
                    break;
            }

            //adjust spaces
            LinearLayout floatingSpace = (LinearLayout) findViewById(R.id.floatingspaceAdmin);
            // Each admin spacer is optional in the layouts, so each is shown only when found.
            if (floatingSpace != null) {
                floatingSpace.setVisibility(View.VISIBLE);
            }
            LinearLayout saveButtonSpace = (LinearLayout) findViewById(R.id.saveButtonSpaceAdmin);
            if (saveButtonSpace != null) {
                saveButtonSpace.setVisibility(View.VISIBLE);
            }
            LinearLayout chatSpace = (LinearLayout) findViewById(R.id.chatSpaceAdmin);
            if (chatSpace != null) {
                chatSpace.setVisibility(View.VISIBLE);
            }

            if (this.fromCreator) {
                TextView bap = (TextView) customAdminBar.findViewById(R.id.backToAppText);
                bap.setText(getString(R.string.continue_registration));
            }

            //Handling the click action on the 'Back To the App'text
            customAdminBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.logEvent("continue_registration", bizId, "User", "Click");
                    finish();
                }
            });
        }
    }

    /**
     * Downloads the APK named by the apkUpdateUrl pref through the system DownloadManager and
     * installs it when done. A progress dialog covers the wait; the receiver registered below
     * queries this download's status on each completion broadcast, starts the installer and
     * finishes the activity on success, or shows the download error toast otherwise, and
     * unregisters itself in both cases.
     */
    public void downloadApkUpdate() {
        showProgress(getString(R.string.downloading));
        final String url = AppUtils.getPref("apkUpdateUrl");
        final DownloadManager manager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadId;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file keeps the URL's last path segment as its name: for a URL ending in
        // /builds/app.apk, beginIndex points at the last slash and the file is saved as app.apk in
        // the public Downloads folder.
        int beginIndex = url.lastIndexOf("/");
        request.setMimeType("application/vnd.android.package-archive");
        try {
            // If the public Downloads folder cannot be used, setDestinationInExternalPublicDir
            // throws IllegalStateException; it is ignored and the request keeps the
            // DownloadManager's default location.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.substring(beginIndex + 1));
        } catch (IllegalStateException exception) {
        }
        downloadId = manager.enqueue(request);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The query is filtered to this download's id, so the cursor holds at most
                    // that one row; an empty cursor does nothing but close.
                    query.setFilterById(downloadId);
                    Cursor c = manager.query(query);
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            Uri downloadedUri = Uri.parse(uriString);
                            if (Build.VERSION.SDK_INT >= 24) {
                                int lastIndex = uriString.lastIndexOf("/");
                                File file = new File(String.format("%s/%s", AppUtils.getDownloadsPath(), uriString.substring(lastIndex + 1)));
                                // The authority is the package name plus ".provider" and must
                                // match the provider declared in the manifest.
                                downloadedUri = FileProvider.getUriForFile(BizBaseActivity.this, BizBaseActivity.this.getApplicationContext().getPackageName() + ".provider", file);
                            }
                            Intent intent1 = new Intent(Intent.ACTION_VIEW);
                            // NEW_TASK lets the installer start as its own task, and the read
                            // grant lets it open the content URI.
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent1.setDataAndType(downloadedUri, manager.getMimeTypeForDownloadedFile(downloadId));
                            BizBaseActivity.this.startActivity(intent1);
                            unregisterReceiver(this);
                            hideProgress();
                            // The activity closes once the installer has been launched.
                            finish();
                        } else {
                            unregisterReceiver(this);
                            hideProgress();
                            //show error message
                            AppUtils.showToast(BizBaseActivity.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.download_error), "error");
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    c.close();
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    // inflates layout
    @Override
    public void setContentView(int layoutResID) {
        // Runs after every setContentView by a subclass, so the update prompt, loading overlay,
        // theme backgrounds, popup card and DataManager are set up for each inflated layout; bizId
        // must already be set by readIntentExtras.
        super.setContentView(layoutResID);
        // Any apkUpdateType other than "no_update_needed" shows a non-cancelable dialog whose
        // positive button calls startAppUpdate. For "have_update" the negative button only closes
        // the dialog; for any other value it finishes the activity, so the app cannot be used
        // without updating.
        if (!AppUtils.getPref("apkUpdateType").equals("no_update_needed")) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setMessage(R.string.update_availble_version)
                    .setTitle(R.string.update_title)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.forms_update),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startAppUpdate();
                                }
                            });
            if (AppUtils.getPref("apkUpdateType").equals("have_update")) {
                builder.setNegativeButton(getResources().getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            } else {
                builder.setNegativeButton(getResources().getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
            }
            builder.create().show();
        }

        // The billing page is the one layout that gets no loading overlay.
        if (layoutResID != R.layout.billing_page) {
            this.loadingOverlay = new RootViewWatcher(this, findViewById(android.R.id.content));
            this.loadingOverlay.attach();
        }

        //set this preference so it won't show the credentials form.
        AppUtils.setPref("showCredentials", "1");

        // The group is looked up only when a business id was passed in.
        if (!AppUtils.isEmpty(bizId)) {
            DataManager.SessionHolder.setGroup(GroupManager.getGroup(bizId));
        }

        if (!AppUtils.getPref("biz_theme").equals("")) {
            new ImageLoader(this);
            // Theme images live under the theme URL: with themeUrl T and biz_theme B the still
            // image is T/templates/B/new_background.jpg, and the animated ones are
            // new_background.gif for the full background and new_background_small.gif for the
            // backdrop.
            String bizBackgroundUrl = String.format("%s/templates/%s/new_background.jpg", AppUtils.getSetting("themeUrl", this), AppUtils.getPref("biz_theme"));
            String bizBackgroundUrlAnimated = String.format("%s/templates/%s/new_background.gif", AppUtils.getSetting("themeUrl", this), AppUtils.getPref("biz_theme"));
            String bizBackgroundSmallUrlAnimated = String.format("%s/templates/%s/new_background_small.gif", AppUtils.getSetting("themeUrl", this), AppUtils.getPref("biz_theme"));
            // Both the GIF view and the still view are loaded in each branch, and only their
            // visibility decides which one shows. Animated files are used only while online and
            // when biz_theme_live_background is "1"; otherwise both get the JPEG and the still
            // view is shown.
            if (findViewById(R.id.fullBackground) != null) {
                //check if this device support live backgrounds
                if (AppUtils.isOnline(this) && AppUtils.getPref("biz_theme_live_background").equals("1")) {
                    Glide.with(this).load(bizBackgroundUrlAnimated).into((GifImageView) findViewById(R.id.fullBackgroundGif));
                    Picasso.with(this).load(bizBackgroundUrlAnimated).into((ImageView) findViewById(R.id.fullBackground));
                    findViewById(R.id.fullBackgroundGif).setVisibility(View.VISIBLE);
                    findViewById(R.id.fullBackground).setVisibility(View.INVISIBLE);
                } else {
                    Glide.with(this).load(bizBackgroundUrl).into((GifImageView) findViewById(R.id.fullBackgroundGif));
                    Picasso.with(this).load(bizBackgroundUrl).into((ImageView) findViewById(R.id.fullBackground));
                    findViewById(R.id.fullBackgroundGif).setVisibility(View.INVISIBLE);
                    findViewById(R.id.fullBackground).setVisibility(View.VISIBLE);
                }
            }
            // The backdrop follows the same rule, using the smaller animated file.
            if (findViewById(R.id.backdrop) != null) {
                //check if this device support live backgrounds
                if (AppUtils.isOnline(this) && AppUtils.getPref("biz_theme_live_background").equals("1")) {
                    Glide.with(this).load(bizBackgroundSmallUrlAnimated).into((GifImageView) findViewById(R.id.backdropGif));
                    Picasso.with(this).load(bizBackgroundSmallUrlAnimated).into((ImageView) findViewById(R.id.backdrop));
                    findViewById(R.id.backdropGif).setVisibility(View.VISIBLE);
                    findViewById(R.id.backdrop).setVisibility(View.INVISIBLE);
                } else {
                    Glide.with(this).load(bizBackgroundUrl).into((GifImageView) findViewById(R.id.backdropGif));
                    Picasso.with(this).load(bizBackgroundUrl).into((ImageView) findViewById(R.id.backdrop));
                    findViewById(R.id.backdropGif).setVisibility(View.INVISIBLE);
                    findViewById(R.id.backdrop).setVisibility(View.VISIBLE);
                }
            }
        }

        // The popup card is inflated into container_main only once, on the first layout that has
        // that container, and starts INVISIBLE; its close icon reports to this activity's onClick
        // and is tinted with the admin form border colour.
        popupParentGroup = (ViewGroup) findViewById(R.id.container_main);
        if (this.popupLayout == null && popupParentGroup != null) {
            popupLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.admin_popup, popupParentGroup, false);
            popupLayout.setVisibility(View.INVISIBLE);

            ImageView closeBtn = (ImageView) popupLayout.findViewById(R.id.btnClosePopUp);
            closeBtn.setOnClickListener(this);
            AppUtils.tintImage(closeBtn, ContextCompat.getColor(this, R.color.adminFormBorder));

            popupParentGroup.addView(popupLayout);
        }
        // Any fullscreen flag on the window is cleared, except when the isAppetize setting is "1".
        if (!AppUtils.getSetting("isAppetize", this).equals("1")) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // applyTheme uses this loader, so showFragment must come after setContentView.
        this.imageLoader = new ImageLoader(this);

        // A fresh DataManager for bizId replaces any earlier one each time a layout is set, and
        // the session is marked initialised.
        dataManager = new DataManager(bizId, this);
        DataManager.SessionHolder.setInitialized(true);

        // The offset comes from the behaviour of mainLayout, which must be a CoordinatorLayout
        // child with an AppBarLayout.ScrollingViewBehavior for these casts to hold.
        if (findViewById(R.id.mainLayout) != null)
            this.scrollOffset = ((AppBarLayout.ScrollingViewBehavior) ((CoordinatorLayout.LayoutParams) findViewById(R.id.mainLayout).getLayoutParams()).getBehavior()).getTopAndBottomOffset();

        // Only creator launches call showAdminBar here.
        if (fromCreator)
            showAdminBar();
    }

    /**
     * With apkUpdateLocation "google_play" this opens the store app through a market: URI and
     * falls back to the web store page when no app handles that; with no handler for either,
     * nothing happens. Any other location downloads the APK directly, which needs
     * WRITE_EXTERNAL_STORAGE: when it is missing on API 23 and up it is requested with code 503,
     * and onRequestPermissionsResult calls downloadApkUpdate once all are granted. Below API 23 a
     * missing permission leaves the call doing nothing.
     */
    public void startAppUpdate() {
        switch (AppUtils.getPref("apkUpdateLocation")) {
            case "google_play":
                Intent data = new Intent(Intent.ACTION_VIEW);
                try {
                    data.setData(Uri.parse(String.format("market://details?id=" + getPackageName())));
                    startActivity(data);
                } catch (Exception e) {
                    data.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    try {
                        startActivity(data);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                break;
            default:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    downloadApkUpdate();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 503);
                }
                break;
        }
    }

    /**
     * Copies the launch extras into fields and must run before setContentView, which reads bizId.
     * getExtras() returns null when the intent carries no extras, and the next line would then
     * throw, so every launching intent needs a bundle. Missing string extras become null rather
     * than keeping the field defaults. The welcome skip in onClick calls this again to rebuild
     * argsBundle from the same intent.
     */
    public void readIntentExtras(String layoutType) {
        argsBundle = getIntent().getExtras();
        bizId = argsBundle.getString("biz_id");
        viewType = argsBundle.getString("ms_view_type");
        bizNumMod = argsBundle.getString("biz_num_mod");
        fromMenu = argsBundle.getString("fromMenu");
        fromPush = argsBundle.getString("frompush");
        fromChat = argsBundle.getString("fromchat");
        pushId = argsBundle.getString("pushID");
        chatId = argsBundle.getString("chat_id");
        custId = argsBundle.getString("cust_id");
        // push_type alone is turned from null into "", which lets showFragment test it with
        // equals.
        pushType = argsBundle.getString("push_type") == null ? "" : argsBundle.getString("push_type");
        externalId = argsBundle.getString("external_id");
        modId = argsBundle.getString("mod_id");
        level = argsBundle.getString("level");
        fragmentToOpen = argsBundle.getString("fragment_to_open");
        message = argsBundle.getString("message");
        actionType = argsBundle.getString("action");
        actionId = argsBundle.getString("action_id");
        actionModId = argsBundle.getString("action_mod_id");
        actionDealView = argsBundle.getString("action_deal_view");
        // widgetType defaults to 0, which means no widget screen is opened.
        widgetType = argsBundle.getInt("widgetType", 0);
        extraParams = argsBundle.getString("extra_params");
        // Only the presence of fromCreator counts, not its value; result code 26 is set at once so
        // the caller gets it however this activity ends.
        if (argsBundle.getString("fromCreator") != null) {
            setResult(26, null);
            fromCreator = true;
        }
        this.layoutType = layoutType;

    }

    /**
     * Opens the sign-in form when no customer with a phone is stored for this business, outside
     * admin mode, creator launches and the isAppetize setting. setContentView sets the
     * showCredentials pref to "1" each time, and this sets it to "0" right after opening the form,
     * so a later call does not open it again; configureLaunchView also sets "0" for Welcome X.
     */
    public void promptCredentialsIfNeeded() {
        //check if customer is registered on this biz_id and show credentials(sign up/login) when opening app
        if (!CustomerManager.hasCustomerWithPhone(DataManager.SessionHolder.biz.getId()) && AppUtils.getPref("showCredentials").equals("1") && (!DataManager.SessionHolder.isAdminMode() && !fromCreator) && !AppUtils.getSetting("isAppetize", this).equals("1")) {
            openSignIn(false);
            AppUtils.setPref("showCredentials", "0");
        }
    }

    /**
     * The theme is applied, the menu fragment is added to menuLayoutId without a back-stack entry,
     * and then the fragment for viewType goes into mainLayout. A module that ActionHandler cannot
     * build raises ClassNotFoundException and shows the module error instead. After the screen is
     * committed a pending push is handled and a widget screen opened, and finally the progress is
     * hidden and location tracking updated.
     */
    public void showFragment(Fragment fragment, int menuLayoutId) {
        applyTheme();
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(menuLayoutId, fragment);
        fragmentTransaction.commit();

        try {
            Fragment theFragment = ActionHandler.createFragment(viewType);
            setupAppBarFade(viewType);
            String tag = viewType;

            FrameLayout imgChart = (FrameLayout) findViewById(R.id.layoutImgChart);
            if (imgChart != null && DataManager.SessionHolder.isCartEnabled()) {
                TextView numTxt = (TextView) findViewById(R.id.num_txt);
                // The badge starts at "1" here; updateCartBadge later sets the real count.
                numTxt.setText("1");
                imgChart.setVisibility(View.VISIBLE);
            }

            theFragment.setArguments(argsBundle);
            fragmentTransaction = fragmentManager.beginTransaction();
            // argsBundle must contain modID; a missing value is null and the equals call below
            // would throw, landing in the generic catch.
            String modID = argsBundle.getString("modID");

            // modID "0" is the menu itself, so it is tagged "Menu", the tag navigateToScreen and
            // btn_menu_click search for.
            if (modID.equals("0")) {
                tag = "Menu";
            }

            //used for Welcome X
            if (!modID.equals("-1")) {
                // Every first screen except modID "-1" gets a back-stack entry named by its tag;
                // navigateBack pops entries only while more than one exists.
                fragmentTransaction.addToBackStack(tag);
            }
            // add rather than replace keeps anything already in mainLayout underneath the new
            // screen.
            fragmentTransaction.add(R.id.mainLayout, theFragment, tag);
            //Commit the transaction
            fragmentTransaction.commit();

            if (pushType != null && !pushType.equals("")) {
                // A non-numeric push type makes Integer.valueOf throw NumberFormatException, which
                // the generic catch below swallows, so the widget screen is not opened either.
                int push_Type = Integer.valueOf(pushType);
                handlePushMessage(extraParams, push_Type);
            }

            //open widget type
            if (widgetType != 0)
                openWidgetView();
        } catch (ClassNotFoundException exception) {
            hideProgress();
            AppUtils.showModuleError(this, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Progress is hidden in its own try so it runs even after either catch above.
        try {
            hideProgress();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Location tracking is started or stopped last, once the screen is in place.
        toggleLocationService();
    }

    /**
     * Opens the screen selected by widgetType: 1 a punch pass and 2 a subscription, both taken as
     * Serializable extras from argsBundle and opened at level 2 with modID "11" and the
     * fromPersonalZone flag, and 4 the personal zone. Any other value does nothing. The business
     * id comes from the biz_id pref, not from the intent.
     */
    public void openWidgetView() {
        switch (widgetType) {
            case 1:
                Bundle bundle = new Bundle();
                ProductItem product = (ProductItem) argsBundle.get("punchpass");
                bundle.putString("ms_view_type", product.getViewType());
                bundle.putString("modID", "11");
                bundle.putString("ms_level_no", "2");
                bundle.putString("biz_id", AppUtils.getPref("biz_id"));
                bundle.putString("md_parent", product.getParentId());
                bundle.putString("biz_mod_mod_name", getString(R.string.punch_pass));
                bundle.putSerializable("punchPass", product);
                bundle.putBoolean("fromPersonalZone", true);
                openScreen(bundle);
                break;
            case 2:
                Bundle bundle1 = new Bundle();
                Appointment subscription = (Appointment) argsBundle.get("subscription");
                bundle1.putString("ms_view_type", subscription.getViewType());
                bundle1.putString("modID", "11");
                bundle1.putString("ms_level_no", "2");
                bundle1.putString("biz_id", AppUtils.getPref("biz_id"));
                bundle1.putString("md_parent", subscription.getParentId());
                bundle1.putString("biz_mod_mod_name", getString(R.string.subscriptions));
                bundle1.putSerializable("subscription", subscription);
                bundle1.putBoolean("fromPersonalZone", true);
                openScreen(bundle1);
                break;
            case 4:
                Bundle bundle2 = new Bundle();
                bundle2.putString("ms_view_type", "PersonalZone");
                bundle2.putString("biz_id", AppUtils.getPref("biz_id"));
                bundle2.putString("biz_mod_mod_name", getString(R.string.menu_label_324));
                openScreen(bundle2);
                break;
        }

    }

    /**
     * Returns 1 when data was loaded and 0 otherwise. Online it fetches the full business through
     * PaptapApi.getBizFull and hands the list to the DataManager; offline it loads the local copy
     * only when the app mode is "1", and otherwise shows the no-internet toast. Any exception
     * clears isDataUpdating and stores the communication error text for showErrorScreen.
     */
    public int loadBizData() {
        //get data
        try {
            if (AppUtils.isOnline(this)) {
                jsonDataList = PaptapApi.getBizFull(this.bizId, this);
                dataManager.loadData(jsonDataList, this);
                return 1;
            } else {
                if (DataManager.SessionHolder.getAppMode().equals("1")) {
                    dataManager.loadLocalData(this.bizId, this);
                    return 1;
                } else {
                    //show no internet toast
                    AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                    //do not proceed with data extraction
                    return 0;
                }
            }
        } catch (Exception excpt) {
            this.isDataUpdating = false;
            errorMessage = getResources().getString(R.string.comunication_error);
            return 0;
        }
    }

    /**
     * Acts on a push by its numeric type; message is the push JSON, and invalid JSON only prints a
     * stack trace. Types 1 to 4, 7, 11 to 16 and 33 open screens from bundles, 5 starts the PopUp
     * activity, 6 and 28 show an error toast, 8, 31 and 32 show points, 9 fetches a scratch card,
     * 10 shows a text prize, and any other type does nothing.
     */
    public void handlePushMessage(String message, int pushType) {
        try {
            JSONObject push = new JSONObject(message);
            Bundle pushData;
            switch (pushType) {
                case 1:
                case 2:
                case 3:
                case 4:
                    // Types 1 to 4 share one bundle builder, which receives the type itself.
                    pushData = PushHelper.buildTypedPushBundle(push, pushType);
                    openScreen(pushData);
                    break;
                case 5:
                    Intent popupIntent = new Intent(this, PopUp.class);

                    popupIntent.putExtras(PushHelper.buildOpenPushBundle(push));
                    startActivity(popupIntent);
                    // The popup slides up while this activity stays in place.
                    overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    break;
                case 6:
                case 28:
                    // The toast text is the message field from the intent extras, not the JSON
                    // parameter; the push is marked opened only when it carries push_id.
                    AppUtils.showToastMessage(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), this.message, "error", false);

                    if(push.has("push_id"))
                        PushHelper.markPushOpened(push.getString("push_id"));

                    break;
                case 7:
                    openScreen(PushHelper.buildChatBundle(push));
                    break;
                case 8:
                    // received_points arrives as a string and is parsed to int; types 8, 31 and 32
                    // differ only in the text shown with the points.
                    ScratchCardHelper.showPointsPrizeMessage((RelativeLayout) findViewById(R.id.prizeBobileX), Integer.parseInt(push.getString("received_points")), false, push.getString("points_reason_text"));
                    break;
                case 9:
                    //get points reward
                    showProgress("");
                    // The progress shown before the scratch card fetch is not hidden in this
                    // method; getJSON hides it when action 643 arrives.
                    ScratchCardHelper.fetchScratchCard(this, push.getString("external_id"));
                    break;
                case 10:
                    ScratchCardHelper.showTextPrize((RelativeLayout) findViewById(R.id.prizeBobileX), this.message);
                    break;
                case 11:
                    // Types 11 to 16 differ only in the section name given to
                    // PushHelper.buildPushBundle.
                    pushData = PushHelper.buildPushBundle(push, "calendar");
                    openScreen(pushData);
                    break;
                case 12:
                    pushData = PushHelper.buildPushBundle(push, "friends");
                    openScreen(pushData);
                    break;
                case 13:
                    pushData = PushHelper.buildPushBundle(push, "benefits");
                    openScreen(pushData);
                    break;
                case 14:
                    pushData = PushHelper.buildPushBundle(push, "orders");
                    openScreen(pushData);
                    break;
                case 15:
                    pushData = PushHelper.buildPushBundle(push, "requests");
                    openScreen(pushData);
                    break;
                case 16:
                    pushData = PushHelper.buildPushBundle(push, "documents");
                    openScreen(pushData);
                    break;
                case 31:
                    ScratchCardHelper.showPointsPrizeMessage((RelativeLayout) findViewById(R.id.prizeBobileX), Integer.parseInt(push.getString("received_points")), false, getString(R.string.scratch_empty_text));
                    break;
                case 32:
                    ScratchCardHelper.showPointsPrizeMessage((RelativeLayout) findViewById(R.id.prizeBobileX), Integer.parseInt(push.getString("received_points")), false, getString(R.string.points_from_friend_text));
                    break;
                case 33:
                    // Type 33 opens the screen named by fragment_to_open at level 2 with modID
                    // "10", marked as coming from the menu and from a push, then lays the
                    // subscription alert over it.
                    Bundle subscriptionBundle = new Bundle();
                    subscriptionBundle.putString("Layout", "push");
                    subscriptionBundle.putString("ms_view_type", push.getString("fragment_to_open"));
                    subscriptionBundle.putString("modID", "10");
                    subscriptionBundle.putString("ms_level_no", "2");
                    subscriptionBundle.putString("biz_id", push.getString("biz_id"));
                    subscriptionBundle.putString("md_parent", "0");
                    subscriptionBundle.putString("biz_mod_mod_name", getString(R.string.subscription));
                    subscriptionBundle.putString("fromMenu", "1");
                    subscriptionBundle.putString("frompush", "1");
                    openScreen(subscriptionBundle);
                    showSubscriptionAlert();
                    break;
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    // loads initial data from the server in a background thread
    public void loadInitialData(final int bizId) {
        // The thread first asks the server whether this customer needs an update, but only in app
        // mode "1" while online; a failed call leaves the answer at "0". A reload happens on the
        // first run or when the answer is "1"; during it isDataUpdating is true, which makes
        // onBackPressed ignore back and applyTheme load fresh images. firstRun is cleared only
        // when loading succeeds, so a failed first load runs again next time, while isDataUpdating
        // is cleared either way.
        new Thread(new Runnable() {
            public void run() {
                String customerData = "0";
                if (DataManager.SessionHolder.getAppMode().equals("1") && AppUtils.isOnline(BizBaseActivity.this)) {
                    try {
                        customerData = PaptapApi.checkNeedUpdate(String.valueOf(bizId), Constants.getUserId(), BizBaseActivity.this);
                    } catch (Exception exception) {
                    }
                }

                if (AppUtils.getPref("firstRun").equals("1") || customerData.equals("1")) {
                    isDataUpdating = true;

                    // On the first run the stored category and sub-category are reset to "0"
                    // before loading.
                    if (AppUtils.getPref("firstRun").equals("1")) {
                        AppUtils.setSetting("CAT_ID", "0", BizBaseActivity.this);
                        AppUtils.setSetting("SUB_CAT_ID", "0", BizBaseActivity.this);
                    }
                    DataManager dataManager = new DataManager(String.valueOf(bizId), BizBaseActivity.this);
                    // The session's business id is set to this bizId before either load starts.
                    DataManager.SessionHolder.biz.setId(String.valueOf(bizId));

                    //load up the data
                    try {
                        // App mode "0" loads the defaults and any other mode loads from the
                        // server; both then tell the server the update was taken.
                        if (DataManager.SessionHolder.getAppMode().equals("0")) {
                            dataManager.loadDefaults(BizBaseActivity.this, true);
                            PaptapApi.setIsUpdated(String.valueOf(bizId), Constants.getUserId(), BizBaseActivity.this);
                        } else {
                            dataManager.loadFromServer(BizBaseActivity.this, true);
                            PaptapApi.setIsUpdated(String.valueOf(bizId), Constants.getUserId(), BizBaseActivity.this);
                        }
                        AppUtils.setPref("firstRun", "0");
                    } catch (Exception exception) {
                    }
                    isDataUpdating = false;
                }
            }
        }).start();
    }

    /**
     * Dismisses the progress dialog only when it exists and is showing, so extra calls do nothing;
     * an exception from dismiss is caught and logged when it has a message.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception exception) {
            if (exception.getMessage() != null) {
                Log.e("error", exception.getMessage());
            }
        }
    }

    /**
     * Shows one non-cancelable, indeterminate progress dialog. A new dialog is made only when none
     * is showing, so a second call keeps the first dialog and its label. An empty label swaps the
     * dialog's content for the bare progress_bar layout on a transparent window; any exception is
     * printed and ignored.
     */
    public void showProgress(String label) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(BizBaseActivity.this, "", label, true, false);
            }
            if (label.isEmpty()) {
                if (getWindow() != null) {
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    progressDialog.setContentView(R.layout.progress_bar);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //common method for applying current theme colors on all layouts
    public void applyTheme() {

        // Reads the theme from DataManager.SessionHolder.theme, so session theme data must be
        // loaded; it also needs imageLoader from setContentView and layoutType from
        // readIntentExtras. Most blocks below run only when their anchor view exists in the
        // current layout.
        String theme = DataManager.SessionHolder.theme.getThemeName();
        String biz_theme = DataManager.SessionHolder.theme.getBackgroundTheme();
        // The cache folders for themes and for this theme are prepared before any icon or image is
        // cached into them.
        imageLoader.prepareFolder("theme");
        imageLoader.prepareFolder(String.format("theme/%s", theme));
        slideHolder = (SlideHolder) findViewById(R.id.slideHolder);

        if (slideHolder != null) {
            // The slide menu ignores touch interception and moves at speed 4.
            slideHolder.setAllowInterceptTouch(false);
            slideHolder.setSpeed(4.0f);
        }

        mainContainer = (RelativeLayout) findViewById(R.id.container_main);
        // The container colour is set only when the theme has data.
        if (DataManager.SessionHolder.theme.getThemeData() != null && mainContainer != null)
            mainContainer.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.theme.getBackgroundColor()));

        screenHeight = getScreenHeight(this);

        LinearLayout floatingButtonColor = (LinearLayout) findViewById(R.id.floatingButtonColor);
        if (floatingButtonColor != null) {
            GradientDrawable gd = (GradientDrawable) floatingButtonColor.getBackground();
            gd.setColor(Color.parseColor(DataManager.SessionHolder.theme.getButtonColor()));
        }
        // show non transparent space for floating content
        if (this.layoutType.equals("1")) {
            LinearLayout floatingspace = (LinearLayout) findViewById(R.id.floatingspace);
            floatingspace.setVisibility(View.VISIBLE);
        }

        // cupon code
        RelativeLayout cuponCodeLayout = (RelativeLayout) findViewById(R.id.cuponCodeLayout);
        // The coupon block colours its labels with the text colour and both round buttons with the
        // button colour; the button label colour is the background's contrast colour, which
        // AppUtils.getContrastColor picks.
        if (cuponCodeLayout != null) {
            cuponCodeLayout.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.theme.getSecondaryColor()));

            // label color
            TextView cuponCodeLabel = (TextView) findViewById(R.id.cuponCodeLabel);
            cuponCodeLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
            //number color
            TextView cuponNumberLabel = (TextView) findViewById(R.id.cuponCodeNumber);
            cuponNumberLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));

            //unclaim color
            TextView unclaimButtonLabel = (TextView) findViewById(R.id.unclaimBtn);
            //check if needs to be dark or light color text
            String unclaimFontColor = AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor());
            unclaimButtonLabel.setTextColor(Color.parseColor(unclaimFontColor));
            // get button circle layout
            GradientDrawable activeCupon = (GradientDrawable) unclaimButtonLabel.getBackground();
            activeCupon.setColor(Color.parseColor(DataManager.SessionHolder.theme.getButtonColor()));
            activeCupon.setStroke(1, Color.parseColor(DataManager.SessionHolder.theme.getButtonColor()));
            unclaimButtonLabel.setText(getResources().getString(R.string.menu_label_113));

            //purchase color
            TextView purchaseButtonLabel = (TextView) findViewById(R.id.purchaseBtn);
            //check if needs to be dark or light color text
            String purchaseFontColor = AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor());
            purchaseButtonLabel.setTextColor(Color.parseColor(purchaseFontColor));
            // get button circle layout
            GradientDrawable purchaseCuponButton = (GradientDrawable) purchaseButtonLabel.getBackground();
            purchaseCuponButton.setColor(Color.parseColor(DataManager.SessionHolder.theme.getButtonColor()));
            purchaseCuponButton.setStroke(1, Color.parseColor(DataManager.SessionHolder.theme.getButtonColor()));
            purchaseButtonLabel.setText(getResources().getString(R.string.pay_now));


            LinearLayout cuponCut = (LinearLayout) findViewById(R.id.cuponCut);
            GradientDrawable cl = (GradientDrawable) cuponCut.getBackground();
            // The cut line is a dashed stroke 3 px wide with 25 px dashes and 25 px gaps.
            cl.setStroke(3, Color.parseColor(DataManager.SessionHolder.theme.getTextColor()), 25, 25);

            // Unclaim is forwarded to the fragment tagged "Coupons_Info", which must be a
            // CouponFragment.
            unclaimButtonLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("Coupons_Info");
                    ((CouponFragment) fragment).onUnclaimClick(v);
                }
            });
        }

        LinearLayout messageType = (LinearLayout) findViewById(R.id.messagetype);
        // For the chat input bar, the send icon is fetched from the theme folder and tinted with
        // the main colour at 24 by 24, and a tap sends through the fragment tagged "Chat", which
        // must be a ChatFragment, then closes the keyboard.
        if (messageType != null) {
            messageType.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.theme.getSecondaryColor()));
            EditText textBox = (EditText) findViewById(R.id.textBox);
            textBox.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
            GradientDrawable gd = (GradientDrawable) textBox.getBackground();
            gd.setStroke(1, AppUtils.getFadedColor(DataManager.SessionHolder.theme.getTextColor()));

            ImageView btnSend = (ImageView) findViewById(R.id.bt_send);
            String imgUrl = String.format("%s/templates/%s/send.svg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), theme);
            String localUrl = "send.svg";
            String iconFolder = String.format("theme/%s", theme);
            imageLoader.loadIcon(imgUrl, localUrl, btnSend, iconFolder, DataManager.SessionHolder.theme.getMainColor(), 24, 24);

            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("Chat");
                    ((ChatFragment) fragment).btn_send_chat();
                    AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
                }
            });
        }
        ImageView backdrop = (ImageView) findViewById(R.id.backdrop);
        GifImageView backdropGif = (GifImageView) findViewById(R.id.backdropGif);
        ImageView fullBackground = (ImageView) findViewById(R.id.fullBackground);
        GifImageView fullBackgroundGif = (GifImageView) findViewById(R.id.fullBackgroundGif);

        View gradientView = findViewById(R.id.gradientView);
        View gradientShade = findViewById(R.id.gradientShade);
        if (gradientView != null) {
            // Fades from fully transparent (colour 0) at the top to the background colour at the
            // bottom.
            GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, Color.parseColor(DataManager.SessionHolder.theme.getBackgroundColor())});
            backgroundGradient.setCornerRadius(0f);
            AppUtils.setBackgroundDrawable(gradientView, backgroundGradient);
        }

        if (gradientShade != null) {
            // A black-to-transparent shade drawn from the top down.
            GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.BLACK, Color.TRANSPARENT});
            backgroundGradient.setCornerRadius(0f);
            AppUtils.setBackgroundDrawable(gradientShade, backgroundGradient);
        }

        // An IllegalArgumentException from any of these loads is swallowed so the rest of the
        // theme is still applied.
        try {
            // While data is updating the backgrounds are loaded with loadImage; otherwise
            // loadCachedImage reads them through the theme cache folder. Either way the animated
            // file is used only when online with live backgrounds on, and images are requested at
            // 320 by 568.
            if (this.isDataUpdating) {
                if (backdrop != null) {
                    String imgUrl = String.format("%s/templates/%s/new_background.jpg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    String imgUrlAnimated = String.format("%s/templates/%s/new_background_small.gif", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    //check if this device support live backgrounds
                    if (AppUtils.isOnline(this) && AppUtils.getPref("biz_theme_live_background").equals("1")) {
                        Glide.with(this).load(imgUrlAnimated).into(backdropGif);
                        imageLoader.loadImage(imgUrlAnimated, this, backdrop, 320, 568);
                    } else {
                        Glide.with(this).load(imgUrl).into(backdropGif);
                        imageLoader.loadImage(imgUrl, this, backdrop, 320, 568);
                    }
                }
                if (fullBackground != null) {
                    String imgUrl = String.format("%s/templates/%s/new_background.jpg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    String imgUrlAnimated = String.format("%s/templates/%s/new_background.gif", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    //check if this device support live backgrounds
                    if (AppUtils.isOnline(this) && AppUtils.getPref("biz_theme_live_background").equals("1")) {
                        imageLoader.loadImage(imgUrlAnimated, this, fullBackground, 320, 568);
                        Glide.with(this).load(imgUrlAnimated).into(fullBackgroundGif);
                    } else {
                        imageLoader.loadImage(imgUrl, this, fullBackground, 320, 568);
                        Glide.with(this).load(imgUrl).into(fullBackgroundGif);
                    }
                }
            } else {
                if (backdrop != null) {
                    String imgUrl = String.format("%s/templates/%s/new_background.jpg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    String imgUrlAnimated = String.format("%s/templates/%s/new_background_small.gif", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    //check if this device support live backgrounds
                    if (AppUtils.isOnline(this) && AppUtils.getPref("biz_theme_live_background").equals("1")) {
                        Glide.with(this).load(imgUrlAnimated).into(backdropGif);
                        imageLoader.loadCachedImage(imgUrlAnimated, this, backdrop, String.format("theme/%s", theme), 320, 568);
                    } else {
                        Glide.with(this).load(imgUrl).into(backdropGif);
                        imageLoader.loadCachedImage(imgUrl, this, backdrop, String.format("theme/%s", theme), 320, 568);
                    }
                }
                if (fullBackground != null) {
                    String imgUrl = String.format("%s/templates/%s/new_background.jpg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    String imgUrlAnimated = String.format("%s/templates/%s/new_background.gif", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    //check if this device support live backgrounds
                    if (AppUtils.isOnline(this) && AppUtils.getPref("biz_theme_live_background").equals("1")) {
                        imageLoader.loadCachedImage(imgUrlAnimated, this, fullBackground, String.format("theme/%s", theme), 320, 568);
                        Glide.with(this).load(imgUrlAnimated).into(fullBackgroundGif);
                    } else {
                        imageLoader.loadCachedImage(imgUrl, this, fullBackground, String.format("theme/%s", theme), 320, 568);
                        Glide.with(this).load(imgUrl).into(fullBackgroundGif);
                    }
                }
            }
        } catch (IllegalArgumentException exc) {
        }

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbarLayout != null) {
            // The status bar scrim is the main colour at 90% opacity.
            float alpha = 0.9f;
            collapsingToolbarLayout.setStatusBarScrimColor(AppUtils.adjustAlpha(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()), alpha));
        }
        LinearLayout fadeView = (LinearLayout) findViewById(R.id.fade_layout);
        if (fadeView != null) {
            fadeView.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()));
        }

        // set top notification bar/store locator colors and icons
        RelativeLayout shopSearchLayout = (RelativeLayout) findViewById(R.id.shopSearchLayout);
        ImageView imgButtonChart = (ImageView) findViewById(R.id.imgButtonChart);
        ImageView imgButtonSettings = (ImageView) findViewById(R.id.imgButtonSettings);
        ImageView imgButtonAttach = (ImageView) findViewById(R.id.imgButtonAttach);
        ImageView imgButtonSearch = (ImageView) findViewById(R.id.imgButtonSearch);
        RelativeLayout searchWrapper = (RelativeLayout) findViewById(R.id.searchWrapper);
        ImageView imgButtonList = (ImageView) findViewById(R.id.imgButtonList);
        ImageView imgButtonBack = (ImageView) findViewById(R.id.imgButtonBack);
        ImageView imgButtonClose = (ImageView) findViewById(R.id.imgButtonClose);
        TextView notification_text = (TextView) findViewById(R.id.notification_text);
        ImageView imgButtonSearchBack = (ImageView) findViewById(R.id.imgButtonSearchBack);
        ImageView imgButtonSearchClear = (ImageView) findViewById(R.id.imgButtonSearchClear);
        EditText editTextSearch = (EditText) findViewById(R.id.editTextSearch);
        // Each toolbar icon present in the layout is fetched as the SVG of that name from the
        // theme folder, cached under theme/<name> and tinted with the background's contrast colour
        // at 16 by 16.
        if (imgButtonSearchBack != null) {
            String imgUrl = String.format("%s/templates/%s/left.svg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), theme);
            String localUrl = "left.svg";
            String iconFolder = String.format("theme/%s", theme);
            imageLoader.loadIcon(imgUrl, localUrl, imgButtonSearchBack, iconFolder, AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor()), 16, 16);
        }

        if (imgButtonSearchClear != null) {
            String imgUrl = String.format("%s/templates/%s/close.svg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), theme);
            String localUrl = "close.svg";
            String iconFolder = String.format("theme/%s", theme);
            imageLoader.loadIcon(imgUrl, localUrl, imgButtonSearchClear, iconFolder, AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor()), 16, 16);
        }
        if (editTextSearch != null) {
            // The search text uses the background colour on the main-colour search wrapper, and
            // the field's underline is hidden with a transparent filter.
            editTextSearch.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getBackgroundColor()));
            editTextSearch.setHint(getResources().getString(R.string.menu_label_303));
            editTextSearch.setHintTextColor(AppUtils.getFadedColor(DataManager.SessionHolder.theme.getBackgroundColor()));
            editTextSearch.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
        }

        if (searchWrapper != null) {
            searchWrapper.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()));
        }


        if (imgButtonChart != null) {
            String imgUrl = String.format("%s/templates/%s/cart.svg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), theme);
            String localUrl = "cart.svg";
            String iconFolder = String.format("theme/%s", theme);
            imageLoader.loadIcon(imgUrl, localUrl, imgButtonChart, iconFolder, AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor()), 16, 16);
        }

        if (imgButtonSettings != null) {
            String imgUrl = String.format("%s/templates/%s/settings.svg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), theme);
            String localUrl = "settings.svg";
            String iconFolder = String.format("theme/%s", theme);
            imageLoader.loadIcon(imgUrl, localUrl, imgButtonSettings, iconFolder, AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor()), 16, 16);
        }

        if (imgButtonAttach != null) {
            String imgUrl = String.format("%s/templates/%s/attach.svg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), theme);
            String localUrl = "attach.svg";
            String iconFolder = String.format("theme/%s", theme);
            imageLoader.loadIcon(imgUrl, localUrl, imgButtonAttach, iconFolder, AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor()), 16, 16);
        }

        if (imgButtonSearch != null) {
            String imgUrl = String.format("%s/templates/%s/search.svg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), theme);
            String localUrl = "search.svg";
            String iconFolder = String.format("theme/%s", theme);
            imageLoader.loadIcon(imgUrl, localUrl, imgButtonSearch, iconFolder, AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor()), 16, 16);
        }

        if (imgButtonList != null) {
            String imgUrl = String.format("%s/templates/%s/list.svg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), theme);
            String localUrl = "list.svg";
            String iconFolder = String.format("theme/%s", theme);
            imageLoader.loadIcon(imgUrl, localUrl, imgButtonList, iconFolder, AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor()), 16, 16);

            // Here the badge is only shown when the count is above zero; refreshNotificationBadge
            // is the method that also hides it at zero.
            if (notification_text != null) {
                int real_notifications_count = MembershipDataMapper.totalBadgeCount();
                if (real_notifications_count > 0) {
                    notification_text.setVisibility(TextView.VISIBLE);
                    notification_text.setText("" + real_notifications_count);
                }
            }
        }


        if (imgButtonBack != null) {
            String imgUrl = String.format("%s/templates/%s/left.svg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), theme);
            String localUrl = "left.svg";
            String iconFolder = String.format("theme/%s", theme);
            imageLoader.loadIcon(imgUrl, localUrl, imgButtonBack, iconFolder, AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor()), 16, 16);
        }

        if (imgButtonClose != null) {
            String imgUrl = String.format("%s/templates/%s/close.svg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), theme);
            String localUrl = "close.svg";
            String iconFolder = String.format("theme/%s", theme);
            imageLoader.loadIcon(imgUrl, localUrl, imgButtonClose, iconFolder, AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor()), 16, 16);
        }
        LinearLayout seperator = (LinearLayout) findViewById(R.id.seperator);
        if (seperator != null)
            seperator.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.theme.getSecondaryColor()));

        // set formOK button to have some style
        TextView btn_ok = (TextView) findViewById(R.id.btn_ok);
        if (btn_ok != null) {
            // The rounded background is set first so getBackground returns that GradientDrawable
            // for tinting.
            btn_ok.setBackgroundResource(R.drawable.rounded_transparent);
            GradientDrawable plain = (GradientDrawable) btn_ok.getBackground();
            plain.setColor(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()));
            btn_ok.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getBackgroundColor()));
        }


        RelativeLayout magicSlideHolderContent = (RelativeLayout) findViewById(R.id.magicSlideHolder);
        // The slide menu background is a GIF when the theme has a live menu background and the
        // device is online, otherwise the JPEG. While data is updating the JPEG goes through
        // Picasso into a Target; otherwise it comes through the theme cache.
        if (magicSlideHolderContent != null) {
            if (this.isDataUpdating) {
                final Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        magicSlideHolderContent.setBackground(new BitmapDrawable(bitmap));
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                    }
                };

                if (DataManager.SessionHolder.theme.hasLiveMenuBackground() && AppUtils.isOnline(this)) {
                    String imgUrl = String.format("%s/templates/%s/magicmenu_background.gif", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    Glide
                            .with(this)
                            .load(imgUrl)
                            .into((GifImageView) findViewById(R.id.magicSlideHolderGif));
                    findViewById(R.id.magicSlideHolderGif).setVisibility(View.VISIBLE);

                } else {

                    String imgUrl = String.format("%s/templates/%s/magicmenu_background.jpg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    Picasso.with(this)
                            .load(imgUrl)
                            .into(target);
                    // Picasso keeps only a weak reference to a Target, so it is stored as the
                    // view's tag to stay alive until the bitmap arrives.
                    magicSlideHolderContent.setTag(target);
                    findViewById(R.id.magicSlideHolderGif).setVisibility(View.INVISIBLE);
                }
            } else {
                if (DataManager.SessionHolder.theme.hasLiveMenuBackground() && AppUtils.isOnline(this)) {
                    String imgUrl = String.format("%s/templates/%s/magicmenu_background.gif", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    Glide
                            .with(this)
                            .load(imgUrl)
                            .into((GifImageView) findViewById(R.id.magicSlideHolderGif));
                    findViewById(R.id.magicSlideHolderGif).setVisibility(View.VISIBLE);
                } else {
                    String imgUrl = String.format("%s/templates/%s/magicmenu_background.jpg", AppUtils.getSetting("themeUrl", BizBaseActivity.this), biz_theme);
                    imageLoader.loadCachedImage(imgUrl, this, magicSlideHolderContent, String.format("theme/%s", theme), 320, 568);
                    findViewById(R.id.magicSlideHolderGif).setVisibility(View.INVISIBLE);
                }
            }
        }

        applyAboutUsTheme();
    }


    /**
     * @param context used to get the settings for the device
     * @return the height of the screen in pixel
     */
    private int getScreenHeight(Context context) {
        int screenHeight;
        Point size = new Point();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // From API 13 the size comes from Display.getSize; older versions use getHeight. Either
        // value is in pixels for the default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            w.getDefaultDisplay().getSize(size);
            screenHeight = size.y;
        } else {
            Display d = w.getDefaultDisplay();
            screenHeight = d.getHeight();
        }
        return screenHeight;
    }


    /**
     * Colours the About Us header with the contrast colour of the background, when that header
     * exists.
     */
    private void applyAboutUsTheme() {
        TextView textAboutUsHeader = (TextView) findViewById(R.id.textAboutUsHeader);
        if (textAboutUsHeader != null) {
            textAboutUsHeader.setTextColor(Color.parseColor(AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor())));
        }
    }

    // callback method for the screen default touch, closes the keyboard when the screen is pressed
    public void screen_Click(View v) {
        AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
    }

    // callback for the image box buttons, inside each of this boxes there's the imageView and the button "Browse for image"
    public void btn_imgBox_Click(View v) {
        // The clicked ImageView is kept as the target for the picked image and awaitingResult is
        // set, even in admin mode where no picker is started.
        selectedImageView = (ImageView) v;
        awaitingResult = true;

        if (!DataManager.SessionHolder.isAdminMode()) {
            // Below API 19 a GET_CONTENT chooser is shown; from API 19 the document picker is
            // used, limited to openable images. The result returns to onActivityResult with
            // requestGetContent or requestOpenDocument.
            if (Build.VERSION.SDK_INT < 19) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select File"), requestGetContent);
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, requestOpenDocument);
            }
        }
    }


    public void btn_email_Customer_Click(View v) {
        // Only in admin mode: the view's tag holds the customer's address, and a missing tag does
        // nothing. The send intent is pre-filled with a fixed subject and empty body, and with no
        // app to handle it the error toast is shown.
        if (DataManager.SessionHolder.isAdminMode()) {
            Object email = v.getTag();
            if (email != null) {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    String[] emails = new String[]{email.toString()};
                    i.putExtra(Intent.EXTRA_EMAIL, emails);
                    i.putExtra(Intent.EXTRA_SUBJECT, "App Contact Us");
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_30), "error");
                }
            }
        }
    }

    public void btn_phone_Customer_Click(View view) {
        // Only in admin mode, with the number taken from the view's tag; the dialer opens through
        // a tel: URI, and awaitingResult is set only after it starts.
        Object tag = view.getTag();
        if (tag != null) {
            if (DataManager.SessionHolder.isAdminMode()) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(String.format("tel:%s", tag.toString())));
                    startActivity(i);
                    awaitingResult = true;
                } catch (ActivityNotFoundException e) {
                    AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_39), "error");
                }
            }
        }
    }

    public void btn_close_click(View v) {
        // Result 626 is the code this class's onActivityResult answers by refreshing the tbl_cart
        // badge.
        setResult(626, null);
        finish();
    }

    /**
     * Installs FixAppBarLayoutBehavior on the app bar, makes it transparent and fades fade_layout
     * in as the bar collapses. The old listener is removed before the new one is added, so one
     * listener remains however often screens change.
     */
    public void setupAppBarFade(String viewName) {

        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appbar);
        ((CoordinatorLayout.LayoutParams) appbar.getLayoutParams()).setBehavior(new FixAppBarLayoutBehavior());
        if (appbar != null) {
            appbar.setBackgroundColor(0x0);
            fadeLayout = (LinearLayout) findViewById(R.id.fade_layout);

            appbar.removeOnOffsetChangedListener(appBarFadeListener);
            appBarFadeListener = new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                    // Alpha is the collapsed share of the bar: with a scroll range of 240 px and
                    // an offset of -120, it is 120 / 240 = 0.5; fully collapsed gives 1 and fully
                    // expanded 0.
                    float per = ((float) Math.abs(i)) / (float) appBarLayout.getTotalScrollRange();
                    fadeLayout.setAlpha(per);
                }
            };
            appbar.addOnOffsetChangedListener(appBarFadeListener);
        }
    }

    @SuppressLint("CommitTransaction")
    public void openScreenAnimated(Bundle data, int animation, int finalPosition) {
        navigateToScreen(data, true, animation, finalPosition, false, false);
    }

    /**
     * Opens the screen described by data with a back-stack entry and no animation.
     */
    public void openScreen(Bundle data) {
        navigateToScreen(data, true, 0, 0, false, false);
    }

    /**
     * Same as openScreen, with the back-stack entry optional.
     */
    public void openScreenAddToStack(Bundle data, boolean addToStack) {
        navigateToScreen(data, addToStack, 0, 0, false, false);
    }

    /**
     * useAnim is passed on as the addToStack argument; with checkForVisible true the screen is
     * opened even if a fragment with the same tag is already visible.
     */
    public void openScreenIfNotVisible(Bundle data, boolean useAnim, boolean checkForVisible) {
        navigateToScreen(data, useAnim, 0, 0, checkForVisible, false);
    }

    @SuppressLint("CommitTransaction")
    public void navigateToScreen(Bundle data, boolean addToStack, int anim, int initialPosition, boolean checkForVisible, boolean navigateBack) {

        if (!navigateBack) {
            if (this.layoutType.equals("2"))
                ((Layout2) this).closeMenu();
            if (this.layoutType.equals("3"))
                ((Layout3) this).closeMenu();
        }

        Fragment menuFragment = getSupportFragmentManager().findFragmentByTag("Menu");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A bundle without modID is treated as an empty id.
        String modID = data.getString("modID") == null ? "" : data.getString("modID");
        if (menuFragment != null && modID.equals("0")) {
            // Flag 0 pops every entry above the one named Menu and keeps Menu itself.
            getSupportFragmentManager().popBackStack("Menu", 0);
            setupAppBarFade("Menu");
            // The stack is reset to the current position alone: with menuPosition 2 it becomes
            // ["2"].
            menuStack.clear();
            menuStack.add(String.valueOf(this.menuPosition));
            // change button selection
            switch (this.layoutType) {
                case "1": {
                    ButtonsMenu1Fragment menu1 = (ButtonsMenu1Fragment) fragmentManager.findFragmentById(R.id.menuLayout);
                    if (menu1 != null)
                        menu1.selectButton(this.menuPosition);
                    break;
                }
                case "2": {
                    ButtonsMenu2Fragment menu2 = (ButtonsMenu2Fragment) fragmentManager.findFragmentById(R.id.menuLayout2);
                    if (menu2 != null)
                        menu2.selectButton(this.menuPosition);
                    break;
                }
                case "3": {
                    ButtonsMenu3Fragment menu3 = (ButtonsMenu3Fragment) fragmentManager.findFragmentById(R.id.menuLayout3);
                    if (menu3 != null)
                        menu3.selectButton(this.menuPosition);
                    break;
                }
            }
        } else {
            String viewType = data.getString("ms_view_type");

            if (!navigateBack) {
                // MenuGrid shares the Menu tag, so both are found as one screen; the fragment
                // itself is still built from the original ms_view_type.
                if (viewType.equals("Menu") || viewType.equals("MenuGrid"))
                    viewType = "Menu";

                fragmentTransaction = fragmentManager.beginTransaction();
                Fragment alreadyInBackStack = fragmentManager.findFragmentByTag(viewType);
                // Opening a view type whose fragment is already visible returns at once, unless
                // checkForVisible forces it.
                if (alreadyInBackStack == null || !alreadyInBackStack.isVisible() || checkForVisible) {
                    if (!this.layoutType.equals("4")) {
                        // Returning to the module opened last restores its button position, which
                        // may have been reset to -1.
                        if (modID.equals(this.previousModId))
                            this.menuPosition = this.previousMenuPosition;

                        // Example: with menuStack ["0"] and button 3 pressed, menuPosition 3 makes
                        // it ["0", "3"]; menuPosition then drops to -1, so a screen opened from
                        // inside a module pushes "-1".
                        menuStack.add(String.valueOf(this.menuPosition));
                        // change active button for current menu
                        switch (this.layoutType) {
                            case "1": {
                                ButtonsMenu1Fragment menu1 = (ButtonsMenu1Fragment) fragmentManager.findFragmentById(R.id.menuLayout);
                                if (menu1 != null)
                                    menu1.selectButton(this.menuPosition);
                                break;
                            }
                            case "2": {
                                ButtonsMenu2Fragment menu2 = (ButtonsMenu2Fragment) fragmentManager.findFragmentById(R.id.menuLayout2);
                                if (menu2 != null)
                                    menu2.selectButton(this.menuPosition);
                                break;
                            }
                            case "3": {
                                ButtonsMenu3Fragment menu3 = (ButtonsMenu3Fragment) fragmentManager.findFragmentById(R.id.menuLayout3);
                                if (menu3 != null)
                                    menu3.selectButton(this.menuPosition);
                                break;
                            }
                        }

                        this.menuPosition = -1;
                    }
                } else
                    return;
            }

            setupAppBarFade(viewType);


            try {
                progressDialog = ProgressDialog.show(BizBaseActivity.this, "", getResources().getString(R.string.menu_label_26), true, false);
                //Check if user tries to open the chat, but is not signed up
                if (viewType.equals("Chat") && !CustomerManager.hasCustomerWithPhone(DataManager.SessionHolder.biz.getId()) && !DataManager.SessionHolder.isAdminMode()) {
                    hideProgress();
                    Intent intent = new Intent(this, ActionPopUp.class);
                    Bundle orderNowBundle = new Bundle();

                    orderNowBundle.putString("Label", getResources().getString(R.string.menu_label_108));
                    orderNowBundle.putString("Layout", "customers");
                    intent.putExtras(orderNowBundle);

                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

                } else {
                    Fragment fragment = ActionHandler.createFragment(data.getString("ms_view_type"));
                    fragment.setArguments(data);
                    Fragment existingFragment = fragmentManager.findFragmentByTag(viewType);
                    // With an enter animation, initialPosition becomes the exit animation, and
                    // popping back slides in from the left and out to the right.
                    if (anim > 0)
                        fragmentTransaction.setCustomAnimations(anim, initialPosition, R.anim.slide_in_left, R.anim.slide_out_right);

                    // Actions, Modules and Menu are not stacked twice: an existing one is popped
                    // back to, and the fragment built above is not used.
                    if (existingFragment != null && (viewType.equals("Actions") || viewType.equals("Modules") || viewType.equals("Menu"))) {

                        fragmentManager.popBackStack(viewType, 0);
                        setupAppBarFade(viewType);
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } else {
                        //add to BackStack if we need to, so it can be popped out if back is pressed
                        if (addToStack)
                            fragmentTransaction.addToBackStack(viewType);

                        fragmentTransaction.replace(R.id.mainLayout, fragment, viewType);

                        //Commit the transaction
                        fragmentTransaction.commit();
                    }

                }
            } catch (ClassNotFoundException exception) {
                // ActionHandler.createFragment throws ClassNotFoundException for a view type it
                // cannot map; the module error is shown instead.
                hideProgress();
                AppUtils.showModuleError(this, false);
            } catch (Exception e) {
                hideProgress();
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the total badge count from MembershipDataMapper on the badge of the current layout's
     * menu fragment and on the toolbar's notification_text; a count of zero hides both.
     * Exceptions, such as a menu slot holding another fragment type, are printed and ignored.
     */
    public void refreshNotificationBadge() {
        try {
            FragmentManager fm = getSupportFragmentManager();

            TextView homepageNotAlert = null;
            switch (layoutType) {
                case "1": {
                    ButtonsMenu1Fragment menu1 = (ButtonsMenu1Fragment) fm.findFragmentById(R.id.menuLayout);
                    if (menu1 != null)
                        homepageNotAlert = menu1.notificationBadge;
                    break;
                }
                case "2": {
                    ButtonsMenu2Fragment menu2 = (ButtonsMenu2Fragment) fm.findFragmentById(R.id.menuLayout2);
                    if (menu2 != null)
                        homepageNotAlert = menu2.notificationBadge;
                    break;
                }
                case "3": {
                    ButtonsMenu3Fragment menu3 = (ButtonsMenu3Fragment) fm.findFragmentById(R.id.menuLayout3);
                    if (menu3 != null)
                        homepageNotAlert = menu3.notificationBadge;
                    break;
                }
                case "4": {
                    ButtonsMenu4Fragment menu4 = (ButtonsMenu4Fragment) fm.findFragmentById(R.id.menuLayout4);
                    if (menu4 != null)
                        homepageNotAlert = menu4.notificationBadge;
                    break;
                }
            }
            int counter = MembershipDataMapper.totalBadgeCount();
            if (homepageNotAlert != null) {
                if (counter > 0) {
                    homepageNotAlert.setText("" + counter);
                    homepageNotAlert.setVisibility(View.VISIBLE);
                } else {
                    homepageNotAlert.setVisibility(View.INVISIBLE);
                }
            }

            TextView notification_text = (TextView) findViewById(R.id.notification_text);
            if (notification_text != null) {
                if (counter > 0) {
                    notification_text.setText("" + counter);
                    notification_text.setVisibility(TextView.VISIBLE);
                } else {
                    notification_text.setVisibility(TextView.INVISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // callback for the menu button pressed
    public void btn_menu_click(View v) {

        // The casts to Layout2 and Layout3 are both tried; on any other layout a
        // ClassCastException is thrown and only printed, so at most one of the menus is closed.
        try {
            ((Layout2) this).closeMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ((Layout3) this).closeMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the Menu fragment exists, the back stack is popped down to it; otherwise the whole
        // stack is cleared, since popBackStack with a null name and INCLUSIVE removes every entry,
        // and the menu is opened fresh with modID "0".
        if (getSupportFragmentManager().findFragmentByTag("Menu") != null) {
            getSupportFragmentManager().popBackStack("Menu", 0);
            //change appbar to Menu specific
            setupAppBarFade("Menu");
        } else {
            Bundle data = new Bundle();
            data.putString("biz_id", this.bizId);
            data.putString("biz_num_mod", this.bizNumMod);
            data.putString("modID", "0");
            data.putString("biz_mod_mod_name", "");
            data.putString("ms_level_no", "0");
            data.putString("md_parent", "0");
            // The menu's view type comes from the session.
            data.putString("ms_view_type", DataManager.SessionHolder.getMenuViewType());
            data.putString("fromMenu", "0");
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            openScreenAddToStack(data, true);
        }
    }

    // callback for the chart button pressed, opens the purchase screen
    public void btn_chart_click(View v) {
        // Option 1 opens the purchase sheet without the subscription or coupon flag.
        openPurchaseSheet(1);
    }

    // goes directly to registration,instead of going to PZ
    public void btn_settings_click(View v) {
        openSettings();
    }

    public void openSettings() {
        Bundle data = buildRegistrationArgs();
        openScreen(data);
    }

    /**
     * Builds the arguments for the registration screen, module id "16", titled with its menu
     * label.
     */
    public Bundle buildRegistrationArgs() {
        Bundle data = new Bundle();
        data.putString("biz_id", this.bizId);
        data.putString("biz_num_mod", this.bizNumMod);
        data.putString("ms_view_type", "Registration");
        data.putString("fromMenu", "0");
        data.putString("modID", "16");
        data.putString("biz_mod_mod_name", getResources().getString(R.string.menu_label_389));
        return data;
    }


    public void btn_back_click(View v) {
        // The toolbar back button passes true, which allows the exit confirmation in app mode "1";
        // the hardware back passes false.
        navigateBack(true);
    }

    // called when the U is hitting the back button
    public void navigateBack(boolean 回) {

        // Back handling runs in order: a visible prize overlay swallows the press, an open popup
        // is closed, and the credentials form or an alert makes it do nothing. Then slide menus
        // close, any media player is released, the menu selection steps back, and the back stack
        // is popped when it holds more than one entry. At the root it warns while data is
        // updating, asks before leaving when 回 is true in app mode "1" or under the isAppetize
        // setting, and otherwise finishes.
        if(findViewById(R.id.prizeBobileX)!=null && findViewById(R.id.prizeBobileX).getVisibility() == View.VISIBLE) return;
        if(this.isPopupVisible) {
            closePopup();
            return;
        }

        if (this.credentialsShowing || this.isAlertShowing) {
            return;
        }

        if (this.layoutType.equals("2"))
            ((Layout2) this).closeMenu();

        if (this.layoutType.equals("3"))
            ((Layout3) this).closeMenu();

        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {

            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Needs at least two positions: with menuStack ["0", "3"] the menu animates from button 3
        // back to 0 and the stack becomes ["0"]. The layout's menu fragment must be present, since
        // the lookup result is not null-checked.
        if (!this.layoutType.equals("4") && this.menuNavigationEnabled && menuStack.size() > 1) {
            switch (this.layoutType) {
                case "1":
                    ((ButtonsMenu1Fragment) fragmentManager.findFragmentById(R.id.menuLayout)).animateSelection(Integer.parseInt(menuStack.get(menuStack.size() - 1)), Integer.parseInt(menuStack.get(menuStack.size() - 2)));
                    break;
                case "2":
                    ((ButtonsMenu2Fragment) fragmentManager.findFragmentById(R.id.menuLayout2)).animateSelection(Integer.parseInt(menuStack.get(menuStack.size() - 1)), Integer.parseInt(menuStack.get(menuStack.size() - 2)));
                    break;
                case "3":
                    ((ButtonsMenu3Fragment) fragmentManager.findFragmentById(R.id.menuLayout3)).animateSelection(Integer.parseInt(menuStack.get(menuStack.size() - 1)), Integer.parseInt(menuStack.get(menuStack.size() - 2)));
                    break;
            }
            menuStack.remove(menuStack.size() - 1);
        }
        // Reset here so a disabled menu animation only skips one back press.
        this.menuNavigationEnabled = true;

        // With more than one entry the top screen is popped behind a progress dialog.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            try {
                progressDialog = ProgressDialog.show(BizBaseActivity.this, "", getResources().getString(R.string.menu_label_26), true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                fragmentManager.popBackStack();
            } catch (Exception e) {
                hideProgress();
                e.printStackTrace();
            }

        } else {
            // back pressed when data is still updating,should notice U
            if (this.isDataUpdating) {
                Toast.makeText(BizBaseActivity.this, getResources().getString(R.string.updating_data), Toast.LENGTH_LONG).show();
            } else {
                // The dialog names the business; only its positive button finishes, and the
                // negative one only closes it.
                if ((回 && DataManager.SessionHolder.getAppMode().equals("1")) || AppUtils.getSetting("isAppetize", this).equals("1")) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setMessage(String.format("%s %s?", getResources().getString(R.string.menu_label_387), DataManager.SessionHolder.biz.getName()))
                            .setTitle(getString(R.string.menu_label_151))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.menu_label_40),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.menu_label_41),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    builder.create().show();
                } else {
                    // the last screen: leave (super.onBackPressed would pop it and leave an empty page)
                    finish();
                }

            }
        }
        // The stored chat customer id is cleared on every back press that gets past the early
        // returns.
        AppUtils.setSetting("chat_cust_id", "", this);
    }

    /**
     * Counts cart rows of the given table for the current business whose cart_order_id is 0. The
     * table name and business id are spliced into the SQL: for tbl_cart and business 42 the query
     * is "select count(cart_id) from tbl_cart where cart_biz_id=42 and cart_order_id=0". A new
     * DatabaseHelper replaces dbHelper on each call.
     */
    public int countCartItems(String tableName) {
        int totalCount;
        dbHelper = new DatabaseHelper(this);
        totalCount = dbHelper.getCount(String.format("select count(cart_id) from %s where cart_biz_id=%s and cart_order_id=0", tableName, DataManager.SessionHolder.biz.getId()));
        return totalCount;
    }

    @Override
    public void onBackPressed() {
        //check if we have webview open
        if (this.isWebViewOpen) {
            webContainer.setVisibility(View.GONE);
            this.isWebViewOpen = false;
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            }
            this.webView.loadUrl("about:blank");
        } else if (!this.isDataUpdating) {
            navigateBack(false);
        }
    }

    /**
     * Starts the activity class named by the session layout number and finishes this one: layout
     * number 3 gives com.jaltaTix.Layout3. Only the listed keys are carried over, with level fixed
     * at "1", parent "0" and fromMenu "0". If the class does not exist the error is printed and
     * this activity stays open.
     */
    public void restartWithLayout(Bundle data) {
        Bundle restartArgs = new Bundle();
        restartArgs.putString("biz_id", data.getString("biz_id"));
        restartArgs.putString("biz_num_mod", data.getString("biz_num_mod"));
        restartArgs.putString("modID", data.getString("modID"));
        restartArgs.putString("biz_mod_mod_name", data.getString("biz_mod_mod_name"));
        restartArgs.putString("ms_level_no", "1");
        restartArgs.putString("md_parent", "0");
        restartArgs.putString("ms_view_type", data.getString("ms_view_type"));
        restartArgs.putString("fromMenu", "0");
        restartArgs.putString("frompush", data.getString("frompush"));
        restartArgs.putString("pushID", data.getString("pushID"));
        Intent resultIntent;
        try {
            resultIntent = new Intent(this, Class.forName(String.format("com.jaltaTix.Layout%s", DataManager.SessionHolder.getLayoutNumber())));
            resultIntent.putExtras(restartArgs);
            startActivity(resultIntent);
            finish();
        } catch (ClassNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sends the latest reminder and push ids with the device id and validated phone, and stores
     * the featured pushes from the reply, which stays in pushResponse. The push field holds JSON
     * as a string and is parsed a second time; an empty string skips parsing. Every failure,
     * including a null reply, is printed and ignored.
     */
    public void syncPushFeatured() {
        try {
            String userDeviceId = Constants.getUserId();
            String readIds = PushHelper.latestReminderId(DataManager.SessionHolder.biz.getId());
            String featuredIds = PushHelper.latestPushId(DataManager.SessionHolder.biz.getId());
            String phone = AppUtils.getSetting("validPhoneNumber", this);
            pushResponse = PaptapApi.getPersonalZone(DataManager.SessionHolder.biz.getId(), "push", userDeviceId, featuredIds, readIds, phone, this);

            try {
                JSONObject jsonObject;
                if (!pushResponse.getString("push").equals("")) {
                    jsonObject = new JSONObject(pushResponse.getString("push"));
                    JSONArray pushMessageReads = jsonObject.getJSONArray("featured");
                    PushHelper.parsePushList(DataManager.SessionHolder.biz.getId(), pushMessageReads);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the purchase sheet as an ActionPopUp with request code 1: option 3 adds the
     * subscription or punch pass flag, option 2 the coupon flag, and any other option neither.
     * purchaseInProgress stays false until onActivityResult resets it.
     */
    public void openPurchaseSheet(int option) {

        this.purchaseInProgress = false;

        Intent intent = new Intent(this, ActionPopUp.class);
        Bundle dataBundle = new Bundle();

        dataBundle.putString("Label", getResources().getString(R.string.menu_label_240));
        dataBundle.putString("Layout", "purchase");
        if (option == 3)
            dataBundle.putBoolean("isSubscriptionOrPunchPass", true);
        if (option == 2)
            dataBundle.putBoolean("isCoupon", true);
        intent.putExtras(dataBundle);

        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    /**
     * Shows the count of unordered cart rows in the given table on num_txt, or hides it with "0"
     * when the count is zero; layouts without the badge skip the database read.
     */
    public void updateCartBadge(String tableName) {
        TextView num_txt = (TextView) findViewById(R.id.num_txt);

        if (num_txt != null) {
            int cartCount = countCartItems(tableName);
            if (cartCount > 0) {
                num_txt.setText(String.valueOf(cartCount));
                num_txt.setVisibility(View.VISIBLE);//update button red nr
            } else {
                num_txt.setText("0");
                num_txt.setVisibility(View.GONE);//hide button red nr
            }
        }
    }


    public void animateToCart(View v, final String tableName, final int option) {
        /* when adding to cart, move a text view from the clicked view to the shopping cart counter,
            then refresh the counter and open the purchase screen
        */
        final TextView animText = (TextView) findViewById(R.id.animText);
        TextView cartObj = (TextView) findViewById(R.id.num_txt);

        // Nothing happens, not even the purchase sheet, when the layout lacks animText or the cart
        // counter.
        if (cartObj != null && animText != null) {
            int[] viewPos = new int[2];
            v.getLocationInWindow(viewPos);
            int posX = viewPos[0];// animation from position
            int posY = viewPos[1]; // animation from position

            int[] textPos = new int[2];
            animText.getLocationInWindow(textPos);

            int[] viewCartPos = new int[2];
            cartObj.getLocationInWindow(viewCartPos);
            int cartX = viewCartPos[0];// animation to position
            int cartY = viewCartPos[1];// animation to position

            // Offsets are relative to animText's own position, from the clicked view's centre to
            // the counter's corner. Example: a view at (100, 400) sized 80 by 40, animText at (0,
            // 0) and the counter at (300, 20) give X from 140 to 300 and Y from 420 to 20.
            TranslateAnimation anim = new TranslateAnimation(posX - textPos[0] + v.getWidth() / 2, cartX - textPos[0], posY - textPos[1] + v.getHeight() / 2, cartY - textPos[1]);
            // The flight takes 900 ms.
            anim.setDuration(900);
            // The text is raised above its sibling views so the flight is not hidden behind them.
            animText.bringToFront();
            animText.startAnimation(anim);
            // The listener is added after startAnimation, which only schedules the animation for
            // the next frame, so onAnimationStart still fires and shows the text.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animText.setVisibility(View.INVISIBLE);
                    updateCartBadge(tableName);
                    // open purchase screen when animation is done
                    openPurchaseSheet(option);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Returns container_main, or null when the current layout has none.
     */
    public ViewGroup getMainContainer() {
        return (ViewGroup) findViewById(R.id.container_main);
    }

    public void toggleLocationService() {
        // Acts only for a business where a customer with a phone is stored, and not under the
        // isAppetize setting. With tracking on, the service starts when coarse location is granted
        // and fine location is granted or optional; otherwise both permissions are requested with
        // code 1, and onRequestPermissionsResult starts the service. With tracking off the service
        // is stopped and any exception ignored.
        if (CustomerManager.hasCustomerWithPhone(DataManager.SessionHolder.biz.getId()) && !AppUtils.getSetting("isAppetize", this).equals("1")) {
            if (DataManager.SessionHolder.isLocationTrackingEnabled()) {
                if ((AppUtils.isFineLocationOptional() || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startService(new Intent(this, LocationService.class));
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            } else {
                try {
                    stopService(new Intent(this, LocationService.class));
                } catch (Exception e) {

                }
            }
        }
    }

    public void showBlurPopup(String webUrl) {

        // Shows the popup over a blurred snapshot of container_main, moves its header to a 30 px
        // top margin and hides its OK and close buttons; popupLayout must already be inflated by
        // setContentView.
        if (popupParentGroup != null) {
            ImageView blurImage = (ImageView) popupLayout.findViewById(R.id.blurImage);
            // The snapshot is drawn at one fiftieth of the size: a 1080 by 1920 container gives a
            // 21 by 38 bitmap, and stretching it back in the ImageView blurs it. Math.max keeps
            // every size at least 1 when the container has not been laid out yet.
            Bitmap capture = Bitmap.createBitmap(Math.max(1, popupParentGroup.getWidth() / 50), Math.max(1, popupParentGroup.getHeight() / 50), Bitmap.Config.ARGB_8888);
            Canvas captureCanvas = new Canvas(capture);
            // The canvas is scaled by bitmap size over view size, about 0.019 on both axes in that
            // example, so the whole container fits the small bitmap.
            captureCanvas.scale(capture.getWidth() / (float) Math.max(1, popupParentGroup.getWidth()), capture.getHeight() / (float) Math.max(1, popupParentGroup.getHeight()));
            popupParentGroup.draw(captureCanvas);
            blurImage.setImageBitmap(capture);
        }

        // The card's rounded white background is removed for this style; animatePopupHide puts it
        // back.
        popupLayout.findViewById(R.id.roundedLayout).setBackgroundColor(Color.TRANSPARENT);

        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) ((RelativeLayout) popupLayout.findViewById(R.id.popupHeader)).getLayoutParams();
        LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        popupHeaderMargin = p.topMargin;//save margin in order to reset it when the popup closes

        // setMargins takes pixels, so 30 here is 30 px, not dp.
        gl.setMargins(p.leftMargin, 30, p.rightMargin, p.bottomMargin);

        popupLayout.findViewById(R.id.popupHeader).setLayoutParams(gl);

        popupLayout.findViewById(R.id.btnOkPopUp).setVisibility(View.GONE);

        //hide close button
        popupLayout.findViewById(R.id.btnClosePopUp).setVisibility(View.GONE);

        // Marks the header as changed; animatePopupHide sets it back to true.
        this.popupHeaderDefault = false;
        showPopup(webUrl);
    }

    /**
     * True from the start of the show animation until the hide animation ends; while set,
     * navigateBack closes the popup instead of going back.
     */
    boolean isPopupVisible = false;
    /**
     * Credentials step: 1 phone entry, 2 code entry, 3 done screen; showCredentialsForm resets it
     * to 1.
     */
    int signupStage = 1;


    /**
     * Header top margin saved by showPopup and put back by animatePopupHide.
     */
    private int popupHeaderMargin = 0;
    private boolean popupHeaderDefault = true;

    public void showPopup(String webUrl) {

        // Slides the popup card up with the bottom_up animation, with its label set to the webUrl
        // argument. The window resizes for the keyboard while it is open, a new RootViewWatcher is
        // attached to the content root, and isPopupVisible turns true when the animation starts.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) ((RelativeLayout) popupLayout.findViewById(R.id.popupHeader)).getLayoutParams();
        popupHeaderMargin = p.topMargin;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        loadingOverlay = new RootViewWatcher(this, findViewById(android.R.id.content));
        loadingOverlay.attach();

        Animation bottomUp = AnimationUtils.loadAnimation(BizBaseActivity.this,
                R.anim.bottom_up);
        bottomUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isPopupVisible = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        popupLayout.setVisibility(View.VISIBLE);

        TextView popupLabel = (TextView) popupLayout.findViewById(R.id.popupLabel);
        popupLabel.setText(webUrl);


        popupLayout.startAnimation(bottomUp);
    }

    public void closePopup() {
        animatePopupHide("");
    }

    /**
     * Set while the hide animation runs, so a second close request during it is ignored.
     */
    private boolean isPopupAnimating = false;

    public void animatePopupHide(String webUrl) {

        // Slides the popup down unless it is already GONE or already closing. The keyboard is
        // closed and the window stops resizing for it. When the animation ends the card is hidden
        // and reset: rounded white background, saved header margin, OK button hidden, empty label
        // and no children left in popupData.
        if (popupLayout.getVisibility() == View.GONE || isPopupAnimating) return;


        AppUtils.hideKeyboard(getSystemService(INPUT_METHOD_SERVICE), popupLayout.getWindowToken());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        loadingOverlay = new RootViewWatcher(this, findViewById(android.R.id.content));
        loadingOverlay.detach();

        Animation bottomDown = AnimationUtils.loadAnimation(BizBaseActivity.this,
                R.anim.bottom_down);
        bottomDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isPopupAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isPopupVisible = false;
                isPopupAnimating = false;
                popupLayout.setVisibility(View.GONE);

                AppUtils.setBackgroundDrawable(popupLayout.findViewById(R.id.roundedLayout), ContextCompat.getDrawable(BizBaseActivity.this, R.drawable.rounded_white_card));

                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                ViewGroup.MarginLayoutParams gl = (ViewGroup.MarginLayoutParams) ((RelativeLayout) popupLayout.findViewById(R.id.popupHeader)).getLayoutParams();
                p.setMargins(gl.leftMargin, popupHeaderMargin, gl.rightMargin, gl.bottomMargin);

                popupLayout.findViewById(R.id.popupHeader).setLayoutParams(p);

                popupLayout.findViewById(R.id.btnOkPopUp).setVisibility(View.GONE);
                TextView popupLabel = (TextView) popupLayout.findViewById(R.id.popupLabel);
                popupLabel.setText("");
                ((LinearLayout) popupLayout.findViewById(R.id.popupData)).removeAllViews();

                if (!popupHeaderDefault)
                    popupHeaderDefault = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        popupLayout.startAnimation(bottomDown);
    }

    public void showSignupRequiredDialog() {
        // The positive button's listener is set after show, since getButton returns null until the
        // dialog is shown. A listener set this way does not close the dialog by itself, so it
        // dismisses it after opening the sign-in form; the negative button has no listener and
        // only closes.
        final AlertDialog dialog = new AlertDialog.Builder(BizBaseActivity.this)
                .setPositiveButton(getResources().getString(R.string.menu_label_109), null)
                .setNegativeButton(getResources().getString(R.string.menu_label_60), null)
                .create();

        dialog.setMessage(getResources().getString(R.string.required_signup));
        dialog.show();

        Button loginBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSignIn(false);
                dialog.dismiss();
            }
        });
    }

    public void openSignIn(boolean loginPressed) {
        // loginPressed becomes the isNew argument of showCredentialsForm, which selects the
        // phone-only "already a member" form; verify-only and disabled actions are off.
        openSignUp(loginPressed, false);
    }

    public void openSignUp(boolean loginPressed, boolean isVerifyOnly) {
        // Passes both flags on to showCredentialsForm with the action-disable flag off.
        showCredentialsForm(loginPressed, isVerifyOnly, false);
    }

    public void showCredentialsForm(final boolean isNew, final boolean isVerify, final boolean elemDisabled) {

        // Builds the sign-up and sign-in form and slides it into container_main; without that
        // container no form is shown. isNew true gives the phone-only form, headed "already a
        // member", or "verify phone number" with isVerify, with the name fields hidden; isNew
        // false gives the full registration form. The form starts at stage 1, and elemDisabled is
        // handed to the code check in stage 2; submitCredentials, showVerificationCodeStage and
        // completeSignUp then drive it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        isNewUser = isNew;
        isVerifyOnly = isVerify;
        signupStage = 1;

        // add new content to MAIN LAYOUT
        credentialsContainer = (RelativeLayout) findViewById(R.id.container_main);
        RelativeLayout welcomeX = (RelativeLayout) findViewById(R.id.welcomeBobileX);

        // When partial business data is stored and the session theme has no background colour, the
        // five theme colours are filled from the biz_theme_color1 to biz_theme_color5 keys so the
        // form can be tinted; a parse failure is printed and the theme stays as it is.
        if (!AppUtils.getPref("biz_partial_data").isEmpty() && DataManager.SessionHolder.theme.getBackgroundColor().isEmpty()) {

            try {
                JSONObject partialBiz = new JSONObject(AppUtils.getPref("biz_partial_data"));
                DataManager.SessionHolder.theme.setColor1(partialBiz.getString("biz_theme_color1"));
                DataManager.SessionHolder.theme.setColor2(partialBiz.getString("biz_theme_color2"));
                DataManager.SessionHolder.theme.setColor3(partialBiz.getString("biz_theme_color3"));
                DataManager.SessionHolder.theme.setColor4(partialBiz.getString("biz_theme_color4"));
                DataManager.SessionHolder.theme.setColor5(partialBiz.getString("biz_theme_color5"));
            } catch (Exception e) { e.printStackTrace(); }
        }

        if (credentialsContainer != null) {
            credentialsView = getLayoutInflater().inflate(R.layout.credentials, credentialsContainer, false);
            // From here navigateBack ignores back presses until the form is removed.
            credentialsShowing = true;

            TextView privacyPolicyBtn = (TextView) credentialsView.findViewById(R.id.privacyPolicyBtn);
            privacyPolicyBtn.setPaintFlags(privacyPolicyBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            CheckBox agreeCheckBox = (CheckBox) credentialsView.findViewById(R.id.agreeCheckBox);

            // change registered label dinamically
            TextView headerLabel = (TextView) credentialsView.findViewById(R.id.textDetailsEvents);
            if (isNew) {
                if (isVerifyOnly) {
                    headerLabel.setText(getResources().getString(R.string.verify_phone_number));
                    credentialsView.findViewById(R.id.newCustomerWrapper).setVisibility(View.GONE);
                } else {
                    headerLabel.setText(getResources().getString(R.string.already_a_member));
                }

                credentialsView.findViewById(R.id.fullNameTitle).setVisibility(View.GONE);
                credentialsView.findViewById(R.id.fullName).setVisibility(View.GONE);
                TextView texTypePhoneLabel = (TextView) credentialsView.findViewById(R.id.texTypePhoneLabel);
                texTypePhoneLabel.setText(getResources().getString(R.string.type_your_phone));
            } else {
                headerLabel.setText(getResources().getString(R.string.menu_label_109));
                credentialsView.findViewById(R.id.newCustomerWrapper).setVisibility(View.GONE);
            }
            TextView textSentLabel = (TextView) credentialsView.findViewById(R.id.textSentLabel);
            textSentLabel.setText(getResources().getString(R.string.menu_label_413));

            TextView fullName = (TextView) credentialsView.findViewById(R.id.fullName);
            fullName.getBackground().setColorFilter(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()), PorterDuff.Mode.SRC_IN);
            fullName.setPadding(0, 0, 0, 30);

            TextView sentPhoneNumber = (TextView) credentialsView.findViewById(R.id.textSentToPhone);

            EditText validationCode = (EditText) credentialsView.findViewById(R.id.validationCode);
            validationCode.getBackground().setColorFilter(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()), PorterDuff.Mode.SRC_IN);
            validationCode.setHintTextColor(AppUtils.colorWithAlpha("#000000", "33"));

            PhoneEditText phoneField = (PhoneEditText) credentialsView.findViewById(R.id.phone_edit_text);
            // The casts expect the PhoneEditText's first child to be the country Spinner and its
            // second the number EditText.
            Spinner spinner = (Spinner) phoneField.getChildAt(0);
            EditText phoneNumber = (EditText) phoneField.getChildAt(1);

            phoneField.setPadding(0, 0, 0, 0);
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The default country is the network's ISO code, which can be empty without a network.
            if (tm != null)
                phoneField.setDefaultCountry(tm.getNetworkCountryIso());


            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, 0, 0, 0);
            phoneNumber.setLayoutParams(p);

            phoneNumber.getBackground().setColorFilter(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()), PorterDuff.Mode.SRC_IN);
            phoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            phoneNumber.setHint(R.string.phone_number);
            phoneNumber.setHintTextColor(AppUtils.colorWithAlpha("#000000", "33"));


            // The country picker is fixed at 82 dp wide.
            p = new LinearLayout.LayoutParams(AppUtils.dpToPx(82), LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, 0, 0, 0);
            spinner.setLayoutParams(p);

            TextView btnNotNow = (TextView) credentialsView.findViewById(R.id.btn_not_now);
            btnNotNow.setText(getResources().getString(R.string.menu_label_409));
            btnNotNow.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()));
            ((GradientDrawable) btnNotNow.getBackground()).setColor(Color.parseColor(DataManager.SessionHolder.theme.getSecondaryColor()));

            // Not now slides the form down and out, clears the sign-in flags and tells listening
            // fragments with action 83 and no data.
            btnNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.hideKeyboard(getSystemService(INPUT_METHOD_SERVICE), phoneNumber.getWindowToken());

                    Slide slide = new Slide(Gravity.BOTTOM);
                    TransitionManager.beginDelayedTransition(credentialsContainer, slide);
                    credentialsContainer.removeView(credentialsView);

                    isSigningIn = false;
                    isRegistering = false;
                    credentialsShowing = false;
                    notifyFragments(83, null);
                }
            });

            final TextView verifyButton = (TextView) credentialsView.findViewById(R.id.verifyButton);
            String verifyButtonColor = AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor());
            verifyButton.setTextColor(Color.parseColor(verifyButtonColor));
            verifyButton.setText(getResources().getString(R.string.menu_label_410));

            // restore the values typed before the privacy policy was opened
            if (!this.savedPhoneInput.equals("") && this.savedPhoneInput != null) {
                phoneNumber.setText(this.savedPhoneInput);
                this.savedPhoneInput = "";
            }

            if (!this.savedNameInput.equals("") && this.savedNameInput != null) {
                fullName.setText(this.savedNameInput);
                this.savedNameInput = "";
            }

            // Opening the privacy policy saves the typed phone and name first, because the form
            // view is removed before the policy opens.
            privacyPolicyBtn.setOnClickListener(view -> transitionToPrivacyPolicy(phoneNumber, fullName, view));

            // new submit data used for signup and login
            verifyClickListener = view -> submitCredentials(isNew, fullName, phoneNumber, sentPhoneNumber, spinner, validationCode, elemDisabled, view);

            final GradientDrawable verifyButtonColorDrawable = (GradientDrawable) verifyButton.getBackground();
            // Registration and verify-only need the agree box ticked: until then the verify button
            // is faded and has no listener. The plain sign-in form is pre-ticked, hides the
            // privacy row and is active at once.
            if ((!this.isNewUser || isVerifyOnly)) {

                if (!agreeCheckBox.isChecked()) {
                    verifyButtonColorDrawable.setColor(AppUtils.getFadedColor(DataManager.SessionHolder.theme.getButtonColor()));
                } else {
                    verifyButtonColorDrawable.setColor(Color.parseColor(DataManager.SessionHolder.theme.getButtonColor()));
                    verifyButton.setOnClickListener(verifyClickListener);
                }
            } else {
                agreeCheckBox.setChecked(true);
                verifyButton.setOnClickListener(verifyClickListener);
                credentialsView.findViewById(R.id.privacyWrapper).setVisibility(View.GONE);
                verifyButtonColorDrawable.setColor(Color.parseColor(DataManager.SessionHolder.theme.getButtonColor()));
            }

            // Ticking attaches the shared submit listener and the full button colour; unticking
            // removes the listener and fades the button.
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        verifyButtonColorDrawable.setColor(Color.parseColor(DataManager.SessionHolder.theme.getButtonColor()));
                        verifyButton.setOnClickListener(verifyClickListener);
                    } else {
                        verifyButtonColorDrawable.setColor(AppUtils.getFadedColor(DataManager.SessionHolder.theme.getButtonColor()));
                        verifyButton.setOnClickListener(null);
                    }
                }
            });


            TextView texNewVisitorLabel = (TextView) credentialsView.findViewById(R.id.texNewVisitorLabel);
            texNewVisitorLabel.setText(getResources().getString(R.string.menu_label_411));
            texNewVisitorLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
            TextView texNewVisitor = (TextView) credentialsView.findViewById(R.id.texNewVisitor);
            texNewVisitor.setText(getResources().getString(R.string.menu_label_412));
            texNewVisitor.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()));
            // The new-visitor link switches the sign-in form to registration in place:
            // isNewVisitor later makes the code check pass true as its last argument, and the
            // name, its title and the privacy row appear.
            texNewVisitor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BizBaseActivity.this.isNewVisitor = true;
                    //change view
                    BizBaseActivity.this.isNewUser = false;
                    headerLabel.setText(getResources().getString(R.string.menu_label_109));
                    BizBaseActivity.this.credentialsView.findViewById(R.id.newCustomerWrapper).setVisibility(View.GONE);
                    BizBaseActivity.this.credentialsView.findViewById(R.id.fullNameTitle).setVisibility(View.VISIBLE);
                    BizBaseActivity.this.credentialsView.findViewById(R.id.fullName).setVisibility(View.VISIBLE);
                    // show privacy box
                    BizBaseActivity.this.credentialsView.findViewById(R.id.privacyWrapper).setVisibility(View.VISIBLE);
                    TextView texTypePhoneLabel = (TextView) BizBaseActivity.this.credentialsView.findViewById(R.id.texTypePhoneLabel);
                    texTypePhoneLabel.setText(getResources().getString(R.string.number_use_info));
                }
            });

            TextView texResend = (TextView) credentialsView.findViewById(R.id.texResend);
            texResend.setText(getResources().getString(R.string.menu_label_415));
            texResend.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()));
            // The link's job depends on the stage. In stage 2 it returns to the phone step and
            // shows its fields again; in stage 3 it closes the form and either slides a visible
            // Welcome X page off to the left and continues through the welcomeNoText2 click, or
            // tells listening fragments with action 83. In stage 1 it does nothing.
            texResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // go back from the code step to the phone step
                    if (signupStage == 2) {
                        signupStage = 1;
                        credentialsView.findViewById(R.id.textDetailsEvents).setVisibility(View.VISIBLE);
                        if (isNewUser)
                            credentialsView.findViewById(R.id.newCustomerWrapper).setVisibility(View.VISIBLE);
                        credentialsView.findViewById(R.id.stageTwoWrapper).setVisibility(View.GONE);
                        credentialsView.findViewById(R.id.texResend).setVisibility(View.GONE);
                        credentialsView.findViewById(R.id.validationCode).setVisibility(View.GONE);
                        credentialsView.findViewById(R.id.fullName).setVisibility(View.VISIBLE);
                        credentialsView.findViewById(R.id.fullNameTitle).setVisibility(View.VISIBLE);
                        credentialsView.findViewById(R.id.phone_edit_textTitle).setVisibility(View.VISIBLE);
                        TextView texTypePhoneLabel = (TextView) credentialsView.findViewById(R.id.texTypePhoneLabel);
                        texTypePhoneLabel.setText(getResources().getString(R.string.customer_enter_phone_label));
                        credentialsView.findViewById(R.id.phone_edit_text).setVisibility(View.VISIBLE);
                        credentialsView.findViewById(R.id.privacyWrapper).setVisibility(View.VISIBLE);
                    }

                    if (signupStage == 3) {
                        credentialsContainer.removeView(credentialsView);
                        credentialsShowing = false;

                        if (welcomeX != null && welcomeX.getVisibility() == View.VISIBLE) {
                            // The welcome page moves left by its own width over 500 ms before the
                            // app continues.
                            welcomeX.animate().translationX(-welcomeX.getWidth()).setDuration(500).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    BizBaseActivity.this.onClick(findViewById(R.id.welcomeNoText2));
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                        } else {
                            // just close the form, don't allow resend
                            notifyFragments(83, null);
                        }
                    }
                }
            });

            // The Slide transition must begin before addView so the form's appearance is animated
            // from the bottom.
            Slide slide = new Slide(Gravity.BOTTOM);
            TransitionManager.beginDelayedTransition(credentialsContainer, slide);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) credentialsView.getLayoutParams();
            // The form is centred in its parent.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            credentialsView.setLayoutParams(layoutParams);
            credentialsContainer.addView(credentialsView);

        }
    }

    /**
     * Typed input kept while the privacy policy is open; showCredentialsForm restores and clears
     * it.
     */
    private String savedPhoneInput = "";
    private String savedNameInput = "";

    /**
     * Saves the trimmed phone and name, slides the form out, and opens the policy only when that
     * transition ends; a cancelled transition leaves the policy unopened.
     */
    private void transitionToPrivacyPolicy(EditText phoneNumber, TextView fullName, View view) {
        this.savedPhoneInput = phoneNumber.getText().toString().trim();
        this.savedNameInput = fullName.getText().toString().trim();

        Slide slide = new Slide(Gravity.BOTTOM);
        slide.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                openPrivacyPolicy(view);
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });

        TransitionManager.beginDelayedTransition(credentialsContainer, slide);
        credentialsContainer.removeView(credentialsView);
    }


    private void submitCredentials(boolean isNewUser, TextView fullName, EditText phoneNumber, TextView sentPhoneNumber, Spinner spinner, EditText validationCode, boolean elemDisabled, View view) {


        // Without a connection only the no-internet toast is shown. signupStage becomes 2 only in
        // showVerificationCodeStage, after the phone step is answered, so one press does not run
        // both blocks below.
        if (AppUtils.isOnline(this)) {
            if (signupStage == 1) {
                // The isNewUser parameter is the mode captured when the form was built: false
                // means registration, which needs a name.
                if (!isNewUser) {
                    if (fullName.getText().toString().trim().isEmpty()) {
                        Toast.makeText(BizBaseActivity.this, getResources().getString(R.string.menu_label_22), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                this.phoneNumber = phoneNumber.getText().toString().trim();
                this.customerName = fullName.getText().toString().trim();
                // The phone is also saved to the tempPhoneNumber setting and shown on the code
                // step as the number the code was sent to.
                AppUtils.setSetting("tempPhoneNumber", this.phoneNumber, this);

                sentPhoneNumber.setText(this.phoneNumber);
                // The trimmed number must be non-empty and the typed text must match
                // Patterns.PHONE; otherwise the invalid-number toast is shown and nothing is sent.
                if (!this.phoneNumber.isEmpty() && Patterns.PHONE.matcher(phoneNumber.getText()).matches()) {
                    // The form fades out over 500 ms and the request is sent when the fade ends.
                    credentialsView.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            AppUtils.hideKeyboard(getSystemService(INPUT_METHOD_SERVICE), phoneNumber.getWindowToken());

                            // STEP ONE BEGINS
                            int customerFlag = 0;
                            // customerFlag reads the isNewUser field, which the new-visitor link
                            // may have changed since the form was built: it is 1 only for the
                            // phone-only sign-in form that is not verify-only.
                            if (BizBaseActivity.this.isNewUser && !isVerifyOnly) {
                                customerFlag = 1;
                            }
                            credentialsView.findViewById(R.id.privacyWrapper).setVisibility(View.GONE);
                            CustomerManager loginService = new CustomerManager(BizBaseActivity.this);
                            //register SMS receiver
                            startSmsRetriever();
                            // The SMS listener is started before the request so the code message
                            // is not missed, and the dial code comes from the Country selected in
                            // the spinner; onResult's action 600 then shows the code step or an
                            // error.
                            loginService.validatePhoneNumber(DataManager.SessionHolder.biz.getId(), fullName.getText().toString().trim(), BizBaseActivity.this.phoneNumber, ((Country) spinner.getItemAtPosition(spinner.getSelectedItemPosition())).getDialCode(), customerFlag);
                            BizBaseActivity.this.showProgress("");
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                } else {
                    Toast.makeText(BizBaseActivity.this, getResources().getString(R.string.menu_label_254), Toast.LENGTH_LONG).show();
                }

            }

            // Stage 2 fades the form and checks the typed code on a new thread; the reply is
            // handled by onResult's action 601.
            if (signupStage == 2) {
                credentialsView.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        new Thread(() -> verifyCode(validationCode, elemDisabled)).start();
                        AppUtils.hideKeyboard(getSystemService(INPUT_METHOD_SERVICE), phoneNumber.getWindowToken());
                        BizBaseActivity.this.showProgress("");
                    }

                    private void verifyCode(EditText validationCode, boolean actionDisabled) {
                        String code = validationCode.getText().toString();
                        CustomerManager verifyService = new CustomerManager(BizBaseActivity.this);
                        // The last argument is true when actions were disabled for this form or
                        // the user chose the new-visitor link.
                        verifyService.validatePhoneCode(DataManager.SessionHolder.biz.getId(), code, actionDisabled || BizBaseActivity.this.isNewVisitor);
                    }


                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }
        } else {
            AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }

    }

    public void showVerificationCodeStage() {
        // Switches the form to stage 2: the phone, name and header rows are hidden, the code field
        // and back link shown, and the code field emptied with a six-character hint. When the 500
        // ms fade-in ends the field takes focus, the keyboard is forced open and the progress is
        // hidden.
        signupStage = 2;
        credentialsView.findViewById(R.id.textDetailsEvents).setVisibility(View.GONE);
        credentialsView.findViewById(R.id.newCustomerWrapper).setVisibility(View.GONE);
        credentialsView.findViewById(R.id.phone_edit_text).setVisibility(View.GONE);
        credentialsView.findViewById(R.id.fullNameTitle).setVisibility(View.GONE);
        credentialsView.findViewById(R.id.phone_edit_textTitle).setVisibility(View.GONE);
        credentialsView.findViewById(R.id.fullName).setVisibility(View.GONE);
        credentialsView.findViewById(R.id.stageTwoWrapper).setVisibility(View.VISIBLE);
        credentialsView.findViewById(R.id.texResend).setVisibility(View.VISIBLE);

        TextView texTypePhoneLabel = (TextView) credentialsView.findViewById(R.id.texTypePhoneLabel);
        texTypePhoneLabel.setText(getResources().getString(R.string.menu_label_414));
        final EditText validationCode = (EditText) credentialsView.findViewById(R.id.validationCode);
        validationCode.setVisibility(View.VISIBLE);

        validationCode.setText("");
        validationCode.setHint("######");
        credentialsView.animate().alpha(1.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                validationCode.setFocusableInTouchMode(true);
                validationCode.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                BizBaseActivity.this.hideProgress();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    private void handleCustomerResponse(String result) {
        // responseCode starts at "0" and takes the reply's code; code "1" saves the customer,
        // membership, customer server id and phone, sets the default subscription or punch pass
        // and the default payment card in the session, and completeSignUp then runs for any parsed
        // code. A JSONException before that point skips completeSignUp, so the progress stays up.
        responseCode = "0";
        try {
            JSONObject customerData = new JSONObject(result);
            responseCode = customerData.getString("code");
            if (responseCode.equals("1")) {
                //store current phone number
                phoneNumber = customerData.getString("phone");
                AppUtils.setPref("customer_server_id", customerData.getString("customer_server_id"));
                dataManager = new DataManager(DataManager.SessionHolder.biz.getId(), this);

                JSONObject custData = customerData.getJSONObject("cust_data");
                CustomerManager.saveCustomer(custData);
                MembershipDataMapper.saveMembership(custData.getJSONObject("membership"));

                if (custData.has("cust_default_sub") && !custData.getString("cust_default_sub").equals("")) {
                    JSONObject subscriptionJsonObject = custData.getJSONObject("cust_default_sub");
                    // md_mod_id "10" marks a subscription and any other module id is read as a
                    // punch pass. The session value is set at once, while the database write runs
                    // on its own thread; bizId must be numeric for Integer.valueOf.
                    if (subscriptionJsonObject.getString("md_mod_id").equals("10")) {
                        DataManager.SessionHolder.defaultSubscription = MembershipDataMapper.parseSubscription(subscriptionJsonObject, Integer.valueOf(bizId));
                        new Thread(() -> saveSubscription(subscriptionJsonObject)).start();
                    } else {
                        DataManager.SessionHolder.defaultSubscription = MembershipDataMapper.parsePunchPass(subscriptionJsonObject, Integer.valueOf(bizId));
                        new Thread(() -> saveMembershipSubscription(subscriptionJsonObject)).start();
                    }
                }

                // A bad payment source is printed and skipped without stopping the sign-in.
                try {
                    if (custData.has("default_payment_source") && !custData.getString("default_payment_source").equals("")) {
                        DataManager.SessionHolder.defaultPaymentSource = CartOrderApi.parseCard(custData.getJSONObject("default_payment_source"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                completeSignUp();

            } else {
                completeSignUp();
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Static and built on the application context, so the saving thread holds no reference to this
     * activity.
     */
    private static void saveSubscription(JSONObject subscriptionJsonObject) {
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getContext());
        MembershipDataMapper.saveSubscription(subscriptionJsonObject, dbHelper);
    }

    /**
     * Same as saveSubscription, for a punch pass.
     */
    private static void saveMembershipSubscription(JSONObject subscriptionJsonObject) {
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getContext());
        MembershipDataMapper.savePunchPass(subscriptionJsonObject, dbHelper);
    }

    // called after the verification response was received
    public void completeSignUp() {
        // Code "0" fades the form back in at stage 2 with a failure toast, so another code can be
        // tried.
        if (responseCode.equals("0")) {
            credentialsView.animate().alpha(1.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Toast.makeText(getBaseContext(), BizBaseActivity.this.getResources().getString(R.string.menu_label_420), Toast.LENGTH_LONG).show();
                    BizBaseActivity.this.hideProgress();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        } else {
            // On success the validated phone is stored, then written with the name into the
            // customer table, each value passed through AppUtils.escapeSql.
            AppUtils.setSetting("showCredentials", "1", this);
            AppUtils.setSetting("validPhoneNumber", phoneNumber, this);
            // The customer table defaults to the user id when none was set.
            if (BizBaseActivity.this.custTable == null) {
                BizBaseActivity.this.custTable = Constants.getUserId();
            }
            // save phone number
            CustomerManager.updateCustomerField(DataManager.SessionHolder.biz.getId(), BizBaseActivity.this.custTable, String.format("cust_phone1='%s'", AppUtils.escapeSql(BizBaseActivity.this.phoneNumber)));
            if (!BizBaseActivity.this.customerName.isEmpty()) {
                CustomerManager.updateCustomerField(DataManager.SessionHolder.biz.getId(), BizBaseActivity.this.custTable, String.format("cust_first_name='%s'", AppUtils.escapeSql(BizBaseActivity.this.customerName)));
            }
            // Verify-only closes the form and hands the phone to listening fragments with action
            // 83. Alpha and listener are reset because the submit fade left the view at 0, and a
            // ViewPropertyAnimator keeps its listener across animate() calls.
            if (isVerifyOnly) {
                credentialsContainer.removeView(credentialsView);
                credentialsShowing = false;
                notifyFragments(83, phoneNumber);
                credentialsView.setAlpha(1.0f);
                credentialsView.animate().setListener(null);
                BizBaseActivity.this.hideProgress();
            } else {
                // Otherwise the form turns into the done screen at stage 3, where the back link
                // becomes the continue action.
                String name = CustomerManager.getCustomerFirstName(DataManager.SessionHolder.biz.getId(), Constants.getUserId());
                signupStage = 3;
                ((TextView) credentialsView.findViewById(R.id.texResend)).setText(getResources().getString(R.string.menu_label_175));
                credentialsView.findViewById(R.id.mainWrapper).setVisibility(View.GONE);
                credentialsView.findViewById(R.id.doneWrapper).setVisibility(View.VISIBLE);
                // Each "!" in the default greeting becomes ", " so the customer name can follow;
                // when isNewUser is true a different greeting is used.
                String customerWelcome = getResources().getString(R.string.menu_label_318).replace("!", ", ");
                if (BizBaseActivity.this.isNewUser) {
                    customerWelcome = getResources().getString(R.string.menu_label_416);
                }
                ((TextView) credentialsView.findViewById(R.id.textDoneName)).setText(String.format("%s %s!", customerWelcome, name));
                ((TextView) credentialsView.findViewById(R.id.textDoneDetails)).setText(getResources().getString(R.string.menu_label_417));
                credentialsView.animate().alpha(1.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Sign-in state is cleared and AppUtils.onCustomerSignedIn runs only after
                        // the done screen has faded in.
                        BizBaseActivity.this.isSigningIn = false;
                        BizBaseActivity.this.isRegistering = false;
                        AppUtils.onCustomerSignedIn(BizBaseActivity.this);
                        BizBaseActivity.this.hideProgress();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }
        }
    }

    private void notifyFragments(int action, Object data) {
        // Passes an action code and payload to every current fragment implementing
        // ActivityMessageListener; instanceof is false for null entries, so empty slots are
        // skipped. Action 83 is sent when the credentials form closes, carrying the phone only
        // after a verify-only check.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof ActivityMessageListener) {
                    ((ActivityMessageListener) fragment).onActivityMessage(action, data);
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        // One click handler for the welcome and alert buttons; every click first sets openWelcome
        // to "0", which stops configureLaunchView from choosing Welcome X again.
        AppUtils.setPref("openWelcome", "0");
        // show the register page
        if (view.getId() == R.id.btn_ok_register) {
            // The registration form is opened with the code check's disable flag on.
            this.isRegistering = true;
            showCredentialsForm(false, false, true);
        }
        // Already-member opens the phone-only sign-in form.
        if (view.getId() == R.id.welcomeAlreadyMember) {
            this.isSigningIn = true;
            openSignIn(true);
        }

        // Skipping the welcome reloads the launch extras, keeps modID "-1" and slides in the real
        // first screen; subscribers on Layout120 get PersonalLayout120.
        if (view.getId() == R.id.welcomeNoText2) {
            skipWelcome = false;
            readIntentExtras(layoutType);
            if ((DataManager.SessionHolder.defaultSubscription != null) && this.viewType.equals("Layout120"))
                argsBundle.putString("ms_view_type", "PersonalLayout120");

            argsBundle.putString("modID", "-1"); //this is to differentiate Welcome X from after signup
            this.openScreenAnimated(argsBundle, R.anim.slide_in_right, R.anim.slide_out_left);
        }

        // These buttons carry their alert card as the tag; a missing or non-View tag leaves the
        // alert open.
        if (view.getId() == R.id.closeBtn || view.getId() == R.id.actionButton || view.getId() == R.id.noBtn) {
            if (view.getTag() instanceof View) {
                this.closeAlert((View) view.getTag());
            }
        }

        // Yes on the subscription alert marks the csub_id from extraParams as used for this
        // business and closes the alert; if extraParams lacks that JSON, the progress stays up and
        // the alert stays open.
        if (view.getId() == R.id.yesBtn) {
            try {
                showProgress("");

                JSONObject subscriptionJson = new JSONObject(extraParams);
                String csubId = subscriptionJson.getString("csub_id");
                MembershipDataMapper.markGeoSubscriptionUsed(this, Integer.valueOf(csubId), DataManager.SessionHolder.biz.getId());
                this.closeAlert((View) view.getTag());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //close the alert by fading its background and translating it up
    public void closeAlert(final View parent) {

        // parent is the alert card and its parent the full overlay, whose TransitionDrawable
        // background fades back over 500 ms while the card moves 1500 px up. When the move ends
        // the overlay is removed and isAlertShowing is cleared.
        View alert = (View) parent.getParent();
        TransitionDrawable background = (TransitionDrawable) alert.getBackground();
        background.reverseTransition(500);

        parent.animate().translationY(-1500).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup) alert.getParent()).removeView(alert);

                //update alert to false
                BizBaseActivity.this.isAlertShowing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 623 empties the booking cart and its badge, 626 refreshes the tbl_cart badge, and
        // purchaseInProgress is reset whatever the result.
        super.onActivityResult(requestCode, resultCode, data);

        //when closing the purchase screen
        if (resultCode == 623)
        {
            //empty Cart when deleting it
            CartOrderApi.deleteCartItem("tbl_cart_booking", "");
            updateCartBadge("tbl_cart_booking");
        }

        //reset the purchase screen status
        purchaseInProgress = true;

        if (resultCode == 626) {
            updateCartBadge("tbl_cart");
        }

        // Request 84 answers a web view file chooser: parseResult turns the result into a Uri
        // array, or null when cancelled, and the callback is cleared after its single use.
        if (requestCode == 84) {
            if (this.filePathCallback == null) return;
            this.filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            this.filePathCallback = null;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 503 comes from startAppUpdate and continues the download once every permission
        // is granted. Request 1 comes from toggleLocationService; only the first result, fine
        // location, is checked, and from API 26 startForegroundService is used.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 503:
                if (allPermissionsGranted(grantResults)) {
                    downloadApkUpdate();
                }
                break;
            case 1:
                // If tracking was turned off meanwhile, the service is stopped instead.
                if (DataManager.SessionHolder.isLocationTrackingEnabled()) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            startService(new Intent(this, LocationService.class));
                        } else {
                            startForegroundService(new Intent(this, LocationService.class));
                        }
                    }
                } else {
                    try {
                        stopService(new Intent(this, LocationService.class));
                    } catch (Exception e) {

                    }
                }
                break;
        }
    }

    @Override
    public void onResult(int action, Object data) {
        // Action 17 carries pay requests as a JSON array: they are saved, the ones for externalId
        // loaded, and the first opens the Order_info screen with modID "31"; an empty or "0"
        // result does nothing, and an empty list or bad JSON is caught and printed. 600 reports
        // the phone step and 601 the code step.
        if (action == 17) {
            String result = (String) data;
            if (!AppUtils.isEmpty(result) && !result.equals("0")) {
                try {
                    // parse orders to get correct order id
                    CartOrderApi.savePayRequests(new JSONArray(result), false);

                    // start the action to open payments
                    List<?> orders = CartOrderApi.loadPayRequests(externalId);
                    OrderData orderData = (OrderData) orders.get(0);
                    Bundle payload = new Bundle();
                    payload.putString("Label", "");
                    payload.putString("Layout", "order");
                    payload.putString("ms_view_type", "Order_info");
                    payload.putString("modID", "31");
                    payload.putString("biz_id", bizId);
                    payload.putString("biz_num_mod", bizNumMod);
                    payload.putString("biz_mod_mod_name", orderData.getName());
                    payload.putSerializable("order_data", orderData);
                    payload.putString("payment_status", orderData.getPaymentStatus());
                    payload.putString("payment_request","1");
                    openScreenAddToStack(payload,true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (action == 600) {
            // 600 with "1" moves the form to the code step; anything else shows the error toast,
            // hides the progress and fades the form back in at stage 1.
            if (data.toString().equals("1")) {
                showVerificationCodeStage();
            } else {
                // make an error toast
                AppUtils.showToastMessage(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.menu_label_441), "error", false);
                hideProgress();
                credentialsView.animate().alpha(1.0f).setDuration(500).setListener(null);
            }
        }

        if (action == 601) {
            // 601 carries the verification reply as a JSON string.
            handleCustomerResponse((String) data);
        }
    }


    @Override
    public void onNotificationData(JSONObject data) {
        // All view work goes through runOnUiThread. scratch shows a scratch card, with image cards
        // first loaded on a new thread at 654 by 490 into bizImages/temp; point, scratch_empty and
        // points_from_friend show points, and membership shows text. A missing type or bad
        // top-level JSON is printed and ignored; a bad inner data object leaves amount 0 and empty
        // text.
        try {
            String type = data.getString("type");

            if (type.equals("scratch")) {

                JSONObject scratchData = data.getJSONObject("data").getJSONObject("card");
                final ScratchCardPrize prize = ScratchCardHelper.parseScratchCard(scratchData);

                // Colour cards need no image, so they are shown at once.
                if (prize.getType().equals("color")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ScratchCardHelper.showScratchCard((RelativeLayout) findViewById(R.id.prizeBobileX), prize);
                        }
                    });
                } else {
                    final ImageLoader loader = new ImageLoader(this);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int itemWidth = 654;
                            int itemHeight = 490;
                            // The bitmap is fetched on this background thread and the card shown
                            // on the UI thread afterwards.
                            Bitmap bitmap = loader.getBitmap(prize.getImageUrl(), "bizImages/temp", itemWidth, itemHeight);
                            prize.setImage(bitmap);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ScratchCardHelper.showScratchCard((RelativeLayout) findViewById(R.id.prizeBobileX), prize);
                                }
                            });
                        }
                    }).start();
                }
            }
            if (type.equals("point")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int amount = 0;
                        String text = "";

                        try {
                            JSONObject dataObject = new JSONObject(data.getString("data"));
                            amount = dataObject.getInt("amount");
                            text = dataObject.getString("text");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ScratchCardHelper.showPointsPrize((RelativeLayout) findViewById(R.id.prizeBobileX), amount, text);
                    }
                });
            }
            if (type.equals("scratch_empty")) runOnUiThread(() -> showScratchEmptyMessage(data));
            if (type.equals("membership")) runOnUiThread(() -> showMembershipMessage(data));
            if (type.equals("points_from_friend")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int amount = 0;

                        try {
                            JSONObject dataObject = new JSONObject(data.getString("data"));
                            amount = dataObject.getInt("amount");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ScratchCardHelper.showPointsPrize((RelativeLayout) findViewById(R.id.prizeBobileX), amount, getString(R.string.points_from_friend_text));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showScratchEmptyMessage(JSONObject data) {
        // The data field holds JSON as a string; a parse failure leaves amount 0, shown with the
        // fixed scratch-empty text.
        int amount = 0;
        try {
            JSONObject dataObject = new JSONObject(data.getString("data"));
            amount = dataObject.getInt("amount");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ScratchCardHelper.showPointsPrize((RelativeLayout) findViewById(R.id.prizeBobileX), amount, getString(R.string.scratch_empty_text));
    }

    private void showMembershipMessage(JSONObject data) {
        // Shows the text from the data field's JSON, or an empty text on failure.
        String text = "";
        try {
            JSONObject dataObject = new JSONObject(data.getString("data"));
            text = dataObject.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ScratchCardHelper.showTextPrize((RelativeLayout) findViewById(R.id.prizeBobileX), text);
    }

    @Override
    protected void onPause() {
        // The socket and notification listener are given up while paused; onResume takes both
        // back.
        super.onPause();
        ChatSocket.disconnect();
        MyFirebaseMessagingService.removeListener();
    }

    @Override
    protected void onResume() {
        // The socket is disconnected before connect is called again.
        super.onResume();
        registerPushNotifications();
        ChatSocket.disconnect();
        ChatSocket.connect(this);
    }

    /**
     * Verifies that all required permissions have been granted.
     *
     * @param grantResults for the permissions that were either granted or denied.
     * @return true if all permissions are granted, false otherwise
     */
    public boolean allPermissionsGranted(int[] grantResults) {
        // An empty result array, which the platform returns when the request is interrupted,
        // counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public void startSmsRetriever() {
        // Starts the SMS Retriever client, which reads a matching code SMS without the SMS
        // permission; on success the receiver listener is set for the code field, and on failure
        // the error is only logged and the code must be typed. credentialsView must exist.
        EditText validationCode = (EditText) credentialsView.findViewById(R.id.validationCode);
        SmsRetrieverClient client = SmsRetriever.getClient(this);

        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(v -> listenForSms(validationCode, v));
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("fail", "onFailure: ", e);
            }
        });
    }

    private void listenForSms(EditText validationCode, Void aVoid) {
        // Add a new listener to registered receiver
        SmsReceiver.setListener(new SmsReceiver.Listener() {
            @Override
            public void onSmsReceived(String message) {
                SmsReceiver.removeListener();

                Handler handler = new Handler();
                handler.postDelayed(() -> fillCode(message, validationCode), 1800);
            }

            private void fillCode(String message, EditText validationCode) {
                // The code is the six characters after the last ": ": for "Your code is: 482913"
                // the pair starts at index 12 and substring(14, 20) gives "482913". The message
                // must hold at least six characters after that point.
                int beginIndex = message.lastIndexOf(": ");
                String code = message.substring(beginIndex + 2, beginIndex + 8);
                validationCode.setText(code);
                TextView verifyButton = (TextView) credentialsView.findViewById(R.id.verifyButton);
                Handler handler = new Handler();
                handler.postDelayed(() -> clickVerify(verifyButton), 500);
            }

            private void clickVerify(TextView verifyButton) {
                // Runs the stored submit listener directly with the verify button as its view.
                BizBaseActivity.this.verifyClickListener.onClick(verifyButton);
            }
        });
    }

    @Override
    public void getJSON(int action, String data) {
        // Action 643 parses a scratch card, fetches its image at 654 by 490 on the calling thread
        // and shows it with points; action 651 shows the booking confirmation. Progress is hidden
        // for both, even when the scratch JSON fails.
        if (action == 643) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONObject dataObject = jsonObject.getJSONObject("data");

                final ScratchCardPrize prize = ScratchCardHelper.parseScratchCard(dataObject);
                int itemWidth = 654;
                int itemHeight = 490;
                Bitmap bitmap = imageLoader.getBitmap(prize.getImageUrl(), "bizImages/temp", itemWidth, itemHeight);
                prize.setImage(bitmap);
                ScratchCardHelper.showScratchCardWithPoints((RelativeLayout) findViewById(R.id.prizeBobileX), prize, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            hideProgress();
        }
        if (action == 651) {
            showBookingConfirmedAlert();

            hideProgress();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setChatBadgeView(TextView notification_text) {
        // Stores the chat badge view that showChatBadge fills on socket action 7.
        this.chatBadge = notification_text;
    }

    private void showErrorToast(String errorMessage) {
        AppUtils.showToastMessage(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), errorMessage, "error", false);
    }

    @Override
    public void onSocketMessage(int action, String data) {

        // View work is posted to the UI thread. Actions 6 and 28 show the data as an error toast,
        // 7 shows the chat badge, and every action also refreshes the notification badges.
        switch (action) {
            case 28:
            case 6:
                BizBaseActivity.this.runOnUiThread(() -> showErrorToast(data));
                break;
            case 7:
                BizBaseActivity.this.runOnUiThread(() -> showChatBadge());
                break;
        }
        BizBaseActivity.this.runOnUiThread(() -> refreshUnreadCounts());
    }

    private void showChatBadge() {
        // Without a registered badge view nothing is shown; the text is the session's chat badge
        // count.
        if (this.chatBadge != null) {
            this.chatBadge.setVisibility(View.VISIBLE);
            this.chatBadge.setText(DataManager.SessionHolder.badges.get("chat"));
        }
    }

    private void refreshUnreadCounts() {
        this.refreshNotificationBadge();
    }

    public void openPrivacyPolicy(View view) {
        // Opens the privacy policy in the WebBrowser screen with a slide animation.
        // fromCredentials is added only while the form is showing, and the empty modID keeps
        // navigateToScreen out of its menu branch.
        Bundle privacyPolicy = new Bundle();

        if (this.credentialsShowing) {
            privacyPolicy.putBoolean("fromCredentials", true);
        }

        privacyPolicy.putBoolean("privacyPolicy", true);
        privacyPolicy.putString("biz_id", this.bizId);
        privacyPolicy.putString("biz_mod_mod_name", getString(R.string.privacy_policy));
        privacyPolicy.putString("ms_view_type", "WebBrowser");
        privacyPolicy.putString("row_id", "");
        privacyPolicy.putInt("instance_id", -1);
        privacyPolicy.putString("fromMenu", "1");
        privacyPolicy.putString("md_parent", "");
        privacyPolicy.putString("modID", "");

        // need transition effect
        openScreenAnimated(privacyPolicy, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void showSubscriptionAlert() {
        // Lays the themed subscription question over the whole content view, with the #item_type#
        // placeholder of the secondary text replaced by the word for subscription. Both buttons
        // carry the card as their tag and report to onClick: no closes the alert, yes marks the
        // subscription used and closes it. The overlay background fades in over 500 ms as the card
        // animates to translationY 0.
        final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        final View alertView = getLayoutInflater().inflate(R.layout.multiuse_geolocation_alert, rootView, false);
        View mainAlert = alertView.findViewById(R.id.mainAlert);
        mainAlert.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.theme.getBackgroundColor()));
        TransitionDrawable background = (TransitionDrawable) alertView.getBackground();

        ImageView imageView = (ImageView) mainAlert.findViewById(R.id.imageView);
        AppUtils.tintImage(imageView, Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
        TextView mainMessage = (TextView) mainAlert.findViewById(R.id.mainMessage);
        mainMessage.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));

        TextView secondaryMessage = (TextView) mainAlert.findViewById(R.id.secenderyMessage);
        secondaryMessage.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
        secondaryMessage.setText(getString(R.string.use_subscription_punch_pass).replace("#item_type#", getString(R.string.subscription)));

        TextView noBtn = (TextView) mainAlert.findViewById(R.id.noBtn);
        noBtn.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()));
        noBtn.setTag(mainAlert);
        noBtn.setOnClickListener(this);

        TextView yesBtn = (TextView) mainAlert.findViewById(R.id.yesBtn);
        yesBtn.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()));
        yesBtn.setTag(mainAlert);
        yesBtn.setOnClickListener(this);

        rootView.addView(alertView);
        background.startTransition(500);

        mainAlert.animate().translationY(0).setDuration(500);
    }

    public void showBookingConfirmedAlert() {
        // Reuses the same alert layout as a confirmation: an OK-hand icon, the good-to-go text, no
        // secondary text or no button, and a yes button that closes the alert through its own
        // listener rather than onClick.
        final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        final View alertView = getLayoutInflater().inflate(R.layout.multiuse_geolocation_alert, rootView, false);
        View mainAlert = alertView.findViewById(R.id.mainAlert);
        mainAlert.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.theme.getBackgroundColor()));
        TransitionDrawable background = (TransitionDrawable) alertView.getBackground();

        ImageView imageView = (ImageView) mainAlert.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.ic_ok_hand);
        AppUtils.tintImage(imageView, Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
        TextView mainMessage = (TextView) mainAlert.findViewById(R.id.mainMessage);
        mainMessage.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
        mainMessage.setText(R.string.good_to_go);

        TextView secondaryMessage = (TextView) mainAlert.findViewById(R.id.secenderyMessage);
        secondaryMessage.setVisibility(View.GONE);

        TextView noBtn = (TextView) mainAlert.findViewById(R.id.noBtn);
        noBtn.setVisibility(View.GONE);

        TextView yesBtn = (TextView) mainAlert.findViewById(R.id.yesBtn);
        yesBtn.setTag(mainAlert);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAlert((View) v.getTag());
            }
        });
        yesBtn.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getMainColor()));
        // The layout params are changed in place before the overlay is added, so the 112 dp right
        // margin takes effect on its first layout without setLayoutParams.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) yesBtn.getLayoutParams();
        params.rightMargin = AppUtils.dpToPx(112);
        yesBtn.setText(R.string.ok_got_it);

        rootView.addView(alertView);
        background.startTransition(500);

        mainAlert.animate().translationY(0).setDuration(500);
    }


    // "1" while the module menu is a bar under the screens (Layout1)
    public String bottomBarMode = "0";

    // the top bar shows the screen title, and a long press on it switches the server
    protected void bindTopBar() {
        titleText = (TextView) findViewById(R.id.toolbarTitle);
        // The title uses the background's contrast colour, when the layout has a title.
        if (titleText != null)
            titleText.setTextColor(AppUtils.toColor(AppUtils.getContrastColor(DataManager.SessionHolder.theme.getBackgroundColor())));
        View topBar = findViewById(R.id.topNavigationBar);
        if (topBar != null)
            topBar.setOnLongClickListener(this);
    }

    // refreshes the cart and notification badges of the top bar and the menu
    public void updateActionBarMenu() {
        updateCartBadge("tbl_cart");
        refreshNotificationBadge();
        // invalidateOptionsMenu makes the options menu be prepared again, so it reflects the new
        // counts.
        invalidateOptionsMenu();
    }

    // a screen that could not load its data: the progress goes and the error is shown
    public void showErrorScreen(boolean show) {
        hideProgress();
        // The stored error message is shown, or the communication error text when none is stored;
        // with show false only the progress is hidden.
        if (show)
            AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), AppUtils.isEmpty(errorMessage) ? getResources().getString(R.string.comunication_error) : errorMessage, "error");
    }

    // builds the shown screen again, so it reads its data again
    public void reloadScreen(boolean refreshBadges) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        // Detaching and attaching in one transaction destroys and recreates the fragment's view
        // while keeping the same instance; commit runs it asynchronously.
        if (current != null)
            getSupportFragmentManager().beginTransaction().detach(current).attach(current).commit();
        if (refreshBadges)
            updateActionBarMenu();
    }
}
