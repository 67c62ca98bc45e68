/*
 * Runs the shop and booking checkout from cart summary to a saved order. The benefits reply is
 * handled by handleTransactionObjects. It fills the shared reward maps and calls initViews, which
 * wires the form and then populateCart and calculateTotals. Totals are kept in shared float fields
 * and copied as strings into paymentInfo, which buildOrderJson later serialises. A country choice
 * queues a shipping request on the single-thread executor, and its options re-run updateTotals.
 * The pay button saves the customer and then records a cash or free order, charges a card token,
 * or starts a payment session whose replies lead to submitPaymentRequest.
 */
package com.jaltaTix;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.admin.elements.BookingService;
import com.admin.elements.CartOrderApi;
import com.admin.elements.CouponParser;
import com.admin.elements.CustomerManager;
import com.admin.elements.MembershipDataMapper;
import com.biz.dataManagement.BBCartBenefitObject;
import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.DataManager.SessionHolder;
import com.biz.dataManagement.OrderData;
import com.biz.dataManagement.PTLoyaltyObject;
import com.biz.dataManagement.session.SessionData;
import com.global.PaptapApplication;
import com.helpers.PaymentHelper;
import com.meldeto.MapListAdapter;
import com.paptap.pt429723.R;
import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.api.external.requests.AddPaymentMethod;
import com.zooz.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;
import com.zooz.common.client.ecomm.utils.UniqueTransactionId;
import devTools.AppUtils;
import devTools.DataTask;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.RequestTask;
import devTools.ScreenTools;
import io.objectbox.Box;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout screen: cart summary (one inflated row per item, then the subtotal, tax and total
 * labels), address spinners, shipping and contact form and its checks, payment type choice and the
 * pay action. It also receives booking pop-up, background task and JSON callbacks; server replies
 * come back to getJSON keyed by request code.
 */
