/*
 * Shows one subscription's details and lets the user add it to the cart or, when opened from the
 * personal zone, manage it. onCreateView picks the data source: it either requests the
 * subscription from SubscriptionRepository, whose reply arrives in getJSON, or reads it from the
 * arguments; both paths end in bindSubscription, which fills every label from the subscription and
 * session colours. onClick routes every tap through view ids: the description toggle, add-to-cart,
 * cancel, the primary switch and the dialog buttons. The dialogs are views added to the activity
 * content view and removed again by dismissDialog; buttons carry their dialog panel as a tag so
 * the shared click handler knows what to close.
 */
package com.jaltaTix;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admin.elements.CartOrderApi;
import com.admin.elements.SubscriptionRepository;
import com.biz.dataManagement.Appointment;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.IncludedItem;
import com.biz.dataManagement.Organization;
import com.global.PaptapApplication;
import com.global.QrCodeGenerator;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.ImageLoader;
import devTools.JsonTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Doubles as the click listener for its own views and the dialogs it adds, and as the JSON
 * callback for repository requests.
 */
public class SubscriptionInfoFragment extends BaseFragment implements View.OnClickListener, JsonTask.JsonCallback {

    /**
     * Holds the bound subscription; in personal-zone mode it must actually be an Appointment,
     * since several paths cast it without checking.
     */
    private Organization subscription;
    private TextView description;
    /**
     * Floating add-to-cart button found in the activity layout rather than this fragment's layout;
     * it is set only when setupFloatingButton ran, so it stays null in personal-zone mode.
     */
    private RelativeLayout floatingButton;
    /**
     * Set by the add-to-cart click so that the next onPause leaves the floating button visible;
     * onPause clears it again.
     */
    private boolean skipFloatingHide = false;
    /**
     * Activity content view that dialogs are added to, looked up lazily the first time a dialog is
     * shown.
     */
    private ViewGroup dialogParent;
    /**
     * Notes field of the cancel dialog, assigned in showCancelDialog and read when its
     * cancellation button is tapped.
     */
    private EditText cancelNotes;
    private ConstraintLayout container;
    /**
     * Assigned only on the personal-zone path of bindSubscription, and later unchecked by the ok
     * dialog.
     */
    private SwitchCompat makePrimarySwitch;
    /**
     * Read from the "fromPersonalZone" argument; false if the argument is absent or reading it
     * fails.
     */
    private boolean fromPersonalZone = false;

    /**
     * Inflates the layout, sets up the toolbar and decides where the subscription comes from.
     * Online and not in personal-zone mode, it shows progress and requests the subscription,
     * leaving binding to getJSON. Offline, or in personal-zone mode, it binds the serialized
     * "subscription" argument at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.subscriptions_punchpass_info_layout, container, false);
        // this.container is the inflated ConstraintLayout, which bindSubscription fades in; the
        // parameter of the same name is the parent view passed by the framework.
        this.container  = rootView.findViewById(R.id.container_main);
        parentGroup = container;
        activity = getActivity();

        setTitle(getString(R.string.subscription));
        setupToolbar();

        Bundle data = getArguments();

        // If there are no arguments, the exception is printed and the flag keeps its false
        // default.
        try {

            fromPersonalZone = data.getBoolean("fromPersonalZone");

        } catch (Exception e) {

            e.printStackTrace();
        }

        // The add-to-cart button belongs only to the shop view; personal-zone items are already
        // owned.
        if (!fromPersonalZone) {

            setupFloatingButton();
        }

        if (AppUtils.isNetworkAvailable() && !fromPersonalZone) {

            ((BizBaseActivity)getActivity()).showProgress("");

            // "subID" takes precedence; "md_parent" is the fallback id when it is missing.
            String subscriptionId = data.getString("subID");

            if (subscriptionId == null) {

                subscriptionId = data.getString("md_parent");
            }

            SubscriptionRepository.fetchSubscriptionLevelTwo(this, subscriptionId);
        } else {

            // Also taken when offline outside personal-zone mode, so callers must pass a
            // serialized subscription for that case too.
            subscription = (Organization)data.getSerializable("subscription");

            bindSubscription();
        }
        // Here container is the method parameter, which shadows the field, so the bottom padding
        // of 80 goes on the parent view passed in, not on the inflated layout.
        if (((BizBaseActivity)activity).layoutType.equals("1")){
            container.setPadding(0,0,0,80);
        }
        return rootView;
    }

    /**
     * Shows the activity's floating button and loads its cart icon from the theme URL. For
     * example, a template named "t1" loads <themeUrl>/templates/t1/add_to_cart.svg, tinted for the
     * session background colour and sized 50 by 50.
     */
    public void setupFloatingButton(){

        floatingButton = getActivity().findViewById(R.id.floatingButton);
        ImageView floatingButtonIcon = floatingButton.findViewById(R.id.floatingButtonIcon);

        floatingButton.setVisibility(View.VISIBLE);

        imageLoader = new ImageLoader(getActivity());

        String iconUrl = String.format("%s/templates/%s/add_to_cart.svg", AppUtils.getSetting("themeUrl", getActivity()), DataManager.SessionHolder.session.getTemplateName());

        imageLoader.loadImage(iconUrl, "add_to_cart.svg",
                      floatingButtonIcon,
                      String.format("theme/%s", DataManager.SessionHolder.session.getTemplateName()),
                      AppUtils.getIconColor(DataManager.SessionHolder.session.getBackgroundColor()), 50, 50);

        // The listener goes on the icon, not on the surrounding layout, which is why onClick
        // matches floatingButtonIcon.
        floatingButtonIcon.setOnClickListener(this);
    }

