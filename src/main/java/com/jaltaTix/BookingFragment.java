/*
 * Shows a booking screen with a cycling pager of cards, a title and description, and one themed
 * action button whose behaviour depends on the main item's type. When the layout state is nonzero,
 * onCreateView loads rows either online, through a request with code 607, or offline from stored
 * rows, and setupViews then binds the pager, the texts and the button. The button's container
 * belongs to the host activity, so it is looked up lazily, shown in onResume and hidden in
 * onPause. Tapping the button opens a product or service screen or starts a booking. Booking
 * results arrive through getJSON and the listener callbacks, which update the selected card's
 * counts and can add a calendar entry.
 */
package com.jaltaTix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.DealCardPagerAdapter;
import com.admin.elements.BizLoader;
import com.admin.elements.BookingService;
import com.admin.elements.ScheduleApi;
import com.admin.elements.SubscriptionRepository;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.biz.dataManagement.PTMeetingObject;
import com.biz.dataManagement.Section;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.paptap.pt429723.R;

import java.util.ArrayList;
import java.util.HashMap;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.OutlineProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingFragment extends BaseFragment implements View.OnClickListener, DealCardPagerAdapter.ItemClickListener, BookingService.BookingListener, ScheduleApi.Callback, JsonTask.JsonCallback {
    /**
     * Section handed to parseBooking and ScheduleApi.setClassesDates when booking results are
     * processed.
     */
    Section booking;
    DealCardPagerAdapter adapter;
    /**
     * Index into items of the card whose count and remaining places change after a successful
     * booking response.
     */
    int selectedIndex = 0;
    ArrayList<ModuleItem> items;
    ModuleItem titleItem;
    ModuleItem mainItem;
    boolean busy = false;
    ViewGroup container;
    HorizontalInfiniteCycleViewPager pager;
    /**
     * actionButtonContainer comes from the host activity's layout, while actionPadding comes from
     * this fragment's root view.
     */
    private LinearLayout actionButtonContainer, actionPadding;
    /**
     * The meeting, the calendar choice and the comment are held here between confirming a booking
     * and receiving its response, which reads them to add the calendar entry.
     */
    private PTMeetingObject meetingObject;
    private boolean addToCalendar;
    private String comment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        rootView = inflater.inflate(R.layout.frame_layout112, container, false);
        this.container = container;
        activity = (Activity) rootView.getContext();
        layoutInflater = inflater;
        dbHelper = new DatabaseHelper(activity);
        actionPadding = (LinearLayout) rootView.findViewById(R.id.container_main);
        setLoading(false);
        // A layout state of zero means there is nothing to show, so the host navigates back,
        // although the inflated root is still returned.
        if (getLayoutState() != 0) {
            showProgress("");
            loadItems();
        } else if (getActivity() != null) {
            ((BizBaseActivity) getActivity()).navigateBack(true);
        }
        return rootView;
    }

    private void loadItems() {
        // Session layout settings are applied before either load path runs.
        applyLayoutSettings(DataManager.SessionHolder.getCurrentSession());
        if (AppUtils.isNetworkAvailable(getContext())) {
            // Items kept from an earlier load are reused without a new request, for example when
            // the view is recreated.
            if (items == null) {
                // Request code 607 routes the response to the first branch of getJSON; the query
                // asks for level 1 with parent 0.
                new JsonTask(607, this, getContext())
                        .execute(AppUtils.getConfigValue("paptapUrl", getContext()) + "/api/user_api.php?action=getLevel&bizid=" + DataManager.SessionHolder.session.getBizId() + "&mod_id=0&level_no=1&parent=0", DataManager.SessionHolder.session.getBizId());
            } else {
                setupViews();
            }
        } else {
            // This is the offline path, which reads the rows kept by the last load. Group 46 fills
            // the pager, and groups 47 and 48 each give a single item through get(0), and the
            // screen is left unbound when either of them is empty.
            ArrayList<ModuleItem> titleItems = DataManager.SessionHolder.fetchItems(menuId, levelNo, parentId, 47);
            ArrayList<ModuleItem> mainItems = DataManager.SessionHolder.fetchItems(menuId, levelNo, parentId, 48);
            if (titleItems.isEmpty() || mainItems.isEmpty()) {
                hideProgress();
                return;
            }
            items = DataManager.SessionHolder.fetchItems(menuId, levelNo, parentId, 46);
            titleItem = titleItems.get(0);
            mainItem = mainItems.get(0);
            setupViews();
        }
    }

    private void setupViews() {
        // Offline this runs from onCreateView, before onResume looks the container up.
        if (actionButtonContainer == null)
            actionButtonContainer = (LinearLayout) getActivity().findViewById(R.id.actionButtonContainer);
        pager = (HorizontalInfiniteCycleViewPager) rootView.findViewById(R.id.pager);
        // Asking the parents not to intercept keeps horizontal swipes inside the pager, and
        // returning false still lets the pager handle the event itself.
        pager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        adapter = new DealCardPagerAdapter(getActivity(), items, R.layout.main_layout_112, this);
        // Screen mode 112 matches the card layout passed to the adapter.
        adapter.screenMode = 112;
        pager.setAdapter(adapter);

        TextView contentTitle = (TextView) rootView.findViewById(R.id.contentTitle);
        TextView contentDescription = (TextView) rootView.findViewById(R.id.contentDescription);

        // With layoutType "1" the container gets a 60dp bottom margin and the content gets 120dp
        // of bottom padding; other layouts get only the 60dp padding.
        int padding = AppUtils.dpToPx(60);
        actionButtonContainer.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.theme.getPrimaryColor()));
        if (((BizBaseActivity) getActivity()).layoutType.equals("1")) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionButtonContainer.getLayoutParams();
            layoutParams.bottomMargin = padding;
            actionPadding.setPadding(0, 0, 0, padding * 2);
        } else {
            actionPadding.setPadding(0, 0, 0, padding);
        }
        TextView actionButtonText = (TextView) actionButtonContainer.findViewById(R.id.actionButtonText);
        RelativeLayout actionButton = (RelativeLayout) actionButtonContainer.findViewById(R.id.actionButton);
        ImageView actionButtonIcon = (ImageView) actionButtonContainer.findViewById(R.id.actionButtonIcon);
        ImageView actionButtonBack = (ImageView) actionButtonContainer.findViewById(R.id.actionButtonBack);

        actionButton.setOnClickListener(this);

        contentTitle.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
        contentDescription.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
        actionButtonText.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getPrimaryColor()));
        actionButton.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.theme.getButtonColor()));


        // titleItem and mainItem must already be set by one of the load paths before this point.
        contentTitle.setText(titleItem.getTitle());
        contentDescription.setText(titleItem.getDescription());
        actionButtonText.setText(mainItem.getActionText());

        // Outline clipping and elevation need API 21, so older devices keep a flat button.
        if (Build.VERSION.SDK_INT >= 21) {
            actionButton.setOutlineProvider(new OutlineProvider(3, 0.5f, 2, 2, 2));
            actionButton.setClipToOutline(true);
            actionButton.setElevation(AppUtils.dpToPx(5));
        }
        if (mainItem != null) {
            int x = 0;
            // The icon number is 9 for products and 17 for services, and otherwise the item's own
            // id, so an id of 35 loads "mod35.svg" from the theme's templates.
            switch (mainItem.getType()) {
                case "product":
                    x = 9;
                    break;
                case "service":
                    x = 17;
                    break;
                default:
                    x = mainItem.getId();
            }
            imageLoader = new ImageLoader(getActivity());
            String string = DataManager.SessionHolder.theme.getThemeName();
            // The SVG is tinted with the primary colour and sized 100 by 100, and the theme name
            // doubles as the cache folder.
            imageLoader.loadSvg(AppUtils.getConfigValue("themeUrl", activity) + "/templates/" + string + "/mod" + x + ".svg", "mod" + x + ".svg",
                    actionButtonIcon, "theme/" + string, DataManager.SessionHolder.theme.getPrimaryColor(), 100, 100, true);
            AppUtils.tintView(actionButtonBack, Color.parseColor(DataManager.SessionHolder.theme.getPrimaryColor()));

        }
        // The activity's progress is hidden only after binding finishes, on both the online and
        // the offline path.
        if (getActivity() != null) {
            ((BizBaseActivity) getActivity()).hideProgress();
        }
    }

    @Override
    public void getJSON(int REQUEST_CODE, String result) {
        // The rows are parsed once per group: 46 for the pager, 47 for the title and 48 for the
        // main item. The extra_data fields feed the employee and meeting values that the service
        // button passes on. Views are set up only when parsing succeeds while attached.
        if (REQUEST_CODE == 607) {
            // A parse failure hides the progress, and the views are not set up.
            try {
                JSONObject object = new JSONObject(result);
                // Nothing is parsed once the fragment has detached, so a late response leaves the
                // fields untouched.
                if (getActivity() != null) {
                    items = BizLoader.parseModules(object.getJSONArray("rows"), false, 46);
                    titleItem = BizLoader.parseModules(object.getJSONArray("rows"), false, 47).get(0);
                    mainItem = BizLoader.parseModules(object.getJSONArray("rows"), false, 48).get(0);
                    // A missing extra_data object or key throws before the rows are saved or the
                    // views are bound.
                    JSONObject jsonObject = object.getJSONObject("extra_data");
                    mainItem.setEmployeeName(jsonObject.getString("be_name"));
                    mainItem.setEmployeePic(jsonObject.getString("be_pic"));
                    mainItem.setMeetingName(jsonObject.getString("bmt_name"));
                    // Saving the raw rows gives the offline path in loadItems something to read on
                    // a later visit.
                    SubscriptionRepository.saveMixedItems(object.getJSONArray("rows"), DataManager.SessionHolder.session.getBizId());
                    setupViews();
                }
            } catch (JSONException e) {
                hideProgress();
                e.printStackTrace();
            }
        }
        // Code 608 parses the booking with this fragment as the listener, while 612 parses it
        // without one.
        if (REQUEST_CODE == 608 && getActivity() != null) {
            try {
                meetingObject = parseBooking(new JSONObject(result), booking, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (REQUEST_CODE == 612) {
            try {
                meetingObject = parseBooking(new JSONObject(result), booking);
            } catch (JSONException e) {
                hideProgress();
                e.printStackTrace();
            }
        }
        // Code 611 carries the server's answer to a booking attempt.
        if (REQUEST_CODE == 611) {
            try {
                handleBookingResponse(new JSONObject(result));
            } catch (JSONException e) {
                hideProgress();
                e.printStackTrace();
            }
        }
    }

    public void handleBookingResponse(final JSONObject object) {
        try {
            // A code of "1" means the booking succeeded, and any other code is treated as a
            // refusal.
            if (object.getString("code").equals("1")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_225), Toast.LENGTH_LONG).show();
                // Count is stored as a string, so it is parsed, raised and written back; for
                // example count "2" with 5 remaining becomes "3" with 4.
                int qty = Integer.parseInt(items.get(selectedIndex).getCount()) + 1;
                int remaining = items.get(selectedIndex).getRemaining() - 1;
                items.get(selectedIndex).setCount(String.valueOf(qty));
                items.get(selectedIndex).setRemaining(remaining);
                // Resetting the adapter on the pager makes it redraw the changed card values.
                adapter.setItems(items);
                pager.setAdapter(adapter);
                // A calendar entry is written only when the user asked for one and either calendar
                // permission is granted.
                if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) && addToCalendar) {
                    ScheduleApi.addToCalendar(activity.getContentResolver(),
                            meetingObject, comment);
                }
                ((BizBaseActivity) getActivity()).hideProgress();
                // Passing false closes the popup without navigating back.
                onBookingFinished(false);
            } else {
                // Only "no_place" and "already_exist" produce a message, while any other error
                // just closes the popup.
                if (object.getString("error").equals("no_place")) {
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                }
                if (object.getString("error").equals("already_exist")) {
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_453), "error", false);
                }
                ((BizBaseActivity) getActivity()).hideProgress();
                onBookingFinished(false);
            }
        } catch (JSONException e) {
            // A missing code or error field is only logged here, so the progress stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Card taps do nothing; only the action button acts.
     */
    @Override
    public void onItemClick(ModuleItem aItem, int index) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The container may not have been looked up yet when the online load is still waiting for
        // its response.
        if (actionButtonContainer == null) {
            actionButtonContainer = (LinearLayout) getActivity().findViewById(R.id.actionButtonContainer);
        }
        actionButtonContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.actionButton) {
            // Product taps set the navigation fields used by openModule, add the item to the cart
            // and open module 9.
            switch (mainItem.getType()) {
                case "product":
                    title = mainItem.getTitle();
                    parentId = String.format("%s", mainItem.getId());
                    // levelNo is the item position plus one, so position 0 gives "1".
                    levelNo = String.valueOf(mainItem.getPosition() + 1);
                    extraData = mainItem.getExtra();
                    DataManager.SessionHolder.addToCart(mainItem);
                    openModule("9");
                    break;
                case "service":
                    // The service screen is opened only online, with the employee and meeting
                    // values taken from extra_data.
                    if (AppUtils.isNetworkAvailable(getContext())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Label", "");
                        bundle.putString("Layout", "class");
                        bundle.putString("ms_view_type", "Class_Set_Meeting");
                        bundle.putString("modID", "17");
                        bundle.putString("biz_id", DataManager.SessionHolder.session.getBizId());
                        bundle.putString("biz_num_mod", "0");
                        bundle.putString("biz_mod_mod_name", "");
                        bundle.putString("emp_id", String.valueOf(mainItem.getEmployeeId()));
                        bundle.putString("meet_id", String.valueOf(mainItem.getId()));
                        bundle.putString("selected_dates", "");
                        bundle.putString("emp_name", mainItem.getEmployeeName());
                        bundle.putString("meet_name", mainItem.getMeetingName());
                        bundle.putString("emp_pic", mainItem.getEmployeePic());

                        if (getActivity() != null) {
                            ((BizBaseActivity) getActivity()).openScreenAnimated(bundle, R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    } else {
                        AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
                    }

                    break;
                default:
                    // Ids 35 and 32 start a booking, passing the employee id as externalId, and
                    // every other id opens the module with that id.
                    if (mainItem.getId() == 35 || mainItem.getId() == 32) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("externalId", "" + mainItem.getEmployeeId());
                        startBooking("" + mainItem.getId(), false, map);
                    }else {
                        openModule(String.valueOf(mainItem.getId()));
                    }
                    break;
            }
            // busy is cleared after every action-button tap, whichever branch ran.
            busy = false;
        }
    }

    @Override
    public void onResult(int code, Object result) {
        // Code 609 hides the keyboard and closes the popup, while 610 only hides the keyboard.
        if (code == 609) {
            if (getActivity() != null) {
                final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                ((BizBaseActivity) getActivity()).closePopup();
            }
        }
        if (code == 610 && getActivity() != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the shared container stops it from showing over other screens; onResume makes it
        // visible again.
        actionButtonContainer.setVisibility(View.GONE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 620 is handled, and a status of "-1" shows the error message instead of
        // continuing.
        if (resultCode == 620 && getActivity() != null) {
            String payPalStatus = data.getStringExtra("payPalStatus");
            if (payPalStatus != null && payPalStatus.equals("-1")) {
                AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_273), "error", false);
            } else {
                ((BizBaseActivity) getActivity()).updateCartBadge("tbl_cart_booking");
                // Any other status refreshes the booking cart badge and sends the class dates with
                // an empty comment, then keeps the calendar choice and comment from the extras,
                // read under the key "addToCalender".
                ScheduleApi.setClassesDates(booking, "", this);
                addToCalendar = data.getBooleanExtra("addToCalender", false);
                comment = data.getStringExtra("comment");
            }
        }
    }

    @Override
    public void onMeetingConfirmed(PTMeetingObject meeting, final boolean addToCalendar, final String comment) {
        // Offline, the confirmation only shows a toast and stores nothing.
        if (AppUtils.isNetworkAvailable(activity)) {
            ((BizBaseActivity) getActivity()).showProgress("");
            // The meeting, the flag and the comment are kept for handleBookingResponse, which
            // reads them when the answer arrives.
            ScheduleApi.setClassesDates(booking, comment, this);
            this.meetingObject = meeting;
            this.addToCalendar = addToCalendar;
            this.comment = comment;
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    @Override
    public void onBookingFinished(boolean activate) {
        ((BizBaseActivity) getActivity()).closePopup();
        // Passing true also clears the popup flag and navigates back, while false only closes the
        // popup.
        if (activate) {
            ((BizBaseActivity) getActivity()).isPopupVisible = false;
            ((BizBaseActivity) getActivity()).navigateBack(true);
        }
    }
}
