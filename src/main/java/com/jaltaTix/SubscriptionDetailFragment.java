/*
 * Shows one punch pass and its terms, in one of two modes chosen by the fromPersonalZone argument.
 * In catalog mode it fetches the pass by id when online, showing progress meanwhile, and offers an
 * add-to-cart button that belongs to the activity. In personal-zone mode, or when offline, it
 * takes a serialized pass from the arguments instead. Both paths end in bindDetails, which fills
 * every row from the pass, writes some display strings back into it, fades the content in and
 * hides progress. Personal-zone mode also shows a QR code that opens a use dialog, and a
 * make-primary switch; all taps go through onClick, which dispatches by view id.
 */
package com.jaltaTix;

import android.animation.Animator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admin.elements.CartOrderApi;
import com.admin.elements.MembershipDataMapper;
import com.admin.elements.SubscriptionRepository;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.IncludedItem;
import com.biz.dataManagement.Person;
import com.biz.dataManagement.ProductItem;
import com.global.PaptapApplication;
import com.global.QrCodeGenerator;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.paptap.pt429723.R;

import java.util.ArrayList;

import devTools.AppUtils;
import devTools.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseFragment for rootView, activity, parentGroup and imageLoader, none of which is
 * declared here, and for the click and JSON callbacks it overrides.
 */
