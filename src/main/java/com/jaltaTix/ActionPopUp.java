package com.jaltaTix;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.admin.elements.BookingService;
import com.admin.elements.CartOrderApi;
import com.admin.elements.MembershipDataMapper;
import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.OrderData;
import com.biz.dataManagement.PTLoyaltyObject;
import com.paptap.pt429723.R;
import devTools.AppUtils;
import devTools.DataTask;
import devTools.ImageLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionPopUp extends BaseActivity implements BookingService.PopUpListener, devTools.DataTask.TaskCallback, devTools.JsonTask.JsonCallback {
    ImageLoader cartManager;
    String inputText;
    String themeName;
    TextView labelOne;
    TextView labelTwo;
    Spinner countrySpinner;
    Spinner stateSpinner;
    TextView stateLabel;
    RadioButton payPalRadio;
    RadioButton creditCardRadio;
    RadioButton cashRadio;
    LinearLayout cartItemsLayout;
    OrderData orderData;
    ScrollView scrollView;
    private float startX;
    private float lastX;
    private float lastY;
    private float discountAmount;
    private float grandTotal;
    private RelativeLayout dialogHost;
    private RelativeLayout confirmLayout;
    private ArrayList<Long> associatedItemIds;
    private int animationValue;
    private Animation.AnimationListener animationListener;
    private List cartBenefits;
    private ExecutorService executor;
    private ConstraintLayout constraintContainer;
    private String cardHolderName;
    private String expiryDate;
    private String cvvNumber;
    private String authKey;
    private String secretKey;
    private String publicKey;
    private String ipAddress;
    private String paymentToken;
    private boolean hasCash;
    private boolean cardsEnabled;
    private boolean hasCreditCardOption;
    private LinearLayout creditCardLayout;
    private RelativeLayout bodyContainer;
    private RelativeLayout footerContainer;
    private LinearLayout payPalButton;
    private LinearLayout cashButton;
    private LinearLayout creditCardButton;
    private String cachedText;
    private JSONArray benefitsArray;
    private String paymentMethodToken;
    private ConstraintLayout cartDiscountInfoLayout;
    private RelativeLayout cartDiscountLayout;
    private RelativeLayout cartDiscountLayout2;
    private TextView totalToPayLabel;
    private TextView buttonLabel;
    private SwitchCompat cartDiscountSwitch;
    String customerId;
    String customerEmail;
    String customerName2;
    ArrayList<CartItem> cartItems;
    LinearLayout buttonsLayout;
    LinearLayout buttonBarLayout;
    LinearLayout checkoutButtonLayout;
    LinearLayout actionLayout;
    LinearLayout listLayout;
    RelativeLayout headerLayout;
    RelativeLayout headerLayout2;
    RelativeLayout bottomLayout;
    TextView couponNameView;
    TextView titleView;
    Cursor cursor;
    Cursor cursorTwo;
    String itemsResult;
    JSONObject confirmedOrder;
    String address = "";
    String billingNote = "";
    String couponCode = "";
    boolean expressCheckout = false;
    private float totalPrice = 0;
    private float cartDiscountAmount = 0;
    private String currencySymbol = DataManager.SessionHolder.getCurrency();
    private OrderData paymentInfo = new OrderData();
    private boolean isBusy = false;
    private ArrayList<PTLoyaltyObject> availableRewards = new ArrayList<>();
    private boolean cashOnDelivery = false;
    private String lastError = null;
    com.meldeto.DataSource dataSource = null;
    String couponText = "";
    String memo = "";
    boolean addToCalendar = false;
    String geoTax = "";
    JSONArray itemsJson = new JSONArray();
    boolean isAppointment = false;
    boolean hasGiftCard = false;
    boolean isEnabled = false;//coupon
    boolean hasCoupon = false;
    boolean hasNote = false;
    private String baseUrl = "https://app.zooz.com/";
    private boolean hasRadioOptions = false;
    boolean hasChanges = false;
    String lastResponse = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the launching intent carries extras. Every later read goes through this bundle.
        Bundle intent = getIntent().getExtras();
        if (intent.containsKey("isMeeting")) {
            isAppointment = intent.getBoolean("isMeeting", false);
        }
        if (intent.containsKey("isSubscriptionOrPunchPass")) {
            hasGiftCard = intent.getBoolean("isSubscriptionOrPunchPass", false);
        }
        if (intent.containsKey("isCoupon")) {
            isEnabled = intent.getBoolean("isCoupon", false);
        }
        address = intent.getString("Address");
        billingNote = intent.getString("Label");
        couponCode = intent.getString("Layout");
        customerId = intent.getString("cust_id");
        customerEmail = intent.getString("html");
        customerName2 = intent.getString("push_message");
        // Only the exact string "1" turns on express checkout. Any other value, or no value,
        // leaves it false.
        if (intent.getString("express") != null) {
            expressCheckout = intent.getString("express").equals("1");
        }
        // If the extra is missing, orderData stays null. A value that is not an OrderData is also
        // left null, because the cast failure is caught.
        try {
            orderData = (OrderData) intent.getSerializable("orderData");
        } catch (Exception er) {
        }
        cartBenefits = CartOrderApi.getCartBenefits(currentCartTable());
        cartManager = new ImageLoader(this);
        inputText = DataManager.SessionHolder.themeInfo.getTemplate();
        themeName = DataManager.SessionHolder.themeInfo.getThemeName();
        layoutType = "0";
        bizId = DataManager.SessionHolder.businessInfo.getBizId();
        // Resizes the window when the keyboard opens and keeps the keyboard hidden on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // setStatusBarColor exists only from API 21, so older devices keep their default bar. 0x99
        // alpha is about 60% opaque black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#99000000"));
        }
        // Only the "purchase" value of the Layout extra inflates the billing page and sets up
        // payment.
        if (couponCode.equals("purchase")) {
            setContentView(R.layout.billing_page);
            // Cash is offered only when it is enabled for the session and no order was handed in.
            hasCash = DataManager.SessionHolder.isCashEnabled() && orderData == null;
            scrollView = findViewById(R.id.main_scroll);

            // Returning false leaves the touch to the scroll view itself. The call re-allows
            // parent interception in case a child turned it off.
            scrollView.setOnTouchListener((view, motionEvent) -> {
                scrollView.requestDisallowInterceptTouchEvent(false);
                return false;
            });
            // A single thread runs loadBenefits off the UI thread, one task at a time.
            executor = Executors.newSingleThreadExecutor();
            // A non-empty public key means card keys exist. All three keys are copied before the
            // background load starts.
            if (!DataManager.SessionHolder.getPublicKey().isEmpty())
            {
                publicKey = DataManager.SessionHolder.getPublicKey();
                authKey = DataManager.SessionHolder.getAuthKey();
                secretKey = DataManager.SessionHolder.getSecretKey();
                showProgress("");
                executor.submit(this::loadBenefits);
            }
            // no card payment keys configured
            else
            {
                // Without card keys, both card options are off, and the benefits request runs
                // inline on the UI thread.
                cardsEnabled = false;
                hasCreditCardOption = false;

                // Same request as in loadBenefits. Keep both parameter sets identical.
                HashMap params = new HashMap<>();
                params.put("type", "benefits");
                params.put("lastmessageid", "0");
                params.put("lastpushid", "0");
                params.put("lastreminderid", "0");
                MembershipDataMapper.fetchPersonalZone(this::getJSON, params, 1000);

                // cashOnDelivery is true when the stripeKey setting is non-empty.
                cashOnDelivery = !AppUtils.getSetting("stripeKey").isEmpty();
                if (!cashOnDelivery) refreshUnreadCounts();
            }
        }
        // Runs for every layout value, not only "purchase".
        checkUnreadMessages();

        TextView headerText = findViewById(R.id.textAboutUsHeader);
        headerText.setText(billingNote);
        dialogHost = findViewById(R.id.container_main);
        // Example: themeUrl "<base>" with template "t1" gives
        // "<base>/templates/t1/new_background.jpg". The format adds the slash, so themeUrl should
        // not end with one.
        String backgroundImageUrl = String.format("%s/templates/%s/new_background.jpg", AppUtils.getAppSetting("themeUrl", this), inputText);
        imageLoader.loadImage(backgroundImageUrl, this, dialogHost, String.format("theme/%s", themeName), 320, 568);

        View gradientShade = findViewById(R.id.gradientShade);
        // Not every layout has this view.
        if (gradientShade != null) {
            // Fades from 50%-opaque black at the top to fully transparent at the bottom.
            int[] colors = {0x80000000, 0x00000000};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setCornerRadius(0f);
            AppUtils.setBackground(gradientShade, gradient);
        }

        // Kept as a field so animations attached later refresh the cart when they finish.
        animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                refreshCart();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Runs on the executor thread. Results arrive through getJSON.
     */
    private void loadBenefits() {
        HashMap params = new HashMap<>();
        params.put("type", "benefits");
        params.put("lastmessageid", "0");
        params.put("lastpushid", "0");
        params.put("lastreminderid", "0");
        MembershipDataMapper.fetchPersonalZone(this::getJSON, params, 1000);
        cashOnDelivery = !AppUtils.getSetting("stripeKey").isEmpty();
        // When stripeKey is empty, a second result also goes to getJSON. The inline path calls
        // refreshUnreadCounts instead.
        if (!cashOnDelivery)
            new DataTask(this::getJSON, 636).execute(
                new String[0]
            );
    }
}