    /**
     * Fills every label from the subscription and session colours, then fades the content in and
     * hides progress. The personal-zone branch adds the primary switch, cancel button and QR code,
     * and also changes how price, usage and validity are worded. subscription must be set before
     * the call.
     */
    public void bindSubscription(){

        TextView subscriptionHeader = rootView.findViewById(R.id.subscriptionHeader);
        TextView priceLabel = rootView.findViewById(R.id.priceValue);
        TextView billingPeriodLabel = rootView.findViewById(R.id.billingPeriodValue);
        description = rootView.findViewById(R.id.subscriptionDescription);
        TextView moreBtn = rootView.findViewById(R.id.moreBtn);

        final TextView billingTypeLabel;
        final TextView billingTypeValue;
        final TextView priceBillingLabel;
        final TextView usageLabel;
        final TextView usageValue;
        final TextView includedListLabel;
        final LinearLayout connectedItems;
        final View separatorView;
        final TextView validThrough;
        final TextView validThroughValue;
        final TextView disclaimerLabel;
        final TextView disclaimerValue;
        final TextView cancelPolicyLabel;
        final TextView cancelPolicyValue;

        billingTypeLabel = rootView.findViewById(R.id.billingTypeLabel);
        billingTypeValue = rootView.findViewById(R.id.billingTypeValue);
        priceBillingLabel = rootView.findViewById(R.id.priceBillingValue);
        usageLabel = rootView.findViewById(R.id.usageLabel);
        usageValue = rootView.findViewById(R.id.usageValue);
        includedListLabel = rootView.findViewById(R.id.includedListLabel);
        connectedItems = rootView.findViewById(R.id.connectedItemsLayout);
        separatorView = rootView.findViewById(R.id.seperator);
        validThrough = rootView.findViewById(R.id.validThroughLabel);
        validThroughValue = rootView.findViewById(R.id.validThroughValue);
        disclaimerLabel = rootView.findViewById(R.id.disclaimerLabel);
        disclaimerValue = rootView.findViewById(R.id.disclaimerValue);
        cancelPolicyLabel = rootView.findViewById(R.id.cancelPolicyLabel);
        cancelPolicyValue = rootView.findViewById(R.id.cancelPolicyValue);

        // Personal-zone items are Appointments, which carry status, primary flag, QR code and
        // usage counters.
        if (fromPersonalZone) {

            Appointment subscriptionItem = (Appointment)subscription;
            TextView makePrimaryLabel = rootView.findViewById(R.id.makePrimaryLabel);

            makePrimarySwitch = rootView.findViewById(R.id.makePrimarySwitch);

            makePrimaryLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));

            makePrimarySwitch.setOnClickListener(this);
            makePrimarySwitch.setChecked(subscriptionItem.isPrimary());

