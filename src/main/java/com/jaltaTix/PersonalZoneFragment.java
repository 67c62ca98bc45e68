/*
 * Shows the customer's name above a strip of tabs, and under it the rows of the selected tab taken
 * from one personal-zone JSON answer. fetchZone requests data for the current tab through
 * MembershipDataMapper, and the answer arrives in getJSON. There it is parsed into the zone field,
 * meeting rows are turned into PTMeetingObject through ScheduleApi on the fragment's executor, and
 * showTab redraws. The fields tab, zone and meetings are shared by every drawing method. Tapping a
 * tab only redraws from the zone already held, while activity message 83, reloadOrders and
 * creation fetch again. Order rows open their details, and subscription or punch-pass items open
 * their own screens.
 */
package com.jaltaTix;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admin.elements.CartOrderApi;
import com.admin.elements.CustomerManager;
import com.admin.elements.MembershipDataMapper;
import com.admin.elements.ScheduleApi;
import com.biz.dataManagement.Appointment;
import com.biz.dataManagement.BizItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.OrderData;
import com.biz.dataManagement.PTMeetingObject;
import com.biz.dataManagement.ProductItem;
import com.global.ActivityMessageListener;
import com.meldeto.SubscriptionPunchAdapter;
import com.paptap.pt429723.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import config.Constants;
import devTools.AppUtils;

/**
 * The customer's personal zone: tabs for orders, benefits, calendar (meetings), friends, requests
 * and documents, each listing what the backend's personal zone (get_personal_zone.php) has for
 * it. The meetings go through the schedule parser, which keeps them, and show their type, time
 * and staff. The tab to open comes in the argument tabToOpen (a push) or tab; an order opens its
 * details.
 * The subscriptions tab lists the customer's subscriptions and punch passes; one opens with its
 * make-primary switch.
 */
public class PersonalZoneFragment extends BaseFragment implements ActivityMessageListener, SubscriptionPunchAdapter.PunchClickListener {

    /**
     * Request code for the personal-zone fetch; getJSON drops answers carrying any other code.
     */
    private static final int ZONE_REQUEST = 1001;
    /**
     * TABS and TAB_LABELS are matched by index, so a tab added to one must be added to the other
     * at the same position. The tab name doubles as the request type and as the answer's array
     * key, except that "calendar" is requested as "meetings".
     */
    private static final String[] TABS = {"orders", "benefits", "calendar", "friends", "requests", "documents", "subscriptions"};
    private static final int[] TAB_LABELS = {R.string.pz_tab_orders, R.string.pz_tab_benefits, R.string.pz_tab_calendar,
            R.string.pz_tab_friends, R.string.pz_tab_requests, R.string.pz_tab_documents, R.string.pz_tab_subscriptions};
    /**
     * Keys are tried in order and the first non-empty value wins, because each tab's rows carry
     * different fields. For example, an order row with no cto_title but a cto_long_order_id "A123"
     * gets the title "#A123".
     */
    private static final String[] TITLE_KEYS = {"cto_title", "header", "fr_name", "title", "name", "cto_long_order_id"};
    private static final String[] DETAIL_KEYS = {"description", "cto_order_tyme", "fr_registration_date", "date"};

    /**
     * Starts on "orders" and is replaced from the arguments only by a name found in TABS.
     */
    private String tab = "orders";
    private JSONObject zone;
    private ArrayList<PTMeetingObject> meetings = new ArrayList<>();
    /**
     * One background thread handed to ScheduleApi.parseMeetings; onDestroy shuts it down, and
     * getJSON checks isShutdown before using it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_personal_zone, container, false);
        activity = getActivity();
        layoutInflater = inflater;
        applyBackgroundColor();
        ((TextView) rootView.findViewById(R.id.personalZoneEmpty)).setTextColor(AppUtils.toColor(DataManager.SessionHolder.theme.getEmptyTextColor()));
        setupToolbar();

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // tabToOpen wins over tab, and both default to "". An unknown or empty name leaves
        // "orders"; for example tab "calendar" with no tabToOpen opens the calendar.
        String requested = args.getString("tabToOpen", args.getString("tab", ""));
        for (String known : TABS)
            if (known.equals(requested))
                tab = requested;

        showCustomer();
        buildTabs();
        fetchZone();
        return rootView;
    }

    /**
     * Switches to orders and refetches. Before the view exists, only the field changes.
     */
    public void reloadOrders() {
        tab = "orders";
        if (rootView != null) {
            buildTabs();
            fetchZone();
        }
    }

    private void showCustomer() {
        TextView name = (TextView) rootView.findViewById(R.id.personalZoneName);
        name.setTextColor(AppUtils.toColor(DataManager.SessionHolder.theme.getTextColor()));
        name.setText(CustomerManager.getCustomerFirstName(DataManager.SessionHolder.session.getBizId(), Constants.getUserId()));
    }