public class SubscriptionDetailFragment extends BaseFragment
{
    /**
     * The activity's shared add-to-cart button, looked up in setupFloatingButton; it stays null in
     * personal-zone mode, which onPause checks for.
     */
    private RelativeLayout floatingButton;
    private ConstraintLayout container;
    /**
     * The pass being shown; in personal-zone mode bindDetails and onClick cast it to ProductItem,
     * so the argument must be one there or a ClassCastException follows.
     */
    private Person punchPass;
    /**
     * Kept as a field because onClick toggles its max lines after bindDetails has set it up.
     */
    private TextView description;
    /**
     * Set by a successful add-to-cart so that the next onPause leaves the floating button visible;
     * onPause clears it again.
     */
    private boolean keepFloatingButton = false;
    /**
     * Read from the arguments once and false unless the caller set it; it decides the data source,
     * whether the floating button appears and which ProductItem fields are shown.
     */
    private boolean fromPersonalZone = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.subscriptions_punchpass_info_layout, container, false);

        initViews();

        activity = getActivity();
        // The field container is the inflated main layout, while the parameter also named
        // container is the parent ViewGroup; the two are different views below.
        this.container = rootView.findViewById(R.id.container_main);
        parentGroup = container;
        Bundle extras = getArguments();

        setTitle(getString(R.string.punch_pass));

        // A missing arguments bundle throws here and is caught, leaving fromPersonalZone false.
        try
        {
            fromPersonalZone = extras.getBoolean("fromPersonalZone");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if(!fromPersonalZone)
        {
            setupFloatingButton();
        }

        // Only catalog mode with a connection fetches fresh data. Offline catalog mode and
        // personal-zone mode both need a serialized punchPass argument.
        if(AppUtils.isOnline() && !fromPersonalZone)
        {
            ((BizBaseActivity)getActivity()).showProgress("");
            String passID = extras.getString("passID");
            if(passID == null)
            {
                // passID falls back to md_parent when the caller supplied only that key.
                passID = extras.getString("md_parent");
            }

            // The request is asynchronous; its reply comes back through getJSON with item id 632,
            // which then binds the views.
            SubscriptionRepository.fetchPunchPassLevelTwo(this, passID);
        }
        else
        {
            punchPass = (Person)extras.getSerializable("punchPass");
            bindDetails();
        }

        // Here container is the onCreateView parameter, so the 80 px bottom padding lands on the
        // parent ViewGroup, not on container_main.
        if(((BizBaseActivity)activity).layoutType.equals("1"))
        {
            container.setPadding(0,0,0,80);
        }

        return rootView;
    }

    public void setupFloatingButton()
    {
        // The button belongs to the activity layout, so it outlives this fragment's view and
        // onPause has to hide it.
        floatingButton = getActivity().findViewById(R.id.floatingButton);
        ImageView floatingButtonIcon = floatingButton.findViewById(R.id.floatingButtonIcon);
        floatingButton.setVisibility(View.VISIBLE);


        imageLoader = new ImageLoader(getActivity());

        // Icon URL is the themeUrl setting, then /templates/, the theme name and /add_to_cart.svg;
        // the further arguments pass the file name, a theme folder, the site key's asset path and
        // a 50 by 50 size.
        String cartIconUrl = String.format("%s/templates/%s/add_to_cart.svg", AppUtils.getSetting("themeUrl", getActivity()), DataManager.SessionHolder.Session.getThemeName());
        imageLoader.load(cartIconUrl, "add_to_cart.svg", floatingButtonIcon, "theme/" + DataManager.SessionHolder.Session.getThemeName(), AppUtils.toAssetPath(DataManager.SessionHolder.Session.getSiteKey()), 50,50);

        // Only clicks on the icon, not on the whole button, reach onClick.
        floatingButtonIcon.setOnClickListener(this);
    }

    public void bindDetails()
    {
        // Every row is looked up once per call; only description is kept in a field for onClick.
        TextView subscriptionHeader = (TextView)rootView.findViewById(R.id.subscriptionHeader);
        TextView priceValue = (TextView)rootView.findViewById(R.id.priceValue);
        TextView billingPeriodValue = (TextView)rootView.findViewById(R.id.billingPeriodValue);
        description = (TextView)rootView.findViewById(R.id.subscriptionDescription);
        TextView moreBtn = rootView.findViewById(R.id.moreBtn);
        TextView billingTypeLabel = (TextView)rootView.findViewById(R.id.billingTypeLabel);
        TextView billingTypeValue = (TextView)rootView.findViewById(R.id.billingTypeValue);
        TextView priceBillingValue = (TextView)rootView.findViewById(R.id.priceBillingValue);
        TextView usageLabel = (TextView)rootView.findViewById(R.id.usageLabel);
        TextView usageValue = (TextView)rootView.findViewById(R.id.usageValue);
        TextView includedListLabel = (TextView)rootView.findViewById(R.id.includedListLabel);
        LinearLayout connectedItemsLayout = (LinearLayout)rootView.findViewById(R.id.connectedItemsLayout);
        View seperator = (View) rootView.findViewById(R.id.seperator);
        TextView validThroughLabel = (TextView)rootView.findViewById(R.id.validThroughLabel);
        TextView validThroughValue = (TextView)rootView.findViewById(R.id.validThroughValue);
        TextView disclaimerLabel = (TextView)rootView.findViewById(R.id.disclaimerLabel);
        TextView disclaimerValue = (TextView)rootView.findViewById(R.id.disclaimerValue);
        TextView cancelPolicyLabel = (TextView)rootView.findViewById(R.id.cancelPolicyLabel);
        TextView cancelPolicyValue = (TextView)rootView.findViewById(R.id.cancelPolicyValue);

        // Personal-zone extras: only an active pass gets the QR code and the make-primary switch,
        // while price and billing period are hidden whatever the status.
        if(fromPersonalZone)
        {
            if(((ProductItem)punchPass).getStatus().equals("active"))
            {
                // An empty QR string skips both the code image and its tap-to-use handler.
                if(!((ProductItem) punchPass).getQrCode().equals(""))
                {
                    rootView.findViewById(R.id.qrWrapperLayout).setVisibility(View.VISIBLE);
                    QrCodeGenerator qrCodeGenerator = new QrCodeGenerator();
                    // Error correction level M with zero margin; the generated bitmap fills the
                    // qrCode image.
                    qrCodeGenerator.setErrorLevel(ErrorCorrectionLevel.M);
                    qrCodeGenerator.setMargin(0);
                    qrCodeGenerator.setContent(((ProductItem) punchPass).getQrCode());
                    ImageView qrCodeImage = rootView.findViewById(R.id.qrCode);
                    qrCodeImage.setImageBitmap(qrCodeGenerator.generate());
                    // A tap on the code asks whether to use (punch) the pass now.
                    rootView.findViewById(R.id.qrWrapperLayout).setOnClickListener(this);
                }

                TextView makePrimaryLabel = rootView.findViewById(R.id.makePrimaryLabel);
                makePrimaryLabel.setVisibility(View.VISIBLE);
                makePrimaryLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));

                SwitchCompat makePrimarySwitch = rootView.findViewById(R.id.makePrimarySwitch);
                // The listener is set before setChecked, and setChecked fires no click, so
                // restoring the saved state does not call onClick.
                makePrimarySwitch.setOnClickListener(this);
                makePrimarySwitch.setChecked(((ProductItem)punchPass).isPrimary());

                // The minus sign means not checked, so index 0 is unchecked and index 1 checked:
                // the thumb is primary when off and secondary when on, the track primary when off
                // and the secondary color passed through withAlpha with 59 when on.
                int states[][] = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
                int colors[] = {Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()),Color.parseColor(DataManager.SessionHolder.Session.getSecondaryColor())};
                int colors2[] = {AppUtils.toColorInt(DataManager.SessionHolder.Session.getPrimaryColor()), AppUtils.withAlpha(DataManager.SessionHolder.Session.getSecondaryColor(), "59")};

                DrawableCompat.setTintList(DrawableCompat.wrap(makePrimarySwitch.getThumbDrawable()), new ColorStateList(states, colors));
                DrawableCompat.setTintList(DrawableCompat.wrap(makePrimarySwitch.getTrackDrawable()), new ColorStateList(states, colors2));

                makePrimarySwitch.setVisibility(View.VISIBLE);
            }

            priceValue.setVisibility(View.GONE);
            billingPeriodValue.setVisibility(View.GONE);
        }

        subscriptionHeader.setText(punchPass.getTitle());
        subscriptionHeader.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));
        seperator.setBackgroundColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getPrimaryColor()));
        // formatPrice gets price, a space, the currency code and " /" with 2 as its second
        // argument, e.g. "10 USD /" for price 10 and code USD.
        priceValue.setText(AppUtils.formatPrice(punchPass.getPrice() + " " + DataManager.SessionHolder.getCurrencyCode() + " /", 2));
        priceValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getSecondaryColor()));
        billingPeriodValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getSecondaryColor()));
        // #number# in n_enteries is filled from getPhone(), the same value later shown in
        // billingTypeValue and priceBillingValue.
        billingPeriodValue.setText(getString(R.string.n_enteries).replace("#number#", punchPass.getPhone()));
        description.setText(punchPass.getDescription());
        description.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));

        // The more button stays only when the description exceeds 4 lines, counted once it is laid out.
        description.post(() -> {
        if(description.getLineCount() > 4)
        {
            moreBtn.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getSecondaryColor()));
            moreBtn.setOnClickListener(this);
        }
        else
        {
            moreBtn.setVisibility(View.GONE);
        }
        });

        billingTypeLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getPrimaryColor()));
        usageLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getPrimaryColor()));
        priceBillingValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));
        billingTypeLabel.setText(getText(R.string.number_of_entries));
        billingTypeValue.setText(punchPass.getPhone());
        billingTypeLabel.setVisibility(View.VISIBLE);
        // billingTypeValue is INVISIBLE rather than GONE, so it keeps its space while
        // priceBillingValue shows the same text at 16 sp.
        billingTypeValue.setVisibility(View.INVISIBLE);

        priceBillingValue.setVisibility(View.VISIBLE);
        priceBillingValue.setText(punchPass.getPhone());
        priceBillingValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // Stores the entry-count text in punchPass through setAddress; in catalog mode with a
        // limited pass it is overwritten below with the usage text, so the object later given to
        // addServiceBooking carries whichever was set last.
        punchPass.setAddress(billingTypeValue.getText().toString());
        usageValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));

        // An unlimited limit type hides the whole usage row.
        if(punchPass.getLimitType().equals("unlimited"))
        {
            usageValue.setVisibility(View.GONE);
            usageLabel.setVisibility(View.GONE);
        }
        else
        {
            if(!fromPersonalZone)
            {
                // Catalog mode builds the usage text from periodCount and a localized unit name.
                String periodUnit;
                if(punchPass.getPeriodUnit().equals("day"))
                {
                    periodUnit = PaptapApplication.getInstance().getString(R.string.menu_label_284);
                }
                else
                {
                    if(punchPass.getPeriodUnit().equals("hour"))
                    {
                        periodUnit = PaptapApplication.getInstance().getString(R.string.menu_label_285);
                    }
                    else
                    {
                        // Any other unit must be the name of a string resource: getIdentifier
                        // returns 0 for an unknown name and getString then throws
                        // Resources.NotFoundException. With unit "week" and count "3",
                        // n_times_period is filled with 3 and the text of the resource named week.
                        int stringId = getActivity().getResources().getIdentifier(punchPass.getPeriodUnit(), "string", PaptapApplication.getInstance().getPackageName());
                        periodUnit = PaptapApplication.getInstance().getString(stringId);
                    }
                }

                punchPass.setAddress(getActivity().getString(R.string.n_times_period).replace("#number#", punchPass.getPeriodCount()).replace("#time#", periodUnit));
                usageValue.setText(punchPass.getAddress());
            }
            else
            {
                ProductItem productItem = (ProductItem) punchPass;

                // A positive getCount() shows what is left; zero or less shows the limit message
                // with the raw periodUnit and the formatted getSubject() date.
                if(productItem.getCount() > 0)
                {
                    String daysLeft = AppUtils.daysRemaining(productItem.getSubject());
                    String usageText = getString(R.string.usage_left_for_item).replace("#number#", productItem.getCount() + "").replace("#days_left#", daysLeft).replace("#item_type#", getString(R.string.punch_pass));
                    // With count 5 and daysLeft "1", any literal "days" in the filled text becomes
                    // "day"; translations that lack that word are left unchanged.
                    if(daysLeft.equals("1"))
                    {
                        usageText = usageText.replace("days", "day");
                    }

                    usageValue.setText(usageText);
                }
                else
                {
                    usageValue.setText(getString(R.string.reached_limitation).replace("#number#", productItem.getPeriodCount()).replace("#time#", productItem.getPeriodUnit()).replace("#date#", AppUtils.formatDate(productItem.getSubject())));
                }
            }
        }

        includedListLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getPrimaryColor()));
        String itemsLabel;
        // Matching is exact and case-sensitive; any other item type falls to the generic items
        // label.
        switch(punchPass.getItemType())
        {
            case "service":
                itemsLabel = getString(R.string.services);
                break;
            case "product":
                itemsLabel = getString(R.string.products);
                break;
            case "class":
                itemsLabel = getString(R.string.classes_label);
                break;
            default:
                itemsLabel = getString(R.string.items);
                break;
        }

        includedListLabel.setText(getString(R.string.included_type_list).replace("#type#", itemsLabel));

        // Views are appended without clearing connectedItemsLayout first, so each bindDetails call
        // adds another full set.
        ArrayList<IncludedItem> items = punchPass.getIncludedItems();
        // Each included item becomes a 16 sp TextView appended in list order.
        // It shows the item's name: the personal zone's items keep their price as their label.
        for(int i = 0, l = items.size(); i < l; i++)
        {
            IncludedItem item = items.get(i);
            TextView textView = new TextView(getActivity());
            textView.setText(item.getName());
            textView.setTextSize(16);
            textView.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));
            connectedItemsLayout.addView(textView);
        }

        validThroughLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getPrimaryColor()));
        validThroughValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));

        // The validity text is also stored through setEmail, except in the personal-zone
        // date-range case below.
        if(punchPass.getValidityType().equals("unlimited"))
        {
            validThroughValue.setText(getString(R.string.unlimited_time));
            punchPass.setEmail(validThroughValue.getText().toString());
        }
        else
        {
            if(punchPass.getValidityType().equals("limited"))
            {
                // Builds duration, a space, the unit label, then "s" unless duration is exactly
                // "1": duration "2" with unit "day" gives "2 ", the day label and "s". A unit
                // other than day follows the same resource-name rule as the usage unit.
                StringBuilder validThroughText = new StringBuilder();
                validThroughText.append(punchPass.getDuration()).append(" ");
                if(punchPass.getDurationUnit().equals("day"))
                {
                    validThroughText.append(getString(R.string.menu_label_284));
                }
                else
                {
                    int stringId = getActivity().getResources().getIdentifier(punchPass.getDurationUnit(), "string", PaptapApplication.getInstance().getPackageName());
                    validThroughText.append(getString(stringId));
                }

                if(!punchPass.getDuration().equals("1"))
                {
                    validThroughText.append("s");
                }

                validThroughValue.setText(validThroughText.toString());
                punchPass.setEmail(validThroughValue.getText().toString());
            }
            else
            {
                // Any validity type other than unlimited or limited is treated as a date range.
                if(!fromPersonalZone)
                {
                    String startDateText;
                    String endDateText = "";

                    // The start comes from validFromRaw read as an epoch value when it is present,
                    // else from the formatted start timestamp; Long.valueOf throws
                    // NumberFormatException on non-numeric raw text.
                    if(punchPass.getValidFromRaw().equals(""))
                    {
                        startDateText = AppUtils.formatDate(punchPass.getStartTimestamp());
                    }
                    else
                    {
                        startDateText = AppUtils.formatTimestamp(Long.valueOf(punchPass.getValidFromRaw()));
                    }

                    if(!punchPass.getValidToRaw().equals(""))
                    {
                        endDateText = AppUtils.formatTimestamp(Long.valueOf(punchPass.getValidToRaw()));
                    }

                    StringBuilder validThroughText = new StringBuilder();
                    // With no end date the text is menu_label_390 followed by the start; otherwise
                    // it is start and end joined by a hyphen without spaces.
                    if(endDateText.equals(""))
                    {
                        validThroughText.append(getString(R.string.menu_label_390));
                        validThroughText.append(startDateText);
                    }
                    else
                    {
                        validThroughText.append(startDateText);
                        validThroughText.append("-");
                        validThroughText.append(endDateText);
                    }

                    validThroughValue.setText(validThroughText.toString());
                    punchPass.setEmail(validThroughValue.getText().toString());
                }
                else
                {
                    // Personal zone reads the range from ProductItem, with getCode() as start and
                    // getReference() as end, in the same one-date or hyphenated form.
                    String validTo = "";
                    ProductItem productItem = (ProductItem) punchPass;

                    if(!productItem.getReference().equals(""))
                    {
                        validTo = AppUtils.formatDate(productItem.getReference());
                    }

                    StringBuilder validThroughText = new StringBuilder();
                    if(validTo.equals(""))
                    {
                        validThroughText.append(getString(R.string.menu_label_390));
                        validThroughText.append(AppUtils.formatDate(productItem.getCode()));
                    }
                    else
                    {
                        validThroughText.append(AppUtils.formatDate(productItem.getCode()));
                        validThroughText.append("-");
                        validThroughText.append(validTo);
                    }

                    validThroughValue.setText(validThroughText.toString());
                }
            }
        }

        // The disclaimer row appears only when its text is non-empty.
        if(!punchPass.getDisclaimer().equals(""))
        {
            disclaimerLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getPrimaryColor()));
            disclaimerValue.setText(punchPass.getDisclaimer());
            disclaimerValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));
        }
        else
        {
            disclaimerLabel.setVisibility(View.GONE);
            disclaimerValue.setVisibility(View.GONE);
        }

        cancelPolicyLabel.setTextColor(AppUtils.toColorInt(DataManager.SessionHolder.Session.getPrimaryColor()));
        // The cancellation policy row is always hidden; only its label color is set.
        cancelPolicyLabel.setVisibility(View.GONE);
        cancelPolicyValue.setVisibility(View.GONE);

        // Fades container_main to full opacity over 400 ms; hideProgress runs on every path,
        // including those that showed no progress.
        container.animate().alpha(1).setDuration(400);
        ((BizBaseActivity)getActivity()).hideProgress();
    }

    @Override
    public void getJSON(int itemId, String json)
    {
        super.getJSON(itemId, json);
        // 632: response to the punch pass details request, unless the screen was left before it came
        if(itemId == 632 && getActivity() != null)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(json);
                // Only the first element of rows is used; an empty rows array makes
                // getJSONObject(0) throw JSONException, which lands in the catch below.
                punchPass = SubscriptionRepository.parsePunchPass(jsonObj.getJSONArray("rows").getJSONObject(0));
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                ((BizBaseActivity)getActivity()).hideProgress();
                // with no pass there is nothing to show, nor for the add-to-cart button to add
                floatingButton.setVisibility(View.GONE);
                // Returning here leaves the views unbound.
                return;
            }

            bindDetails();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // floatingButton is null in personal-zone mode, where setupFloatingButton never runs.
        if(!keepFloatingButton && floatingButton != null)
        {
            floatingButton.setVisibility(View.GONE);
        }

        // Reset on every pause, so a keep request covers one pause only.
        keepFloatingButton = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onClick(final View view)
    {
        // The id checks below are separate ifs, not else-ifs: yesBtn matches both the
        // dialog-closing block and the mark-used block, so a yes both dismisses the dialog and
        // records the use.
        super.onClick(view);

        if(view.getId() == R.id.moreBtn)
        {
            // MAX_VALUE means expanded, so a tap collapses the text to 6 lines; any other limit is
            // lifted to unlimited. The button text switches between menu_label_325 and
            // menu_label_380 to match.
            if(description.getMaxLines() == Integer.MAX_VALUE)
            {
                description.setMaxLines(6);
                ((TextView)view).setText(R.string.menu_label_325);
            }
            else
            {
                description.setMaxLines(Integer.MAX_VALUE);
                ((TextView)view).setText(R.string.menu_label_380);
            }
        }

        if(view.getId() == R.id.floatingButtonIcon)
        {
            if(AppUtils.isOnline())
            {
                // Without a merchant, the dialog tagged askForMerchant is shown instead of adding
                // to the cart.
                if(DataManager.SessionHolder.hasMerchant())
                {
                    // The booking gets the current punchPass, including the address and email text
                    // set in bindDetails, together with the account id.
                    CartOrderApi.addServiceBooking(punchPass, DataManager.SessionHolder.account.getId());

                    keepFloatingButton = true;

                    ((BizBaseActivity) getActivity()).hideProgress();
                    animateToCart(view, "tbl_cart_booking", 3);
                }
                else
                {
                    ((BizBaseActivity) getActivity()).hideProgress();
                    AppUtils.showDialog(
                            activity,
                            false,
                            getResources().getString(R.string.menu_label_330),
                            getResources().getString(R.string.menu_label_9),
                            "",
                            "askForMerchant"
                    );
                }
            }
            else
            {
                // Offline, only an error toast is shown and nothing is added.
                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
            }
        }

        if(view.getId() == R.id.closeBtn || view.getId() == R.id.actionButton || view.getId() == R.id.noBtn || view.getId() == R.id.yesBtn)
        {
            // Each of these buttons must carry its dialog view as its tag, as showUseDialog sets
            // for noBtn and yesBtn; the dialog's parent is the wrapper whose background is a
            // TransitionDrawable.
            final View deleteDialogView = (View)view.getTag();
            final View deleteDialogWrapper = (View)deleteDialogView.getParent();
            ((TransitionDrawable)deleteDialogWrapper.getBackground()).reverseTransition(500);

            // The background transition is reversed and the dialog slides 1500 px up, both over
            // 500 ms; the wrapper is removed from its parent only when the slide ends.
            deleteDialogView.animate().translationY(-1500).setDuration(500).setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationEnd(Animator animator)
                {
                    ((ViewGroup)deleteDialogWrapper.getParent()).removeView(deleteDialogWrapper);
                }

                @Override
                public void onAnimationCancel(Animator animator){}

                @Override
                public void onAnimationRepeat(Animator animator){}

                @Override
                public void onAnimationStart(Animator animator){}
            });
        }

        // A click arrives after the switch has toggled, so isChecked() is the new state; it is
        // stored on the item with setActive2, saved locally and remotely keyed by getWidth() and
        // the account id, and then the app is refreshed.
        if(view.getId() == R.id.makePrimarySwitch)
        {
            ProductItem productItem = (ProductItem) punchPass;
            SwitchCompat makePrimarySwitch = (SwitchCompat) view;

            productItem.setActive2(makePrimarySwitch.isChecked());
            SubscriptionRepository.setPrimaryPunchPassLocal(((ProductItem)punchPass).getWidth(), DataManager.SessionHolder.account.getId(), makePrimarySwitch.isChecked());
            SubscriptionRepository.setPrimaryPunchPassRemote(((ProductItem)punchPass).getWidth(), DataManager.SessionHolder.account.getId(), makePrimarySwitch.isChecked());
            AppUtils.refreshApp(activity);
        }

        if(view.getId() == R.id.qrWrapperLayout)
        {
            showUseDialog();
        }

        if(view.getId() == R.id.yesBtn)
        {
            showProgress("");
            // Progress is shown first, then the use is recorded keyed by getWidth() and the
            // account id, with this fragment passed to the call.
            MembershipDataMapper.markGeoPunchPassUsed(this, ((ProductItem)punchPass).getWidth(), DataManager.SessionHolder.account.getId());
        }
    }

    /**
     * The yes/no dialog over the activity content that asks whether to use the pass now; its
     * buttons carry the dialog as their tag and come back to onClick.
     */
    public void showUseDialog()
    {
        ViewGroup content = getActivity().findViewById(android.R.id.content);
        // Inflated with content as parent for its layout params but not attached, then added
        // explicitly below so it covers the whole activity content.
        View alertView = getLayoutInflater().inflate(R.layout.multiuse_geolocation_alert, content, false);
        View mainAlert = alertView.findViewById(R.id.mainAlert);
        mainAlert.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.Session.getBackgroundColor()));

        TextView secondaryMessage = mainAlert.findViewById(R.id.secenderyMessage);
        secondaryMessage.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));
        secondaryMessage.setText(getString(R.string.use_subscription_punch_pass).replace("#item_type#", getString(R.string.punch_pass)));

        TextView noBtn = mainAlert.findViewById(R.id.noBtn);
        // The tag lets onClick find this dialog and animate it away.
        noBtn.setTag(mainAlert);
        noBtn.setOnClickListener(this);
        TextView yesBtn = mainAlert.findViewById(R.id.yesBtn);
        yesBtn.setTag(mainAlert);
        yesBtn.setOnClickListener(this);

        // Once added, the wrapper background fades in over 500 ms while mainAlert slides to
        // translationY 0 over the same time.
        content.addView(alertView);
        ((TransitionDrawable)alertView.getBackground()).startTransition(500);
        mainAlert.animate().translationY(0).setDuration(500);
    }
}