            // Each state row pairs by index with the colour arrays below: index 0 is unchecked,
            // index 1 is checked.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}, // checked
            };

            // The thumb uses the text colour when off and the accent colour when on.
            int[] thumbColors = new int[]{

                    Color.parseColor(DataManager.SessionHolder.session.getTextColor()),
                    Color.parseColor(DataManager.SessionHolder.session.getAccentColor())
            };

            ColorStateList colorStateList = new ColorStateList(states, thumbColors);

            DrawableCompat.setTintList(DrawableCompat.wrap(makePrimarySwitch.getThumbDrawable()), colorStateList);

            // The track uses a faded text colour when off and the accent colour with alpha string
            // "59" when on.
            int[] trackColors = new int[]{

                    AppUtils.getFadedColor(DataManager.SessionHolder.session.getTextColor()),
                    AppUtils.colorWithAlpha(DataManager.SessionHolder.session.getAccentColor(), "59")
            };

            colorStateList = new ColorStateList(states, trackColors);

            DrawableCompat.setTintList(DrawableCompat.wrap(makePrimarySwitch.getTrackDrawable()), colorStateList);

            // Cancellation is offered for both active and frozen subscriptions, while the primary
            // switch and QR code below need "active".
            if (subscriptionItem.getStatus().equals("active") || subscriptionItem.getStatus().equals("frozen")) {

                TextView cancelSubscriptionBtn = rootView.findViewById(R.id.cancelSubscriptionBtn);

                cancelSubscriptionBtn.setVisibility(View.VISIBLE);
                cancelSubscriptionBtn.setOnClickListener(this);
                cancelSubscriptionBtn.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getAccentColor()));
            }

            // In this mode the price is written into priceBillingLabel further down instead of
            // these header labels.
            priceLabel.setVisibility(View.GONE);
            billingPeriodLabel.setVisibility(View.GONE);

            if (subscriptionItem.getStatus().equals("active")) {

                makePrimarySwitch.setVisibility(View.VISIBLE);
                makePrimaryLabel.setVisibility(View.VISIBLE);

                //display QR code
                if (!((Appointment)subscription).getQrCode().equals("")) {

                    // The QR wrapper is revealed only when the code string is non-empty; with an
                    // empty code the wrapper's layout visibility is left as is.
                    rootView.findViewById(R.id.qrWrapperLayout).setVisibility(View.VISIBLE);

                    QrCodeGenerator qrCodeGenerator = new QrCodeGenerator();

                    // Medium error correction with no quiet-zone margin; the generated bitmap is
                    // placed straight into the qrCode image view.
                    qrCodeGenerator.setErrorLevel(ErrorCorrectionLevel.M);
                    qrCodeGenerator.setMargin(0);
                    qrCodeGenerator.setContent(((Appointment)subscription).getQrCode());

                    ((ImageView)rootView.findViewById(R.id.qrCode)).setImageBitmap(qrCodeGenerator.generate());
                }
            }
        }

        subscriptionHeader.setText(subscription.getTitle());
        subscriptionHeader.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));
        separatorView.setBackgroundColor(AppUtils.getFadedColor(DataManager.SessionHolder.session.getTextColor()));

        // A whole-number price drops its decimals: 25.0 rounds to 25, compares equal and is shown
        // as "25 <symbol> /", while 25.5 rounds to 26, differs and is shown from the float.
        float rawPrice = subscription.getPrice();
        int price = Math.round(rawPrice);

        if (rawPrice == price) {

            if (!fromPersonalZone) {

                priceLabel.setText(AppUtils.formatPrice(price + " " + DataManager.SessionHolder.getCurrencySymbol() +" /", 2));
            } else {

                priceBillingLabel.setText(AppUtils.formatPrice(price + " " + DataManager.SessionHolder.getCurrencySymbol() +" /", 2));
            }
        } else {

            if (!fromPersonalZone) {

                priceLabel.setText(AppUtils.formatPrice(rawPrice + " " + DataManager.SessionHolder.getCurrencySymbol() +" /", 2));
            } else {

                priceBillingLabel.setText(AppUtils.formatPrice(rawPrice + " " + DataManager.SessionHolder.getCurrencySymbol() +" /", 2));
            }
        }

        priceLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getAccentColor()));

        // Billing type "once" shows the one_time string; any other type is described by its
        // billing period.
        if (subscription.getBillingType().equals("once")) {

            billingPeriodLabel.setText(getText(R.string.one_time));
        } else {

            String meta;

            // "day" and "hour" use fixed strings; every other period needs a string resource named
            // after the period plus "ly".
            if (subscription.getBillingPeriod().equals("day")){

                meta = getString(R.string.menu_label_284);

            } else if (subscription.getBillingPeriod().equals("hour")) {

                meta = getString(R.string.menu_label_285);

            } else {
                // For example, period "month" looks up a resource named "monthly". getIdentifier
                // returns 0 for a name that does not exist, and getString then throws
                // Resources.NotFoundException.
                String lang_meta = subscription.getBillingPeriod() + "ly";

                int resID = getActivity().getResources().getIdentifier(lang_meta, "string", PaptapApplication.getInstance().getPackageName());

                meta = PaptapApplication.getInstance().getString(resID);
            }

            billingPeriodLabel.setText(meta);
        }

        billingPeriodLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getAccentColor()));

        description.setText(subscription.getDescription());
        description.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));

        // The line count is known only after layout, so the check runs in a posted runnable. More
        // than 4 lines enables the more toggle; otherwise the button is hidden.
        description.post(() -> {
        if (description.getLineCount() > 4) {

            moreBtn.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getAccentColor()));
            moreBtn.setOnClickListener(this);

        } else {

            moreBtn.setVisibility(View.GONE);
        }
        });

        usageLabel.setTextColor(AppUtils.getFadedColor(DataManager.SessionHolder.session.getTextColor()));

        // Billing type and price reappear here as rows, because the header price labels were
        // hidden above in this mode.
        if (fromPersonalZone) {

            billingTypeLabel.setVisibility(View.VISIBLE);
            billingTypeValue.setVisibility(View.VISIBLE);
            priceBillingLabel.setVisibility(View.VISIBLE);

            billingTypeLabel.setTextColor(AppUtils.getFadedColor(DataManager.SessionHolder.session.getTextColor()));

            if (subscription.getBillingType().equals("once")) {

                billingTypeValue.setText(getText(R.string.one_time));
            } else {

                // Uses the same period-plus-"ly" resource naming as the header label above.
                String lang_meta = subscription.getBillingPeriod() + "ly";

                int resID = getResources().getIdentifier(lang_meta, "string", getActivity().getPackageName());

                billingTypeValue.setText(resID);
            }

            billingTypeValue.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));
            priceBillingLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));
        }

        usageValue.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));

        // Unlimited usage hides both usage views; otherwise the text depends on the mode.
        if (subscription.getUsageType().equals("unlimited")) {

            usageValue.setVisibility(View.GONE);
            usageLabel.setVisibility(View.GONE);

        } else {

            // Shop view: builds the n_times_period string by replacing #number# and #time#. It
            // also stores the result on the subscription through setUsageText, so it overwrites
            // any earlier usage text.
            if (!fromPersonalZone) {

                String meta;

                if (subscription.getUsagePeriod().equals("day")){

                    meta = PaptapApplication.getInstance().getString(R.string.menu_label_284);

                } else {

                    int resID = getActivity().getResources().getIdentifier(subscription.getUsagePeriod(), "string", PaptapApplication.getInstance().getPackageName());

                    meta = PaptapApplication.getInstance().getString(resID);
                }

                // For example, usage number "3" with period "week" fills the template with "3" and
                // the text of the "week" resource.
                meta = getActivity().getString(R.string.n_times_period)
                        .replace("#number#", subscription.getUsageNumber()).replace("#time#", meta);

                subscription.setUsageText(meta);

                usageValue.setText(subscription.getUsageText());
            } else {

                // Owned view: shows remaining uses with the days left, or a limit-reached message
                // once no uses remain.
                Appointment subscriptionItem = (Appointment)subscription;

                if (subscriptionItem.getUsagesLeft() > 0) {
                    String daysLeft = AppUtils.getDaysLeft(subscriptionItem.getExpirationDate());
                    String usageMessage = getString(R.string.usage_left_for_item)
                                                  .replace("#number#", subscriptionItem.getUsagesLeft() + "")
                                                  .replace("#days_left#", daysLeft)
                                                  .replace("#item_type#", getString(R.string.subscription));

                    // Turns "days" into "day" when exactly one day is left; this works only for
                    // templates that contain the English word "days".
                    if (daysLeft.equals("1")) {

                        usageMessage = usageMessage.replace("days", "day");
                    }

                    usageValue.setText(usageMessage);
                } else {

                    // The usage period is inserted raw here, not looked up as a resource as in the
                    // shop view.
                    String limitationMessage = getString(R.string.reached_limitation)
                                                       .replace("#number#", subscriptionItem.getUsageNumber())
                                                       .replace("#time#", subscriptionItem.getUsagePeriod())
                                                       .replace("#date#", AppUtils.formatDate(subscriptionItem.getExpirationDate()));

                    usageValue.setText(limitationMessage);
                }
            }
        }

        includedListLabel.setTextColor(AppUtils.getFadedColor(DataManager.SessionHolder.session.getTextColor()));

        String type;

        // Item types other than service, product or class fall back to the generic items label.
        switch (subscription.getItemType()){

            case "service": type = getString(R.string.services); break;

            case "product": type = getString(R.string.products); break;

            case "class": type = getString(R.string.classes_label); break;

            default: type = getString(R.string.items); break;
        }

        includedListLabel.setText(getString(R.string.included_type_list).replace("#type#", type));

        ArrayList<IncludedItem> connectedItemsList = subscription.getIncludedItems();
        int connectedItemsNumber = connectedItemsList.size();

        // Adds one 16sp text-colour TextView per included item; an empty list leaves the container
        // empty.
        for (int i=0; i < connectedItemsNumber; i++) {

            IncludedItem connectedItem = connectedItemsList.get(i);
            TextView newTextView  = new TextView(getActivity());

            newTextView.setText(connectedItem.getName());
            newTextView.setTextSize(16);
            newTextView.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));

            connectedItems.addView(newTextView);
        }

        validThrough.setTextColor(AppUtils.getFadedColor(DataManager.SessionHolder.session.getTextColor()));
        validThroughValue.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));

        // Validity has three shapes: "unlimited", "limited" (a count and unit), or otherwise a
        // date range, worded differently in each mode. The text shown is written back with
        // setValidityText, except in the personal-zone date branch.
        if (subscription.getValidityType().equals("unlimited")) {

            validThroughValue.setText(getString(R.string.unlimited_time));
            // Reads back the text just set so the stored validity text matches what is displayed.
            String newString = validThroughValue.getText().toString();
            subscription.setValidityText(newString);

        } else if (subscription.getValidityType().equals("limited")){

            // For example, count "3" with unit "week" gives "3 " plus the week resource plus "s";
            // count "1" gets no "s".
            StringBuilder limitedString = new StringBuilder();

            limitedString.append(subscription.getValidityCount() + " ");

            if (subscription.getValidityUnit().equals("day")) {

                limitedString.append(getString(R.string.menu_label_284));
            } else {

                limitedString.append(getString(getActivity().getResources().getIdentifier(subscription.getValidityUnit(), "string", PaptapApplication.getInstance().getPackageName())));
            }

            // The plural check compares the count as a string, so "01" would still get an "s".
            if (!subscription.getValidityCount().equals("1")) {

                limitedString.append("s");
            }

            validThroughValue.setText(limitedString.toString());
            String newString = validThroughValue.getText().toString();
            subscription.setValidityText(newString);

        } else if (!fromPersonalZone){

            // validFrom and validTo are epoch-value strings parsed with Long.valueOf; an empty
            // validFrom falls back to the formatted creation date.
            String validFromDate;

            if (subscription.getValidFrom().equals("")) {

                validFromDate = AppUtils.formatDate(subscription.getCreatedDate());
            } else {

                validFromDate = AppUtils.formatTimestamp(Long.valueOf(subscription.getValidFrom()));
            }

            // An empty end date means open-ended: the text becomes the menu_label_390 string
            // followed by the start date, instead of "start-end".
            String validToDate = "";

            if (!subscription.getValidTo().equals("")) {

                validToDate = AppUtils.formatTimestamp(Long.valueOf(subscription.getValidTo()));
            }

            StringBuilder rangeText = new StringBuilder();

            if (validToDate.equals("")) {

                rangeText.append(getString(R.string.menu_label_390));
                rangeText.append(validFromDate);
            } else {

                rangeText.append(validFromDate);
                rangeText.append("-");
                rangeText.append(validToDate);
            }

            validThroughValue.setText(rangeText.toString());
            String newString = validThroughValue.getText().toString();
            subscription.setValidityText(newString);

        } else {

            // Owned items use their own start and end date strings, formatted with formatDate
            // rather than as timestamps.
            Appointment subscriptionItem = (Appointment)subscription;
            String validFromDate;

            if (subscriptionItem.getStartDate().equals("")) {

                validFromDate = AppUtils.formatDate(subscriptionItem.getCreatedDate());
            } else {

                validFromDate = AppUtils.formatDate(subscriptionItem.getStartDate());
            }

            String validToDate = "";

            // An empty end date again leaves validToDate empty, which selects the open-ended
            // wording below.
            if (!subscriptionItem.getEndDate().equals("")) {

                validToDate = AppUtils.formatDate(subscriptionItem.getEndDate());
            }

            StringBuilder dateRangeString = new StringBuilder();

            if (validToDate.equals("")) {

                dateRangeString.append(getString(R.string.menu_label_390));
                dateRangeString.append(validFromDate);
            } else {

                dateRangeString.append(validFromDate);
                dateRangeString.append("-");
                dateRangeString.append(validToDate);
            }

            validThroughValue.setText(dateRangeString.toString());
        }

        // An empty disclaimer hides both its label and its value.
        if (!subscription.getDisclaimer().equals("")) {

            disclaimerLabel.setTextColor(AppUtils.getFadedColor(DataManager.SessionHolder.session.getTextColor()));
            disclaimerValue.setText(subscription.getDisclaimer());
            disclaimerValue.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));
        } else {

            disclaimerLabel.setVisibility(View.GONE);
            disclaimerValue.setVisibility(View.GONE);
        }

        cancelPolicyLabel.setTextColor(AppUtils.getFadedColor(DataManager.SessionHolder.session.getTextColor()));
        cancelPolicyValue.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));

        // The policy text follows isSelfCancelEnabled, the same flag that onClick checks before
        // offering the cancel dialog.
        if (subscription.isSelfCancelEnabled()) {

            cancelPolicyValue.setText(getString(R.string.self_canceled_enabled));
        } else {

            cancelPolicyValue.setText(getString(R.string.contact_for_cancellation));
        }

        // Fades the content container in over 400 ms; this is the last visible step of binding.
        container.animate().alpha(1.0f).setDuration(400);

        ((BizBaseActivity)getActivity()).hideProgress();
    }

    /**
     * Handles repository replies by request code. Code 630 parses the first entry of "rows" into
     * the subscription and binds it. Code 633 reads "code", where "1" shows the success dialog and
     * anything else shows the failure dialog.
     */
    @Override
    public void getJSON(int requestCode, String response) {
        super.getJSON(requestCode, response);

        // 630 is dropped when the screen was left before it came.
        if (requestCode == 630 && getActivity() != null) {

            try {
                JSONObject json = new JSONObject(response);
                JSONArray jsonArray = json.getJSONArray("rows");
                // Only the first row is used; an empty array throws JSONException and takes the
                // error path.
                JSONObject jsonSubscription = jsonArray.getJSONObject(0);
                subscription = SubscriptionRepository.parseSubscriptionEntry(jsonSubscription);

            } catch (JSONException e) {

                // On a parse failure, progress is hidden and the floating button is removed. That
                // button exists here because the fetch runs only outside personal-zone mode, where
                // setupFloatingButton has already run.
                e.printStackTrace();
                ((BizBaseActivity)getActivity()).hideProgress();
                // with no subscription there is nothing for the add-to-cart button to add
                floatingButton.setVisibility(View.GONE);
                // Returning skips bindSubscription, which would otherwise dereference a null
                // subscription.
                return;
            }

            bindSubscription();
        }

        // Progress is hidden on both the success and failure paths, matching the showProgress call
        // made when the cancellation button is tapped.
        if (requestCode == 633) {

            try {
                JSONObject json = new JSONObject(response);
                String responseCode = json.getString("code");

                // The success dialog's button also clears the primary flag; see showOkDialog.
                if (responseCode.equals("1")) {

                    showOkDialog(getString(R.string.cancel_success));
                } else {

                    showMessageDialog(getString(R.string.cancellation_failed));
                }

                ((BizBaseActivity)getActivity()).hideProgress();

            } catch (JSONException e) {

                // A malformed reply is treated the same as a refused cancellation.
                e.printStackTrace();
                ((BizBaseActivity)getActivity()).hideProgress();
                showMessageDialog(getString(R.string.cancellation_failed));
            }
        }
    }

    /**
     * Hides the shared floating button when leaving this screen so it does not linger over other
     * fragments, unless an add-to-cart click just asked to keep it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!skipFloatingHide && floatingButton != null) {

            floatingButton.setVisibility(View.GONE);
        }

        // Cleared on every pause, so one add-to-cart click spares only the next pause.
        skipFloatingHide = false;
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Dispatches by view id through independent if blocks; each id matches at most one block.
     * Dialog buttons find their dialog through the panel stored in their tag.
     */
    @Override
    public void onClick(View view) {


        super.onClick(view);

        if (view.getId() == R.id.moreBtn) {

            // A max-lines value of Integer.MAX_VALUE means the description is expanded, so the tap
            // collapses it to 4 lines and relabels the button; otherwise the tap expands it.
            if (description.getMaxLines() == Integer.MAX_VALUE) {

                description.setMaxLines(4);
                ((TextView)view).setText(R.string.menu_label_325);
            } else {

                description.setMaxLines(Integer.MAX_VALUE);
                ((TextView)view).setText(R.string.menu_label_380);
            }
        }

        if (view.getId() == R.id.floatingButtonIcon) {

            // Offline taps only show an error toast and add nothing.
            if (!AppUtils.isNetworkAvailable()) {

                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
                return;
            }

            // Without a selected merchant, an alert with the "askForMerchant" action is shown
            // instead of adding to the cart.
            if (!DataManager.SessionHolder.isMerchantSelected()) {

                ((BizBaseActivity)getActivity()).hideProgress();
                AppUtils.showAlert(activity, false, getResources().getString(R.string.menu_label_330), getResources().getString(R.string.menu_label_9), "", "askForMerchant");

                return;
            }

            // Adds the subscription to the cart under the current account id, then plays the cart
            // animation.
            CartOrderApi.addCouponBooking(subscription, DataManager.SessionHolder.account.getId());

            // Must be set before the animation so that a pause that follows keeps the floating
            // button visible.
            skipFloatingHide = true;
            ((BizBaseActivity)getActivity()).hideProgress();
            animateToCart(view, "tbl_cart_booking", 3);
        }

        if (view.getId() == R.id.cancelSubscriptionBtn) {

            // If self-cancel is disabled, a message points the user to the owner, with #app_name#
            // replaced by the app name; otherwise the cancel dialog with its notes field opens.
            if (!subscription.isSelfCancelEnabled()) {

                showMessageDialog(getString(R.string.please_contact_owner).replace("#app_name#", getString(R.string.app_name)));
            } else {

                showCancelDialog();
            }
        }

        // Close, action and "no" buttons only dismiss the dialog panel stored in their tag.
        if (view.getId() == R.id.closeBtn || view.getId() == R.id.actionButton || view.getId() == R.id.noBtn) {

            dismissDialog((View)view.getTag());
        }

        // The secondary "contact" button of the message dialog closes the dialog and opens a mail
        // composer.
        if (view.getId() == R.id.secenderyButton) {

            dismissDialog((View)view.getTag());
            // ACTION_SENDTO with a "mailto:" URI limits the chooser to email apps; the recipient
            // is the signed-in account's own email.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{DataManager.SessionHolder.account.getEmail()});
            intent.putExtra(Intent.EXTRA_SUBJECT, "");

            // Starting the intent only when an activity resolves it avoids
            // ActivityNotFoundException on devices with no mail app.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

                startActivity(intent);
            }
        }

        // Sends the cancellation with the notes typed into the cancel dialog, which
        // showCancelDialog assigned. The reply is handled under request code 633 in getJSON, which
        // hides the progress shown here.
        if (view.getId() == R.id.cancellationBtn) {

            ((BizBaseActivity)getActivity()).showProgress("");

            SubscriptionRepository.cancelSubscription(this, ((Appointment)subscription).getSubscriptionId(), cancelNotes.getText().toString());
            dismissDialog((View)view.getTag());
        }

        // The switch has already changed its state when the click arrives, so isChecked is the new
        // value. It is saved locally and remotely, and then the app is told that the data changed.
        if (view.getId() == R.id.makePrimarySwitch) {

            Appointment subscriptionItem = (Appointment)subscription;

            SubscriptionRepository.setPrimarySubscriptionLocal(subscriptionItem.getSubscriptionId(), DataManager.SessionHolder.account.getId(), ((SwitchCompat)view).isChecked());
            SubscriptionRepository.setPrimarySubscriptionRemote(((Appointment)subscription).getSubscriptionId(), DataManager.SessionHolder.account.getId(), ((SwitchCompat)view).isChecked());

            AppUtils.notifyDataChanged(getActivity());
        }
    }

    /**
     * Shows a two-button message dialog with an action button and a "contact" button, both tagged
     * with the panel so onClick can dismiss it. The overlay is turned on first and is turned off
     * again by dismissDialog.
     */
    public void showMessageDialog(String message) {

        setOverlayVisible(true);

        // The content view is looked up once and reused by all dialogs of this fragment.
        if (dialogParent == null) {

            dialogParent = getActivity().findViewById(android.R.id.content);
        }

        final ViewGroup parent = (ViewGroup) dialogParent;
        // Inflated against the parent for layout parameters but not attached yet; addView below
        // attaches it.
        View dialog = getLayoutInflater().inflate(R.layout.two_button_dialog, parent, false);
        final View parentLayout = dialog.findViewById(R.id.mainAlert);

        parentLayout.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.session.getBackgroundColor()));

        // The dialog root's background must be a TransitionDrawable; it fades in here and is
        // reversed on dismissal.
        TransitionDrawable transition = (TransitionDrawable) dialog.getBackground();

        TextView mainMessage = parentLayout.findViewById(R.id.mainMessage);
        mainMessage.setText(message);
        mainMessage.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));

        TextView actionButton = dialog.findViewById(R.id.actionButton);
        actionButton.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getAccentColor()));
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(getString(R.string.menu_label_9));
        actionButton.setOnClickListener(this);
        // The tag is the inner mainAlert panel, the view that dismissDialog slides away.
        actionButton.setTag(parentLayout);

        TextView secenderyButton = parentLayout.findViewById(R.id.secenderyButton);
        secenderyButton.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getAccentColor()));
        secenderyButton.setText(getString(R.string.contact));
        secenderyButton.setTag(parentLayout);
        secenderyButton.setOnClickListener(this);

        parent.addView(dialog);

        // The 500 ms background fade and the panel slide run together.
        transition.startTransition(500);

        // Slides the panel to translationY 0, presumably from an offset set in the layout, since
        // none is set here.
        parentLayout.animate()
                .translationY(0).setDuration(500);
    }

    /**
     * Shows the cancel dialog with a notes field, a cancellation button and a close button, wired
     * to onClick through their panel tags.
     */
    public void showCancelDialog() {

        setOverlayVisible(true);

        if (dialogParent == null) {

            dialogParent = getActivity().findViewById(android.R.id.content);
        }

        final ViewGroup parent = (ViewGroup) dialogParent;
        View dialog = getLayoutInflater().inflate(R.layout.cancel_item_alert, parent, false);
        final View parentLayout = dialog.findViewById(R.id.mainAlert);

        parentLayout.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.session.getBackgroundColor()));

        TransitionDrawable transition = (TransitionDrawable) dialog.getBackground();

        // Stored in the field so the cancellation click can read the notes after this method
        // returns.
        cancelNotes = parentLayout.findViewById(R.id.cancelNotesValues);

        cancelNotes.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));

        // The notes background must be a GradientDrawable for the cast; its stroke is restyled to
        // a 2px faded text colour.
        GradientDrawable shape =  (GradientDrawable)cancelNotes.getBackground();

        shape.setStroke(2, AppUtils.getFadedColor(DataManager.SessionHolder.session.getTextColor()));

        TextView cancelNotesLabel = parentLayout.findViewById(R.id.cancellationNotesLabel);
        TextView pleaseTypeNotesLbl = parentLayout.findViewById(R.id.typeCancellationNoteLabel);

        cancelNotesLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));
        pleaseTypeNotesLbl.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));

        TextView cancelationButton = parentLayout.findViewById(R.id.cancellationBtn);

        cancelationButton.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getAccentColor()));
        // The tag lets the cancellation click dismiss this panel after sending the request.
        cancelationButton.setTag(parentLayout);
        cancelationButton.setOnClickListener(this);

        TextView actionButton = parentLayout.findViewById(R.id.closeBtn);

        actionButton.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getAccentColor()));
        actionButton.setTag(parentLayout);
        actionButton.setOnClickListener(this);

        parent.addView(dialog);

        transition.startTransition(500);

        parentLayout.animate()
                .translationY(0).setDuration(500);
    }

    /**
     * Takes the mainAlert panel and treats its direct parent as the dialog root. It reverses the
     * root's background fade, slides the panel up by 1500 over 500 ms, and only when the animation
     * ends removes the root and hides the overlay.
     */
    public void dismissDialog(final View parent) {

        // Relies on mainAlert being a direct child of the inflated dialog root, as in the layouts
        // shown here.
        View child = (View) parent.getParent();
        TransitionDrawable transition = (TransitionDrawable) child.getBackground();
        transition.reverseTransition(500);

        // The listener is attached to this panel's animator, so its end callback removes exactly
        // this dialog.
        parent.animate().translationY(-1500).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Removal waits for the end of the animation so the slide stays visible.
                dialogParent.removeView(child);
                setOverlayVisible(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Shows a one-button confirmation after a successful cancellation. It hides the action button
     * and gives the secondary button its own lambda instead of the shared onClick routing. Unlike
     * the other dialogs, it does not turn the overlay on.
     */
    public void showOkDialog(String message) {

        if (dialogParent == null) {

            dialogParent = getActivity().findViewById(android.R.id.content);
        }

        final ViewGroup parent = (ViewGroup) dialogParent;
        View dialog = getLayoutInflater().inflate(R.layout.two_button_dialog, parent, false);
        final View parentLayout = dialog.findViewById(R.id.mainAlert);

        parentLayout.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.session.getBackgroundColor()));

        TransitionDrawable transition = (TransitionDrawable) dialog.getBackground();

        TextView mainMessage = parentLayout.findViewById(R.id.mainMessage);
        mainMessage.setText(message);
        mainMessage.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));

        TextView actionButton = dialog.findViewById(R.id.actionButton);
        // Only the "ok" button is offered, so the action button is hidden.
        actionButton.setVisibility(View.GONE);

        TextView secenderyButton = parentLayout.findViewById(R.id.secenderyButton);

        secenderyButton.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getAccentColor()));
        secenderyButton.setText(getString(R.string.ok_got_it));
        secenderyButton.setTag(parentLayout);
        // This lambda replaces the fragment-wide listener, so the "contact" mail behaviour in
        // onClick does not run for this button.
        secenderyButton.setOnClickListener(v -> {

            dismissDialog(parentLayout);

            // Only a primary subscription is changed. It loses its primary flag locally, in the
            // switch and on the object, and is marked "user_canceled"; no remote primary update is
            // sent.
            if (((Appointment)subscription).isPrimary()) {

                SubscriptionRepository.setPrimarySubscriptionLocal(((Appointment)subscription).getSubscriptionId(), DataManager.SessionHolder.account.getId(), false);

                makePrimarySwitch.setChecked(false);

                ((Appointment)subscription).setPrimary(false);
                ((Appointment)subscription).setStatus("user_canceled");
            }
        });

        parent.addView(dialog);

        transition.startTransition(500);

        parentLayout.animate()
                .translationY(0).setDuration(500);
    }
}