public class ActionPopUp extends BizBaseActivity implements BookingService.PopUpListener,
        JsonTask.JsonCallback, PaymentHelper.PaymentCallback {
    /**
     * Loads product images for the cart rows in populateCart. Theme artwork such as the background
     * and the accordion arrows goes through the base class's imageLoader instead.
     */
    ImageLoader cartManager;
    /**
     * Template name from the session. onCreate uses it to build the background image path under
     * the theme URL.
     */
    String inputText;
    String themeName;
    /**
     * Tax labels, looked up lazily in calculateTotals only when prices include tax, so their text
     * can say that tax is included in the price.
     */
    TextView labelOne;
    TextView labelTwo;
    /**
     * Country spinner. The tag of its selected row holds the country id, which validateShipping,
     * sendCheckoutRequest, the pay button and loadStates read.
     */
    Spinner countrySpinner;
    Spinner stateSpinner;
    TextView stateLabel;
    /**
     * Payment type radios. Their checked state is what validatePaymentForm and the pay task test:
     * card fields are checked only while creditCardRadio is on, and cvv is kept unless cashRadio
     * is on.
     */
    RadioButton payPalRadio;
    RadioButton creditCardRadio;
    RadioButton cashRadio;
    LinearLayout cartItemsLayout;
    ScrollView scrollView;
    /**
     * Holds the tax rate percentage: used as the tax percentage in calculateTotals, updateTotals and
     * sendCheckoutRequest.
     */
    private float startX;
    /**
     * lastX holds the membership discount percentage and lastY the resulting amount (the membership
     * discount subtracted from the subtotal); both are reset by calculateTotals.
     */
    private float lastX;
    private float lastY;
    /**
     * Holds the tax amount worked out in calculateTotals / updateTotals, rounded to cents.
     */
    private float discountAmount;
    /**
     * Amount due, rounded to cents. calculateTotals leaves shipping out and updateTotals adds it.
     * A value of exactly 0 switches the screen to the free path: no chooser, cash type, and no
     * card charge.
     */
    private float grandTotal;
    /**
     * Main container. Its parent receives the overlays built by showTwoButtonDialog, and onClick
     * closes one by removing the last child of that parent.
     */
    private RelativeLayout dialogHost;
    private RelativeLayout confirmLayout;
    /**
     * Reward row ids tied to the item being deleted or reduced. They are filled before a
     * confirmation dialog opens, so that the dialog's action in onClick can release them.
     */
    private ArrayList<Long> associatedItemIds;
    private int animationValue;
    private Animation.AnimationListener animationListener;
    /**
     * Cart-wide benefits loaded from the current cart table. Only element 0 is ever read, and an
     * empty list means no cart discount.
     */
    private List cartBenefits;
    /**
     * A single worker thread, so jobs queued on it run one after another in the order they were
     * submitted. Examples are the benefit load, shipping requests, program parsing, the pay task,
     * row deletes and reward flag updates.
     */
    private ExecutorService executor;
    private ConstraintLayout constraintContainer;
    /**
     * Card holder and expiry text are kept from the pay click until the openPayment reply, because
     * showScratchEmptyMessage builds the card details only after that reply arrives.
     */
    private String cardHolderName;
    private String expiryDate;
    /**
     * Set by the pay click unless cash is chosen. It is used for the card method, the sale request
     * and the order JSON; while it is null, buildOrderJson leaves the key out.
     */
    private String cvvNumber;
    /**
     * Passed as the key to ControllerConfiguration, and also compared with each programId in
     * parsePrograms to pick the program whose payment methods count.
     */
    private String authKey;
    private String secretKey;
    private String publicKey;
    /**
     * Filled by submitPaymentRequest2 from the IP lookup, and empty if that lookup fails. Until
     * then it is null, and buildOrderJson drops the ipAddress key.
     */
    private String ipAddress;
    /**
     * Token from the openPayment reply. It is reused by the card method request, the sale or
     * authorization request, the verify redirect URL and commitPayment.
     */
    private String paymentToken;
    /**
     * Available payment options. hasCash is for cash and cardsEnabled for the Visa, MasterCard or
     * American express entries. hasCreditCardOption is the flag parsePrograms sets for the entry
     * named Pay Pal, and the PayPal button and radio follow it.
     */
    private boolean hasCash;
    private boolean cardsEnabled;
    private boolean hasCreditCardOption;
    /**
     * Card entry block. refreshUnreadCounts can resolve it before initViews runs, which is why
     * each lookup of it is guarded by a null check.
     */
    private LinearLayout creditCardLayout;
    private RelativeLayout bodyContainer;
    private RelativeLayout footerContainer;
    private LinearLayout payPalButton;
    private LinearLayout cashButton;
    private LinearLayout creditCardButton;
    /**
     * Redirect URL from a non-card authorization reply; showPayPalWebView loads it.
     */
    private String cachedText;
    /**
     * Token of the stored card method, set in onPaymentMethodAdded and sent with both the sale
     * request and the final order payload.
     */
    private String paymentMethodToken;
    private ConstraintLayout cartDiscountInfoLayout;
    private RelativeLayout cartDiscountLayout;
    private RelativeLayout cartDiscountLayout2;
    private TextView totalToPayLabel;
    private TextView buttonLabel;
    /**
     * Cart discount switch. A click goes to onClick, where turning it on opens the cart-wide
     * rewards and turning it off clears the benefit.
     */
    private SwitchCompat cartDiscountSwitch;
    String customerId;
    String customerEmail;
    String customerName2;
    /**
     * Rows of the current cart table in display order. View tags and mode hold indexes into this
     * list, so a reload through refreshCart is always followed by rebuilding the row views.
     */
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
    /**
     * Customer record for customerId. Its row count decides between updating and inserting the
     * customer in the pay task.
     */
    Cursor cursor;
    /**
     * Last order history, used to prefill the shipping name, address, city, zip, state, country
     * and phone.
     */
    Cursor cursorTwo;
    String itemsResult;
    JSONObject confirmedOrder;
    String address = "";
    String billingNote = "";
    /**
     * Holds the Layout extra: "purchase" opens the billing page and "customers" opens the join
     * page.
     */
    String couponCode = "";
    /**
     * Express mode, from the express extra equal to "1". It skips the summary step, uses the
     * passed order's subtotal and tax, and sets the membership discount to zero.
     */
    boolean expressCheckout = false;
    private float totalPrice = 0;
    /**
     * Cart-wide benefit in currency, capped at the subtotal by applyCartBenefits. Both total
     * methods subtract it before tax.
     */
    private float cartDiscountAmount = 0;
    /**
     * Read once when the activity object is created, so a later change to the session currency is
     * not reflected here. Despite the field name, startPayment sends it as currencyCode.
     */
    private String currencySymbol = DataManager.SessionHolder.getCurrency();
    /**
     * Order being built. Totals are written as formatted strings, form fields and payment type are
     * copied at pay time, and buildOrderJson reads them back. initViews replaces it with
     * cartTotals when an existing order is being paid.
     */
    private OrderData paymentInfo = new OrderData();
    /**
     * Set when any cart row's flag is "1". Only then does validatePaymentForm run validateShipping
     * for a plain cart, and only if the session also requires shipping.
     */
    private boolean isBusy = false;
    /**
     * Benefits that have no per-item reward list. They are offered when the cart discount switch
     * is turned on.
     */
    private ArrayList<PTLoyaltyObject> availableRewards = new ArrayList<>();
    /**
     * True when the stripeKey setting is non-empty. In that mode the chooser is hidden, the card
     * form or saved card is shown, and the pay task goes through chargeCard or saveStripeOrder
     * instead of the session requests.
     */
    private boolean cashOnDelivery = false;
    /**
     * Status query value from the verify page. For coupon orders it is returned to the caller as
     * payPalStatus.
     */
    private String lastError = null;
    com.meldeto.DataSource dataSource = null;
    /**
     * Previous text of the expiry field. Its watcher uses it to tell that the user has just
     * deleted the slash.
     */
    String couponText = "";
    /**
     * Id of the chosen shipping option. populateShippingOptions checks the option with this id
     * again after the options are reloaded.
     */
    String memo = "";
    boolean addToCalendar = false;
    String geoTax = "";
    JSONArray itemsJson = new JSONArray();
    /**
     * Flow flags. isAppointment and hasGiftCard come from the extras; hasCoupon is set by
     * populateCart when a row has type "3". Any of the three moves the cart to tbl_cart_booking
     * and skips the shipping calculation.
     */
    boolean isAppointment = false;
    boolean hasGiftCard = false;
    /**
     * Starts from the isCoupon extra. showMembershipMessage later overwrites it with whether the
     * commit reply's responseStatus was "0".
     */
    boolean isEnabled = false;//coupon
    boolean hasCoupon = false;
    /**
     * Set when a row carries a coupon value. The checkout click then has the server validate the
     * multi-use items before the payment step appears.
     */
    boolean hasNote = false;
    /**
     * Base URL handed to ControllerConfiguration for the card method request.
     */
    private String baseUrl = "https://app.zooz.com/";
    /**
     * Set once a row is removed. From then on, populateCart reads the chosen shipping option and
     * requests shipping again, and updateTotals sets lastY to zero.
     */
    private boolean hasRadioOptions = false;
    boolean hasChanges = false;
    String lastResponse = "";

    ScreenTools screenTools;
    Spinner secondSpinner;
    /**
     * Existing order passed as orderData. A non-null value means paying that order: simple price
     * rows, no email or phone fields, its order id in the request, and no local order record or
     * cart wipe.
     */
    OrderData cartTotals;
    String cardType;
    /**
     * Last payment session reply (sale, authorization or commit). submitPaymentRequest reads
     * captureCode, authorizationCode and reconciliationId from its responseObject.
     */
    JSONObject responseJson;
    String errorMessage2 = "";
    boolean hasPendingChange = false;

    /**
     * Sum of quantity × price over the product rows. populateCart only adds to it, so
     * recalculateTotals resets it to 0 first. For example, rows of 2 × 4.50 and 1 × 10 give 19.00.
     */
    private float cartSubTotal = 0;
    RadioButton otherPaymentRadio;
	/**
	 * Index in cartItems of the row a confirmation dialog is about. The actionButton branch of
	 * onClick reads it when the user confirms.
	 */
	private int mode;
	/**
	 * Order id from the order or charge reply. It is returned to the caller for coupon orders and
	 * stored with the local order record.
	 */
	String confirmedOrderId = "";

	RadioButton radioButton;
    LinearLayout contentLayout;
    /**
     * Items array built by buildCartItems. buildOrderJson, startPayment, sendCheckoutRequest and
     * finishWithResult read it, so each payment path builds it before sending.
     */
    private JSONArray cartItemsJson;
    String customerName;
    RelativeLayout addressLayout;
    String extraNote = "";
    boolean validationError = false;
    String paymentMethod;
    boolean paymentInProgress = false;
    String unAffectedItemId;

    RadioButton cardRadio;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each boolean flag is read only when its key is present, so a missing key keeps the
        // field's false default.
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
        // Header text, the layout choice from "Layout" and the customer data are copied straight
        // from the extras.
        address = intent.getString("Address");
        billingNote = intent.getString("Label");
        couponCode = intent.getString("Layout");
        customerId = intent.getString("cust_id");
        customerEmail = intent.getString("html");
        customerName2 = intent.getString("push_message");
        // Express mode needs the extra to equal "1" exactly; a missing extra leaves it off.
        if (intent.getString("express") != null) {
            expressCheckout = intent.getString("express").equals("1");
        }
        // If the extra is missing, cartTotals stays null. A value that is not an OrderData is also
        // left null, because the cast failure is caught.
        try {
            cartTotals = (OrderData) intent.getSerializable("orderData");
        } catch (Exception er) {
        }
        // hasCoupon is still false at this point, because populateCart sets it later. So the table
        // is tbl_cart_booking only when the meeting or subscription extras are set.
        cartBenefits = CartOrderApi.loadBenefits(currentCartTable());
        cartManager = new ImageLoader(this);
        inputText = DataManager.SessionHolder.session.getTemplate();
        themeName = DataManager.SessionHolder.session.getThemeName();
        layoutType = "0";
        bizId = DataManager.SessionHolder.session.getBizId();
        // The window resizes for the keyboard, and the keyboard stays hidden when the screen
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#99000000"));
        }
        // Only the purchase layout gets the scroll view, the executor and the payment setup; the
        // other branches do none of this.
        if (couponCode.equals("purchase")) {
            setContentView(R.layout.billing_page);
            // Cash is offered only when the session enables it and no existing order is being
            // paid.
            hasCash = DataManager.SessionHolder.isCashEnabled() && cartTotals == null;
            scrollView = findViewById(R.id.main_scroll);

            // The variation text in each row disallows touch interception so it can scroll. This
            // listener gives control back to the outer scroll view on its next touch.
            scrollView.setOnTouchListener((view, motionEvent) -> {
                scrollView.requestDisallowInterceptTouchEvent(false);
                return false;
            });
            // Created here, so executor-based work (pay task, shipping, deletes) is available only
            // on the purchase layout.
            executor = Executors.newSingleThreadExecutor();
            // With a public key configured, the keys are kept, a progress indicator stays up until
            // initViews hides it, and the benefit and program requests run on the worker thread.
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
                cardsEnabled = false;
                hasCreditCardOption = false;

                // Same benefit request as loadBenefits. Its reply, under code 1000, calls
                // initViews.
                HashMap params = new HashMap<>();
                params.put("type", "benefits");
                params.put("lastmessageid", "0");
                params.put("lastpushid", "0");
                params.put("lastreminderid", "0");
                MembershipDataMapper.fetchPersonalZone(this::getJSON, params, 1000);

                // A Stripe key switches the whole screen to the cashOnDelivery path. Without it,
                // the chooser is set up immediately, since no program list will arrive.
                cashOnDelivery = !AppUtils.getSetting("stripeKey").isEmpty();
                if (!cashOnDelivery) refreshUnreadCounts();
            }
        }
        // "customers" (the chat gate, joinClub): the join form, which is the sign-up sheet
        else if (couponCode.equals("customers")) {
            setContentView(R.layout.join_page);
            openSignIn(false);
        }
        refreshNotificationBadge();

        // The header text and background are set for both layouts.
        TextView headerText = findViewById(R.id.textAboutUsHeader);
        headerText.setText(billingNote);
        dialogHost = findViewById(R.id.container_main);
        // The background image path is built from the themeUrl setting and the template name, and
        // cached under the theme folder.
        String backgroundImageUrl = String.format("%s/templates/%s/new_background.jpg", AppUtils.getAppSetting("themeUrl", this), inputText);
        imageLoader.loadImage(backgroundImageUrl, this, dialogHost, String.format("theme/%s", themeName), 320, 568);

        View gradientShade = findViewById(R.id.gradientShade);
        // The gradient shade is optional in the layout, so it is styled only when present.
        if (gradientShade != null) {
            int[] colors = {0x80000000, 0x00000000};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setCornerRadius(0f);
            AppUtils.setBackground(gradientShade, gradient);
        }

        // Used when a coupon reward row is removed in onClick. When its removal animation ends,
        // refreshCart reloads the rows and totals from the database.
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
     * Runs on the worker thread. It sends the benefits request (reply code 1000) and, unless the
     * Stripe path is active, the program request whose reply (code 636) decides which payment
     * methods exist.
     */
    private void loadBenefits() {
        HashMap params = new HashMap<>();
        params.put("type", "benefits");
        params.put("lastmessageid", "0");
        params.put("lastpushid", "0");
        params.put("lastreminderid", "0");
        MembershipDataMapper.fetchPersonalZone(this::getJSON, params, 1000);
        cashOnDelivery = !AppUtils.getSetting("stripeKey").isEmpty();
        if (!cashOnDelivery)
            new DataTask(this::getJSON, 636).execute(
                new String[0]
            );
    }


    public void initViews() {
        // Paying an existing order reuses its OrderData, so its totals and ids feed the labels and
        // the payload.
        if (cartTotals != null) {
            paymentInfo = cartTotals;
        }

        // This mirrors currentCartTable at the moment of the call. The booking table is used for
        // coupon, appointment or gift card flows.
        if (!hasCoupon && !hasGiftCard && !isAppointment) {
            cartItems = CartOrderApi.loadCartItems(SessionHolder.bizInfo.getBizId(), "tbl_cart");
        } else {
            cartItems = CartOrderApi.loadCartItems(SessionHolder.bizInfo.getBizId(), "tbl_cart_booking");
        }

        // Reattaches the stored reward objects to the loaded rows, so the reward labels and prices
        // can show.
        CartOrderApi.restoreRewards(cartItems);

        // Closing returns 623 for booking flows and 626 for the plain cart, the same codes used by
        // back-to-shopping and onBackPressed.
        ImageView imgBtnClose = (ImageView) findViewById(R.id.imgButtonClose);
        imgBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCoupon || isAppointment || hasGiftCard) {
                    setResult(623, null);
                } else {
                    setResult(626, null);
                }
                finish();
            }
        });

        // An empty cart, outside express mode, shows the empty message and stops here. None of the
        // form below is wired in that case.
        if (cartItems.size() == 0 && !expressCheckout) {
            TextView emptyTv = (TextView) findViewById(R.id.nothing_here);
            emptyTv.setText(getResources().getString(R.string.menu_label_267));
            emptyTv.setVisibility(View.VISIBLE);
            hideProgress();
            return;

        }

        // Shown by default; updateMembershipDiscount hides it again when the discount is zero.
        findViewById(R.id.membershipDiscountLayout).setVisibility(View.VISIBLE);

        bottomLayout = (RelativeLayout) findViewById(R.id.summeryCollaps);
        buttonsLayout = (LinearLayout) findViewById(R.id.shippingCollapse);
        buttonBarLayout = (LinearLayout) findViewById(R.id.finishCollapse);
        checkoutButtonLayout = (LinearLayout) findViewById(R.id.checkout_button_layout);
        headerLayout2 = (RelativeLayout) findViewById(R.id.payment_type_button_layout);
        actionLayout = (LinearLayout) findViewById(R.id.shippingLayout);
        confirmLayout = (RelativeLayout) findViewById(R.id.paymentLayout);
        headerLayout = (RelativeLayout) findViewById(R.id.billingHeaderLayout);
        View dividerTotal = findViewById(R.id.totalSaparator);
        dividerTotal.setVisibility(View.VISIBLE);
        checkoutButtonLayout.setVisibility(View.VISIBLE);

        // The checkout button takes its text and fill colors from the session theme.
        TextView tvCheckout = (TextView) findViewById(R.id.checkoutBtn);
        tvCheckout.setText(getResources().getString(R.string.menu_label_314));
        tvCheckout.setTextColor(Color.parseColor(AppUtils.parseThemeColor(SessionHolder.Session.getButtonTextColor())));
        GradientDrawable drawableIn = (GradientDrawable) tvCheckout.getBackground();
        drawableIn.setColor(Color.parseColor(SessionHolder.Session.getButtonColor()));
        drawableIn.setStroke(1, Color.parseColor(SessionHolder.Session.getButtonColor()));

        TextView tvBackToShopping = (TextView) findViewById(R.id.backShoppingBtn);
        tvBackToShopping.setText(getResources().getString(R.string.menu_label_383));

        final ImageView summeryArrowImg = (ImageView)
                findViewById(R.id.arrow_summery_img);

        int size = 16;

        String url = String.format("%s/templates/%s/accordeon_arrow.svg",
                AppUtils.getConfigValue("themeUrl", this), themeName);
        imageLoader.load(url, "accordeon_arrow.svg", summeryArrowImg,
                String.format("theme/%s", themeName), getResources().getString(
                        R.string.cartBlack), size, size);

        // Summary accordion: it collapses or expands bottomLayout and swaps the arrow icon between
        // the down and up images.
        listLayout = (LinearLayout) findViewById(R.id.arrow_summery);
        listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (bottomLayout.getVisibility() == View.VISIBLE) {
                    AppUtils.collapse(bottomLayout);
                    String url = String.format("%s/templates/%s/accordeon_arrow.svg",
                            AppUtils.getConfigValue("themeUrl", ActionPopUp.this), themeName);

                    imageLoader.load(url, "accordeon_arrow.svg", summeryArrowImg,
                            String.format("theme/%s", themeName), getResources().getString(
                                    R.string.cartBlack), 16, 16);

                } else {
                    AppUtils.expand(bottomLayout);

                    String url = String.format("%s/templates/%s/arrow_up.svg",
                            AppUtils.getConfigValue("themeUrl", ActionPopUp.this), themeName);

                    imageLoader.load(url, "arrow_up.svg", summeryArrowImg,
                            String.format("theme/%s", themeName), getResources().getString(
                                    R.string.cartBlack), 16, 16);

                }

            }
        });

        final ImageView shippingArrowImg = (ImageView)
                findViewById(R.id.arrow_shipping_img);
        final LinearLayout shippingArrow = (LinearLayout) findViewById(R.id.arrow_shipping);
        // Shipping accordion, with the same toggle and icon swap for the shipping form.
        shippingArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (buttonsLayout.getVisibility() == View.VISIBLE) {
                    AppUtils.collapse(buttonsLayout);

                    String url = String.format("%s/templates/%s/accordeon_arrow.svg",
                            AppUtils.getConfigValue("themeUrl", ActionPopUp.this), themeName);

                    imageLoader.load(url, "accordeon_arrow.svg", shippingArrowImg,
                            String.format("theme/%s", themeName), getResources().getString(
                                    R.string.cartBlack), 16, 16);

                } else {
                    AppUtils.expand(buttonsLayout);

                    String url = String.format("%s/templates/%s/arrow_up.svg",
                            AppUtils.getConfigValue("themeUrl", ActionPopUp.this), themeName);

                    imageLoader.load(url, "arrow_up.svg", shippingArrowImg,
                            String.format("theme/%s", themeName), getResources().getString(
                                    R.string.cartBlack), 16, 16);

                }

            }
        });

        tvBackToShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCoupon || isAppointment || hasGiftCard) {
                    setResult(623, null);
                } else {
                    setResult(626, null);
                }
                finish();
            }
        });

        // Express mode goes straight to the payment block. It hides the checkout button, summary,
        // billing header and comments.
        if (expressCheckout) {
            checkoutButtonLayout.setVisibility(View.GONE);
            findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.finishCollapse).setVisibility(View.VISIBLE);
            findViewById(R.id.summeryLayout).setVisibility(View.GONE);
            findViewById(R.id.billingHeaderLayout).setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.commentsLayout).setVisibility(View.GONE);
            headerLayout.requestFocus();

        }

        // An optional session title replaces the comments label.
        if (!SessionHolder.getCommentsTitle().isEmpty()) {
            TextView commentLabel = (TextView) findViewById(R.id.commentsLabel);
            commentLabel.setText(SessionHolder.getCommentsTitle());
        }

        // Button that moves from the shipping step to the payment step.
        TextView paymentsubmitButton = (TextView) findViewById(R.id.payment_button);
        paymentsubmitButton.setText(getResources().getString(R.string.menu_label_248).toUpperCase());
        paymentsubmitButton.setTextColor(Color.parseColor(AppUtils.parseThemeColor(SessionHolder.Session.getButtonTextColor())));
        GradientDrawable paymentIn = (GradientDrawable) paymentsubmitButton.getBackground();
        paymentIn.setColor(Color.parseColor(SessionHolder.Session.getButtonColor()));
        paymentIn.setStroke(1, Color.parseColor(SessionHolder.Session.getButtonColor()));

        paymentsubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a plain cart checkout is validated here; coupon, appointment and gift card
                // flows skip validateShipping. On failure the button turns orange with prompt text and
                // nothing else changes.
                if (!hasCoupon && !isAppointment && !hasGiftCard && !validateShipping()) {
                    GradientDrawable drawable = (GradientDrawable) (v).getBackground();
                    drawable.setColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange));
                    ((TextView) v).setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.white));
                    ((TextView) v).setText(ActionPopUp.this.getResources().getString(R.string.menu_label_253));
                } else {

                    // A zero total needs no payment type, so the chooser is hidden.
                    if (grandTotal == 0) {
                        findViewById(R.id.payTypeLayout).setVisibility(View.GONE);
                    } else {
                        if (!cashOnDelivery) {
                            // Counts the offered methods and shows the chooser only when there is
                            // more than one. For example, PayPal plus cash gives 2 and shows it;
                            // with a single method, refreshUnreadCounts has already hidden it.
                            int paymentOptions = 0;

                            if (hasCreditCardOption) {
                                paymentOptions++;
                            }
                            if (cardsEnabled) {
                                paymentOptions++;
                            }
                            if (hasCash) {
                                paymentOptions++;
                            }
                            if (paymentOptions > 1) {
                                findViewById(R.id.payTypeLayout).setVisibility(View.VISIBLE);
                            }
                        } else {
                            findViewById(R.id.payTypeLayout).setVisibility(View.GONE);
                        }
                    }

                    // Moves to the payment block: shipping collapses with its arrow reset, the
                    // payment layout and finish section appear, and focus goes to the name field.
                    headerLayout2.setVisibility(View.GONE);
                    findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
                    AppUtils.collapse(buttonsLayout);

                    String url = String.format("%s/templates/%s/accordeon_arrow.svg",
                            AppUtils.getConfigValue("themeUrl", ActionPopUp.this), themeName);

                    imageLoader.load(url, "accordeon_arrow.svg", shippingArrowImg,
                            String.format("theme/%s", themeName), getResources().getString(
                                    R.string.cartBlack), 16, 16);


                    shippingArrow.setVisibility(View.VISIBLE);
                    confirmLayout.setVisibility(View.VISIBLE);
                    AppUtils.expand(buttonBarLayout);
                    findViewById(R.id.nameEdit).requestFocus();

                }
            }
        });

        // These views may already have been resolved by refreshUnreadCounts, so each is looked up
        // only when still null.
        final TextView terms = (TextView) findViewById(R.id.terms);
        if (creditCardLayout == null) {
            creditCardLayout = (LinearLayout) findViewById(R.id.secondBlockLayout);
        }
        if (totalToPayLabel == null) {
            totalToPayLabel = (TextView) findViewById(R.id.totalToPayLabel);
        }

        TextView labelPowered = (TextView) findViewById(R.id.labelPowered);
        final TextView zoozLink = (TextView) findViewById(R.id.zoozLink);
        // In the Stripe mode, the powered-by link text names that provider.
        if (cashOnDelivery) {
            zoozLink.setText("Stripe.com");
        }
        final TextView termsLabel = (TextView) findViewById(R.id.termsLabel);
        final CheckBox termsCb = (CheckBox) findViewById(R.id.termsCheckBox);

        if (bodyContainer == null) {
            bodyContainer = (RelativeLayout) findViewById(R.id.ccLayout);
        }
        if (footerContainer == null) {
            footerContainer = (RelativeLayout) findViewById(R.id.haveCCLayout);
        }

        Button cbUseSavedCC = (Button) findViewById(R.id.cbUseSavedCC);
        TextView useSavedCC = (TextView) findViewById(R.id.useSavedCC);

        // Saved-card texts; useSavedCC shows the payment type recorded in paymentInfo.
        TextView paymentMethodValue = (TextView) findViewById(R.id.paymentMethodValue);
        paymentMethodValue.setText(getResources().getString(R.string.menu_label_264));

        cbUseSavedCC.setText(getResources().getString(R.string.menu_label_265));
        useSavedCC.setText(String.format("%s %s",
                getResources().getString(R.string.menu_label_246),
                paymentInfo.getPaymentType()));

        // Checking the terms restores the normal button style and removes the orange label color
        // that a failed validatePaymentForm left behind.
        termsCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                styleButtons();
                termsLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
            }
        });

        // Choosing to enter a card reveals the card layout and hides the saved-card notice.
        cbUseSavedCC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bodyContainer.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.GONE);
            }
        });

        if (creditCardButton == null) {
            creditCardButton = (LinearLayout) findViewById(R.id.ccButton);
        }

        if (payPalButton == null) {
            payPalButton = (LinearLayout) findViewById(R.id.paypalButton);
        }
        if (cashButton == null) {
            cashButton = (LinearLayout) findViewById(R.id.cashButton);
        }

        if (cashRadio == null) {
            cashRadio = (RadioButton) findViewById(R.id.cashRB);
        }

        if (payPalRadio == null) {
            payPalRadio = (RadioButton) findViewById(R.id.ppRB);
        }

        if (creditCardRadio == null) {
            creditCardRadio = (RadioButton) findViewById(R.id.ccRB);
        }

        // Radio tint lists need API 21, so older devices keep the default tint.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            creditCardRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
            payPalRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
            cashRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
        }

        // The chooser buttons are wired only outside the Stripe mode. Each sets the payment type,
        // rewrites the total label and checks exactly one of the three radios itself.
        if (!cashOnDelivery) {
            creditCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View View) {

                    creditCardLayout.setVisibility(View.VISIBLE);
                    // The pay flow reads this payment type, while refreshUnreadCounts records
                    // setPaymentMethod.
                    paymentInfo.setPaymentType("CreditCard");
                    totalToPayLabel.setText(handleCustomerResponse("CreditCard"));
                    creditCardRadio.setChecked(true);
                    payPalRadio.setChecked(false);
                    cashRadio.setChecked(false);

                }
            });

            payPalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View View) {

                    creditCardLayout.setVisibility(View.GONE);
                    paymentInfo.setPaymentType("PayPal");
                    totalToPayLabel.setText(handleCustomerResponse("PayPal"));
                    creditCardRadio.setChecked(false);
                    payPalRadio.setChecked(true);
                    cashRadio.setChecked(false);

                }
            });

            cashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View View) {

                    creditCardLayout.setVisibility(View.GONE);
                    paymentInfo.setPaymentType("Cash");
                    totalToPayLabel.setText(handleCustomerResponse("Cash"));
                    creditCardRadio.setChecked(false);
                    payPalRadio.setChecked(false);
                    cashRadio.setChecked(true);

                }
            });
        }

        TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
        final EditText emailEditText = (EditText) findViewById(R.id.emailEdit);

        TextView phoneLabel = (TextView) findViewById(R.id.phoneLabel);
        final EditText phoneEditText = (EditText) findViewById(R.id.phoneEdit);

        final EditText commentsEditText = (EditText) findViewById(R.id.commentsEdit);

        TextView creditLabel = (TextView) findViewById(R.id.ccLabel);
        final TextView creditLabel2 = (TextView) findViewById(R.id.creditLabel);
        final EditText creditEditText = (EditText) findViewById(R.id.creditEdit);

        TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
        final EditText nameEditText = (EditText) findViewById(R.id.nameEdit);

        TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
        final EditText dateEditText = (EditText) findViewById(R.id.dateEdit);

        TextView cvvLabel = (TextView) findViewById(R.id.cvvLabel);
        final EditText cvvEditText = (EditText) findViewById(R.id.cvvEdit);

        final EditText nameShippingEditText = (EditText) findViewById(R.id.nameShippingEdit);
        final TextView nameShippingLabel = (TextView) findViewById(R.id.nameShippingLabel);

        final EditText address1ShippingEditText = (EditText) findViewById(R.id.address1ShippingEdit);
        final TextView address1ShippingLabel = (TextView) findViewById(R.id.address1ShippingLabel);

        final EditText address2ShippingEditText = (EditText) findViewById(R.id.address2ShippingEdit);

        final EditText cityShippingEditText = (EditText) findViewById(R.id.cityShippingEdit);
        final TextView cityShippingLabel = (TextView) findViewById(R.id.cityShippingLabel);

        final EditText zipShippingEditText = (EditText) findViewById(R.id.zipShippingEdit);
        final TextView zipShippingLabel = (TextView) findViewById(R.id.zipShippingLabel);

        stateLabel = (TextView) findViewById(R.id.stateShippingLabel);
        titleView = (TextView) findViewById(R.id.countryShippingLabel);

        final EditText phoneShippingEditText = (EditText) findViewById(R.id.phoneShippingEdit);
        final TextView phoneShippingLabel = (TextView) findViewById(R.id.phoneShippingLabel);

        final TextView shippingTypeLabel = (TextView) findViewById(R.id.shippingTypeLabel);
        final TextView shippingLabel = (TextView) findViewById(R.id.shippingTopLabel);
        final TextView billingLabel = (TextView) findViewById(R.id.shippingTopLabel2);

        shippingTypeLabel.setText(getResources().getString(R.string.menu_label_382));

        shippingLabel.setText(getResources().getString(R.string.menu_label_364));
        billingLabel.setText(getResources().getString(R.string.menu_label_364));

        countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
        secondSpinner = (Spinner) findViewById(R.id.spinnerState);
        // Both ids stay 0 when there is no history, and loadCountries then selects the blank first
        // row.
        int stateId = 0;
        int coutryId = 0;

        // Falls back to the configured customer id when the extra is missing.
        if (this.customerId == null) {
            this.customerId = config.Constants.customerId;
        }

        cursor = CustomerManager.queryCustomer(
                SessionHolder.bizInfo.getBizId(), this.customerId);

        cursorTwo = CartOrderApi.loadOrderHistory();

        // Prefill runs only when an order history row exists. The customer's own contact prefill
        // is nested inside it, so a customer without past orders is filled later by the checkout
        // click.
        if (cursorTwo != null && cursorTwo.getCount() > 0) {

            if (cursor != null && cursor.getCount() > 0) {

                String name1 = cursor.getString(cursor.getColumnIndex("cust_first_name"));

                if (!AppUtils.isNullOrEmpty(name1)) {
                    nameEditText.setText(name1);
                    nameLabel.setVisibility(View.VISIBLE);
                }

                String email = cursor.getString(cursor.getColumnIndex("cust_email"));
                if (!AppUtils.isNullOrEmpty(email)) {
                    emailEditText.setText(email);
                    emailLabel.setVisibility(View.VISIBLE);
                }

                String phone = cursor.getString(cursor.getColumnIndex("cust_phone1"));
                if (!AppUtils.isNullOrEmpty(phone)) {
                    phoneEditText.setText(phone);
                    phoneLabel.setVisibility(View.VISIBLE);
                }
            }

            String nameOrder = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_name"));

            if (!AppUtils.isNullOrEmpty(nameOrder)) {
                nameShippingEditText.setText(nameOrder);
                nameShippingLabel.setVisibility(View.VISIBLE);
            }

            String cursorAddress = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_address1"));

            if (!AppUtils.isNullOrEmpty(cursorAddress)) {
                address1ShippingEditText.setText(cursorAddress);
                address1ShippingLabel.setVisibility(View.VISIBLE);
            }

            String cursorAddress2 = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_address2"));

            if (!AppUtils.isNullOrEmpty(cursorAddress2)) {
                address2ShippingEditText.setText(cursorAddress2);
            }

            String cursorCity = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_city"));

            if (!AppUtils.isNullOrEmpty(cursorCity)) {
                cityShippingEditText.setText(cursorCity);
                cityShippingLabel.setVisibility(View.VISIBLE);
            }

            String cursorZip = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_zip"));

            if (!AppUtils.isNullOrEmpty(cursorZip)) {
                zipShippingEditText.setText(cursorZip);
                zipShippingLabel.setVisibility(View.VISIBLE);
            }

            String state = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_state"));

            if (!AppUtils.isNullOrEmpty(state)) {
                // State and country are stored as numeric ids for loadCountries. A missing value
                // leaves the id at 0.
                stateId = Integer.parseInt(state);
            }

            String country = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_country"));

            if (!AppUtils.isNullOrEmpty(country)) {
                coutryId = Integer.parseInt(country);
            }

            String cursorPhone = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_phone"));

            if (!AppUtils.isNullOrEmpty(cursorPhone)) {
                phoneShippingEditText.setText(cursorPhone);
                phoneShippingLabel.setVisibility(View.VISIBLE);
            }

        }

        // Fills the country spinner and preselects the saved country, then loads that country's
        // states with the saved state id.
        loadCountries(stateId, coutryId, countrySpinner);

        // The checkout click needs a stored customer with a phone number; otherwise it shows the
        // sign-up dialog and stops.
        tvCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CustomerManager.hasCustomerWithPhone(SessionHolder.bizInfo.getBizId())) {
                    showSignupRequiredDialog();
                    return;
                }

                // Queries the customer again, because sign-up may have happened since initViews
                // ran, then refreshes the contact and shipping prefill.
                cursor = CustomerManager.queryCustomer(
                        SessionHolder.bizInfo.getBizId(), customerId);

                if (cursor != null && cursor.getCount() > 0) {

                    String cursorName = cursor.getString(cursor.getColumnIndex("cust_first_name"));

                    if (!AppUtils.isNullOrEmpty(cursorName)) {
                        nameEditText.setText(cursorName);
                        nameLabel.setVisibility(View.VISIBLE);
                    }

                    String cursorEmail = cursor.getString(cursor.getColumnIndex("cust_email"));

                    if (!AppUtils.isNullOrEmpty(cursorEmail)) {
                        emailEditText.setText(cursorEmail);
                        emailLabel.setVisibility(View.VISIBLE);
                    }

                    String cursorPhone = cursor.getString(cursor.getColumnIndex("cust_phone1"));

                    if (!AppUtils.isNullOrEmpty(cursorPhone)) {
                        phoneEditText.setText(cursorPhone);
                        phoneLabel.setVisibility(View.VISIBLE);
                    }

                    if (cursorTwo != null && cursorTwo.getCount() > 0) {
                        String cursorPhone2 = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_phone"));

                        if (!AppUtils.isNullOrEmpty(cursorPhone2)) {
                            phoneShippingEditText.setText(cursorPhone2);
                            phoneShippingLabel.setVisibility(View.VISIBLE);
                        }

                        String cursorName2 = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_name"));

                        if (!AppUtils.isNullOrEmpty(cursorName2)) {
                            nameShippingEditText.setText(cursorName2);
                            nameShippingLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // With hasNote set, the screen goes through applyAboutUsTheme behind a progress
                // indicator; otherwise the payment buttons are shown directly.
                if (hasNote) {
                    showProgress("");
                    applyAboutUsTheme();

                } else {
                    showPaymentButtons();

                }

            }
        });

        nameShippingLabel.setText(getResources().getString(R.string.menu_label_247));

        nameShippingEditText.setHint(getResources().getString(R.string.menu_label_247));
        nameShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        nameShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        // Field pattern: any text change resets the pay buttons through styleButtons and shows the
        // floating label only while the field is non-empty. Focus darkens the label and blur
        // returns it to gray.
        nameShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                styleButtons();
                if (nameShippingEditText.getText().toString().equals("")) {
                    nameShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    nameShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        nameShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nameShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    nameShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    nameShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        address1ShippingLabel.setText(getResources().getString(R.string.menu_label_86));
        address1ShippingEditText.setHint(getResources().getString(R.string.menu_label_310));
        address1ShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        address1ShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        address1ShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                styleButtons();
                if (address1ShippingEditText.getText().toString().equals("")) {
                    address1ShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    address1ShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        address1ShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    address1ShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        address2ShippingEditText.setHint(getResources().getString(R.string.menu_label_311));
        address2ShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        address2ShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        // The two address lines share one label, so it stays visible while either line has text.
        address2ShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                styleButtons();
                if (address1ShippingEditText.getText().toString().equals("") && address2ShippingEditText.getText().toString().equals("")) {
                    address1ShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    address1ShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Focus on the second line colors the shared address label.
        address2ShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    address2ShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        cityShippingLabel.setText(getResources().getString(R.string.menu_label_87));
        cityShippingEditText.setHint(getResources().getString(R.string.menu_label_87));
        cityShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        cityShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        cityShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                styleButtons();
                if (cityShippingEditText.getText().toString().equals("")) {
                    cityShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    cityShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        cityShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cityShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    cityShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    cityShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        zipShippingLabel.setText(getResources().getString(R.string.menu_label_88));
        zipShippingEditText.setHint(getResources().getString(R.string.menu_label_88));
        zipShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        zipShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        zipShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                styleButtons();
                if (zipShippingEditText.getText().toString().equals("")) {
                    zipShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    zipShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        zipShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    zipShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    zipShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    zipShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        stateLabel.setText(getResources().getString(R.string.menu_label_13));
        secondSpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        titleView.setText(getResources().getString(R.string.menu_label_12));
        countrySpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        phoneShippingLabel.setText(getResources().getString(R.string.menu_label_245));
        phoneShippingEditText.setHint(getResources().getString(R.string.menu_label_245));
        phoneShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        phoneShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        phoneShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                styleButtons();
                if (phoneShippingEditText.getText().toString().equals("")) {
                    phoneShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    phoneShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        phoneShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    phoneShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    phoneShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        // Step headings are numbered here; populateCart later renumbers the billing step to 2 or
        // 3.
        final TextView textView = (TextView) findViewById(R.id.txtSummary);
        textView.setText(String.format("1. %s", getResources().getString(R.string.menu_label_305)));

        final TextView textView2 = (TextView) findViewById(R.id.txtShipping);
        textView2.setText(String.format("2. %s", getResources().getString(R.string.menu_label_308)));

        cartDiscountInfoLayout = (ConstraintLayout) findViewById(R.id.cartDiscountInfoLayout);
        cartDiscountLayout = (RelativeLayout) findViewById(R.id.cartDiscountLayout);
        cartDiscountLayout2 = (RelativeLayout) findViewById(R.id.cartDiscountLayout2);
        couponNameView = (TextView) findViewById(R.id.cartDiscountCouponNameValue);
        buttonLabel = (TextView) findViewById(R.id.cartDiscountCouponValue);
        cartDiscountSwitch = (SwitchCompat) findViewById(R.id.cartDiscountSwitch);
        cartDiscountSwitch.setOnClickListener(this);

        // A benefit already stored for this cart turns the switch on and shows its name and value.
        // For example, type "amount" with value 5 shows the value plus the currency, and any other
        // type with value 10 shows "10%".
        if (cartBenefits.size() > 0) {
            cartDiscountSwitch.setChecked(true);
            BBCartBenefitObject cartBenefit = (BBCartBenefitObject) cartBenefits.get(0);
            cartDiscountInfoLayout.setVisibility(View.VISIBLE);
            cartDiscountLayout.setVisibility(View.VISIBLE);
            cartDiscountLayout2.setVisibility(View.VISIBLE);
            couponNameView.setText(cartBenefit.getName());

            StringBuilder benefitType = new StringBuilder();

            if (cartBenefit.getType().equals("amount")) {
                benefitType.append(cartBenefit.getValue()).append(" ").append(currencySymbol);
                buttonLabel.setText(AppUtils.formatCurrency(benefitType.toString()));
            } else {
                benefitType.append(cartBenefit.getValue()).append("%");
                buttonLabel.setText(benefitType.toString());
            }
        }

        // Builds the cart rows, then the subtotal, discounts, tax and total.
        populateCart();

        creditLabel.setText(getResources().getString(R.string.menu_label_246));

        labelPowered.setText(getResources().getString(R.string.menu_label_252));

        termsLabel.setText(getResources().getString(R.string.menu_label_256));
        terms.setText(getResources().getString(R.string.menu_label_257));

        emailLabel.setText(getResources().getString(R.string.menu_label_37));
        emailEditText.setHint(this.getResources().getString(R.string.menu_label_37));
        emailEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        emailEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                styleButtons();
                if (emailEditText.getText().toString().equals("")) {
                    emailLabel.setVisibility(View.INVISIBLE);
                } else {
                    emailLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    emailLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    emailLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        phoneLabel.setText(getResources().getString(R.string.menu_label_245));
        phoneEditText.setHint(this.getResources().getString(R.string.menu_label_245));
        phoneEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        phoneEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                styleButtons();
                if (phoneEditText.getText().toString().equals("")) {
                    phoneLabel.setVisibility(View.INVISIBLE);
                } else {
                    phoneLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    phoneLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    phoneLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        commentsEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        creditLabel2.setText(getResources().getString(R.string.menu_label_246));

        creditEditText.setHint(this.getResources().getString(R.string.menu_label_246));
        creditEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        creditEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        creditEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                styleButtons();
                if (creditEditText.getText().toString().equals("")) {
                    creditLabel2.setVisibility(View.INVISIBLE);
                } else {
                    creditLabel2.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        creditEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    creditEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    creditLabel2.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    creditLabel2.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        nameLabel.setText(getResources().getString(R.string.menu_label_247));

        nameEditText.setHint(this.getResources().getString(R.string.menu_label_247));
        nameEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        nameEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                styleButtons();
                if (nameEditText.getText().toString().equals("")) {
                    nameLabel.setVisibility(View.INVISIBLE);
                } else {
                    nameLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nameEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    nameLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    nameLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        dateLabel.setText(getResources().getString(R.string.menu_label_249));

        dateEditText.setHint("MM/YY");
        dateEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        dateEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        // Keeps the expiry field in MM/YY form and drops dates that already passed
        dateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                styleButtons();
                if (dateEditText.getText().toString().equals("")) {
                    dateLabel.setVisibility(View.INVISIBLE);
                } else {
                    dateLabel.setVisibility(View.VISIBLE);
                }

                // couponText still holds the text from before this edit. It is updated at the end
                // of the method.
                int len = editable.length();
                String dateString = editable.toString();
                // At two digits with no slash before, a month of 12 or below gets the slash
                // appended, for example "12" becomes "12/". Larger values lose their last digit,
                // for example "13" becomes "1".
                if (len == 2 && !couponText.endsWith("/")) {

                    if (Integer.parseInt(dateString) <= 12) {
                        dateEditText.setText(String.format("%s/", dateEditText.getText().toString()));
                        dateEditText.setSelection(dateEditText.getText().toString().length());

                    } else {
                        dateEditText.getText().delete(editable.length() - 1, editable.length());
                    }

                } else if (len == 2 && couponText.endsWith("/")) {
                    editable = dateEditText.getText().delete(editable.length() - 1, editable.length());
                    dateEditText.setText(editable.toString());
                    dateEditText.setSelection(dateEditText.getText().toString().length());

                } else if (len == 1) {
                    if (Integer.parseInt(dateString) > 1) {
                        dateEditText.setText(String.format("0%s/", dateEditText.getText().toString()));
                    }
                    dateEditText.setSelection(dateEditText.getText().toString().length());

                } else if (len == 5) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/yy", Locale.getDefault());
                    sdf.setLenient(false);
                    try {
                        Date date = sdf.parse(dateString);

                        if (date.before(new Date())) {
                            editable = dateEditText.getText().delete(editable.length() - 1, editable.length());
                            dateEditText.setText(editable.toString());
                            dateEditText.setSelection(dateEditText.getText().toString().length());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // setText above re-enters this watcher; recording the final text here keeps the
                // slash detection right for the next edit.
                couponText = dateEditText.getText().toString();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });

        dateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dateEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    dateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    dateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        cvvLabel.setText(getResources().getString(R.string.cvv));

        cvvEditText.setHint(this.getResources().getString(R.string.cvv));
        cvvEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        cvvEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        cvvEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                styleButtons();
                if (cvvEditText.getText().toString().equals("")) {
                    cvvLabel.setVisibility(View.INVISIBLE);
                } else {
                    cvvLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        cvvEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cvvEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    cvvLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    cvvLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        zoozLink.setClickable(true);
        zoozLink.setMovementMethod(LinkMovementMethod.getInstance());
        zoozLink.setPaintFlags((terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG));
        // Opens the payment provider's site: the Stripe page in that mode, otherwise the Zooz
        // page.
        zoozLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = cashOnDelivery ? ("https://stripe.com") : ("http://zooz.com");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);

            }
        });

        terms.setClickable(true);
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setPaintFlags((terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG));
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showProgress("");

                // The terms page URL carries the business id and the express flag as "1" or "0".
                String urlLink = String.format(
                        "%s/MobileShopTerms.php?bizid=%s&express=%s",
                        AppUtils.getConfigValue("paptapUrl", ActionPopUp.this),
                        SessionHolder.bizInfo.getBizId(),
                        expressCheckout ? "1" : "0");

                LayoutInflater popUpInflater = getLayoutInflater();
                View textViewLayout = popUpInflater.inflate(
                        R.layout.mobile_terms, dialogHost, false);

                AlertDialog builder = new AlertDialog.Builder(ActionPopUp.this).setPositiveButton(ActionPopUp.this.getResources().getString(R.string.menu_label_9), null)
                        .create();

                builder.setView(textViewLayout, 0, 0, 0, 0);
                builder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                builder.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                builder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                WebView webView = (WebView) textViewLayout.findViewById(R.id.aboutPapTapWV);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.setScrollbarFadingEnabled(false);
                WebSettings webViewSet = webView.getSettings();
                webViewSet.setLoadsImagesAutomatically(true);
                webViewSet.setUseWideViewPort(true);
                webViewSet.setSupportZoom(true);
                webViewSet.setBuiltInZoomControls(true);
                webViewSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webViewSet.setAppCacheEnabled(false);
                webViewSet.setJavaScriptEnabled(true);
                webView.loadUrl(urlLink);
                webView.setInitialScale(50);
                // The dialog is shown, and the progress indicator hidden, only after the page
                // finishes loading. The OK button is wired after showing because getButton needs
                // the shown dialog.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        builder.show();
                        Button okButton = builder.getButton(DialogInterface.BUTTON_POSITIVE);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                builder.dismiss();
                            }
                        });
                        hideProgress();
                    }
                });
            }
        });

        final TextView payNowBtn = (TextView) findViewById(R.id.btn_ok_buy);
        payNowBtn.setTextColor(Color.parseColor(AppUtils.parseThemeColor(SessionHolder.Session.getButtonTextColor())));
        GradientDrawable drawable = (GradientDrawable) payNowBtn.getBackground();
        drawable.setColor(Color.parseColor(SessionHolder.Session.getButtonColor()));
        drawable.setStroke(1, Color.parseColor(SessionHolder.Session.getButtonColor()));
        payNowBtn.setText(getResources().getString(R.string.menu_label_239).toUpperCase());

        payNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 2);

                // Without a network it only shows a toast; nothing is validated or sent.
                if (!AppUtils.isNetworkAvailable(ActionPopUp.this)) {
                    AppUtils.showToast(ActionPopUp.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.no_internet), "error");
                    return;
                }

                if (!validatePaymentForm()) {
                    return;
                }

                // The cvv is kept for card and PayPal payments and stays unset for cash.
                if (!cashRadio.isChecked()) {
                    cvvNumber = cvvEditText.getText().toString();
                }

                paymentInfo.setCustomerPhone(phoneEditText.getText().toString().trim());
                paymentInfo.setCustomerEmail(emailEditText.getText().toString().trim());
                paymentInfo.setCustomerName(nameEditText.getText().toString().trim());

                paymentInfo.setShippingName(nameShippingEditText.getText().toString().trim());
                paymentInfo.setShippingAddress1(address1ShippingEditText.getText().toString().trim());
                paymentInfo.setShippingAddress2(address2ShippingEditText.getText().toString().trim());
                paymentInfo.setShippingZip(zipShippingEditText.getText().toString().trim());
                paymentInfo.setShippingCity(cityShippingEditText.getText().toString().trim());

                // Spinner tags hold the country and state ids. A spinner with no selected view
                // leaves the previous value in paymentInfo.
                if (countrySpinner.getSelectedView() != null) {
                    paymentInfo.setShippingCountry(countrySpinner.getSelectedView().getTag().toString());
                }
                if (secondSpinner.getSelectedView() != null) {
                    paymentInfo.setShippingState(secondSpinner.getSelectedView().getTag().toString());
                }

                paymentInfo.setShippingPhone(phoneShippingEditText.getText().toString().trim());

                paymentInfo.setComment(commentsEditText.getText().toString().trim());

                // A non-cancelable progress dialog covers the screen while the worker thread pays.
                // The paths below hide it or replace the screen.
                progressDialog = ProgressDialog.show(ActionPopUp.this, "",
                        getResources().getString(R.string.menu_label_258), true, false);

                executor.submit(() -> {
                    try {

                        if (customerId == null) customerId = config.Constants.customerId;

                        // Uses the customer cursor read earlier to choose between update and
                        // insert.
                        if (cursor.getCount() > 0) {
                            CustomerManager.updateCustomer(customerId, paymentInfo);

                        } else {
                            CustomerManager.insertCustomer(customerId, paymentInfo);
                        }

                        if (!cashOnDelivery) {
                            // Cash or a zero total skips the payment session: items are built and
                            // the success screen runs on the UI thread.
                            if (cashRadio.isChecked() || grandTotal == 0) {
                                buildCartItems();
                                runOnUiThread(()->finishPayment());
                            } else {
                                // A card or PayPal payment first sends the customer data. The code
                                // 635 reply in getJSON passes its output to startPayment.
                                saveCustomerInfo(paymentInfo.getBillingId(), paymentInfo.getBillingName(),
                                        paymentInfo.getBillingEmail(), dateEditText.getText().toString(), creditEditText.getText().toString());
                            }

                        } else {
                            // In the Stripe mode a free order is saved without a card token, and
                            // the stored cart benefit is deleted.
                            if (grandTotal == 0) {
                                buildCartItems();
                                JSONObject orderData = buildOrderJson();

                                String country = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                        ? getResources().getConfiguration().getLocales().get(0).getCountry()
                                        : getResources().getConfiguration().locale.getCountry();
                                String payloadStr = config.Constants.buildRequest(orderData, country, "", "");

                                CartOrderApi.saveStripeOrder(ActionPopUp.this::getJSON, payloadStr);
                                CartOrderApi.deleteBenefit(currentCartTable());

                            } else if (SessionHolder.defaultPaymentSource != null && SessionHolder.defaultPaymentSource.isUsed()) {
                                buildCartItems();
                                JSONObject stripeData = buildOrderJson();
                                stripeData.put("card_inner_id", SessionHolder.defaultPaymentSource.getCardInnerId());

                                String country = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                        ? getResources().getConfiguration().getLocales().get(0).getCountry()
                                        : getResources().getConfiguration().locale.getCountry();

                                String actionStr = config.Constants.buildRequest(stripeData, country, "", "");
                                CartOrderApi.saveStripeOrder(ActionPopUp.this::getJSON, actionStr);
                                CartOrderApi.deleteBenefit(currentCartTable());

                            } else {
                                String dateStr = dateEditText.getText().toString();
                                String[] dateParts = dateStr.split("/");

                                int month = 0;
                                int year = 0;

                                if (cartItemsJson == null) {
                                    buildCartItems();
                                }

                                // Expiry text "MM/YY" splits into month and year. For example,
                                // "07/30" gives 7 and 30; anything else leaves zeros and triggers
                                // the expiry toast.
                                if (dateParts.length == 2) {
                                    month = Integer.valueOf(dateParts[0]);
                                    year = Integer.valueOf(dateParts[1]);
                                }

                                if (month == 0 || year == 0) {
                                    AppUtils.showToast(ActionPopUp.this,
                                            (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                                            getResources().getString(R.string.empty_expiration),
                                            "error", false);
                                    hideProgress();
                                    return;
                                }

                                chargeCard(creditEditText.getText().toString(), month, year,
                                        cvvEditText.getText().toString());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(ActionPopUp.this,
                                (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                                getResources().getString(R.string.comunication_error),
                                "error", false);
                        hideProgress();
                    }
                });
            }

            // Success for cash or free orders: shows the congratulation screen and sends the
            // order.
            private void finishPayment() {
                showChatUnreadBadge();
            }
        });

        // An existing-order payment hides back-to-shopping and the email and phone fields, which
        // validatePaymentForm also skips in that case.
        if (cartTotals != null) {
            findViewById(R.id.backShoppingBtnWrapper).setVisibility(View.GONE);
            findViewById(R.id.emailWrapper).setVisibility(View.GONE);
            findViewById(R.id.phoneWrapper).setVisibility(View.GONE);
        }

        hideProgress();

        bottomLayout.animate().alpha(1.0f).setDuration(300);

        // Stripe mode always uses the card type. A stored default card is shown masked, for
        // example "****-****-****-4242", and marked in use; otherwise the card form appears.
        if (cashOnDelivery) {

            findViewById(R.id.payTypeLayout).setVisibility(View.GONE);

            paymentInfo.setPaymentType("CreditCard");
            totalToPayLabel.setText(handleCustomerResponse("CreditCard"));

            if (SessionHolder.defaultPaymentSource != null) {

                LinearLayout payLayout = (LinearLayout) findViewById(R.id.defaultPaymentLayout);
                payLayout.setVisibility(View.VISIBLE);

                constraintContainer = (ConstraintLayout) payLayout.findViewById(R.id.defaultPaymentInfo);
                creditCardLayout.setVisibility(View.GONE);
                TextView typeValueTv = (TextView) constraintContainer.findViewById(R.id.typeValue);
                TextView last4DigValueTv = (TextView) constraintContainer.findViewById(R.id.last4DigitsValue);

                typeValueTv.setText(SessionHolder.defaultPaymentSource.getCardType());
                last4DigValueTv.setText(String.format("****-****-****-%s",
                        SessionHolder.defaultPaymentSource.getLast4()));

                TextView vendorTv = (TextView) constraintContainer.findViewById(R.id.vendorValue);
                vendorTv.setVisibility(View.VISIBLE);
                vendorTv.setText(SessionHolder.defaultPaymentSource.getVendor());

                View btnUseOtherCard = payLayout.findViewById(R.id.useDiffrentCardBtn);
                btnUseOtherCard.setOnClickListener(this);

                SessionHolder.defaultPaymentSource.setUsed(true);

            } else {
                creditCardLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Ends the summary step. The shipping form appears only when the session enables it and the
     * flow is a plain cart; otherwise the payment block opens directly.
     */
    private void showPaymentButtons() {
        checkoutButtonLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        AppUtils.animateOut(bottomLayout);

        boolean showActionLayout = true;
        if (!DataManager.SessionHolder.isActionLayoutEnabled()) showActionLayout = false;
        if (isAppointment) showActionLayout = false;
        if (hasCoupon || hasGiftCard) showActionLayout = false;

        if (showActionLayout) {
            actionLayout.setVisibility(View.VISIBLE);
            headerLayout2.setVisibility(View.VISIBLE);
            AppUtils.animateIn(buttonsLayout);
        } else {
            findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.VISIBLE);
            AppUtils.animateIn(buttonBarLayout);
            headerLayout.requestFocus();
        }
    }


    /**
     * Collects the type and id of each row with a non-empty type and asks the server to validate
     * them as multi-use items. Code 650 in getJSON then shows item errors or the payment step.
     */
    public void applyAboutUsTheme() {
        JSONObject temData;
        JSONArray editedCart = new JSONArray();
        int size = cartItems.size();
        for (int i = 0; i < size; i++) {
            CartItem currentObject = cartItems.get(i);
            if (!currentObject.getType().equals("")) {
                temData = new JSONObject();
                try {
                    temData.put("type", currentObject.getType());
                    temData.put("id", currentObject.getId());
                    editedCart.put(temData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject params = new JSONObject();
        try {
            params.put("bizid", DataManager.SessionHolder.session.getBizId());
            params.put("action", "validateMultiuseInCheckout");
            params.put("subs", editedCart.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CartOrderApi.loadUserApi(this, api.Constants.buildRequest(params));
    }


    /**
     * Chooses the default payment type and hides unavailable options. It runs after the program
     * list is parsed, or directly when no payment keys exist, so it resolves the views it needs
     * itself.
     */
    public void refreshUnreadCounts() {

        if (creditCardLayout == null)
            creditCardLayout = (LinearLayout) findViewById(R.id.secondBlockLayout);
        LinearLayout payTypeLayout = (LinearLayout) findViewById(R.id.payTypeLayout);
        if (bodyContainer == null) bodyContainer = (RelativeLayout) findViewById(R.id.ccLayout);
        if (footerContainer == null)
            footerContainer = (RelativeLayout) findViewById(R.id.haveCCLayout);
        if (creditCardButton == null) creditCardButton = (LinearLayout) findViewById(R.id.ccButton);
        if (payPalButton == null) payPalButton = (LinearLayout) findViewById(R.id.paypalButton);
        if (cashButton == null) cashButton = (LinearLayout) findViewById(R.id.cashButton);
        if (totalToPayLabel == null)
            totalToPayLabel = (TextView) findViewById(R.id.totalToPayLabel);
        if (cashRadio == null) cashRadio = (RadioButton) findViewById(R.id.cashRB);
        if (payPalRadio == null) payPalRadio = (RadioButton) findViewById(R.id.ppRB);
        if (creditCardRadio == null) creditCardRadio = (RadioButton) findViewById(R.id.ccRB);
        // Default order is card, then PayPal, then cash. For example, with only PayPal and cash
        // offered, the PayPal radio is checked.
        if (cardsEnabled) {
            totalToPayLabel.setText(handleCustomerResponse("CreditCard"));
            creditCardRadio.setChecked(true);
        } else if (hasCreditCardOption) {
            totalToPayLabel.setText(handleCustomerResponse("PayPal"));
            payPalRadio.setChecked(true);
        } else {
            totalToPayLabel.setText(handleCustomerResponse("Cash"));
            cashRadio.setChecked(true);
        }
        if (!cashOnDelivery) {
            int count = 0;
            if (hasCreditCardOption) count++;
            if (cardsEnabled) count++;
            if (hasCash) count++;

            // With a single payment method the chooser is hidden
            if (count == 1) {
                payTypeLayout.setVisibility(View.GONE);
                if (hasCreditCardOption) {
                    creditCardLayout.setVisibility(View.GONE);
                    paymentInfo.setPaymentMethod("PayPal");
                    bodyContainer.setVisibility(View.VISIBLE);
                    footerContainer.setVisibility(View.GONE);
                    creditCardRadio.setChecked(false);
                    cashRadio.setChecked(false);
                    payPalRadio.setChecked(true);
                }
                if (cardsEnabled) {
                    creditCardLayout.setVisibility(View.VISIBLE);
                    paymentInfo.setPaymentMethod("CreditCard");
                }
                if (hasCash) {
                    creditCardLayout.setVisibility(View.GONE);
                    paymentInfo.setPaymentMethod("Cash");
                    bodyContainer.setVisibility(View.VISIBLE);
                    footerContainer.setVisibility(View.GONE);
                    creditCardRadio.setChecked(false);
                    payPalRadio.setChecked(false);
                    cashRadio.setChecked(true);
                }
            } else {
                if (!hasCreditCardOption) payPalButton.setVisibility(View.GONE);
                else if (payPalRadio.isChecked()) paymentInfo.setPaymentMethod("PayPal");
                if (!cardsEnabled) {
                    creditCardButton.setVisibility(View.GONE);
                    creditCardLayout.setVisibility(View.GONE);
                    footerContainer.setVisibility(View.GONE);
                } else if (creditCardRadio.isChecked()) paymentInfo.setPaymentMethod("CreditCard");
                if (!hasCash) cashButton.setVisibility(View.GONE);
                else if (cashRadio.isChecked()) paymentInfo.setPaymentMethod("Cash");
            }
        } else {
            // The Stripe mode is fixed to card with the card form visible.
            paymentInfo.setPaymentMethod("CreditCard");
            creditCardLayout.setVisibility(View.VISIBLE);
        }

        styleButtons();

        // Fades the summary in if it is not yet fully visible. The try absorbs a failure when the
        // summary view has not been resolved.
        try {
            if (bottomLayout.getAlpha() != 1.0f)
                bottomLayout.animate().alpha(1.0f).setDuration(300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the total-to-pay sentence as four parts: a label, the formatted total, a second label
     * and the method name. For example, a total of "12.5" formats as "12.50" followed by the
     * currency. paymentInfo's total must already be a number string.
     */
    public String handleCustomerResponse(String response) {

        switch (response) {
            // "Free" returns the complete-purchase text; unknown keys return an empty string.
            case "Free":
                return getString(R.string.complete_purchase);
            case "CreditCard":
                return String.format("%s %s %s %s",
                        getResources().getString(R.string.menu_label_250),
                        AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s",
                                Float.parseFloat(paymentInfo.getTotal()), currencySymbol)),
                        getResources().getString(R.string.menu_label_271),
                        getResources().getString(R.string.menu_label_246));
            case "Cash":
                return String.format("%s %s %s %s",
                        getResources().getString(R.string.menu_label_250),
                        AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s",
                                Float.parseFloat(paymentInfo.getTotal()), currencySymbol)),
                        getResources().getString(R.string.menu_label_271),
                        cashOnDelivery ?
                                getResources().getString(R.string.menu_label_246) :
                                getResources().getString(R.string.cash_on_delivery));
            case "PayPal":
                return String.format("%s %s %s %s",
                        getResources().getString(R.string.menu_label_250),
                        AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s",
                                Float.parseFloat(paymentInfo.getTotal()), currencySymbol)),
                        getResources().getString(R.string.menu_label_271),
                        cashOnDelivery ? getResources().getString(R.string.menu_label_246) : "PayPal");
            default:
                return "";
        }
    }


    private void populateCart() {
        cartItemsLayout = (LinearLayout) findViewById(R.id.productsLayout);

        clearLayout(cartItemsLayout);

        TextView subTotalLabel = (TextView) findViewById(R.id.subTotalLabel);
        TextView subTotalLabel2 = (TextView) findViewById(R.id.subTotalLabel2);
        TextView taxLabel = (TextView) findViewById(R.id.taxLabel);
        TextView taxLabel2 = (TextView) findViewById(R.id.taxLabel2);
        TextView totalLabel = (TextView) findViewById(R.id.totalLabel);
        TextView totalLabel2 = (TextView) findViewById(R.id.totalLabel2);
        TextView taxShippingStatus = (TextView) findViewById(R.id.taxShippingStatus);
        taxShippingStatus.setText(String.format("(%s)", getResources().getString(R.string.menu_label_384)));

        // Express payment of an existing order takes its subtotal and tax directly. The total is
        // their sum, with no discounts.
        if (expressCheckout && cartTotals != null) {
            cartSubTotal = Float.valueOf(cartTotals.getSubtotal());
            discountAmount = Float.valueOf(cartTotals.getTax());
            grandTotal = cartSubTotal + discountAmount;
        }

        // An empty cart outside express mode closes at once: 620 when the coupon flag is set, 626
        // otherwise.
        if (cartItems.size() == 0 && !expressCheckout) {
            if (hasCoupon) {
                setResult(620, null);
            } else {
                setResult(626, null);
            }
            finish();
        } else {
            int cartISize = cartItems.size();
            for (int i = 0; i < cartISize; i++) {
                CartItem cartItem = cartItems.get(i);
                View page;
                // Paying an existing order shows plain price rows. These rows do not add to
                // cartSubTotal, so the subtotal comes from the express branch above.
                if (cartTotals != null) {
                    page = getLayoutInflater().inflate(R.layout.layout_shop_request, dialogHost, false);

                    TextView param = page.findViewById(R.id.txtPrice);
                    TextView value = page.findViewById(R.id.totalTxtPrice);

                    param.setText(String.format("%s:", getResources().getString(R.string.menu_label_306)));
                    value.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(cartItem.getPrice()), cartItem.getCurrency())));

                } else {
                    page = getLayoutInflater().inflate(R.layout.layout_shop_product, dialogHost, false);
                    // The row is tagged with its type so later code can tell coupon, subscription
                    // and punch pass rows apart.
                    page.setTag(cartItem.getType());

                    // Type "3" rows have no quantity controls and switch the screen to the booking
                    // wording. They also set hasCoupon, which moves later table reads to
                    // tbl_cart_booking.
                    if (cartItem.getType().equals("3")) {
                        page.findViewById(R.id.quantityLayout).setVisibility(View.GONE);

                        findViewById(R.id.taxShippingStatus).setVisibility(View.GONE);
                        TextView shippingAndPaymentTextView = (TextView) findViewById(R.id.txtShipping);
                        shippingAndPaymentTextView.setText(String.format("2. %s", getResources().getString(R.string.menu_label_86)));
                        TextView backShoppingTextView = (TextView) findViewById(R.id.backShoppingBtn);
                        backShoppingTextView.setText(getResources().getString(R.string.menu_label_60));

                        hasCoupon = true;
                    }

                    // Types "4" and "5" are shown as fixed-height cards (198 dp) without an image,
                    // each with its own background.
                    if (cartItem.getType().equals("4") || cartItem.getType().equals("5")) {
                        page.findViewById(R.id.quantityLayout).setVisibility(View.GONE);
                        findViewById(R.id.taxShippingStatus).setVisibility(View.GONE);
                        TextView shippingAndPaymentTextView = (TextView) findViewById(R.id.txtShipping);
                        shippingAndPaymentTextView.setText(String.format("2. %s", getResources().getString(R.string.menu_label_86)));
                        TextView backShoppingTextView = (TextView) findViewById(R.id.backShoppingBtn);
                        backShoppingTextView.setText(getResources().getString(R.string.menu_label_60));
                        page.findViewById(R.id.imageWrapper).setVisibility(View.GONE);

                        LinearLayout prodWrapper = (LinearLayout) page.findViewById(R.id.prodWrapper);
                        if (cartItem.getType().equals("4")) {
                            prodWrapper.setBackgroundResource(R.drawable.subscription_cart_background);
                        } else {
                            prodWrapper.setBackgroundResource(R.drawable.punch_pass_cart_background);
                        }
                        prodWrapper.getLayoutParams().height = AppUtils.dpToPx(198);

                        page.findViewById(R.id.card_view).setBackgroundResource(0);
                    }

                    // A coupon value on any row means the checkout click must validate multi-use
                    // items first.
                    if (!cartItem.getCoupon().equals("")) {
                        hasNote = true;
                    }

                    if (!hasGiftCard) {
                        ImageView productImage = (ImageView) page.findViewById(R.id.productsImage);
                        if (!cartItem.getImageUrl().isEmpty()) {
                            // Full URLs load through the normalised URL. Relative paths load from
                            // the business image folder at 43 × 27, and an empty URL shows the
                            // avatar.
                            if (cartItem.getImageUrl().startsWith("http")) {
                                productImage.setTag(cartItem.getImageUrl());

                                cartManager.loadImage(AppUtils.normalizeImageUrl(cartItem.getImageUrl()), this, productImage);
                            } else {
                                cartManager.loadImage(cartItem.getImageUrl(), this, productImage, String.format("bizImages/%s", SessionData.account.getImagePath()), 43, 27, true);
                            }
                        } else {
                            productImage.setImageResource(R.drawable.avatar);
                        }
                    }

                    TextView itemName = (TextView) page.findViewById(R.id.txtProductName);
                    itemName.setText(AppUtils.decodeText(cartItem.getName()));
                    if (hasGiftCard) {
                        itemName.setMaxLines(1);
                    }

                    TextView totalUnitPrice = (TextView) page.findViewById(R.id.totalUnitPrice);

                    TextView subTotalTextView = (TextView) page.findViewById(R.id.txtSubTotal);
                    subTotalTextView.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));

                    if (hasGiftCard) {
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) subTotalTextView.getLayoutParams();
                        params2.topMargin = AppUtils.dpToPx(24);
                    }

                    // Row total is quantity × unit price, for example 3 × 2.50 = 7.50.
                    totalUnitPrice.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(cartItem.getQuantity()) * Float.parseFloat(cartItem.getPrice()), cartItem.getCurrency())));
                    if (!hasGiftCard) {
                        TextView qtyTextView = (TextView) page.findViewById(R.id.qtyLabel);
                        if (qtyTextView != null) {
                            qtyTextView.setText(cartItem.getQuantity());
                        }

                        TextView variationsTextView = (TextView) page.findViewById(R.id.txtVariations);
                        // Variations are listed one per line by replacing each ", " with a line
                        // break.
                        variationsTextView.setText(AppUtils.decodeText(cartItem.getVariations()).replaceAll(", ", System.getProperty("line.separator")));
                        variationsTextView.setMovementMethod(new ScrollingMovementMethod());
                        variationsTextView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                scrollView.requestDisallowInterceptTouchEvent(true);
                                return false;
                            }
                        });

                        TextView quantityTextView = (TextView) page.findViewById(R.id.txtQuantity);
                        quantityTextView.setText(String.format("%s:", getResources().getString(R.string.menu_label_307)));

                        RelativeLayout plusLayout = (RelativeLayout) page.findViewById(R.id.plusLayout);
                        // Both quantity buttons carry the row index so adjustCartItemQuantity can
                        // find the item in cartItems.
                        plusLayout.setTag(i);

                        RelativeLayout minusLayout = (RelativeLayout) page.findViewById(R.id.minusLayout);
                        minusLayout.setTag(i);

                        // At quantity 1 the minus control is dimmed, since adjustCartItemQuantity
                        // never goes below 1.
                        if (cartItem.getQuantity().equals("1")) {
                            minusLayout.findViewById(R.id.minusView).setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
                        }

                        View.OnClickListener quantityClickListener = v -> adjustCartItemQuantity(page, qtyTextView, totalUnitPrice, cartItem, v);

                        // Quantity can change only on rows without a reward or coupon; the others
                        // keep both controls dimmed and unwired.
                        if (cartItem.getRewardId() == -1 && cartItem.getCoupon().equals("")) {
                            plusLayout.setOnClickListener(quantityClickListener);
                            minusLayout.setOnClickListener(quantityClickListener);
                        } else {
                            page.findViewById(R.id.minusView).setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
                            page.findViewById(R.id.plusView).setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
                        }
                    } else {
                        TextView infoTextView = (TextView) page.findViewById(R.id.txtVariations);
                        StringBuilder sb = new StringBuilder();
                        if (cartItem.getType().equals("4")) {
                            sb.append(getString(R.string.menu_label_400));
                            sb.append(": ");
                            sb.append(getString(R.string.subscription));

                            // Subscription rows list a limitation and a valid-through date, each
                            // only when it is not the text "null".
                            if (!cartItem.getVariations().equals("null")) {
                                sb.append("\n");
                                sb.append(getString(R.string.limitation));
                                sb.append(" ");
                                sb.append(cartItem.getVariations());
                            }

                            if (!cartItem.getValidThrough().equals("null")) {
                                sb.append("\n");
                                sb.append(getString(R.string.valid_through));
                                sb.append(" ");
                                sb.append(cartItem.getValidThrough());
                            }
                            infoTextView.setText(sb.toString());
                            infoTextView.setLineSpacing(5, 1);
                        } else if (cartItem.getType().equals("5")) {
                            sb.append(getString(R.string.menu_label_400));
                            sb.append(": ");
                            sb.append(getString(R.string.punch_pass));
                            sb.append("\n");
                            sb.append(getString(R.string.number_of_entries));
                            sb.append(" ");
                            sb.append(cartItem.getVariations());

                            if (!cartItem.getValidThrough().equals("null")) {
                                sb.append("\n");
                                sb.append(getString(R.string.valid_through));
                                sb.append(" ");
                                sb.append(cartItem.getValidThrough());
                            }
                            infoTextView.setText(sb.toString());
                            infoTextView.setLineSpacing(5, 1);
                        }
                        infoTextView.setMaxLines(3);
                    }

                    // Adds the row total to the running subtotal, which has not been reset here;
                    // recalculateTotals zeroes it before calling this method again.
                    cartSubTotal += Float.parseFloat(cartItem.getQuantity()) * Float.parseFloat(cartItem.getPrice());

                    // A row flag of "1" makes shipping validation required at pay time.
                    if (cartItem.getFlag().equals("1")) {
                        isBusy = true;
                    }

                    TextView shippingAndPaymentTextView = (TextView) findViewById(R.id.txtBilling);
                    // The billing step is number 2 when the shipping step is skipped (booking
                    // flows or a guest), and 3 otherwise.
                    if (hasCoupon || hasGiftCard || isAppointment || !SessionData.isLoggedIn()) {
                        shippingAndPaymentTextView.setText(String.format("2. %s", getResources().getString(R.string.menu_label_309)));
                    } else {
                        shippingAndPaymentTextView.setText(String.format("3. %s", getResources().getString(R.string.menu_label_309)));
                    }

                    TextView saleTextView = (TextView) page.findViewById(R.id.saleTextView);
                    saleTextView.setVisibility(View.VISIBLE);
                    saleTextView.setTextColor(Color.WHITE);
                    saleTextView.setBackgroundColor(Color.RED);
                    saleTextView.setText(getResources().getString(R.string.menu_label_394));

                    float discount;
                    if (cartItem.getSalePrice().isEmpty()) {
                        discount = 0;
                    } else {
                        discount = Float.parseFloat(cartItem.getSalePrice());
                    }

                    float price = Float.parseFloat(cartItem.getPrice());

                    float memberPrice;

                    if (cartItem.getMemberPrice() != null && !cartItem.getMemberPrice().isEmpty()) {
                        memberPrice = Float.parseFloat(cartItem.getMemberPrice());
                    } else {
                        memberPrice = 0;
                    }

                    // The sale badge shows when the charged price is below a non-zero sale price
                    // or member price. For example, a price of 8 with a sale price of 10 shows it,
                    // and an empty sale price counts as 0.
                    if (price < discount && discount != 0 || price < memberPrice && memberPrice != 0) {
                        saleTextView.setVisibility(View.VISIBLE);
                    } else {
                        saleTextView.setVisibility(View.GONE);
                    }

                    TextView deleteTextView = (TextView) page.findViewById(R.id.btnDelete);
                    deleteTextView.setText(getResources().getString(R.string.menu_label_385));
                    // The delete button carries the row index; onClick reads it into mode.
                    deleteTextView.setTag(i);
                    deleteTextView.setOnClickListener(this);

                    TextView rewardButton = page.findViewById(R.id.btnReward);

                    // Coupon rows show the charged total and strike through member price ×
                    // quantity. The reward label names the subscription or punch pass.
                    if (!cartItem.getCoupon().equals("")) {
                        rewardButton.setVisibility(View.GONE);

                        page.findViewById(R.id.newTotalLayout).setVisibility(View.VISIBLE);
                        TextView totalUnitPrice1 = (TextView) page.findViewById(R.id.newTotalUnitPrice);
                        totalUnitPrice1.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.valueOf(cartItem.getPrice()) * Float.valueOf(cartItem.getQuantity()), currencySymbol)));

                        TextView totalUnitPrice2 = (TextView) page.findViewById(R.id.totalUnitPrice);
                        totalUnitPrice2.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.valueOf(cartItem.getMemberPrice()) * Float.valueOf(cartItem.getQuantity()), currencySymbol)));
                        totalUnitPrice2.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
                        totalUnitPrice2.setPaintFlags(totalUnitPrice2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        page.findViewById(R.id.rewardLayout).setVisibility(View.VISIBLE);
                        RelativeLayout rewardViewLayout = (RelativeLayout) page.findViewById(R.id.rewardLayout);
                        rewardViewLayout.setTag(cartItem);
                        if(cartItem.getCoupon().equals("subscription")) {
                            ((TextView) rewardViewLayout.findViewById(R.id.rewardValueTextView)).setText(getString(R.string.subscription));
                        } else {
                            ((TextView) rewardViewLayout.findViewById(R.id.rewardValueTextView)).setText(getString(R.string.punch_pass));
                        }
                    } else {
                        // Without a reward, the reward button is grayed when no program exists for
                        // the row's code or when all its rewards are used.
                        if (cartItem.getRewardId() == -1) {
                            if (!SessionData.programs.containsKey(cartItem.getCode()) || allRewardsUsed(cartItem.getCode())) {
                                rewardButton.setTextColor(getColor(R.color.gray_empty_button));
                            }
                        } else if (cartItem.getRewardId() != -1) {
                            rewardButton.setText(R.string.cancel_reward);
                            page.findViewById(R.id.rewardLayout).setVisibility(View.VISIBLE);
                            page.findViewById(R.id.newTotalLayout).setVisibility(View.VISIBLE);
                            TextView totalUnitPrice1 = (TextView) page.findViewById(R.id.newTotalUnitPrice);
                            totalUnitPrice1.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.valueOf(cartItem.getPrice()) * Float.valueOf(cartItem.getQuantity()), currencySymbol)));

                            TextView totalUnitPrice2 = (TextView) page.findViewById(R.id.totalUnitPrice);
                            totalUnitPrice2.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.valueOf(cartItem.getMemberPrice()) * Float.valueOf(cartItem.getQuantity()), currencySymbol)));
                            totalUnitPrice2.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
                            totalUnitPrice2.setPaintFlags(totalUnitPrice2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            String rewardValue;
                            if (cartItem.getReward().getType().equals("discount"))
                                rewardValue = String.valueOf(cartItem.getReward().getAmount()) + "% " + getResources().getString(R.string.discount);
                            else
                                rewardValue = String.valueOf(cartItem.getReward().getAmount()) + "  " + getResources().getString(R.string.menu_label_270);

                            ((TextView) page.findViewById(R.id.rewardValueTextView)).setText(rewardValue);
                        }

                        rewardButton.setTag(i);
                        rewardButton.setOnClickListener(this);

                        if (hasGiftCard) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rewardButton.getLayoutParams();
                            layoutParams.leftMargin = AppUtils.dpToPx(133);
                        }
                    }

                    // Coupon bookings get a calendar switch; its value is returned to the caller.
                    if (hasCoupon) {
                        page.findViewById(R.id.addToCalenderLayout).setVisibility(View.VISIBLE);
                        Switch addToCalendarSwitch = page.findViewById(R.id.addToCalenderSwitch);
                        addToCalendarSwitch.setOnCheckedChangeListener((v, isChecked) -> setAddToCalendar(v, isChecked));
                    }
                }

                // add page to view
                cartItemsLayout.addView(page);
            }

            subTotalLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));
            subTotalLabel2.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));
            // The subtotal is stored before calculateTotals rounds it; updateTotals later stores
            // the final total.
            paymentInfo.setSubtotal(String.format(Locale.ENGLISH, "%.2f", cartSubTotal));
            taxLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_242)));
            taxLabel2.setText(String.format("%s:", getResources().getString(R.string.menu_label_242)));
            totalLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_243)));
            totalLabel2.setText(String.format("%s:", getResources().getString(R.string.menu_label_243)));
            calculateTotals();
            paymentInfo.setTotal(String.format(Locale.ENGLISH, "%.2f", grandTotal));

            // After a row removal, the chosen shipping option is read back, and the items and
            // shipping cost are sent again for the new cart.
            if (hasRadioOptions) {
                RadioGroup radioGroupBox = findViewById(R.id.radioGroupBox);
                if (radioGroupBox.getChildCount() > 0) {
                    RadioButton radioButton = findViewById(radioGroupBox.getCheckedRadioButtonId());
                    int radioCount = radioGroupBox.indexOfChild(radioButton);
                    try {
                        memo = ((JSONObject) itemsJson.get(radioCount)).getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                buildCartItems();
                submitAsync();
            }
        }

        //remove tax section if order request
        if (cartTotals != null) {
            taxShippingStatus.setVisibility(View.GONE);
        }
    }


	/**
	 * Handles the plus and minus controls. The clicked layout's first child holds the sign and its
	 * tag holds the row index. Changes that would break a reward or cart discount open a
	 * confirmation dialog instead.
	 */
	private void adjustCartItemQuantity(View bottomView, final TextView selectedCategoryTextView, final TextView summeryTotalTextView,
										final CartItem cartItem, View view) {
		int newQuantity = -1;
		if (view instanceof RelativeLayout) {
			RelativeLayout relativeLayout = (RelativeLayout) view;
			TextView signTextView = (TextView) relativeLayout.getChildAt(0);
			int index = (int) relativeLayout.getTag();
			CartItem item = cartItems.get(index);
			String sign = signTextView.getText().toString();
			float itemTotal;
			switch (sign) {
				// Plus raises the quantity by one, restores the minus color when leaving 1, and
				// adds the unit price to the subtotal.
				case "+":
					// increase item qty
					if (item.getQuantity().equals("1")) {
						bottomView.findViewById(R.id.minusView).setBackgroundColor(getResources().getColor(R.color.adminGreen));
					}
					newQuantity = Integer.parseInt(item.getQuantity()) + 1;
					addToSubTotal(Float.parseFloat(item.getPrice()));
					break;
				case "-":
					// Minus is ignored at quantity 1.
					if (!item.getQuantity().equals("1") ) {
						// decrease item qty
						newQuantity = Integer.parseInt(item.getQuantity()) - 1;
						boolean shouldRemoveRewardsAfterQtyDecrease = false;

						// Falling below the reward's required quantity matters only if reward rows
						// are tied to this product; mode records the row for the dialog action.
						if (newQuantity < item.getRequiredQuantity()) {
							associatedItemIds = CartOrderApi.loadRewardIds(currentCartTable(), item.getProductId());
							if (associatedItemIds.size() > 0) {
								shouldRemoveRewardsAfterQtyDecrease = true;
								mode = index;
							}
						}
						boolean affectedByCartRewards = false;
						// The cart discount is at risk when removing one unit drops the subtotal
						// below its minimum. For example, a subtotal of 50, a unit price of 15 and
						// a minimum of 40 give 35 < 40.
						if ( cartBenefits.size() > 0) {
							BBCartBenefitObject currentBenefit = (BBCartBenefitObject) cartBenefits.get(0);
							itemTotal = Float.valueOf(item.getPrice());
							if ( cartSubTotal - itemTotal < currentBenefit.getMinCartAmount()) {
								affectedByCartRewards = true;
							}
						}

						// Each dialog returns without changing the quantity. The dialog's action
						// in onClick performs the change: 7 for both cases, 3 for reward rows
						// only, 6 for the cart discount only.
						if (shouldRemoveRewardsAfterQtyDecrease && affectedByCartRewards) {
							showTwoButtonDialog(
									getString(R.string.bogo_and_cart_discount_alert),
									getString(R.string.menu_label_351),
									getString(R.string.menu_label_60),
									7
							);
							return;

						} else if (shouldRemoveRewardsAfterQtyDecrease) {
							showTwoButtonDialog(
									getString(R.string.reset_all_items__associated),
									getString(R.string.menu_label_351),
									getString(R.string.menu_label_60),
									3
							);
							return;

						} else if (affectedByCartRewards) {
							showTwoButtonDialog(
									getString(R.string.cart_discount_alert),
									getString(R.string.menu_label_351),
									getString(R.string.menu_label_60),
									6
							);
							return;
						}

						itemTotal = Float.parseFloat(item.getPrice());
						addToSubTotal(-itemTotal);

						if (newQuantity == 1) {
							signTextView.setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
						}
					}
					break;
			}
			// Stores the new quantity and updates the row. recalculateTotals rebuilds every row
			// from cartItems, which already holds the change, before the table is updated.
			if (newQuantity != -1) {
				item.setQuantity("" + newQuantity);
				selectedCategoryTextView.setText(item.getQuantity());
				String totalPrice = String.format(Locale.ENGLISH,"%.2f %s",
						Float.parseFloat(cartItem.getQuantity()) *
								Float.parseFloat(cartItem.getPrice()), cartItem.getCurrency());
				summeryTotalTextView.setText(AppUtils.formatPrice(totalPrice));
				recalculateTotals();

				if (!hasCoupon && !isAppointment && !hasGiftCard) {
					CartOrderApi.updateCartQuantity("tbl_cart", item.getCartId(), item.getQuantity());
				} else {
					CartOrderApi.updateCartQuantity("tbl_cart_booking", item.getCartId(), item.getQuantity());
				}
			}
		}
	}


	private void setAddToCalendar(CompoundButton buttonView, boolean isChecked) {
		this.addToCalendar = isChecked;
	}


	/**
	 * Success path shared by cash or free orders, card sales and committed PayPal payments: shows
	 * the confirmation, then sends the order.
	 */
	public void showChatUnreadBadge() {
		showCongratulationLayout();
		submitPaymentRequest();
	}


	private void showCongratulationLayout(){
		LinearLayout okLayout = (LinearLayout) findViewById(R.id.okLayout);
		okLayout.setVisibility(View.VISIBLE);


		AppUtils.hideView(bottomLayout);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.finishButtonLayout);
		linearLayout.setVisibility(View.VISIBLE);
		TextView itsWorsBlackTextView = (TextView) findViewById(R.id.itsworsblack);
		TextView itsWorsGreenTextView = (TextView) findViewById(R.id.itsworsgreen);
		TextView congratulation1Text = (TextView) findViewById(R.id.congratulation1);
		TextView congratulation2Text = (TextView) findViewById(R.id.congratulation2);
		itsWorsBlackTextView.setText(getResources().getString(R.string.menu_label_259));
		itsWorsGreenTextView.setText(getResources().getString(R.string.menu_label_260));
		congratulation1Text.setText(getResources().getString(R.string.menu_label_261));
		congratulation2Text.setText(getResources().getString(R.string.menu_label_262));
		// Records in preferences that a payment went through.
		AppUtils.savePreference("requestPayd", "1", this);

		findViewById(R.id.close_billing_ok).setVisibility(View.GONE);
		LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.firstBlockLayout);
		linearLayout1.setVisibility(View.GONE);
		linearLayout = (LinearLayout) findViewById(R.id.ccppLayout);
		linearLayout.setVisibility(View.GONE);
		linearLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		linearLayout.setVisibility(View.GONE);
		linearLayout = (LinearLayout) findViewById(R.id.commentsLayout);
		linearLayout.setVisibility(View.GONE);
		linearLayout = (LinearLayout) findViewById(R.id.termsLayout);
		linearLayout.setVisibility(View.GONE);
		linearLayout = (LinearLayout) findViewById(R.id.shippingLayout);
		linearLayout.setVisibility(View.GONE);
		RelativeLayout relativeLayout2 = (RelativeLayout) findViewById(R.id.billingHeaderLayout);
		relativeLayout2.setVisibility(View.GONE);
		ImageView btnClose = (ImageView) findViewById(R.id.close_congratulation);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (hasCoupon) {
					Intent data = new Intent();
					data.putExtra("addToCalender",addToCalendar);
					if (confirmedOrderId != null) {
						data.putExtra("order_id",confirmedOrderId);
					} else {
						data.putExtra("order_id","");
					}
					data.putExtra("comment",paymentInfo.getComments());
					if (lastError != null) {
						data.putExtra("payPalStatus", lastError);
					}
					setResult(620, data);
				} else {
					if (isAppointment || hasGiftCard) {
						setResult(623, null);
					} else {
						setResult(626, null);
					}
				}
				finish();
			}
		});
		View view = findViewById(R.id.subTotalLayout2);
		view.setVisibility(View.GONE);
		view = findViewById(R.id.arrow_summery);
		view.setVisibility(View.GONE);
		for (int i = 0; i < cartItemsLayout.getChildCount(); i++) {
			View view1 = cartItemsLayout.getChildAt(i);
			view1.findViewById(R.id.btnDelete).setVisibility(View.GONE);
		}

		// Clears tbl_cart unless an existing order was paid. The order payload reads the in-memory
		// cartItemsJson, so it is not affected.
		if (cartTotals == null) {
			DatabaseHelper db = new DatabaseHelper(this);
			db.execSql("delete from tbl_cart");
		}


	}


	// Shows the PayPal page and commits the payment once the sale is verified
	public void showPayPalWebView() {
		WebView browser = (WebView) findViewById(R.id.browser);
		browser.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		browser.setHorizontalScrollBarEnabled(false);
		browser.setVerticalScrollBarEnabled(true);
		browser.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// keep scrollbar appearing
		browser.setScrollbarFadingEnabled(false);

		WebSettings settings = browser.getSettings();

		settings.setLoadsImagesAutomatically(true);
		settings.setUseWideViewPort(false);
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);

		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);
		// Loads the redirect URL stored by saveMembershipSubscription.
		browser.loadUrl(cachedText);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView webView, String url, Bitmap icon) {
				// The payment page ends by loading the verify page. Its status parameter is kept
				// as lastError; "-1" shows a failure dialog that closes the screen, and any other
				// value commits the payment.
				if (url.contains("verify_sale.php")) {
					Uri uri = Uri.parse(url);
					String status = uri.getQueryParameter("status");
					lastError = status;
					if (status.equals("-1")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActionPopUp.this);
						builder.setTitle(getResources().getString(R.string.menu_label_272));
						builder.setCancelable(false);
						builder.setMessage(getResources().getString(R.string.menu_label_273));
						builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						browser.setVisibility(View.GONE);
						scrollView.setVisibility(View.VISIBLE);
						builder.create().show();

					} else {
						executor.submit(() -> commitPayment());
					}

				}
			}
			
			// Runs on the worker thread. It sends commitPayment with the session token and a fresh
			// transaction id; the reply comes back as code 638.
			private void commitPayment() {
				String transactionId = UniqueTransactionId.generateId();
				JSONObject request = new JSONObject();
				try {
					request.put("command","commitPayment");
					request.put("paymentToken",paymentToken);
					request.put("uniqueTransactionID",transactionId);
					String payload = request.toString();
					new RequestTask(ActionPopUp.this::getJSON, 638).execute(payload);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	public void showMembershipMessage(JSONObject json) {
		try {
			// Success means responseStatus "0". The reply is kept in responseJson so
			// submitPaymentRequest can read its reconciliation and capture codes.
			isEnabled = json.get("responseStatus").toString().equals("0");
			responseJson = json;
			if (!json.get("responseStatus").toString().equals("0")) {
				errorMessage2 = ((JSONObject) json.get("responseObject")).get("errorDescription").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Hides the payment page and brings back the form before either showing success or the
		// error toast.
		WebView browser = (WebView) findViewById(R.id.browser);
		browser.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		if (isEnabled) {
			AppUtils.savePreference("requestPaydType", "PayPal", this);
			showChatUnreadBadge();
		} else {
			AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), errorMessage2, "error", false);
		}
	}


	/**
	 * Records a placed order. Reward rows are saved as loyalty objects, and for a new cart the
	 * local order record is stored with the benefit ids. The matching cart table is then cleared
	 * and a result set.
	 */
	private void finishWithResult(boolean isProgress) {
		dbHelper = new DatabaseHelper(this);
		for (int i = 0; i < cartItems.size(); i++) {
			CartItem item = cartItems.get(i);
			if (item.getRewardFlag().equals("1")) {
				PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class)
						.put(CouponParser.toLoyaltyObject(item));
			}
		}
		// The order record needs cartItemsJson, which every payment path builds before sending.
		if (cartTotals == null) {
			if (cartBenefits.size() > 0) {
				BBCartBenefitObject benefit = (BBCartBenefitObject) cartBenefits.get(0);
				paymentInfo.setCartBenefitId(benefit.getBenefitId());
				paymentInfo.setCartBenefitRedeem(benefit.getBenefitRedeem());
				paymentInfo.setCartBenefitValue(benefit.getBenefitValue());
			}
			CartOrderApi.insertOrderRecord(paymentInfo, confirmedOrderId, cartItemsJson.toString());
		}

		hideProgress();
		if (hasCoupon) {
			CartOrderApi.deleteCartItem("tbl_cart_booking", "");
			Intent data = new Intent();
			data.putExtra("addToCalender",addToCalendar);
			if (confirmedOrderId != null) {
				data.putExtra("order_id",confirmedOrderId);
			} else {
				data.putExtra("order_id","");
			}
			data.putExtra("comment",paymentInfo.getComments());
			if (lastError != null) {
				data.putExtra("payPalStatus", lastError);
			}
			// Result codes: 620 with the order data for coupon orders, 623 for other booking
			// flows, 627 for the plain cart. The confirmation's close button sets its own result
			// later.
			setResult(620, data);
		} else {
			if (isAppointment || hasGiftCard) {
				CartOrderApi.deleteCartItem("tbl_cart_booking", "");
				setResult(623, null);
			} else {
				CartOrderApi.deleteCartItem("tbl_cart", "");
				setResult(627, null);
			}
		}
		// Both callers pass false, so the screen stays on the confirmation until the user closes
		// it.
		if (isProgress) {
			finish();
		}
	}


	/**
	 * Serialises paymentInfo and the payment fields into the order payload. Each key is read from
	 * the current state when called, so it has to run after totals, form data and cartItemsJson
	 * are set.
	 */
	public JSONObject buildOrderJson() {
		JSONObject orderJson = new JSONObject();
		try {
			paymentInfo.setCurrency(currencySymbol);
			orderJson
					.put("reconciliationId", "");
			orderJson
					.put("amount", paymentInfo.getAmount());
			// With a membership discount on a new cart, the subtotal sent is cartSubTotal minus
			// the tax amount in discountAmount. For example, 100 minus 16.67 gives 83.33;
			// otherwise the stored subtotal string is sent.
			orderJson
					.put("subTotal", DataManager.SessionHolder.hasMembershipDiscount() && cartTotals == null ? cartSubTotal - discountAmount : paymentInfo.getSubTotal());
			orderJson
					.put("tax", paymentInfo.getTax());
			if(cartTotals != null) {
				orderJson
						.put("orderId", cartTotals.getOrderId());
			}
			orderJson
					.put("shipCountry", paymentInfo.getShipCountry());
			orderJson
					.put("shipState", paymentInfo.getShipState());
			orderJson
					.put("shipCity", paymentInfo.getShipCity());
			orderJson
					.put("shipLine1", paymentInfo.getShipLine1());
			orderJson
					.put("shipLine2", paymentInfo.getShipLine2());
			orderJson
					.put("shipZip", paymentInfo.getShipZip());
			orderJson
					.put("shipName", paymentInfo.getShipName());
			orderJson
					.put("shipPhone", paymentInfo.getShipPhone());
			orderJson
					.put("comments", paymentInfo.getComments());
			orderJson
					.put("currency", currencySymbol);
			orderJson
					.put("paymentMethodType", paymentInfo.getPaymentType());
			orderJson
					.put("paymentMethodLastDigits", paymentInfo.getPaymentMethodLastDigits());
			// A null cvvNumber or ipAddress removes the key, as org.json's put does with null.
			// This happens on cash paths, and before the IP lookup has run.
			orderJson
					.put("cvvNumber", cvvNumber);
			orderJson
					.put("ipAddress", ipAddress);
			orderJson
					.put("phone", paymentInfo.getPhone());
			orderJson
					.put("email", paymentInfo.getEmail());
			orderJson
					.put("name", paymentInfo.getName());
			orderJson
					.put("items", cartItemsJson.toString());
            orderJson
                    .put("shipMethodId", paymentInfo.getShipMethodId());
            orderJson
                    .put("shipMethodPrice", paymentInfo.getShipMethodPrice());
            orderJson.put("membershipDiscount", paymentInfo.getMembershipDiscount());

            // Always send these keys, even if empty
			orderJson.put("cartBenefitRedeem", paymentInfo.getCartBenefitRedeem());
			orderJson.put("cartBenefitValue", paymentInfo.getCartBenefitValue());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderJson;
	}


	/**
	 * Sends the final order after a success. It saves the card digits and type, and adds the
	 * session's capture and authorization references to the payload for non-cash payments.
	 */
	private void submitPaymentRequest() {
		customerId = config.Constants.customerId;
		// Save the card's last digits and payment method type
		CartOrderApi.saveCardSettings(paymentInfo.getPaymentMethodLastDigits(), paymentInfo.getPaymentType());
		// Construct JSON payload on a worker thread then submit via API wrapper
        new Thread(new Runnable() {
			@Override
			public void run() {
				//Construct payload
				try {
					try {
					JSONObject payload = buildOrderJson();
					// Non-cash orders need responseJson from the sale or commit reply. PayPal
					// sends the reconciliation id as its method token, and cards send the stored
					// method token.
					if (!paymentInfo.getPaymentType().equals("Cash")) {
						payload.put(
								"captureCode",
								((JSONObject) responseJson.get("responseObject")).has("captureCode")
										? ((JSONObject) responseJson.get("responseObject")).get("captureCode").toString()
										: "");
						payload.put(
								"processorReferenceId",
								((JSONObject) responseJson.get("responseObject")).has("authorizationCode")
										? ((JSONObject) responseJson.get("responseObject")).get("authorizationCode").toString()
										: "");
						if (paymentInfo.getPaymentType().equals("PayPal")) {
							payload.put(
									"paymentMethodToken",
									((JSONObject) responseJson.get("responseObject")).has("reconciliationId")
											? ((JSONObject) responseJson.get("responseObject")).get("reconciliationId").toString()
											: "");
						} else {
							payload.put("paymentMethodToken", paymentMethodToken);
						}
					}
					// Pass the existing order id, if any
					if (cartTotals != null) {
						payload.put("orderId", cartTotals.getOrderId());
					} else {
						payload.put("orderId", "");
					}

					String userCountry;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						userCountry = getResources().getConfiguration().getLocales().get(0).getCountry();
					} else {
						userCountry = getResources().getConfiguration().locale.getCountry();
					}

					payload.put("customerID",customerId);
					payload.put("bizid", DataManager.SessionHolder.session.getBizId());

					// The order save reply is read by getJSON's code 634 branch, which stores
					// order_id and finishes the order.
					showProgress("");
					CartOrderApi.saveBenefit(ActionPopUp.this::getJSON,
							config.Constants.buildRequest(payload, userCountry, "", ""));
					// Clears the used-reward marks for this cart table.
					CartOrderApi.clearUsedReward(currentCartTable());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					AppUtils.showToast(
							ActionPopUp.this,
							(ViewGroup) findViewById(R.id.custom_toast_layout_id),
							getResources().getString(R.string.comunication_error),
							"error",
							false
					);
					hideProgress();
				}
			}
		}).start();
	}


	private void clearLayout(LinearLayout bottomLayout) {
		bottomLayout.removeAllViews();
	}


    /**
     * Checks the payment form and marks every failing field in orange. Checks do not stop at the
     * first failure, so all problems show at once; labels are first reset to their normal state.
     */
    private boolean validatePaymentForm() {

        TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
        EditText emailText = (EditText) findViewById(R.id.emailEdit);

        TextView phoneLabel = (TextView) findViewById(R.id.phoneLabel);
        EditText phoneText = (EditText) findViewById(R.id.phoneEdit);

        TextView creditLabel = (TextView) findViewById(R.id.creditLabel);
        EditText creditText = (EditText) findViewById(R.id.creditEdit);

        TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
        EditText nameText = (EditText) findViewById(R.id.nameEdit);

        TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
        EditText dateText = (EditText) findViewById(R.id.dateEdit);

        TextView cvvLabel = (TextView) findViewById(R.id.cvvLabel);
        EditText cvvText = (EditText) findViewById(R.id.cvvEdit);

        TextView termsLabel = (TextView) findViewById(R.id.termsLabel);

        CheckBox termsCheckBox = (CheckBox) findViewById(R.id.termsCheckBox);

        boolean validated = true;

        emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        emailText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        emailLabel.setText(getResources().getString(R.string.menu_label_37));

        phoneLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        phoneText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        phoneLabel.setText(getResources().getString(R.string.menu_label_245));

        creditLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        creditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        creditLabel.setText(getResources().getString(R.string.menu_label_246));

        nameLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        nameText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        nameLabel.setText(getResources().getString(R.string.menu_label_247));

        dateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        dateText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        cvvLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        cvvText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        termsLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));

        // Shipping is checked here only for a plain cart that has a flagged row and a session that
        // requires shipping.
        if (!hasCoupon && !isAppointment && !hasGiftCard && isBusy && DataManager.SessionHolder.requiresShipping()) {
            validated = validateShipping();
        }

        if (!termsCheckBox.isChecked()) {
            validated = false;
            termsLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
        }

        // Email is required only for new carts. An empty email shows the required message, and a
        // non-empty invalid one shows the invalid message.
        if (cartTotals == null) {
            if (emailText.getText().toString().equals("")) {
                validated = false;
                emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
                emailText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
                emailLabel.setVisibility(View.VISIBLE);
                emailLabel.setText(String.format("%s - %s",
                        getResources().getString(R.string.menu_label_37),
                        getResources().getString(R.string.menu_label_107)));

            }

            if (!devTools.AppUtils.isValidEmail(emailText.getText().toString()) && !emailText.getText().toString().equals("")) {
                validated = false;
                emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
                emailText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
                emailLabel.setVisibility(View.VISIBLE);
                emailLabel.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_37),
                        getResources().getString(R.string.menu_label_244)));
            }
        }
        // Names under four characters fail; for example, "Ann" is rejected.
        if (nameText.getText().toString().length() < 4) {
            validated = false;
            nameLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            nameText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            nameLabel.setVisibility(View.VISIBLE);
            nameLabel.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_247),
                    getResources().getString(R.string.menu_label_107)));
        }
        // Card fields count only when the card radio is on. The number needs at least four
        // characters and must pass CardValidator, the expiry needs the full five-character
        // "MM/YY", and the cvv at least three digits.
        if (creditCardRadio.isChecked()) {
            if (creditText.getText().toString().length() < 4 || !devTools.CardValidator.isValid(creditText.getText().toString())) {
                validated = false;
                creditLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
                creditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
                creditLabel.setVisibility(View.VISIBLE);
                creditLabel.setText(String.format("%s - %s",
                        getResources().getString(R.string.menu_label_246),
                        getResources().getString(R.string.menu_label_255)));
            }
            if (dateText.getText().toString().length() < 5) {
                validated = false;
                dateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
                dateText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
                dateLabel.setVisibility(View.VISIBLE);
            }
            if (cvvText.getText().toString().length() < 3) {
                validated = false;
                cvvLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
                cvvText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
                cvvLabel.setVisibility(View.VISIBLE);
            }
        }

        // A failed form turns the pay button orange with prompt text; the next field change
        // restores it through styleButtons.
        if (!validated) {
            TextView confirmButton = (TextView) findViewById(R.id.btn_ok_buy);
            confirmButton.setText(getResources().getString(R.string.menu_label_253));
            confirmButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            GradientDrawable btnBg = (GradientDrawable) confirmButton.getBackground();
            btnBg.setColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            btnBg.setStroke(1, ContextCompat.getColor(this, R.color.purchaceOrange));
        }

        return validated;
    }


    /**
     * Checks the shipping form and marks failing fields in orange. It also copies the billing name
     * into an empty shipping name.
     */
    private boolean validateShipping() {
        EditText addressLine1Text = (EditText) findViewById(R.id.address1ShippingEdit);
        TextView addressLine1Label = (TextView) findViewById(R.id.address1ShippingLabel);

        EditText cityText = (EditText) findViewById(R.id.cityShippingEdit);
        TextView cityLabel = (TextView) findViewById(R.id.cityShippingLabel);

        TextView stateLabel = (TextView) findViewById(R.id.stateShippingLabel);

        TextView countryLabel = (TextView) findViewById(R.id.countryShippingLabel);

        EditText phoneText = (EditText) findViewById(R.id.phoneShippingEdit);

        TextView phoneLabel = (TextView) findViewById(R.id.phoneShippingLabel);

        EditText shippingNameText = (EditText) findViewById(R.id.nameShippingEdit);

        EditText billingNameText = (EditText) findViewById(R.id.nameEdit);

        boolean validated = true;

        addressLine1Label.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        addressLine1Text.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        addressLine1Label.setText(getResources().getString(R.string.menu_label_86));

        cityLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        cityText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        cityLabel.setText(getResources().getString(R.string.menu_label_87));

        stateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        stateLabel.setText(getResources().getString(R.string.menu_label_13));

        countryLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        countryLabel.setText(getResources().getString(R.string.menu_label_12));

        phoneLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        phoneText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        phoneLabel.setText(getResources().getString(R.string.menu_label_245));

        if (shippingNameText.getText().toString().equals("")) {
            shippingNameText.setText(billingNameText.getText().toString());
        }

        // Phone is optional; a non-empty value must pass isValidPhone.
        if (!devTools.AppUtils.isValidPhone(phoneText.getText().toString().trim()) && !phoneText.getText().toString().equals("")) {
            validated = false;
            phoneLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            phoneText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            phoneLabel.setVisibility(View.VISIBLE);
            phoneLabel.setText(String.format("%s - %s",
                    getResources().getString(R.string.menu_label_245),
                    getResources().getString(R.string.menu_label_254)));

        }

        // The first address line needs four characters; the city needs two after trimming.
        if (addressLine1Text.getText().toString().length() < 4) {
            validated = false;
            addressLine1Label.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            addressLine1Text.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            addressLine1Label.setVisibility(View.VISIBLE);
            addressLine1Label.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_86),
                    getResources().getString(R.string.menu_label_107)));
        }

        if (cityText.getText().toString().trim().length() < 2) {
            validated = false;
            cityLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            cityText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            cityLabel.setVisibility(View.VISIBLE);
            cityLabel.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_87),
                    getResources().getString(R.string.menu_label_107)));
        }

        // Country id 1 also requires a state; the blank row of either spinner has id 0. For
        // example, country 1 with state 0 fails, while any other country with no state passes.
        if (countrySpinner.getSelectedView().getTag().toString().equals("1") && secondSpinner.getSelectedView().getTag().toString().equals("0")) {
            validated = false;
            stateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            secondSpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);

            stateLabel.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_13),
                    getResources().getString(R.string.menu_label_107)));
        }
        if (countrySpinner.getSelectedView().getTag().toString().equals("0")) {
            validated = false;
            countryLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            countrySpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);

            countryLabel.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_12),
                    getResources().getString(R.string.menu_label_107)));
        }

        return validated;
    }


    /**
     * Restores both step buttons to the session colors and texts. Every field listener calls it,
     * so an edit clears the orange error style.
     */
    private void styleButtons() {

        TextView paymentButton;
        TextView confirmButton = (TextView) findViewById(R.id.btn_ok_buy);

        confirmButton.setText(getResources().getString(R.string.menu_label_239).toUpperCase());
        confirmButton.setTextColor(Color.parseColor(devTools.AppUtils.toColorHex(DataManager.SessionHolder.session.textColor())));
        GradientDrawable btnBg = (GradientDrawable) confirmButton.getBackground();
        btnBg.setColor(Color.parseColor(DataManager.SessionHolder.session.backgroundColor()));
        btnBg.setStroke(1, Color.parseColor(DataManager.SessionHolder.session.backgroundColor()));

        if ((paymentButton = (TextView) findViewById(R.id.payment_button)) != null) {
            paymentButton.setText(getResources().getString(R.string.menu_label_248).toUpperCase());
            paymentButton.setTextColor(Color.parseColor(devTools.AppUtils.toColorHex(DataManager.SessionHolder.session.textColor())));
            GradientDrawable paymentButtonBg = (GradientDrawable) paymentButton.getBackground();
            paymentButtonBg.setColor(Color.parseColor(DataManager.SessionHolder.session.backgroundColor()));
            paymentButtonBg.setStroke(1, Color.parseColor(DataManager.SessionHolder.session.backgroundColor()));
        }

    }


    /**
     * Sends the customer record before a card or PayPal session starts. It stores the expiry and
     * card holder values for showScratchEmptyMessage; the reply returns through getJSON code 635
     * to startPayment.
     */
    private void saveCustomerInfo(String name, String email, String phone, String expiryDate, String cardHolderName) throws Exception {
        try {
            String countryCode;
            // API 24 and up read the first configured locale; older versions use the single locale
            // field.
            if (Build.VERSION.SDK_INT >= 24) {
                countryCode = getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                countryCode = getResources().getConfiguration().locale.getCountry();
            }

            valueMap = new HashMap<>();
            valueMap.put("cust_first_name", name);
            valueMap.put("cust_email", email);
            valueMap.put("cust_phone1", phone);
            valueMap.put("country", countryCode);

            this.expiryDate = expiryDate;

            this.cardHolderName = cardHolderName;

            JSONObject params = new JSONObject();
            params.put("customerID", config.Constants.customerKey);
            params.put("bizid", DataManager.SessionHolder.account.getBizId());

            // The customer values and the customer key and business id are combined into one query
            // string.
            String queryString = devTools.AppUtils.buildQuery(valueMap, params);

            CartOrderApi.getCustomerNumber(this, config.Constants.wrap(queryString));
        } catch (Exception e) {
        }
    }


    // Builds the payment request for the given customer and sends it.
    public void startPayment(String customerKey) {
        try {
            // Runs before cartItemsJson is placed in the invoice; if cartItemsJson is still null,
            // put drops the "items" key instead of sending an empty list.
            buildCartItems();

            // JSONObject to hold the invoice information.
            JSONObject invoice = new JSONObject();
            invoice.put("number", "");
            invoice.put("additionalDetails", "");
            invoice.put("items", cartItemsJson);

            // JSONObject to hold the shipping details part of invoice
            JSONObject shippingDetails = new JSONObject();
            shippingDetails.put("amount", paymentInfo.getShippingAmount());
            shippingDetails.put("method", paymentInfo.getShippingMethod());

            // Add shipping details object to the invoice object.
            invoice.put("shippingDetails", shippingDetails);

            // JSONObject to encapsulate the user information.
            JSONObject user = new JSONObject();
            user.put("firstName", paymentInfo.getFirstName());
            // Sends the numeric customer key minus 10000, for example "10042" gives "42". A
            // non-numeric key throws NumberFormatException, which the JSONException catch does not
            // cover.
            user.put("additionalDetails", String.valueOf(Integer.parseInt(customerKey) - 10000));

            // JSONObject to hold all of the payment details
            JSONObject paymentDetails = new JSONObject();
            paymentDetails.put("amount", paymentInfo.getTotalAmount());
            paymentDetails.put("currencyCode", currencySymbol);
            paymentDetails.put("invoice", invoice);
            paymentDetails.put("user", user);

            // JSONObject to hold customer details;
            JSONObject customerDetails = new JSONObject();
            customerDetails.put("customerLoginID", customerKey);
            // Escaped quotes in the login name are unescaped, for example a\'b becomes a'b.
            customerDetails.put("customerLoginName", DataManager.SessionHolder.account.getLoginName().replaceAll("\\\\'", "\'").replaceAll("\\\\\"", "\""));

            // Finally JSONObject to wrap payment details, user and customer details.
            JSONObject requestData = new JSONObject();
            requestData.put("command", "openPayment");
            requestData.put("paymentDetails", paymentDetails);
            requestData.put("customerDetails", customerDetails);

            String paymentWrapper = requestData.toString();
            // Send the request to start the transaction.
            devTools.RequestTask requestTask = new devTools.RequestTask(this::getJSON, 639);
            requestTask.execute(new String[]{paymentWrapper});
        } catch (JSONException je) {
        }
    }


    /**
     * Handles the openPayment reply. A card payment first stores the card as a payment method;
     * other types go straight to the authorization request. Any exception is swallowed.
     */
    public void showScratchEmptyMessage(JSONObject jsonResult) {


        try {
            // make sure { responseStatus = 0 }
            if (jsonResult.get("responseStatus").toString().equals("0")) {

                // get the payment token
                // form the jsonResult get the Object by the name of: responseObject
                JSONObject json = (JSONObject) jsonResult.get("responseObject");

                // Get the paymentToken from the response
                paymentToken = json.get("paymentToken").toString();

                if (paymentInfo.getPaymentType().equals("CreditCard")) {

                    ControllerConfiguration controllerConfiguration =
                            new ControllerConfiguration(
                                    baseUrl,
                                    authKey,
                                    paymentToken,
                                    getApplicationContext()
                            );

                    // The expiry text "MM/YY" splits into month and year, for example "07/30"
                    // gives "07" and "30".
                    String[] parts = expiryDate.split("/");
                    ClientPaymentMethodDetails cpmd =
                            new ClientPaymentMethodDetails(
                                    paymentInfo.getCardNumber(),
                                    parts[0],
                                    parts[1],
                                    cvvNumber,
                                    cardHolderName
                            );

                    cpmd.setUserIdNumber(cardType);

                    AddPaymentMethod method =
                            new AddPaymentMethod(
                                    paymentToken,
                                    paymentInfo.getEmail(),
                                    null,
                                    cpmd,
                                    true, controllerConfiguration
                            );

                    // The task receives this activity, whose onPaymentMethodAdded and
                    // onPaymentError implement the payment callback.
                    new JsonTask.PaymentMethodTask(this).execute(method);

                } else {
                    startPaymentInBackground();
                }

            } else {

                JSONObject messageInfo = (JSONObject) jsonResult.get("responseObject");

                devTools.AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                        messageInfo.get("errorDescription").toString(), "error", false);
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Rebuilds the items array from cartItems each time, so it reflects the latest quantities and
     * prices. Names and variation values are URI-encoded.
     */
    private void buildCartItems() {
        cartItemsJson = new JSONArray();

        for (int i = 0; i < cartItems.size(); i++) {
            CartItem item = cartItems.get(i);

            JSONObject cartItemInfo = new JSONObject();
            try {
                cartItemInfo.put("name", Uri.encode(item.getName()));
                cartItemInfo.put("quantity", item.getQuantity());
                cartItemInfo.put("totalPrice", item.getPrice());
                cartItemInfo.put("price", item.getPrice());
                cartItemInfo.put("item_id", item.getItemId());
                cartItemInfo.put("redeemCode", item.getRedeemCode());
                cartItemInfo.put("item_type", item.getItemType());
                cartItemInfo.put("recordId", item.getRecordId());
                cartItemInfo.put("productSKU", item.getSku());
                cartItemInfo.put("variationValues", Uri.encode(item.getVariationValues()));

                //if item has reward then add redeemed code to cart item
                boolean hasReward = item.getReward() != null;
                // Rows without a reward send "0" as redeem code and empty reward fields.
                cartItemInfo.put("rewardRedeemCode", hasReward ? item.getReward().getRedeemCode() : "0");
                cartItemInfo.put("rewardId", hasReward ? item.getReward().getId() : "");
                cartItemInfo.put("rewardType", hasReward ? item.getReward().getRewardType() : "");
                cartItemInfo.put("rewardValue", hasReward ? item.getReward().getRewardValue() : "");
                // The original price falls back to the current price when none is stored, so
                // unchanged rows send the same value twice.
                cartItemInfo.put("origItemPrice", item.getOriginalPrice() == null || item.getOriginalPrice().equals("")
                        ? item.getPrice() : item.getOriginalPrice());

                // Multi-use source fields are sent only for rows that have a source type.
                if (!item.getMultiuseSourceType().equals("")) {
                    cartItemInfo.put("multiuse_src_type", Uri.encode(item.getMultiuseSourceType()));
                    cartItemInfo.put("multiuse_id", item.getMultiuseId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            cartItemsJson.put(cartItemInfo);
        }
    }


    /**
     * Booking flows skip the shipping calculation; plain carts queue it on the worker thread after
     * any earlier jobs.
     */
    private void submitAsync() {

        if (hasCoupon || isAppointment || hasGiftCard) {
            return;
        }

        executor.submit(this::sendCheckoutRequest);
    }


    /**
     * Executed in the background thread.
     * Sends the cart items and the selected country to the server.
     */
    private void sendCheckoutRequest() {
        // Needs a rendered country row for its tag; it returns quietly when there is none.
        if (countrySpinner.getSelectedView() == null) return;

        try {
            JSONObject calculateShippingCustomerInfo = new JSONObject();
            calculateShippingCustomerInfo.put("customerID", customerId);
            calculateShippingCustomerInfo.put("bizid", DataManager.SessionHolder.session.getBizId());
            calculateShippingCustomerInfo.put("tax", startX);
            calculateShippingCustomerInfo.put("shipCountry", countrySpinner.getSelectedView().getTag().toString());
            calculateShippingCustomerInfo.put("items", cartItemsJson.toString());

            // Stores the current tax amount as a plain string before the shipping reply arrives at
            // code 628.
            paymentInfo.setTaxAmount("" + discountAmount);

            CartOrderApi.calculateShipping(this::getJSON, customerId,
                    helpers.Constants.encodeRequest(calculateShippingCustomerInfo));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Shows the shipping options from the reply. The group's ids equal the array indexes, so the
     * listener reads the chosen entry with get(checkedId) and recalculates totals.
     */
    private void populateShippingOptions(JSONArray calculatedShipping) {
        RadioGroup rg = findViewById(R.id.radioGroupBox);
        rg.removeAllViews();

        rg.setOnCheckedChangeListener((group, checkedId) -> {
            try {
                JSONObject shipInfo = (JSONObject) calculatedShipping.get(checkedId);
                paymentInfo.setShippingPrice(shipInfo.getString("price"));
                paymentInfo.setShippingId(shipInfo.getString("id"));
                paymentInfo.setShippingTime(shipInfo.getString("time"));
                paymentInfo.setShippingTypeName(shipInfo.getString("name"));

                updateTotals();
            } catch (Exception ex) {
            }
        });

        if (calculatedShipping.length() > 0) {
            findViewById(R.id.shippingTopLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.shippingTopLayout2).setVisibility(View.VISIBLE);
            findViewById(R.id.shippingTypeLayout).setVisibility(View.VISIBLE);

            for (int i = 0; i < calculatedShipping.length(); i++) {
                try {
                    JSONObject shipInfo = (JSONObject) calculatedShipping.get(i);

                    RadioButton rb = new RadioButton(this);

                    rb.setText(String.format("%s: %s (%s %s)",
                            shipInfo.getString("name"),
                            devTools.AppUtils.formatCurrency(shipInfo.getString("price")
                                    + " " + currencySymbol),
                            shipInfo.getString("time"),
                            getResources().getString(R.string.menu_label_381)));

                    rb.setTextColor(Color.parseColor(getResources().getString(R.string.cartBlack)));

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        rb.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
                    }

                    rb.setId(i);

                    //select this item
                    if (i == 0 || memo.equals(shipInfo.getString("id")))
                        rb.setChecked(true);

                    rg.addView(rb);
                } catch (Exception ex) {
                }
            }
        } else {
            // No options means free shipping with an empty id, hidden shipping blocks and a
            // recalculation.
            paymentInfo.setShippingPrice("0");
            paymentInfo.setShippingId("");
            paymentInfo.setShippingTime("");
            findViewById(R.id.shippingTypeLayout).setVisibility(View.GONE);
            findViewById(R.id.shippingTopLayout).setVisibility(View.GONE);
            findViewById(R.id.shippingTopLayout2).setVisibility(View.GONE);

            updateTotals();
        }
    }


    /**
     * Recomputes totals including the chosen shipping price and refreshes every total label. It
     * also sets the payment type label and radios, and switches to the free path when the total is
     * zero.
     */
    private void updateTotals() {
        TextView grandTotalLabel = findViewById(R.id.totalValue);
        TextView grandTotalLabel2 = findViewById(R.id.totalValue2);
        TextView shippingValueLabel = findViewById(R.id.shippingTopValue);
        TextView shippingValueLabel2 = findViewById(R.id.shippingTopValue2);

        if (hasRadioOptions) {
            lastY = 0;
        }

        // Rounds to cents, for example 19.999 becomes 20.00.
        this.cartSubTotal = Math.round(cartSubTotal * 100) / 100.0f;
        lastY = Math.round(lastY * 100) / 100.0f;

        //calculate cart Benefits
        applyCartBenefits();

        if (DataManager.SessionHolder.isPriceIncludingTax() && cartTotals == null) {
            // Tax included in prices is extracted from the subtotal. For example, 118 at 18% gives
            // 118 / 1.18 = 100, so the tax is 18.
            float discountX14 = startX / 100f + 1f;
            float p = cartSubTotal / discountX14;
            this.discountAmount = cartSubTotal - p;
            this.discountAmount = Math.round(discountAmount * 100) / 100.0f;
        } else {
            // Otherwise the tax is charged on the subtotal after both discounts plus shipping. For
            // example, (100 − 10 − 0 + 5) × 8 / 100 = 7.60.
            this.discountAmount = (cartSubTotal - lastY - cartDiscountAmount +
                    Float.parseFloat(paymentInfo.getShippingPrice())) * startX / 100;
            this.discountAmount = Math.round(discountAmount * 100) / 100.0f;
        }

        // Shipping is part of the total here. Tax is added only when it is not already in the
        // prices, or when an existing order is paid; for example, 95 + 7.60 = 102.60.
        grandTotal = cartSubTotal - lastY - cartDiscountAmount + Float.parseFloat(paymentInfo.getShippingPrice());

        if (!DataManager.SessionHolder.isPriceIncludingTax() || cartTotals != null) {
            grandTotal += discountAmount;
        }

        grandTotal = Math.round(grandTotal * 100) / 100.0f;

        paymentInfo.setMembershipDiscount(lastY + "");
        paymentInfo.setCartDiscount(cartDiscountAmount + ""); //cartDiscount

        String grandTotalStr = String.format(Locale.ENGLISH, "%.2f %s", grandTotal, currencySymbol);
        String grandTotalStr2 = String.format(Locale.ENGLISH, "%.2f", grandTotal);

        grandTotalLabel.setText(devTools.AppUtils.formatCurrency(grandTotalStr));
        grandTotalLabel2.setText(grandTotalStr2);

        String shippingStr = String.format(Locale.ENGLISH, "+ %.2f %s",
                Float.parseFloat(paymentInfo.getShippingPrice()), currencySymbol);

        // For "+ 5.00 CUR", the parts are "+" and "5.00", so styling starts at 1 + 4 + 1 = 6, the
        // currency text.
        String[] parts = shippingStr.split(" ");

        //create spannableStrings, styling the currency part.
        SpannableString newStr =
                devTools.AppUtils.styleCurrency(shippingStr, parts[0].length() + parts[1].length() + 1,
                        shippingStr.length());

        shippingValueLabel.setText(newStr);

        updateMembershipDiscount();
        updateCartDiscount();

        shippingValueLabel2.setText(newStr);

        updateTaxRow();

        paymentInfo.setTaxAmount(String.format(Locale.ENGLISH, "%.2f", discountAmount));
        paymentInfo.setTotal(String.format(Locale.ENGLISH, "%.2f", grandTotal));

        // A zero total hides the provider link and the chooser, selects cash and shows the no-card
        // notice.
        if (grandTotal == 0) {

            totalToPayLabel.setText(handleCustomerResponse("Free"));
            findViewById(R.id.linkWrapper).setVisibility(View.GONE);
            paymentInfo.setPaymentType("Cash");
            cashRadio.setChecked(true);
            creditCardRadio.setChecked(false);
            payPalRadio.setChecked(false);
            findViewById(R.id.ccppLayout).setVisibility(View.GONE);
            findViewById(R.id.haveCCLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.linkWrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.ccppLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.haveCCLayout).setVisibility(View.GONE);

            // Keeps the card choice if checked. Otherwise PayPal is picked when offered, then
            // cash.
            if (!cashOnDelivery) {
                if (creditCardRadio.isChecked()) {

                    creditCardLayout.setVisibility(View.VISIBLE);
                    totalToPayLabel.setText(handleCustomerResponse("CreditCard"));

                    creditCardRadio.setChecked(true);
                    cashRadio.setChecked(false);
                    payPalRadio.setChecked(false);
                } else if (hasCreditCardOption) {
                    totalToPayLabel.setText(handleCustomerResponse("PayPal"));
                    creditCardLayout.setVisibility(View.GONE);

                    payPalRadio.setChecked(true);
                    creditCardRadio.setChecked(false);
                    cashRadio.setChecked(false);
                } else {
                    totalToPayLabel.setText(handleCustomerResponse("Cash"));
                    creditCardLayout.setVisibility(View.GONE);

                    cashRadio.setChecked(true);
                    payPalRadio.setChecked(false);
                    creditCardRadio.setChecked(false);
                }
            } else {
                totalToPayLabel.setText(handleCustomerResponse("CreditCard"));
            }
        }
    }


    /**
     * Writes the tax row. Included tax is shown plainly and added tax gets a "+ " prefix. A zero
     * tax hides both rows' parent views.
     */
    private void updateTaxRow() {
        TextView currencyLabel = findViewById(R.id.taxValue);

        TextView currencyLabel2 = findViewById(R.id.taxValue2);

        if (discountAmount != 0) {
            String taxString = String.format(Locale.ENGLISH, "%.2f %s",
                    discountAmount, currencySymbol);

            SpannableString newStr;

            if (DataManager.SessionHolder.isPriceIncludingTax() && cartTotals == null) {
                newStr = devTools.AppUtils.formatCurrency(taxString);
            } else {
                taxString = "+ " + taxString;
                String[] parts = taxString.split(" ");
                newStr = devTools.AppUtils.styleCurrency(taxString, parts[0].length() + parts[1].length() + 1,
                        taxString.length());
            }

            currencyLabel.setText(newStr);
            currencyLabel2.setText(newStr);

        } else {
            ((View) currencyLabel.getParent()).setVisibility(View.GONE);
            ((View) currencyLabel2.getParent()).setVisibility(View.GONE);
        }
    }


    /**
     * Works out the cart-wide discount from the first stored benefit and copies its ids into
     * paymentInfo.
     */
    private void applyCartBenefits() {
        if (cartBenefits.size() > 0) {

            BBCartBenefitObject benefitObject = (BBCartBenefitObject) cartBenefits.get(0);

            if (benefitObject.getType().equals("amount"))
                this.cartDiscountAmount = Float.valueOf(benefitObject.getValue());
            else {
                Float percOff = Float.valueOf(benefitObject.getValue());
                // Percent benefits are rounded to cents: a subtotal of 45.50 at 10% gives
                // round(455) / 100 = 4.55.
                this.cartDiscountAmount = Math.round(cartSubTotal * percOff) / 100.0f;
            }

            //make sure we don't go over the subtotal.
            if (cartDiscountAmount > cartSubTotal)
                this.cartDiscountAmount = cartSubTotal;

            paymentInfo.setBenefitId(benefitObject.getId());
            // The order sends the benefit's code and value (finishWithResult sets them only after
            // the order has gone).
            paymentInfo.setCartBenefitRedeem(benefitObject.getBenefitRedeem());
            paymentInfo.setCartBenefitValue(benefitObject.getBenefitValue());
        } else {
            this.cartDiscountAmount = 0.0f;
            paymentInfo.setBenefitId("");
            paymentInfo.setCartBenefitRedeem("");
            paymentInfo.setCartBenefitValue("");
        }
    }


    /**
     * Shows the membership discount from lastY, for example "- 9.00" with the currency styled, or
     * hides both rows when it is zero.
     */
    public void updateMembershipDiscount() {

        if (lastY != 0) {
            TextView valueDiscountLabel = findViewById(R.id.membershipDiscountValue);
            TextView valueDiscountLabel2 = findViewById(R.id.membershipDiscountValue2);
            findViewById(R.id.membershipDiscountLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.membershipDiscountLayout2).setVisibility(View.VISIBLE);

            String discountString = String.format(Locale.ENGLISH, "- %.2f %s",
                    lastY, currencySymbol);

            String[] parts = discountString.split(" ");

            //create spannableStrings, styling the currency part.
            SpannableString newStr = devTools.AppUtils.styleCurrency(discountString, parts[0].length() + parts[1].length() + 1,
                    discountString.length());
            valueDiscountLabel.setText(newStr);
            valueDiscountLabel2.setText(newStr);
        } else {
            findViewById(R.id.membershipDiscountLayout).setVisibility(View.GONE);
            findViewById(R.id.membershipDiscountLayout2).setVisibility(View.GONE);
        }


    }


    /**
     * Shows the cart discount rows, formatted like the membership discount, or hides them when the
     * amount is zero.
     */
    public void updateCartDiscount() {
        if (cartDiscountAmount != 0) {

            TextView valueDiscountLabel = (TextView) cartDiscountLayout.findViewById(R.id.cartDiscountBillingValue);
            TextView valueDiscountLabel2 = (TextView) cartDiscountLayout2.findViewById(R.id.cartDiscountBillingValue2);

            cartDiscountLayout.setVisibility(View.VISIBLE);
            cartDiscountLayout2.setVisibility(View.VISIBLE);

            String discountString = String.format(Locale.ENGLISH, "- %.2f %s", cartDiscountAmount, currencySymbol);
            String[] parts = discountString.split(" ");

            //create spannableStrings, styling the currency part.
            SpannableString newStr = devTools.AppUtils.styleCurrency(discountString, parts[0].length() + parts[1].length() + 1, discountString.length());
            valueDiscountLabel.setText(newStr);
            valueDiscountLabel2.setText(newStr);
        } else {
            cartDiscountLayout.setVisibility(View.GONE);
            cartDiscountLayout2.setVisibility(View.GONE);
        }
    }


    private void startPaymentInBackground() {
        // A separate thread is used because the IP lookup and request run blocking network calls.
        new Thread(this::submitPaymentRequest2).start();
    }


    /**
     * Sends the sale or authorization request. Cards run a sale with the stored method token and
     * the client IP. Other types ask for authorization with a redirect to the verify page that
     * showPayPalWebView watches.
     */
    private void submitPaymentRequest2() {

        try {
            // The IP lookup service comes from the checkIpUrl setting, with a built-in default.
            // Its first line is the address.
            URL whatsMyIp = new URL(devTools.PaptapApi.serviceUrl("checkIpUrl", "http://checkip.amazonaws.com"));
            BufferedReader in = new BufferedReader(new InputStreamReader(whatsMyIp.openStream()));

            ipAddress = in.readLine();
        } catch (Exception ex) {
            ipAddress = "";
            ex.printStackTrace();
        }

        try {
            JSONObject paymentMethodDetails = new JSONObject();
            if (paymentInfo.getPaymentType().equals("CreditCard")) {
                paymentMethodDetails.put("cvvNumber", cvvNumber);
                paymentMethodDetails.put("redirectUrl", "");
                paymentMethodDetails.put("authorize3DSecure", false);
            } else {

                paymentMethodDetails.put("redirectUrl", String.format(
                        "%s/checkout/verify_sale.php?bizid=%s&pytoken=%s",
                        devTools.AppUtils.getConfigValue("paptapUrl", this),
                        DataManager.SessionHolder.session.getBizId(),
                        paymentToken));

                paymentMethodDetails.put("allowPayPalCreditCardPayment", true);
            }

            JSONObject paymentMethodInfo = new JSONObject();
            if (paymentInfo.getPaymentType().equals("CreditCard")) {

                paymentMethodInfo.put("paymentMethodToken", paymentMethodToken);
                paymentMethodInfo.put("paymentMethodType", paymentInfo.getPaymentType());
                paymentMethodInfo.put("paymentMethodDetails", paymentMethodDetails);
            } else {
                paymentMethodInfo.put("paymentMethodType", paymentInfo.getPaymentType());
                paymentMethodInfo.put("paymentMethodDetails", paymentMethodDetails);
            }

            // The local paymentInfo JSON hides the field of the same name, so the OrderData is
            // reached through this.paymentInfo.
            JSONObject paymentInfo = new JSONObject();
            if (this.paymentInfo.getPaymentType().equals("CreditCard")) {
                paymentInfo.put("command", "sale");
                paymentInfo.put("paymentToken", paymentToken);
                paymentInfo.put("ipAddress", ipAddress);
                paymentInfo.put("paymentMethod", paymentMethodInfo);
            } else {
                paymentInfo.put("command", "authorizePayment");
                paymentInfo.put("paymentToken", paymentToken);
                paymentInfo.put("paymentMethod", paymentMethodInfo);
            }

            String orderInfo = paymentInfo.toString();

            // The reply comes back as code 637 to saveMembershipSubscription.
            RequestTask jsonTask = new RequestTask(this::getJSON, 637);
            jsonTask.execute(orderInfo);

        } catch (Exception ex){
            // Errors are shown on the UI thread, since this runs on a worker thread.
            runOnUiThread(() -> {
                showError(ex);
            });

            ex.printStackTrace();
        }
    }


    private void showError(Exception ex) {
        devTools.AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                ex.getMessage(), "error");
    }


    /**
     * Handles the sale or authorization reply. A card sale completes the order at once; other
     * types open the returned redirect page. Error replies show the server's description.
     */
    public void saveMembershipSubscription(JSONObject jsonResult) {
        // hide loading spinner...
        try {
            hideProgress();
        }
        catch (Exception ex){}

        try {
            responseJson = jsonResult;
            String status = jsonResult.get("responseStatus").toString();
            if (status.equals("0")) {

                // credit card payments are done here, other payments continue at the returned redirect URL
                if (this.paymentInfo.getPaymentType().equals("CreditCard")) {

                    devTools.AppUtils.saveConfigValue("requestPaydType", "Credit Card", this);

                    showChatUnreadBadge();
                } else {

                    JSONObject jRespObject = (JSONObject) jsonResult.get("responseObject");

                    cachedText = jRespObject.get("redirectUrl").toString();

                    showPayPalWebView();
                }
            } else {
                JSONObject jRespObject = (JSONObject) jsonResult.get("responseObject");

                devTools.AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                        jRespObject.get("errorDescription").toString(), "error", false);

            }
        } catch (Exception ex) {
        }
    }


    private void loadProgramsAsync(String response) throws Exception {

        // Parsing runs on the worker thread after any earlier queued jobs.
        executor.submit(() -> parsePrograms(response));
    }


    /**
     * Finds the published program whose id equals authKey and collects the display names of its
     * payment methods. Any other program is skipped.
     */
    private void parsePrograms(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray programsArray = jsonResponse.getJSONArray("programs");

            for (int i = 0; i < programsArray.length(); i++) {
                JSONObject program = programsArray.getJSONObject(i);

                String programId = program.getString("programId");

                if (!programId.equals(authKey) || !program.getString("status").equals("Published")) {
                    continue;
                }

                JSONArray processorsArray = program.getJSONArray("processors");

                for (int j = 0; j < processorsArray.length(); j++) {
                    JSONObject processor = processorsArray.getJSONObject(j);

                    JSONArray paymentMethodsArray = processor
                            .getJSONArray("acceptablePaymentMethods");

                    for (int k = 0; k < paymentMethodsArray.length(); k++) {
                        // "Pay Pal" sets hasCreditCardOption; "Visa", "MasterCard" or "American
                        // express" set cardsEnabled. Flags are only ever turned on here.
                        if (((JSONObject) paymentMethodsArray.
                                get(k)).getString("displayName").equals("Pay Pal")) {
                            hasCreditCardOption = true;
                        }
                        if (((JSONObject) paymentMethodsArray.
                                get(k)).getString("displayName").equals("Visa") ||
                                ((JSONObject) paymentMethodsArray.
                                        get(k)).getString("displayName").equals("MasterCard") ||
                                ((JSONObject) paymentMethodsArray.get(k)).getString("displayName")
                                        .equals("American express")) {
                            cardsEnabled = true;
                        }
                    }
                }
            }
        } catch (JSONException jsonException) {
            // Do nothing
        }

        // The chooser is refreshed on the UI thread even when parsing failed part way, using
        // whatever flags were set.
        runOnUiThread(this::onProgramsLoaded);
    }


    private void onProgramsLoaded() {
        refreshUnreadCounts();
    }


    /**
     * Fills a spinner with the countries and selects the saved one. Choosing a country triggers
     * the shipping request and loads its states.
     */
    private void loadCountries(final int selectedStateId, final int selectedCountryId, final Spinner spinner) {
        dbHelper = new DatabaseHelper(this);
        // The union adds a blank row with id 0 when a country with id 1 exists. Its empty name
        // sorts first, so position 0 is "no country".
        final Cursor cursor = dbHelper.runQuery("SELECT 0 AS _id,'' AS _value FROM Country where country_id = 1  union SELECT country_id AS _id,country_name AS _value FROM Country order by country_name");

        final ArrayList<Map<String, String>> countriesList = new ArrayList<Map<String, String>>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    HashMap<String, String> map;

                    map = new HashMap<String, String>();

                    map.put("_id", cursor.getString(0));
                    map.put("_value", cursor.getString(1));

                    countriesList.add(map);

                } while (cursor.moveToNext());
            }
        }

        final MapListAdapter adapterItems
         = new MapListAdapter(this, countriesList,
         R.layout.custom_spinner_item_text,

         new String[] {"_value"},
         new int[] {R.id.text1},
         true);


        spinner.setAdapter(adapterItems);

		// Finds the position of the saved id in the query result, so 0 selects the blank row.
		final int idx=AppUtils.get_spin_index(cursor,String.valueOf(selectedCountryId));

        spinner.setSelection(idx);

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
                return false;
            }
        });

        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                final Spinner state = (Spinner) findViewById(R.id.spinnerState);

                String selCountry = selectedItemView.getTag().toString();

                styleButtons();

                // The blank country shows the tax and shipping note for plain carts. A real
                // country rebuilds the items and requests shipping again.
                if (selCountry.equals("0")) {

                    if (!hasCoupon && !isAppointment && !hasGiftCard) {
                        findViewById(R.id.taxShippingStatus).setVisibility(View.VISIBLE);
                    }
					titleView.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));

                } else {
                    findViewById(R.id.taxShippingStatus).setVisibility(View.GONE);
                    buildCartItems();
                    submitAsync();
					titleView.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					(countrySpinner.getBackground()).setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);


                }
                loadStates(selectedStateId, selCountry, state);
            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

    }


    /**
     * Fills the state spinner. Only country "1" gets the full list; any other country gets just
     * the blank row and a disabled spinner.
     */
    private void loadStates(final int selectedStateId, final String selectedCountryId, final Spinner spinner) {
        dbHelper = new DatabaseHelper(this);
        String query;
        query = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1  union SELECT state_id AS _id,state_name AS _value FROM state order by state_name";

        // only the country with id 1 has a state list
        if (!selectedCountryId.equals("1")) {
            query = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1";
            spinner.setEnabled(false);

        } else {
            spinner.setEnabled(true);
        }

        final Cursor cursor = dbHelper.runQuery(query);

        final ArrayList<Map<String, String>> statesList = new ArrayList<Map<String, String>>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    HashMap<String, String> map;

                    map = new HashMap<String, String>();

                    map.put("_id", cursor.getString(0));
                    map.put("_value", cursor.getString(1));

                    statesList.add(map);

                } while (cursor.moveToNext());
            }
        }

        final MapListAdapter adapterItems
         = new MapListAdapter(this, statesList, R.layout.custom_spinner_item_text,

         new String[] {"_value"},
         new int[] {R.id.text1},
         true);


        spinner.setAdapter(adapterItems);

		final int idx=AppUtils.get_spin_index(cursor,String.valueOf(selectedStateId));

        spinner.setSelection(idx);

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
                return false;
            }
        });

        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String selectedState = selectedItemView.getTag().toString();

                styleButtons();

                if (selectedState.equals("0")) {
		
                    stateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));

                } else {
                    stateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					(secondSpinner.getBackground()).setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

                }

            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });


    }


    /**
     * Dispatches each reply by request code after the base class handles it. Parse errors are
     * mostly ignored, leaving the screen as it was.
     */
    @Override
    public void getJSON(int code, String output) {
        super.getJSON(code, output);

        // 628: shipping options for the chosen country.
        if (code == 628) {
            try {

                JSONArray resultsData = new JSONArray(output);

                populateShippingOptions(resultsData);

            } catch (JSONException e) {

            }
        }

        // 636: payment programs, parsed on the worker thread.
        if (code == 636) {

            try {
                loadProgramsAsync(output);
            } catch (Exception e) {

            }
        }

        // 638: commit reply after the payment page.
        if (code == 638) {

            try {
                JSONObject orderDetails = new JSONObject(output);
                showMembershipMessage(orderDetails);

            } catch (JSONException e) {

            }

        }

        // 639: openPayment reply with the payment token.
        if (code == 639) {

            try {
                JSONObject orderDetails = new JSONObject(output);
                showScratchEmptyMessage(orderDetails);

            } catch (Exception e) {

            }

        }

        // 637: sale or authorization reply.
        if (code == 637) {

            try {
                JSONObject orderDetails = new JSONObject(output);
                saveMembershipSubscription(orderDetails);

            } catch (JSONException e) {

            }

        }

        // 634: order saved; its order id is stored and the order finished on the UI thread.
        if (code == 634) {
            try {
                JSONObject orderDetails = new JSONObject(output);
                confirmedOrderId = orderDetails.getString("order_id");
                runOnUiThread(() -> onOrderPlaced());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 635: the output is used as the customer key for openPayment.
        if (code == 635) {
            startPayment(output);
        }

        // 1000: benefits, then initViews.
        if (code == 1000) {
            try {
                JSONObject orderDetails = new JSONObject(output);
                handleTransactionObjects(orderDetails);

            } catch (JSONException e) {

            }
        }

        // 646: charge reply; a parse error shows the communication toast.
        if (code == 646) {
            try {

                JSONObject dataObject = new JSONObject(output);

                handleChargeResponse(dataObject);
                return;

            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.comunication_error), "error");
                hideProgress();
            }

        }

        // 650: multi-use validation. Code "0" lists item errors, any other code shows the payment
        // step, and the progress indicator is hidden either way.
        if (code == 650) {


            try {
                JSONObject dataObject = new JSONObject(output);
                String responseCode = dataObject.getString("code");

                if (responseCode.equals("0")) {
                    JSONArray errorsList = dataObject.getJSONArray("errors");
                    showCartItemErrors(errorsList);

                } else {
                    showPaymentButtons();

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            hideProgress();
        }

    }


    private void onOrderPlaced() {

        finishWithResult(false);
    }


    /**
     * Marks the cart rows matching each error entry with code "0" by type and id, with a warning
     * icon and red reward text. Then it opens a dialog for the first such error and stops.
     */
    public void showCartItemErrors(JSONArray errorsList) {

        String errorCode;
        String errorMessage;
        String resultForItemId;
        String resultForItemType;

        int listLength = errorsList.length();

        JSONObject errorDetails;
        String dialogMessage, okButtonLabel;

        int length = cartItems.size();

        for (int i = 0; i < listLength; i++) {

            try {

                errorDetails = errorsList.getJSONObject(i);
                errorCode = errorDetails.getString("code");

                if (errorCode.equals("0")) {

                    resultForItemType = errorDetails.getString("type");
                    resultForItemId = errorDetails.getString("id");

                    for (int j = 0; j < length; j++) {

                        CartItem theItem = cartItems.get(j);
                        String itemType = theItem.getType();
                        String itemId = theItem.getId();

                        if (itemType.equals(resultForItemType) && itemId.equals(resultForItemId)) {

                            // displaying UI indicators of insufficient memberships/ punch passes for cart line items
                            RelativeLayout theItemRow = (RelativeLayout) cartItemsLayout.getChildAt(j).findViewWithTag(theItem);

                            theItemRow.findViewById(R.id.warningImage).setVisibility(View.VISIBLE);
                            TextView calnedTextView = (TextView) theItemRow.findViewById(R.id.rewardValueTextView);
                            calnedTextView.setTextColor(Color.RED);

                        }
                    }

                    // loading dialog details
                    String itemType;
                    if (errorDetails.getString("type").equals("subscription")) {
                        itemType = getString(R.string.subscription);
                    } else {
                        itemType = getString(R.string.punch_pass);
                    }

                    errorMessage = errorDetails.getString("message");

                    // "no_uses_left" gets its own text; any other message uses the expired text.
                    // #item_type# is replaced with subscription or punch pass.
                    if (errorMessage.equals("no_uses_left")) {
                        dialogMessage = getString(R.string.no_uses_left);
                        dialogMessage = dialogMessage.replace("#item_type#", itemType);
                    } else {
                        dialogMessage = getString(R.string.subscription_expired);
                        dialogMessage = dialogMessage.replace("#item_type#", itemType);
                    }

                    okButtonLabel = getString(R.string.ok_got_it);

                    // showing dialog details
					showTwoButtonDialog(dialogMessage, null, okButtonLabel, 0);
					return;

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Handles the card charge reply. Code "1" completes the order and stores a returned default
     * card; "0" shows the charge message; anything else shows a generic error.
     */
    public void handleChargeResponse(JSONObject responseObject) {
        try {
            String msgCode = responseObject.getString("code");
            if (msgCode.equals("1")) {
                confirmedOrderId = responseObject.getString("order_id");
                showCongratulationLayout();
                finishWithResult(false);


                try {
                    if (responseObject.has("default_payment_source")) {
                        JSONObject defaultPaymentSource = responseObject.getJSONObject("default_payment_source");
                        SessionHolder.defaultPaymentSource = CartOrderApi.parseCard(defaultPaymentSource);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                if (msgCode.equals("0")) {
                    AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), responseObject.getString("charge_message"), "error");
                    hideProgress();
                } else {
                    AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.comunication_error), "error");
                    hideProgress();
                }
            }
        } catch (JSONException e) {
            hideProgress();
            AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.comunication_error), "error");
            e.printStackTrace();
        }
    }


    /**
     * Handles the benefits reply. It rebuilds the per-item reward map and the cart-wide reward
     * list, saves each benefit locally, stores the membership percentage, and then calls
     * initViews.
     */
    public void handleTransactionObjects(JSONObject payload) {


        if (SessionHolder.itemBenefits != null) {
            SessionHolder.itemBenefits.clear();
        } else {
            SessionHolder.itemBenefits = new HashMap<>();
        }

        try {

            String membershipDiscount = payload.getString("membershipDiscount");

            SessionHolder.appSettings.setMembershipDiscount(membershipDiscount);

            JSONArray benefitsList = payload.getJSONArray("benefits");

            // A first entry with recordID "0" means there are no benefits, and the list is
            // skipped.
            if (!benefitsList.getJSONObject(0).getString("recordID").equals("0")) {

                int length = benefitsList.length();

                JSONObject benefitJson;
                Box<PTLoyaltyObject> tbl = PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class);

                for (int j = 0; j < length; j++) {

                    benefitJson = benefitsList.getJSONObject(j);

                    PTLoyaltyObject benefit = MembershipDataMapper.toLoyaltyObject(benefitJson);
                    tbl.put(benefit);

                    JSONArray categoriesList = benefitJson.getJSONObject("data").getJSONArray("rewards_list");
                    int categoriesLength = categoriesList.length();

                    // Each benefit is listed under every item id in its rewards_list unless
                    // excluded. For example, item ids "7" and "9" both get it.
                    if (categoriesLength > 0) {

                        for (int k = 0; k < categoriesLength; k++) {

                            String categoryId = categoriesList.getJSONObject(k).getString("item_id");

                            if (!benefit.getExcluded().equals("1")) {

                                if (SessionHolder.itemBenefits.containsKey(categoryId)) {
                                    SessionHolder.itemBenefits.get(categoryId).add(benefit);
                                } else {

                                    ArrayList<PTLoyaltyObject> benefitsArray = new ArrayList<PTLoyaltyObject>();
                                    benefitsArray.add(benefit);
                                    SessionHolder.itemBenefits.put(categoryId, benefitsArray);

                                }

                            }

                        }

                    } else {
                        // Benefits without item entries, not excluded and not of type other or
                        // custom, go to the cart discount switch.
                        if (!benefit.getExcluded().equals("1") && !benefit.getRewardType().equals("other") && !benefit.getRewardType().equals("custom")) {
                            availableRewards.add(benefit);
                                            }

                    }

                }

            }


        } catch (JSONException e) {

        }

        // Called even when the reply could not be parsed, so the cart still appears.
        initViews();

    }


    @Override
    public void onPaymentError(String msg) {
        AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), msg, "error");
    }


    /**
     * After the card is stored, its token, type and last digits are recorded for the order, and
     * the sale request starts.
     */
    @Override
    public void onPaymentMethodAdded(ZoozServerResponse<? extends ZoozResponseObject> zoozServerResponse) {

        AddPaymentMethodResponse addCreditCardResponse
         = (AddPaymentMethodResponse) zoozServerResponse.getResponseObject();

        paymentMethodToken = addCreditCardResponse.getPaymentMethodToken();
        paymentInfo.setPaymentMethodType(addCreditCardResponse.getPaymentMethodType());
        paymentInfo.setLastFourDigits(addCreditCardResponse.getLastFourDigits());

        startPaymentInBackground();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        // Back returns 623 for booking flows and 626 for the plain cart.
        if (hasCoupon || hasGiftCard || isAppointment) {
            setResult(623, null);
        } else {
            setResult(626, null);
        }
        menuNavigationEnabled = false;
        super.onBackPressed();
    }


    public void addToSubTotal(float preTaxAmount) {
        this.cartSubTotal += preTaxAmount;
    }


    /**
     * Sums the quantities of rows with the given package id, for example rows of 2 and 3 give 5.
     */
    public int getPackageQuantity(String packageId) {

        int total = 0;

        int length = cartItems.size();

        for (int i = 0; i < length; i++) {

            CartItem item = cartItems.get(i);

            if (item.getPackageId().equals(packageId)) {
                total += Integer.valueOf(item.getQuantity());
            }
        }

        return total;

    }


    /**
     * First pass at the totals, without shipping. It derives the membership discount, cart
     * discount and tax, writes the labels and stores discount and tax strings in paymentInfo.
     */
    public void calculateTotals() {
        final TextView cartSubTotalText = (TextView) findViewById(R.id.subTotalValue);
        final TextView cartSubTotalText2 = (TextView) findViewById(R.id.subTotalValue2);

        final TextView cartTotalText = (TextView) findViewById(R.id.totalValue);//cart grandtotal
        final TextView cartTotalText2 = (TextView) findViewById(R.id.totalValue2);

        lastY = 0;

        // The membership percentage comes from the benefits reply, for example "10".
        lastX = Float.parseFloat(SessionHolder.appSettings.getMembershipDiscount());

        cartSubTotal = Math.round(cartSubTotal * 100) / 100f;


        //apply cart wide discounts
        applyCartBenefits();

        //apply membership discount
        if (lastX != 0) {

            // The membership discount applies after the cart discount. For example, (100 − 10) ×
            // 10 / 100 = 9.
            lastY = (cartSubTotal - cartDiscountAmount) * (lastX / 100);
        }

        if (expressCheckout == true) {
            lastY = 0.0f;
        }

        lastY = Math.round(lastY * 100) / 100f;

        float preTaxAmount = Float.valueOf(paymentInfo.getShippingPrice());

        paymentInfo.setDiscount("" + lastY);

        // The tax rate is kept in startX for updateTotals and the shipping request.
        startX = Float.parseFloat(SessionHolder.getTaxRate());

        /* prices already include tax: extract the tax part from the subtotal */
        if (SessionHolder.isTaxIncluded() && cartTotals == null) {

            if (labelOne == null) {
                labelOne = (TextView) findViewById(R.id.taxLabel);
            }
            if (labelTwo == null) {
                labelTwo = (TextView) findViewById(R.id.taxLabel2);
            }

            // changing tax label to including tax
            String newTaxLabel = getString(R.string.menu_label_242) + " (" + getString(R.string.tax_included_in_price) + ")";
            labelOne.setText(newTaxLabel);
            labelTwo.setText(newTaxLabel);

            // discountAmount briefly holds the divisor 1 + rate/100 before holding the tax. For
            // example, at 18% it is 1.18, then 118 − 100 = 18.
            discountAmount = startX / 100;
            discountAmount += 1;
            float subTotalIncludingTax = cartSubTotal / discountAmount;
            discountAmount = cartSubTotal - subTotalIncludingTax;
            discountAmount = Math.round(discountAmount * 100) / 100f;

        } else {

            // The tax base includes the stored shipping price, but the total below does not add
            // it; updateTotals does that once options arrive.
            discountAmount = (cartSubTotal - lastY - cartDiscountAmount + preTaxAmount) / 100;
            discountAmount = discountAmount * startX;
            discountAmount = Math.round(discountAmount * 100) / 100f;

        }

        grandTotal = cartSubTotal - lastY - cartDiscountAmount;

        if (!SessionHolder.isTaxIncluded() || cartTotals != null) {
            grandTotal += discountAmount;
        }

        grandTotal = Math.round(grandTotal * 100) / 100f;

        SpannableString spannableString = AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s", cartSubTotal, currencySymbol));

        cartSubTotalText.setText(spannableString);
        cartSubTotalText2.setText(spannableString);

        spannableString = AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s", grandTotal, currencySymbol));

        cartTotalText.setText(spannableString);
        cartTotalText2.setText(spannableString);

        updateMembershipDiscount();

        updateCartDiscount();

        updateTaxRow();

        paymentInfo.setTax("" + discountAmount);

    }


    /**
     * Resets the subtotal, because populateCart adds to it, then rebuilds the rows and the full
     * totals with shipping.
     */
    public void recalculateTotals() {
        cartSubTotal = 0;
        populateCart();
        updateTotals();
    }


    @Override
    public void onDiscountStateChanged(boolean failed) {
        closePopup();
        if(failed){
            cartDiscountSwitch.setChecked(false);
        }
    }


    /**
     * Applies a chosen reward. itemPos is -1 for cart-wide rewards from the switch, otherwise the
     * row index.
     */
    @Override
    public void applyReward(PTLoyaltyObject rewardObject, int itemPos) {
        CartItem cartItem = null;
        if(itemPos != -1) {
            cartItem = cartItems.get(itemPos);
        }

        if (rewardObject.getType().equals("coupon")) {
            if(!rewardObject.getCouponType().equals("cart_discount")) {
                // A quantity coupon needs between min and min + value units of the item. For
                // example, min 2 and value 1 give a max of 3, so 2 units asks for 1 more, and 3 or
                // more applies it.
                int min = Integer.valueOf(rewardObject.getMinimum());
                int max = Integer.valueOf(rewardObject.getValue()) + min;
                int itemCount = getPackageQuantity(cartItem.getItemId());

                if (itemCount < min) {
                    showTwoButtonDialog(getString(R.string.not_enough_items), getString(R.string.keep_shopping), getString(R.string.back_to_cart), 1);
                } else if (itemCount < max) {
                    showTwoButtonDialog(getString(R.string.add_more_items).replace("#number#", "" + (max - itemCount)), getString(R.string.keep_shopping), getString(R.string.back_to_cart), 1);
                } else {
                    CartOrderApi.applyLoyalty(rewardObject, cartItem, currentCartTable());
                    refreshCart();
                    closePopup();
                }
            }else{
                // A cart discount needs the subtotal to reach its minimum. Then it is stored as
                // the cart benefit, shown and included in the totals.
                if(Integer.valueOf(rewardObject.getMinimum()) > cartSubTotal){
                    showTwoButtonDialog(getString(R.string.minimum_not_reached), null, getString(R.string.ok_got_it), 0);
                }else {
                    if (rewardObject.getValueType().equals("amount")) {
                        buttonLabel.setText(AppUtils.formatPrice(rewardObject.getValue() + " " + currencySymbol));
                    } else {
                        buttonLabel.setText(rewardObject.getValue() + "%");
                    }
                    String tableName = currentCartTable();
                    CartOrderApi.saveBenefitObject(CartOrderApi.createCartBenefit(rewardObject, tableName), tableName);
                    cartBenefits = CartOrderApi.loadBenefits(tableName);
                    couponNameView.setText(rewardObject.getTitle());
                    cartDiscountLayout2.setVisibility(View.VISIBLE);
                    cartDiscountLayout.setVisibility(View.VISIBLE);
                    AppUtils.expand(cartDiscountInfoLayout);
                    updateTotals();
                    closePopup();
                }
            }
        } else {
            closePopup();
            rewardObject.setUsed(true);
            MembershipDataMapper.updateLoyaltyFlag(rewardObject.getId(), true);
            cartItem.setReward(rewardObject);
            cartItem.setRewardId(rewardObject.getId());
            final String TableName = (hasCoupon || isAppointment || hasGiftCard) ? "tbl_cart_booking" : "tbl_cart";
            CartOrderApi.updateRewardId(TableName, cartItem.getRowId(), rewardObject.getId());

            int quantity = Integer.valueOf(cartItem.getQuantity());
            // An item reward makes the reward quantity free. Equal quantity sets price 0, more
            // splits off the free units, and less raises the quantity to the reward count at price
            // 0.
            if (rewardObject.getValueType().equals("item")) {
                int reviewQty = Integer.valueOf(rewardObject.getValue());
                if (quantity == reviewQty) {
                    updateItemQuantity(cartItem, "0");
                } else if (quantity > reviewQty) {
                    splitCartItem(cartItem, "0", "" + reviewQty);
                } else if (quantity < reviewQty) {
                    CartOrderApi.updateCartQuantity(currentCartTable(), cartItem.getRowId(), "" + reviewQty);
                    updateItemQuantity(cartItem, "0");
                }
            } else if (rewardObject.getValueType().equals("discount")) {
                // A discount reward cuts one unit's price by the percentage. For example, 20 at
                // 25% becomes 15; a single unit is repriced and otherwise one unit is split off.
                float discount = Float.valueOf(rewardObject.getValue());
                float itemPrice = Float.valueOf(cartItem.getPrice());
                if (quantity == 1) {
                    updateItemQuantity(cartItem, "" + (itemPrice - ((discount * itemPrice) / 100)));
                } else if (quantity > 1) {
                    splitCartItem(cartItem, "" + (itemPrice - ((discount * itemPrice) / 100)), "1");
                }
            }
            refreshCart();
        }
    }


    /**
     * Reloads the rows from the current table with their rewards, then rebuilds the rows and
     * totals.
     */
    private void refreshCart() {
        cartItems = CartOrderApi.loadCartItems(SessionHolder.bizInfo.getBizId(), currentCartTable());
        CartOrderApi.restoreRewards(cartItems);
        recalculateTotals();
    }


    /**
     * Despite the name, it writes the price: the current price is saved as the original, and the
     * given value becomes the new price.
     */
    public void updateItemQuantity(CartItem cartItem, final String quantity) {
        final String TableName = currentCartTable();
        CartOrderApi.updateOriginalPrice(TableName, cartItem.getRowId(), cartItem.getPrice());
        CartOrderApi.updateCartPrice(TableName, cartItem.getRowId(), quantity);
    }


    /**
     * Moves newQty units into a new row linked to the original, at the given price and with the
     * reward. The original keeps the rest without a reward; for example, 5 units with newQty 2
     * leaves 3.
     */
    public void splitCartItem(CartItem cartItem, String quantity, String newQty) {
        final String TableName = currentCartTable();
        CartOrderApi.insertCartItem(cartItem);
        int lastNumber = CartOrderApi.lastCartItemId(TableName);
        CartOrderApi.updateParentId(TableName, "" + lastNumber, cartItem.getRowId());
        CartOrderApi.updateOriginalPrice(TableName, "" + lastNumber, cartItem.getPrice());
        CartOrderApi.updateCartPrice(TableName, "" + lastNumber, quantity);
        CartOrderApi.updateRewardId(TableName, "" + lastNumber, cartItem.getRewardId());
        CartOrderApi.updateCartQuantity(TableName, "" + lastNumber, newQty);
        CartOrderApi.updateCartQuantity(TableName, cartItem.getRowId(), "" + (Integer.valueOf(cartItem.getQuantity()) - Integer.valueOf(newQty)));
        CartOrderApi.updateRewardId(TableName, cartItem.getRowId(), -1);
        CartOrderApi.setLoyaltyUsed(cartItem.getRewardId(), cartItem.getItemId(), true);
    }


    /**
     * Booking flows use tbl_cart_booking. This changes once populateCart sets hasCoupon.
     */
    public String currentCartTable(){
        return (hasCoupon || isAppointment || hasGiftCard) ? "tbl_cart_booking" : "tbl_cart";
    }


    /**
     * Removes the row from the list at once and from the screen after its animation. An empty cart
     * closes the screen, and otherwise the cart is reloaded.
     */
    public void removeCartItem(final View view, final CartItem cartItem) {
        cartItems.remove(cartItem);
        // Marks that shipping must be recalculated for the reduced cart.
        hasRadioOptions = true;
        AppUtils.removeWithAnimation(view, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cartItemsLayout.removeView(view);
                if (cartItems.size() == 0) {
                    if (hasCoupon || isAppointment || hasGiftCard) {
                        setResult(623, null);
                    } else {
                        setResult(626, null);
                    }
                    finish();
                } else {
                    refreshCart();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    /**
     * Returns true when the item's list is empty. The key must be present in itemBenefits, and the
     * caller checks containsKey first.
     */
    public boolean allRewardsUsed(String itemrowId){
        boolean allUsed = true;
        ArrayList<PTLoyaltyObject> rewards = DataManager.SessionHolder.itemBenefits.get(itemrowId);
        // The loop stops at the first unused reward, so a list of only used rewards also returns
        // true.
        for(int i = 0, length = rewards.size(); i < length; i++){
            if (!rewards.get(i).isUsed()) {
                allUsed = false;
                break;
            }
        }
        return allUsed;
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        final String CartTable = currentCartTable();
        // Deleting a row first checks whether it frees reward rows, or drops the subtotal below
        // the cart benefit's minimum. If so, a dialog with action 4, 2 or 5 confirms; otherwise
        // the row is deleted at once.
        if(v.getId() == R.id.btnDelete){
            mode = (int) v.getTag();
            final CartItem cartItem = cartItems.get(mode);
            associatedItemIds = CartOrderApi.loadRewardIds(CartTable, cartItem.getItemId());

            // Check for BOGO
            boolean hasBogoRewards = associatedItemIds.size() > 0;
            boolean ifRemoveItemBogo = false;
            if(cartBenefits.size() > 0){
                BBCartBenefitObject benefit = ((BBCartBenefitObject) cartBenefits.get(0));
                // For example, a subtotal of 60 with a row of 2 × 15 and a minimum of 40 gives 60
                // − 30 < 40, so the warning applies.
                float itemTotal = (Float.valueOf(cartItem.getPrice()) * Float.valueOf(cartItem.getQuantity()));
                if(cartSubTotal - itemTotal < benefit.getMinimumAmount()) {
                    ifRemoveItemBogo = true;
                }
            }

            if(hasBogoRewards && ifRemoveItemBogo){
                showTwoButtonDialog(getString(R.string.bogo_and_cart_discount_alert), getString(R.string.menu_label_351), getString(R.string.menu_label_60), 4);
            }else if(hasBogoRewards) {
                showTwoButtonDialog(getString(R.string.reset_all_items__associated), getString(R.string.menu_label_351), getString(R.string.menu_label_60), 2);
            }else if(ifRemoveItemBogo){
                // Add Alert Message for Caution if applies cart discount
                showTwoButtonDialog(getString(R.string.cart_discount_alert), getString(R.string.menu_label_351), getString(R.string.menu_label_60), 5);
            }else{
                executor.submit(() -> findCartRow(CartTable, cartItem));
                CartOrderApi.setLoyaltyUsed(cartItem.getRewardId(), cartItem.getItemId(), false);
                removeCartItem(cartItemsLayout.getChildAt(mode), cartItem);
            }
        }

        if(v.getId() == R.id.btnReward){
            int index = (int) v.getTag();
            CartItem cartItem2 = cartItems.get(index);
            // Without a reward, the item's unused rewards open in the popup; with one, the reward
            // is cancelled.
            if(cartItem2.getRewardId() == -1){
                if(DataManager.SessionHolder.itemBenefits.containsKey(cartItem2.getItemId()) && !allRewardsUsed(cartItem2.getItemId())){
                    showPopup("");
                    BookingService.showRewards(this, DataManager.SessionHolder.itemBenefits.get(cartItem2.getItemId()), this, cartItems.indexOf(cartItem2));
                }else {
                    showTwoButtonDialog(getString(R.string.no_reward_availible), null, getString(R.string.ok_got_it), 0);
                }
            }else if(cartItem2.getRewardId() != -1){
                final View cartItemView = cartItemsLayout.getChildAt(index);
                CartOrderApi.setLoyaltyUsed(cartItem2.getRewardId(), cartItem2.getItemId(), false);
                // A coupon reward is removed and its row animated out; the shared animation
                // listener then reloads the cart.
                if(cartItem2.getReward().getType().equals("coupon")){
                    CartOrderApi.removeLoyalty(cartItem2, CartTable);
                    AppUtils.removeWithAnimation(cartItemView, animationListener);
                    return;
                }else {
                    // A row split off by a reward merges its quantity back into the parent, for
                    // example 3 + 2 = 5, and is deleted.
                    if(cartItem2.getParentRowId() != null && !cartItem2.getParentRowId().equals("")) {
                        int quntity = CartOrderApi.getCartQuantity(currentCartTable(), cartItem2.getParentRowId());
                        int newQuantity = quntity + Integer.valueOf(cartItem2.getQuantity());
                        for(int i = 0; i < cartItems.size(); i++){
                            if(cartItem2.getParentRowId().equals(cartItems.get(i).getRowId())){
                                cartItems.get(i).setQuantity("" + newQuantity);
                                break;
                            }
                        }
                        CartOrderApi.updateCartQuantity(currentCartTable(), cartItem2.getParentRowId(), "" + newQuantity);
                        cartItem2.setRewardId(-1);
                        cartItem2.setReward((PTLoyaltyObject) null);
                        CartOrderApi.deleteCartItem(currentCartTable(), cartItem2.getRowId());
                        AppUtils.removeWithAnimation(cartItemView, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                cartItems.remove(cartItem2);
                                cartItemsLayout.removeView(cartItemView);
                                recalculateTotals();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }else{
                        // An unsplit row gets its original price back and loses the reward.
                        CartOrderApi.updateCartPrice(CartTable, cartItem2.getRowId(), cartItem2.getOriginalPrice());
                        cartItem2.setRewardId(-1);
                        cartItem2.setReward((PTLoyaltyObject) null);
                        cartItem2.setPrice(cartItem2.getOriginalPrice());
                        CartOrderApi.updateRewardId(currentCartTable(), cartItem2.getRowId(), -1);
                        recalculateTotals();
                    }
                }
            }
        }

        // Confirmation buttons from showTwoButtonDialog carry the action code as their tag. 1
        // leaves the screen; the other codes act on the row at mode.
        if (v.getId() == R.id.actionButton) {
            int type = (int) v.getTag();
            if (type == 1) {
                if (hasCoupon || isAppointment || hasGiftCard) {
                    setResult(623, null);
                } else {
                    setResult(626, null);
                }
                finish();
            } else {
                final CartItem cartItem = cartItems.get(mode);
                switch (type) {
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                        // Actions 2, 3, 4 and 7 release the reward rows tied to the item. Then 3
                        // and 7 remove one unit, and 2 and 4 delete the row, with 4 also clearing
                        // the cart discount.
                        int length = associatedItemIds.size();
                        for (int i = 0; i < length; i++) {
                            long rdemID = associatedItemIds.get(i);
                            updateRewardAsync(rdemID, cartItem.getItemId(), false);
                            CartOrderApi.releaseRewardItems(rdemID, cartItem.getItemId(), CartTable);
                        }
                        CartOrderApi.clearUsedReward(CartTable, cartItem.getItemId());

                        if (type == 3 || type == 7) { // Keep/ remove One
                            CartOrderApi.updateCartQuantity(CartTable, cartItem.getRowId(), "" + (Integer.valueOf(cartItem.getQuantity()) - 1));
                            break;

                        } else {
                            CartOrderApi.deleteCartItem(CartTable, cartItem.getRowId());
                            if (type == 4) { // if Cart Discopunt Applied
                                cartDiscountSwitch.setChecked(false);
                                clearCartBenefits(currentCartTable());
                            }
                            break;
                        }

                    // 5 clears the cart discount and deletes the row; 6 clears it and removes one
                    // unit.
                    case 5: // Cart Discount Applied
                        cartDiscountSwitch.setChecked(false);
                        clearCartBenefits(currentCartTable());
                        CartOrderApi.deleteCartItem(CartTable, cartItem.getRowId());
                        refreshCart();
                        break;

                    case 6: // keep One Item
                        cartDiscountSwitch.setChecked(false);
                        clearCartBenefits(currentCartTable());
                        CartOrderApi.updateCartQuantity(CartTable, cartItem.getRowId(), "" + (Integer.valueOf(cartItem.getQuantity()) - 1)); // Remove One
                        refreshCart();
                        break;
                }
            }
            // The dialog is the last child added to the container's parent, so it is faded and
            // slid out, then removed.
            ViewGroup layout = (ViewGroup) dialogHost.getParent();
            final View alert = layout.getChildAt(layout.getChildCount() - 1);
            View mainAlert = alert.findViewById(R.id.mainAlert);
            ((TransitionDrawable) alert.getBackground()).reverseTransition(500);
            mainAlert.animate().translationY(-1000).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    layout.removeView(alert);
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            refreshCart();
        }

        // Turning the switch on offers the cart-wide rewards, or explains that there are none.
        // Turning it off removes the benefit and recalculates.
        if(v.getId() == R.id.cartDiscountSwitch){
            SwitchCompat cartDisocountSwitch = ((SwitchCompat) v);
            if(cartDisocountSwitch.isChecked()){
                if(availableRewards.isEmpty()){
                    showTwoButtonDialog(getString(R.string.no_reward_availible), null, getString(R.string.ok_got_it), 0);
                    cartDisocountSwitch.setChecked(false);
                }else {
                    showPopup("");
                    BookingService.showRewards(this, availableRewards, this, -1);
                }
            }else{
                clearCartBenefits(CartTable);
                updateTotals();
            }
        }

        // Toggles between the default card and a new card. The isUsed flag decides whether the pay
        // task charges the saved card.
        if(v.getId() == R.id.useDiffrentCardBtn){
            if(DataManager.SessionHolder.defaultPaymentSource.isUsed()){
                AppUtils.expand(creditCardLayout);
                AppUtils.collapse(constraintContainer);
                DataManager.SessionHolder.defaultPaymentSource.setUsed(false);
                ((TextView) v).setText(getString(R.string.use_default_card));
            }else{
                AppUtils.collapse(creditCardLayout);
                AppUtils.animateHeight(constraintContainer, 0, AppUtils.dpToPx(115));
                DataManager.SessionHolder.defaultPaymentSource.setUsed(true);
                ((TextView) v).setText(getString(R.string.use_different_card_cart));
            }
        }
    }


    /**
     * Deletes the row from the given table; the delete button queues it on the worker thread.
     */
    private static String findCartRow(String CartTable, CartItem cartItem) throws Exception{
        return CartOrderApi.deleteCartItem(CartTable, cartItem.getRowId());
    }


    /**
     * Deletes the stored benefit, reloads the list so the totals see no discount, and collapses
     * the info block.
     */
    private void clearCartBenefits(String tableName){
        CartOrderApi.deleteBenefit(tableName);
        cartBenefits = CartOrderApi.loadBenefits(tableName);
        AppUtils.collapse(cartDiscountInfoLayout);
    }


    private static void updateRewardRow(long id, String itemId, boolean status){
        CartOrderApi.setLoyaltyUsed(id, itemId, status);
    }


    /**
     * Queued on the worker thread, so it runs after earlier jobs.
     */
    public void updateRewardAsync(long id, String itemId, boolean status) {
        executor.submit(() ->
            updateRewardRow(id, itemId, status));
    }


    /**
     * Adds a confirmation overlay above the main container. The first button is optional and
     * reports its action code to onClick. The second closes the overlay, and for action 1 it also
     * closes the rewards popup.
     */
    public void showTwoButtonDialog(final String message, final String labelOne, final String labelTwo, final int action) {
        final ViewGroup layout = (ViewGroup) dialogHost.getParent();
        final View alert = getLayoutInflater().inflate(R.layout.two_button_dialog, layout, false);
        final View alertView =  alert.findViewById(R.id.mainAlert);
        final TransitionDrawable background = (TransitionDrawable) alert.getBackground();
        ((TextView)alert.findViewById(R.id.mainMessage)).setText(message);
        if(labelOne != null) {
            TextView actionButton = (TextView) alert.findViewById(R.id.actionButton);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(labelOne);
            actionButton.setOnClickListener(this);
            actionButton.setTag(action);
        }
        if(labelTwo != null) {
            TextView actionButton2 = (TextView) alert.findViewById(R.id.secenderyButton);
            actionButton2.setText(labelTwo);
            actionButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    background.reverseTransition(500);
                    alertView.animate().translationY(-1000).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            layout.removeView(alert);
                            if(action == 1){
                                closePopup();
                            }
                        }
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                }
            });
        }
        // Adding it last lets onClick find the dialog as the parent's last child.
        layout.addView(alert);
        background.startTransition(500);
        alertView.animate().translationY(0).setDuration(500);
    }


    /**
     * Charges a card in the Stripe mode. It checks expiry, number and cvc locally, then creates a
     * token and sends the order with it; each failure shows a toast and hides the progress
     * indicator.
     */
    public void chargeCard(String cardNumber, int expMonth, int expYear, String cvc){
        com.stripe.android.model.Card card = new com.stripe.android.model.Card(cardNumber, expMonth, expYear, cvc);
        if(!card.validateExpiryDate()){
            AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.credit_card_expired), "error");
            hideProgress();
        }else if(!card.validateNumber()){
            AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.credit_card_number_incorrect), "error");
            hideProgress();
        }else if(!card.validateCVC()){
            AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.cvc_not_valid), "error");
            hideProgress();
        }else {
            com.stripe.android.Stripe stripe = new com.stripe.android.Stripe(this, AppUtils.getConfigValue("stripeKey"));
            stripe.createToken(card, new com.stripe.android.TokenCallback() {
                @Override
                public void onSuccess(com.stripe.android.model.Token token) {
                    try {
                        // The order payload gets the token id, and the order is sent with the
                        // locale country. The cart benefit is deleted afterwards.
                        JSONObject json = buildOrderJson();
                        json.put("stripe_token", token.getId());
                        String country;
                        if (Build.VERSION.SDK_INT >= 24) {
                            country = getResources().getConfiguration().getLocales().get(0).getCountry();
                        } else{
                            country = getResources().getConfiguration().locale.getCountry();
                        }
                        CartOrderApi.saveStripeOrder(ActionPopUp.this::getJSON, api.Constants.buildOrderParams(json, country, "", ""));
                        CartOrderApi.deleteBenefit(currentCartTable());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception localizedMessage) {
                    hideProgress();
                    AppUtils.showToast(ActionPopUp.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), localizedMessage.getLocalizedMessage(), "error");
                }
            });
        }
    }
}
