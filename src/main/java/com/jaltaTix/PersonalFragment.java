/*
 * Shows the customer's personal zone: greeting and avatar, a card for the primary membership, and
 * up to three of its included items. The membership is either an Appointment subscription or a
 * ProductItem punch pass. The primary membership lives in the static SessionHolder.primaryItem.
 * onCreateView loads it only when it is null, then refresh binds avatar, card and items in that
 * order and fades the root in. Clicks from the details and all-items buttons come back to onClick,
 * which opens the matching membership screen, shows the booking list popup, or closes the popup.
 */
package com.jaltaTix;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.DataManager.SessionHolder;
import com.global.PaptapApplication;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.admin.elements.BookingService;
import com.admin.elements.CustomerManager;
import com.admin.elements.MembershipDataMapper;
import com.paptap.pt429723.R;

import java.util.ArrayList;

import devTools.AppUtils;

public class PersonalFragment extends BaseFragment implements View.OnClickListener {
    com.global.QrCodeGenerator qrGenerator;
    private ConstraintLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        this.rootView = inflater.inflate(R.layout.personal_layout_120, container, false);

        this.container = rootView.findViewById(R.id.container_main);
        this.activity = getActivity();

        initViews();
        applyLayout(layoutName);

        // Loaded once and kept in SessionHolder, so later creations of this fragment reuse the
        // same membership until something resets it.
        if (SessionHolder.primaryItem == null) {
            SessionHolder.primaryItem = MembershipDataMapper.loadPrimaryMembership(SessionHolder.customer.getId());
        }