    /**
     * The whole strip is rebuilt on every selection, so only the current tab gets the button
     * colours and every other tab stays transparent.
     */
    private void buildTabs() {
        LinearLayout tabs = (LinearLayout) rootView.findViewById(R.id.personalZoneTabs);
        tabs.removeAllViews();
        for (int i = 0; i < TABS.length; i++) {
            final String name = TABS[i];
            boolean selected = name.equals(tab);
            TextView label = new TextView(activity);
            label.setText(TAB_LABELS[i]);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int padding = AppUtils.dpToPx(10);
            label.setPadding(padding, padding / 2, padding, padding / 2);
            label.setTextColor(AppUtils.toColor(selected ? DataManager.SessionHolder.theme.getButtonTextColor() : DataManager.SessionHolder.theme.getTextColor()));
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(AppUtils.dpToPx(14));
            // Colour 0 is fully transparent, so unselected tabs show no pill background.
            background.setColor(selected ? AppUtils.toColor(DataManager.SessionHolder.theme.getButtonColor()) : 0);
            label.setBackground(background);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switching tabs redraws from the zone already held; no new request is made
                    // here.
                    tab = name;
                    buildTabs();
                    showTab();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding / 2, padding / 2, padding / 2, padding / 2);
            tabs.addView(label, params);
        }
    }

    private void fetchZone() {
        showProgress("");
        HashMap<String, String> params = new HashMap<>();
        params.put("type", tab.equals("calendar") ? "meetings" : tab);
        // The phone number saved in the app settings under validPhoneNumber goes with every
        // request.
        params.put("valid_phone", AppUtils.getSetting("validPhoneNumber", activity));
        MembershipDataMapper.fetchPersonalZone(this, params, ZONE_REQUEST);
    }

    @Override
    public void getJSON(int requestCode, String response) {
        if (requestCode != ZONE_REQUEST)
            return;
        hideProgress();
        try {
            // An unparseable answer leaves zone null, so the JSON-backed tabs and the holdings
            // show nothing.
            zone = new JSONObject(response);
        } catch (Exception e) {
            zone = null;
        }
        // meetings is replaced only when the answer has a meetings array; otherwise the previous
        // list stays and the calendar tab still shows it.
        JSONArray meetingRows = zone == null ? null : zone.optJSONArray("meetings");
        // After onDestroy the executor is shut down, so the meetings are no longer parsed.
        if (meetingRows != null && !executor.isShutdown())
            meetings = ScheduleApi.parseMeetings(meetingRows, executor);
        if (rootView != null)
            showTab();
    }

    private void showTab() {
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.personalZoneList);
        list.removeAllViews();
        // The subscriptions tab draws its holdings first. The next line sets rows to null for it
        // and for the calendar tab, so their JSON arrays are never listed as plain rows.
        if (tab.equals("subscriptions"))
            showHoldings(list);
        JSONArray rows = zone == null || tab.equals("calendar") || tab.equals("subscriptions") ? null : zone.optJSONArray(tab);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Non-object entries and rows whose recordID is "0" are left out; a row with no
            // recordID gets "" from optString and is shown.
            if (row == null || row.optString("recordID").equals("0"))
                continue;
            list.addView(buildRow(row));
        }
        // Meetings are drawn only on the calendar tab, as "type" over "date, time  staff".
        for (int i = 0; tab.equals("calendar") && i < meetings.size(); i++) {
            PTMeetingObject meeting = meetings.get(i);
            // parseMeetings doubles single quotes for storage: the names show as the server sent them
            list.addView(buildRow(meeting.getTypeName().replace("''", "'"), String.format("%s, %s  %s", AppUtils.formatDate(meeting.getStartTime()),
                    AppUtils.formatTime(meeting.getStartTime()), meeting.getEmployeeName().replace("''", "'"))));
        }
        // The empty message appears whenever nothing was added, including a subscriptions tab
        // without holdings.
        rootView.findViewById(R.id.personalZoneEmpty).setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private View buildRow(final JSONObject row) {
        JSONObject fields = row;
        // The display fields may sit in a nested "data" object, in a JSON string under "data", or
        // on the row itself. A string that does not parse falls back to the row.
        Object data = row.opt("data");
        if (data instanceof JSONObject) {
            fields = (JSONObject) data;
        } else if (data instanceof String) {
            try {
                fields = new JSONObject((String) data);
            } catch (Exception notJson) {
                fields = row;
            }
        }
        String text = firstOf(fields, DETAIL_KEYS);
        if (tab.equals("orders"))
            text = String.format("%s  %s %s  %s", text, row.optString("cto_currency"), row.optString("cto_amount"), row.optString("status_name")).trim();
        View item = buildRow(firstOf(fields, TITLE_KEYS), text);

        // Only order rows are clickable, and they pass the raw row, not the unwrapped fields, to
        // openOrder.
        if (tab.equals("orders")) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openOrder(row);
                }
            });
        }
        return item;
    }

    private View buildRow(String titleText, String detailText) {
        int textColor = AppUtils.toColor(DataManager.SessionHolder.theme.getTextColor());
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        int padding = AppUtils.dpToPx(14);
        item.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(activity);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(textColor);
        title.setText(titleText);
        item.addView(title);

        TextView detail = new TextView(activity);
        detail.setTextColor(textColor);
        detail.setText(detailText);
        item.addView(detail);
        return item;
    }

    /**
     * The customer's subscriptions and punch passes, saved to the local tables (the personal card,
     * the primary item and offline read them there).
     */
    private void showHoldings(LinearLayout list) {
        // Both arrays are saved to the local tables before being parsed for display.
        // Integer.parseInt needs the session's business id to be numeric.
        ArrayList<BizItem> holdings = new ArrayList<>();
        String bizId = DataManager.SessionHolder.session.getBizId();
        JSONArray subscriptions = zone == null ? null : zone.optJSONArray("subscriptions");
        JSONArray passes = zone == null ? null : zone.optJSONArray("punch_passes");
        if (subscriptions != null) {
            MembershipDataMapper.saveSubscriptions(subscriptions, bizId);
            holdings.addAll(MembershipDataMapper.parseSubscriptions(subscriptions, Integer.parseInt(bizId)));
        }
        if (passes != null) {
            MembershipDataMapper.savePunchPasses(passes, bizId);
            holdings.addAll(MembershipDataMapper.parsePunchPasses(passes, Integer.parseInt(bizId)));
        }
        // Without holdings nothing is added, and showTab then shows the empty message.
        if (holdings.isEmpty())
            return;
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The fragment is the adapter's click listener, so taps arrive in onSubscriptionClicked or
        // onPunchCardClicked.
        recycler.setAdapter(new SubscriptionPunchAdapter(holdings, layoutInflater, this));
        list.addView(recycler);
    }

    @Override
    public void onSubscriptionClicked(Appointment subscription) {
        // Opens module 10 at level 2, with the subscription's id as both md_parent and subID, its
        // own view type, the object itself, and fromPersonalZone set.
        Bundle params = new Bundle();
        params.putString("biz_id", DataManager.SessionHolder.session.getBizId());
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

    @Override
    public void onPunchCardClicked(ProductItem punchPass) {
        // The same screen request for a punch pass: module 11, with the pass's id as md_parent and
        // passID, and the pass object itself.
        Bundle params = new Bundle();
        params.putString("biz_id", DataManager.SessionHolder.session.getBizId());
        params.putString("modID", "11");
        params.putString("biz_mod_mod_name", getString(R.string.punch_pass));
        params.putString("ms_level_no", "2");
        params.putString("md_parent", punchPass.getId());
        params.putString("ms_view_type", punchPass.getViewType());
        params.putString("passID", punchPass.getId());
        params.putSerializable("punchPass", punchPass);
        params.putBoolean("fromPersonalZone", true);
        ((BizBaseActivity) getActivity()).openScreen(params);
    }

    /**
     * JSON null arrives from optString as the text "null", so it is skipped like an empty value.
     * If every key is empty the result is "".
     */
    private static String firstOf(JSONObject fields, String[] keys) {
        for (String key : keys) {
            String value = fields.optString(key);
            if (!AppUtils.isEmpty(value) && !value.equals("null"))
                return key.equals("cto_long_order_id") ? "#" + value : value;
        }
        return "";
    }

    private void openOrder(JSONObject row) {
        // CartOrderApi.parseOrder builds the order from the raw row, and its name and payment
        // status fill the details screen's arguments.
        OrderData orderData = CartOrderApi.parseOrder(row);
        Bundle payload = new Bundle();
        payload.putString("Label", "");
        payload.putString("Layout", "order");
        payload.putString("ms_view_type", "Order_info");
        payload.putString("modID", "31");
        payload.putString("biz_id", DataManager.SessionHolder.session.getBizId());
        payload.putString("biz_num_mod", bizNumMod);
        payload.putString("biz_mod_mod_name", orderData.getName());
        payload.putSerializable("order_data", orderData);
        payload.putString("payment_status", orderData.getPaymentStatus());
        // The order screen is pushed onto the back stack only when the host is a BizBaseActivity;
        // otherwise the tap does nothing.
        if (getActivity() instanceof BizBaseActivity)
            ((BizBaseActivity) getActivity()).openScreenAddToStack(payload, true);
    }

    @Override
    public void onDestroy() {
        // Stops the meeting-parsing thread; later answers reaching getJSON skip parsing because of
        // the isShutdown check.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onActivityMessage(int action, Object data) {
        // Message 83 refreshes both the customer's name and the zone for the current tab, but only
        // once the view exists.
        if (action == 83 && rootView != null) {
            showCustomer();
            fetchZone();
        }
    }
}