        refresh();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loading flag is cleared on every resume.
        setLoading(false);
    }

    public void refresh() {
        loadAvatar();

        bindPassInfo();
        bindItems();
        // Animates the root to full opacity over 300 ms; the fade is only visible if the alpha was
        // lowered before.
        rootView.animate().alpha(1f).setDuration(300l);
        //Hide progress
        ((BizBaseActivity) activity).hideProgress();
    }

    public void bindItems() {
        // The first included item's type decides the formatting of every row and the button label,
        // so the list must hold at least one item.
        ArrayList<com.biz.dataManagement.IncludedItem> items = SessionHolder.primaryItem.getIncludedItems();
        int count = items.size();
        String itemType = items.get(0).getType();
        boolean isProduct = itemType.equals("product");
        com.biz.dataManagement.ContactInfo2 item;
        TextView tvCurrencyLbl, tvValue;
        int item_id, duration_value_id;
        StringBuilder sb = new StringBuilder();

        // Fills at most three rows. Row i looks up its views by generated id names, e.g. i = 0
        // gives "item1Name" and "duration_price1Value". A layout without such ids makes
        // getIdentifier return 0 and the lookups find nothing.
        for (int i = 0; i < 3 && i < count; i++) {
            // Each included item is cast to ContactInfo2, which the data must satisfy.
            item = (com.biz.dataManagement.ContactInfo2) items.get(i);

            item_id = getResources().getIdentifier(String.format("item%sName", i + 1), "id", getActivity().getPackageName());
            duration_value_id = getResources().getIdentifier(String.format("duration_price%sValue", i + 1), "id", getActivity().getPackageName());

            tvCurrencyLbl = rootView.findViewById(item_id);
            tvValue = rootView.findViewById(duration_value_id);

            tvCurrencyLbl.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));
            tvValue.setTextColor(AppUtils.contrastColor(DataManager.SessionHolder.Session.getTextColor()));

            tvCurrencyLbl.setText(item.getName());

            // Products show "(<label> <currency>)", e.g. label "25" and currency "USD" give "(25
            // USD)". The shared builder is cleared after every row.
            if (isProduct) {
                sb.append("(");
                sb.append(item.getLabel());
                sb.append(" ");
                sb.append(DataManager.SessionHolder.getCurrency());
                sb.append(")");
                tvValue.setText(AppUtils.formatText(sb.toString(), 1));
                sb.setLength(0);
            } else {
                // The note holds three colon-separated counts for lessons, treatments and days; a
                // zero count adds nothing. For "5:0:30", 5 is greater than 1 so menu_label_381
                // follows it, 0 treatments are skipped, and 30 takes menu_label_447. The result is
                // "5 <text> 30 <text>".
                String noteValue = item.getNote();

                try {
                    String[] arr = noteValue.split(":");

                    int lessonCount = Integer.valueOf(arr[0]);

                    if (lessonCount > 0) {
                        sb.append(lessonCount);
                        sb.append(" ");

                        if (lessonCount > 1) {
                            sb.append(PaptapApplication.getInstance().getString(R.string.menu_label_381));
                        } else {
                            sb.append(PaptapApplication.getInstance().getString(R.string.menu_label_284));
                        }
                        sb.append(" ");
                    }

                    int treatmentCount = Integer.valueOf(arr[1]);

                    if (treatmentCount > 0) {
                        sb.append(treatmentCount);
                        sb.append(" ");

                        if (treatmentCount > 1) {
                            sb.append(PaptapApplication.getInstance().getString(R.string.menu_label_446));
                        } else {
                            sb.append(PaptapApplication.getInstance().getString(R.string.menu_label_285));
                        }
                        sb.append(" ");
                    }

                    int dayCount = Integer.valueOf(arr[2]);

                    if (dayCount > 0) {
                        sb.append(dayCount);
                        sb.append(" ");

                        if (dayCount > 1) {
                            sb.append(PaptapApplication.getInstance().getString(R.string.menu_label_447));
                        } else {
                            sb.append(PaptapApplication.getInstance().getString(R.string.menu_label_286));
                        }
                    }
                    tvValue.setText(sb.toString());
                    sb.setLength(0);
                } catch (NumberFormatException nfe) {
                    sb.setLength(0);
                    nfe.printStackTrace();
                }
            }
        }

        String itemsType = "";
        // Picks the word that replaces "#Items_type#" in the all-items button text; any type other
        // than service, class or product falls back to the generic items string.
        switch (itemType) {
            case "service":
                itemsType = getString(R.string.services);
                break;
            case "class":
                itemsType = getString(R.string.classes_label);
                break;
            case "product":
                itemsType = getString(R.string.products);
                break;
            default:
                itemsType = getString(R.string.items);
        }

        TextView showMoreBtn = rootView.findViewById(R.id.allItemBtn);
        showMoreBtn.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));
        // The fragment itself is the listener, so taps arrive in onClick's allItemBtn branch.
        showMoreBtn.setOnClickListener(this);
        showMoreBtn.setText(getString(R.string.all_items_replace).replace("#Items_type#", itemsType));
    }

    public void bindPassInfo() {
        int screenWidth = AppUtils.getScreenSize(getActivity()).get(0);

        int punchPass_bgWidth = AppUtils.dp(342);
        int punchPass_bgHeight = AppUtils.dp(176);

        // Card height keeps the 342x176 background ratio at the available screen width
        screenWidth -= AppUtils.dp(18);
        // Worked example at density 3: a 1080 px screen minus 54 px gives 1026; with 342 dp = 1026
        // px and 176 dp = 528 px the height is 1026 * 528 / 1026 = 528 px. Integer division drops
        // any fraction.
        int balanceLayoutHeight = screenWidth * punchPass_bgHeight / punchPass_bgWidth;

        ConstraintLayout punchLayout = rootView.findViewById(R.id.subs_punch_mainLayout);
        TextView tvName = punchLayout.findViewById(R.id.subscription_punchName);
        TextView detailsBtn = punchLayout.findViewById(R.id.detailsBtn);
        ImageView typeImage = rootView.findViewById(R.id.typeImage);
        ImageView penImage = rootView.findViewById(R.id.penImage);
        TextView infoValue = rootView.findViewById(R.id.infoValue);
        TextView infoLabel = rootView.findViewById(R.id.infoLabel);
        TextView infoExtraLabel = rootView.findViewById(R.id.infoExtraLabel);
        ImageView usageStatusImage = rootView.findViewById(R.id.usageStatusImage);
        TextView usageStatusText = rootView.findViewById(R.id.usageStatusText);
        com.biz.dataManagement.Appointment subscription = null;
        com.biz.dataManagement.ProductItem punchPass = null;

        AppUtils.tint(penImage, Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));

        // One generator, error level M with no margin, serves whichever membership branch runs
        // below.
        qrGenerator = new com.global.QrCodeGenerator();
        qrGenerator.setErrorLevel(ErrorCorrectionLevel.M);
        qrGenerator.setMargin(0);

        final LinearLayout qrFrame = rootView.findViewById(R.id.frameQr);
        ImageView qrCode = rootView.findViewById(R.id.qrCode);

        detailsBtn.setOnClickListener(this);
        detailsBtn.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));

        // The card background is multiplied by the session background colour rather than replaced.
        punchLayout.getBackground().setColorFilter(Color.parseColor(DataManager.SessionHolder.Session.getBackgroundColor()), PorterDuff.Mode.MULTIPLY);
        tvName.setText(SessionHolder.primaryItem.getName());

        tvName.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));
        infoValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));
        infoLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));
        infoExtraLabel.setTextColor(AppUtils.contrastColor(DataManager.SessionHolder.Session.getTextColor()));

        // The subscription path: an "unlimited" validity hides the usage status; otherwise a
        // positive getSeats() shows the valid icon and text, and zero or less shows the warning.
        if (SessionHolder.primaryItem instanceof com.biz.dataManagement.Appointment) {
            subscription = (com.biz.dataManagement.Appointment) SessionHolder.primaryItem;

            typeImage.setImageResource(R.drawable.personal_layout_120_punch_pass);
            AppUtils.tint(typeImage, Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));

            if (subscription.getValidityType().equals("unlimited")) {

                usageStatusImage.setVisibility(View.INVISIBLE);
                usageStatusText.setVisibility(View.INVISIBLE);
            } else {
                if (subscription.getSeats() > 0) {
                    usageStatusImage.setImageResource(R.drawable.v_icon_square);
                    usageStatusText.setText(R.string.valid_for_use_today);
                } else {
                    usageStatusImage.setImageResource(R.drawable.warning);
                    usageStatusText.setText(R.string.no_more_uses_for_now);
                }
            }

            if (subscription.getExpiryType().equals("unlimited")) {
                // Spaces become line breaks, and with two lines at 42 in unit 1 (dip) the
                // never-expires text fills the value area; the label beneath is hidden.
                infoValue.setText(PaptapApplication.getInstance().getString(R.string.never_expires).replace(" ", "\n"));
                infoValue.setAllCaps(true);
                infoValue.setMaxLines(2);
                infoValue.setTextSize(1, 42f);
                infoLabel.setVisibility(View.INVISIBLE);
            } else {
                // Value is AppUtils.formatValue of getTitle and getLocation, and getLocation is
                // also formatted as a date in parentheses below.
                infoValue.setText(AppUtils.formatValue(subscription.getTitle(), subscription.getLocation()));
                infoLabel.setText(R.string.days_left_2);
                infoExtraLabel.setText("(" + AppUtils.formatDate(subscription.getLocation()) + ")");
            }

            // A non-empty note is encoded as the QR image; an empty one removes the QR frame from
            // the layout entirely with GONE.
            if (!subscription.getNote().equals("")) {
                qrGenerator.setContent(subscription.getNote());
                qrCode.setImageBitmap(qrGenerator.generate());
            } else {
                qrFrame.setVisibility(View.GONE);
            }
        }

        // A separate check rather than else-if. The punch-pass path keeps the layout's type image
        // and only tints it, and uses getCount() where the subscription path uses getSeats().
        if (SessionHolder.primaryItem instanceof com.biz.dataManagement.ProductItem) {

            AppUtils.tint(typeImage, Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));

            punchPass = (com.biz.dataManagement.ProductItem) SessionHolder.primaryItem;

            if (punchPass.getValidityType().equals("unlimited")) {
                usageStatusImage.setVisibility(View.INVISIBLE);
                usageStatusText.setVisibility(View.INVISIBLE);
            } else {
                if (punchPass.getCount() > 0) {
                    usageStatusImage.setImageResource(R.drawable.v_icon_square);
                    usageStatusText.setText(R.string.valid_for_use_today);
                } else {
                    usageStatusImage.setImageResource(R.drawable.warning);
                    usageStatusText.setText(R.string.no_more_uses_for_now);
                }
            }

            if (!punchPass.getNote().equals("")) {
                qrGenerator.setContent(punchPass.getNote());
                qrCode.setImageBitmap(qrGenerator.generate());
            } else {
                qrFrame.setVisibility(View.GONE);
            }

            // The Java literal "%s\\%s" yields a single backslash between the values, e.g. kind
            // "3" and total "10" show as "3\10".
            infoValue.setText(String.format("%s\\%s", punchPass.getKind(), punchPass.getTotal()));

            // The n_enteries text with "#number# " removed is joined by a space to the
            // menu_label_289 text.
            infoLabel.setText(String.format("%s %s",
                            PaptapApplication.getInstance().getString(R.string.n_enteries).replace("#number# ", ""),
                            PaptapApplication.getInstance().getString(R.string.menu_label_289)
                    )
            );

        }
        qrFrame.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));
        // Layout type "1" gets 60 dp of bottom padding on the main container.
        if (((BizBaseActivity) activity).layoutType.equals("1")) {
            int bottom = AppUtils.dp(60);
            container.setPadding(0, 0, 0, bottom);
        }

        // Fixes the card height to the ratio-derived value so the card scales with screen width.
        punchLayout.getLayoutParams().height = balanceLayoutHeight;
    }

    private void loadAvatar() {
        Cursor cursor;
        ImageView avatarPic = rootView.findViewById(R.id.avatarPic);
        // Reads the customer row by the session customer id and the configured customer id; the
        // greeting and avatar are only filled when a row comes back.
        cursor = CustomerManager.queryCustomer(SessionHolder.customer.getId(), config.Constants.customerId);
        if (cursor.getCount() > 0) {
            firstName = cursor.getString(cursor.getColumnIndex("cust_first_name"));
            if (!AppUtils.isBlank(cursor.getString(cursor.getColumnIndex("cust_pic")))) {
                try {
                    imageLoader = new devTools.ImageLoader(activity);
                    // The stored picture path has "appbuilder-thumbs" swapped for "appbuilder".
                    // The URL is "<themeUrl>/<customerId>/<path>", cached under
                    // "customers/<customerId>" at 200 by 200, with the default avatar as
                    // placeholder.
                    imageLoader.loadWithPlaceholder(
                            AppUtils.buildImageUrl(
                                    String.format(
                                            "%s/%s/%s"
                                            , AppUtils.getConfig("themeUrl", activity)
                                            , SessionHolder.customer.getId()
                                            , cursor.getString(cursor.getColumnIndex("cust_pic")).replace("appbuilder-thumbs", "appbuilder")
                                    ), cursor.getString(cursor.getColumnIndex("cust_pic")).replace("appbuilder-thumbs", "appbuilder")),
                            activity,
                            avatarPic,
                            String.format("customers/%s", SessionHolder.customer.getId()),
                            200, 200, R.drawable.avatar);
                } catch (Exception ex) {
                    // A failed load is only logged, and only when the exception carries a message;
                    // the placeholder stays.
                    if (ex.getMessage() != null) {
                        Log.e("error", ex.getMessage());
                    }
                }
            } else {
                avatarPic.setImageResource(R.drawable.avatar);
            }

            // The greeting is the menu_label_232 text followed by the first name read from the
            // cursor.
            String nameLabel = String.format("%s %s", getResources().getString(R.string.menu_label_232), firstName);
            TextView tv = (TextView) rootView.findViewById(R.id.nameValue);
            tv.setText(nameLabel);
            tv.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    @Override
    public void onClick(View v) {
        // The three id checks are independent ifs after the base class has handled the click.
        super.onClick(v);

        if (v.getId() == R.id.detailsBtn) {
            if (SessionHolder.primaryItem instanceof com.biz.dataManagement.Appointment) {
                com.biz.dataManagement.Appointment subscription = (com.biz.dataManagement.Appointment) SessionHolder.primaryItem;
                openSubscription(subscription);
            } else if (SessionHolder.primaryItem instanceof com.biz.dataManagement.ProductItem) {
                com.biz.dataManagement.ProductItem punchPass = (com.biz.dataManagement.ProductItem) SessionHolder.primaryItem;
                openPunchPass(punchPass);
            }
        }

        if (v.getId() == R.id.allItemBtn) {
            ((BizBaseActivity) getActivity()).showPopup("");
            // Shows the popup with an empty string, then hands all included items to
            // BookingService with the button's current text, e.g. the text built from the type
            // word.
            BookingService.open(getActivity(), SessionHolder.primaryItem.getIncludedItems(), this, ((TextView) v).getText().toString());
        }

        if (v.getId() == R.id.btnClosePopUp) {
            ((BizBaseActivity) getActivity()).closePopup();
        }
    }

    /**
     * Opens the subscription detail screen. The bundle uses the same keys as openPunchPass except
     * that the id goes under "subID" and the object under "subscription"; the customer id is sent
     * as "biz_id".
     */
    public void openSubscription(com.biz.dataManagement.Appointment subscription) {
        Bundle params = new Bundle();

        params.putString("biz_id", SessionHolder.customer.getId());
        params.putString("modID", "10");
        params.putString("biz_mod_mod_name", getString(R.string.subscriptions));
        params.putString("ms_level_no", "2");
        params.putString("md_parent", subscription.getId());
        params.putString("ms_view_type", subscription.getViewType());
        params.putString("subID", subscription.getId());
        params.putSerializable("subscription", subscription);
        params.putBoolean("fromPersonalZone", true);

        ((BizBaseActivity) getActivity()).openScreen(params);
    }

    /**
     * Mirrors openSubscription, with the id under "passID" and the serialized pass under
     * "punchPass"; "fromPersonalZone" marks the request as coming from this screen.
     */
    public void openPunchPass(com.biz.dataManagement.ProductItem punchPass) {
        Bundle params = new Bundle();

        params.putString("biz_id", SessionHolder.customer.getId());
        params.putString("modID", "10");
        params.putString("biz_mod_mod_name", getString(R.string.subscriptions));
        params.putString("ms_level_no", "2");
        params.putString("md_parent", punchPass.getId());
        params.putString("ms_view_type", punchPass.getViewType());
        params.putString("passID", punchPass.getId());
        params.putSerializable("punchPass", punchPass);
        params.putBoolean("fromPersonalZone", true);

        ((BizBaseActivity) getActivity()).openScreen(params);
    }
}
