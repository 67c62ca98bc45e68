/*
 * Shows the customer's points balance and membership level above a pager of cards built from
 * server rows or an offline cache, and sends a tapped card to the matching screen or booking flow.
 * Server replies come back through getJSON, keyed by task number. A class booking is a chain of
 * these replies: onItemClick checks class dates, and a priced class then goes to the subscription
 * dialog or to checkout. Checkout ends in onActivityResult, and the booking summary ends in
 * onMeetingConfirmed; both send the class dates, and handleBookingResponse updates the card and
 * may add a calendar entry. classItem, pstmMeetingObject, selected_index, addToCalendar and
 * comment carry state between these callbacks, so each step relies on the earlier ones having set
 * them.
 */
package com.jaltaTix;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.DealCardPagerAdapter;
import com.admin.elements.BizLoader;
import com.admin.elements.BookingService;
import com.admin.elements.CartOrderApi;
import com.admin.elements.CustomerManager;
import com.admin.elements.PointShopLauncher;
import com.admin.elements.ScheduleApi;
import com.admin.elements.SubscriptionRepository;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.DataManager.SessionHolder;
import com.biz.dataManagement.Deal;
import com.biz.dataManagement.MembershipInfo;
import com.biz.dataManagement.ModuleItem;
import com.biz.dataManagement.PTMeetingObject;
import com.biz.dataManagement.Section;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.paptap.pt429723.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.JsonTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipPointsFragment extends BaseFragment implements View.OnClickListener ,
        DealCardPagerAdapter.ItemClickListener,BookingService.BookingListener
        ,ScheduleApi.Callback
        ,JsonTask.JsonCallback
{


    /**
     * Cards shown in the pager. The list is replaced wholesale by the server rows in getJSON or by
     * the offline cache, never appended to, and handleBookingResponse edits entries in place.
     */
    ArrayList<ModuleItem> items = new ArrayList<ModuleItem>();
    DealCardPagerAdapter adapter;
    TextView pointsBalance,pointsBalanceTotal,membershipName,membershipPointsLeft;
    MembershipInfo membership;
    /**
     * Pager position of the last tapped card. handleBookingResponse uses it to update that card's
     * booked count and places left, so it must still point at the booked class when the reply
     * arrives.
     */
    int selected_index = 0;
    HorizontalInfiniteCycleViewPager pager;
    ViewGroup container;
    /**
     * Class being booked, rebuilt from the tapped item on every "class" tap. Later callbacks read
     * it and also write version and category into it.
     */
    Section classItem;
    /**
     * Meeting built for the current class booking. It is set from the 608 or 612 reply or from
     * onMeetingConfirmed, then used for the cart, the booking summary and the calendar entry.
     */
    private PTMeetingObject pstmMeetingObject;
    /**
     * Calendar choice and comment from checkout or the booking summary. They are kept until
     * handleBookingResponse runs.
     */
    private boolean addToCalendar;
    private String comment;

    /**
     * Inflates the layout and fills the shared BaseFragment fields (rootView, activity,
     * layoutInflater, dbHelper). It then builds the screen under a progress indicator, or
     * navigates straight back when getLayoutState() returns zero. The progress indicator is hidden
     * in bindData or on a parse failure.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frame_layout113, container, false);
        rootView = view;
        this.container = container;
        activity = (Activity)(rootView.getContext());
        layoutInflater = inflater;
        dbHelper = new DatabaseHelper(activity);
        setHeaderVisible(false);


        if(getLayoutState()!=0){
            showProgress("");
            setupViews();
        }else{
            if (getActivity() !=null)//we are using getActivity() to ensure the fragment is still part of the activity
                ((BizBaseActivity) getActivity()).navigateBack(true);
        }
        return view;
    }

    /**
     * Themes the header views with the session colours and wires the points and rewards tiles to
     * onClick. It then gets data one of three ways: online with no membership yet, it requests it
     * from the server; online with a membership already held, it binds at once; offline, it loads
     * the cached items and stored membership and binds.
     */
    private void setupViews() {
        applyLayoutSettings(SessionHolder.getLayoutSettings());
        membershipName = (TextView) rootView.findViewById(R.id.membership_name);
        membershipPointsLeft = (TextView) rootView.findViewById(R.id.membership_points_left);
        ImageView membershipIcon = (ImageView) rootView.findViewById(R.id.membership_icon);

        ImageView pointsIcon = (ImageView) rootView.findViewById(R.id.points_icon);
        RelativeLayout points = (RelativeLayout) rootView.findViewById(R.id.points);
        TextView ppointsLabel= (TextView) rootView.findViewById(R.id.points_balance_label);
        pointsBalanceTotal= (TextView) rootView.findViewById(R.id.points_balance_total);
        pointsBalance = (TextView) rootView.findViewById(R.id.points_balance);
        TextView pointsShopText  = (TextView) rootView.findViewById(R.id.point_shop_link);

        // Removes every colon from the label, so a resource such as "Points balance:" is shown as
        // "Points balance".
        String label = getResources().getString(R.string.points_ballance).replace(":","");
        ppointsLabel.setText(label);

        RelativeLayout rewards = (RelativeLayout) rootView.findViewById(R.id.rewards);
        rewards.setBackgroundColor(Color.parseColor(SessionHolder.theme.getPrimaryColor()));
        ImageView rewardsIcon = (ImageView) rootView.findViewById(R.id.rewards_icon);

        AppUtils.tintIcon(rewardsIcon, Color.parseColor(SessionHolder.theme.getSecondaryColor()));

        TextView rewardsName= (TextView) rootView.findViewById(R.id.rewards_name);
        rewardsName.setTextColor(Color.parseColor(SessionHolder.theme.getSecondaryColor()));

        points.setOnClickListener(this);
        rewards.setOnClickListener(this);


        membershipName.setTextColor(Color.parseColor(SessionHolder.theme.getFontColor()));
        membershipPointsLeft.setTextColor(Color.parseColor(SessionHolder.theme.getFontColor()));

        AppUtils.tintIcon(membershipIcon,Color.parseColor(SessionHolder.theme.getPrimaryColor()));
        points.setBackgroundColor(Color.parseColor(SessionHolder.theme.getPrimaryColor()));
        AppUtils.tintIcon(pointsIcon, Color.parseColor(SessionHolder.theme.getSecondaryColor()));
        ppointsLabel.setTextColor(Color.parseColor(SessionHolder.theme.getFontColor()));

        pointsBalanceTotal.setTextColor(AppUtils.getFadedColor(SessionHolder.theme.getFontColor()));
        pointsBalance.setTextColor(Color.parseColor(SessionHolder.theme.getFontColor()));
        pointsShopText.setTextColor(Color.parseColor(SessionHolder.theme.getSecondaryColor()));

        // An online fetch only starts the request; bindData runs later from getJSON task 607. The
        // offline branch binds immediately.
        if (AppUtils.isOnline(getContext())) {
            if(membership == null){
                // The reply comes back to getJSON as task 607 with this fragment as callback. The
                // query asks for level 1 with parent 0 for the current business.
                JsonTask links = new JsonTask(607, MembershipPointsFragment.this, getContext());
                String query = String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0"
                        , AppUtils.getConfigString("paptapUrl", getContext()), SessionHolder.business.getBizId());
                links.execute(new String[]{query, SessionHolder.business.getBizId()});
            }else{
                bindData();
            }
        } else {
            //we are offline
            items = SessionHolder.getOfflineItems(menuId,levelNo,parentId);
            membership = DataManager.loadMembership(getContext());
            bindData();
        }
    }

    /**
     * Fills the pager and the membership texts from items and membership, and expects membership
     * to be set before it runs. It is called after each successful load and ends by hiding the
     * activity's progress indicator.
     */
    private void bindData() {
        pager  = (HorizontalInfiniteCycleViewPager) rootView.findViewById(R.id.pager);
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // keep the parent from intercepting the pager's touch events
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the touch to the pager's own handling after the parent
                // has been told not to intercept it.
                return false;
            }
        });
        // A new adapter is built on each bind from the current items list. screenMode 113 matches
        // the layout this fragment inflates.
        adapter = new DealCardPagerAdapter(getActivity(),items, this);
        adapter.screenMode = 113;
        pager.setAdapter(adapter);

        // Only the first item's type sets the pager layout, so a mixed list is laid out by
        // its first card.
        if(items.size() > 0 && items != null) {
            String viewType = items.get(0).getType();
            switch (viewType){
                // Coupon lists get a captioned header and a fixed 192 dp pager height. These
                // replace the pager's layout params with new LinearLayout params. Other types
                // leave the header and pager size as the layout sets them.
                case "coupon":
                    pager.setMinPageScaleOffset(1f);
                    pager.setMaxPageScale(.98f);

                    TextView header = (TextView) rootView.findViewById(R.id.header);
                    header.setText(getResources().getString(R.string.menu_label_423));
                    header.setTextColor(Color.parseColor(SessionHolder.theme.getFontColor()));
                    header.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.height= AppUtils.dpToPx(192);
                    pager.setLayoutParams(params);
                    break;
            }

        }
        pointsBalance.setText(String.valueOf(membership.getPointsBalance()));
        // Shows the total in brackets after the balance, e.g. a total of 120 gives "(120 "
        // followed by the label and ")".
        pointsBalanceTotal.setText(String.format("(%s %s)",membership.getTotalPoints(),getResources().getString(R.string.menu_label_243)));


        // Without a customer with a phone for this business, only "not a member" is shown and the
        // next-level line stays as laid out. A member sees their level name, or the
        // registered-member text when the name is empty.
        if (!CustomerManager.hasCustomerWithPhone(SessionHolder.business.getBizId())){
            membershipName.setText(getResources().getString(R.string.not_a_member));
        }else {
            if (membership.getMembershipName().isEmpty()) {
                membershipName.setText(getResources().getString(R.string.registered_member));
            }else{
                membershipName.setText(membership.getMembershipName());
            }
            if(!membership.getNextMembershipName().isEmpty()) {
                // Fills both placeholders of the template. For example, next level "Gold" with 40
                // points to go puts Gold in #membership# and 40 in #points#.
                String nextLevel = getResources().getString(R.string.left_for_next_membership)
                        .replace("#membership#",membership.getNextMembershipName())
                        .replace("#points#",String.valueOf(membership.getPointsToNext()));
                membershipPointsLeft.setText(nextLevel);
                membershipPointsLeft.setVisibility(View.VISIBLE);
            }
        }
        if (getActivity() != null){
            ((BizBaseActivity) getActivity()).hideProgress();
        }
    }

    /**
     * Routes each server reply by task number. 607 is the membership and cards load; 608 and 612
     * are class-date checks from onItemClick; 611 is the booking reply; 649 is the subscription
     * lookup. The branches are separate ifs, so exactly one matches a given task.
     */
    @Override
    public void getJSON(int task, String returned) {
        if (task==607){
            try {
                JSONObject response = new JSONObject(returned);
                // The reply is dropped if the fragment has left its activity, since bindData needs
                // the views and resources.
                if (getActivity() != null){
                    membership = DataManager.parseMembership(response.getJSONObject("membership"));
                    items =BizLoader.parseModules(response.getJSONArray("rows"));
                    bindData();
                }
            } catch (JSONException e) {
                // A malformed reply only hides the progress indicator, leaving the header without
                // membership data.
                hideProgress();
                e.printStackTrace();
            }
        }
        if (task == 608) {
            if (getActivity() != null) {
                try {
                    JSONObject eventsResponse = new JSONObject(returned);
                    // Free classes (price not above zero) are sent here. parseBooking builds the
                    // meeting from the reply and the class, with this fragment as listener for the
                    // booking flow.
                    pstmMeetingObject = parseBooking(eventsResponse,classItem,this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (task == 612) {
            try {
                JSONObject eventReq = new JSONObject(returned);
                // Code "1" means the priced class can be booked. If a subscription covers it, the
                // customer first chooses between the subscription and paying; otherwise checkout
                // opens directly.
                if (eventReq.getString("code").equals("1")) {
                    pstmMeetingObject = ScheduleApi.toMeetingObject(classItem);
                    if (classItem.hasSubscription()) {
                        showSubscriptionDialog();
                    }else{
                        openCheckout();
                    }
                }else{
                    // Only the "no_place" and "already_exist" errors show a toast; any other error
                    // code is ignored silently.
                    if(eventReq.getString("error").equals("no_place")){
                        AppUtils.showCustomToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                    }
                    if(eventReq.getString("error").equals("already_exist")){
                        AppUtils.showCustomToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_453), "error", false);
                    }
                }
            } catch (JSONException e) {
                hideProgress();
                e.printStackTrace();
            }
        }
        if (task == 611) {
            try {
                JSONObject eventReq = new JSONObject(returned);
                handleBookingResponse(eventReq);
            } catch (JSONException e) {
                hideProgress();
                e.printStackTrace();
            }
        }
        if (task == 649) {
            try {
                JSONObject eventReq = new JSONObject(returned);
                handleSubscriptionResponse(eventReq);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the subscription lookup started from the dialog's action button. On code "1" it
     * stores the reply's type as the class version and multi_id as its category, then shows the
     * booking summary. The summary reports back through onMeetingConfirmed, which keeps these
     * values because the version is no longer empty. Any other code shows a "can't use" toast.
     */
    private void handleSubscriptionResponse(JSONObject eventReq) {
        try {
            if (eventReq.getString("code").equals("1")) {
                ((BizBaseActivity)getActivity()).showBlurPopup("");
                classItem.setVersion(eventReq.getString("type"));
                classItem.setCategory(eventReq.getString("multi_id"));

                BookingService.showBookingSummary(activity,pstmMeetingObject,this);
                ((BizBaseActivity) activity).hideProgress();
            }else{
                AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id ), getResources().getString(R.string.cant_use_at_this_time), "error");
                ((BizBaseActivity) getActivity()).hideProgress();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the two-button subscription dialog on top of the activity content, behind the
     * fragment's overlay. The action button is routed to onClick with mainAlert as its tag, so
     * dismissDialog can animate it away. The other button closes the dialog itself and opens
     * checkout.
     */
    public void showSubscriptionDialog(){
        setOverlayVisible(true);
        final ViewGroup rootView = (ViewGroup) getActivity().findViewById(android.R.id.content);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.two_button_dialog,rootView,false);

        final View mainAlert = dialogView.findViewById(R.id.mainAlert);
        mainAlert.setBackgroundColor(Color.parseColor(SessionHolder.theme.getSecondaryColor()));
        // The dialog root's background must be a TransitionDrawable. It fades in over 500 ms when
        // shown and is reversed when the dialog is closed.
        final TransitionDrawable transition = (TransitionDrawable) dialogView.getBackground();

        TextView mainMessage  = (TextView)  dialogView.findViewById(R.id.mainMessage);
        // The message template's #item_type# placeholder is filled with the word for classes.
        mainMessage.setText(getString(R.string.use_subscription_text).replace("#item_type#",getString(R.string.classes)));
        mainMessage.setTextColor(Color.parseColor(SessionHolder.theme.getFontColor()));

        TextView actionButton  = (TextView)  dialogView.findViewById(R.id.actionButton);
        actionButton.setTextColor(Color.parseColor(SessionHolder.theme.getPrimaryColor()));
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(getString(R.string.menu_label_40));
        actionButton.setTag(mainAlert);
        actionButton.setOnClickListener(this);

        TextView buyButton  = (TextView)  dialogView.findViewById(R.id.secenderyButton);
        buyButton.setTextColor(Color.parseColor(SessionHolder.theme.getPrimaryColor()));
        buyButton.setText(getString(R.string.menu_label_41));
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                // The dialog is removed and checkout is opened only after the 500 ms slide-out
                // ends. This keeps the view on screen while it animates.
                transition.reverseTransition(500);
                mainAlert.animate().translationY(-1000).setDuration(500).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        rootView.removeView(dialogView);
                        openCheckout();
                        setOverlayVisible(false);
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
        // The dialog is attached first, then the background fades in and mainAlert slides to
        // translationY 0.
        rootView.addView(dialogView);
        transition.startTransition(500);
        mainAlert.animate().translationY(0).setDuration(500);
    }

    /**
     * Replaces the booking cart contents with the current meeting: booking cart entries are
     * deleted before the meeting is added, refreshing the cart badge. It then starts the checkout
     * popup with request code 620 and the purchase layout. The payment outcome comes back in
     * onActivityResult.
     */
    private void openCheckout() {
        CartOrderApi.deleteCartItem("tbl_cart_booking", "");
        CartOrderApi.addBookingToCart(pstmMeetingObject);
        ((BizBaseActivity) getActivity()).updateCartBadge("tbl_cart_booking");
        ((BizBaseActivity) getActivity()).purchaseInProgress = false;

        Intent checkOutIntent = new Intent(getContext(), ActionPopUp.class);
        Bundle paypalData = new Bundle();
        paypalData.putString("Label", getResources().getString(R.string.menu_label_240));
        paypalData.putString("Layout", "purchase");
        paypalData.putBoolean("isMeeting", true);
        checkOutIntent.putExtras(paypalData);
        startActivityForResult(checkOutIntent, 620);

        // The slide-up animation is set after startActivityForResult, as overridePendingTransition
        // applies to the transition just started.
        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    /**
     * Handles a booking reply. On code "1" it counts the booking on the tapped card in both the
     * adapter data and the visible page, may add a calendar entry, and finishes the booking
     * without closing the screen. On failure it shows the matching error toast.
     */
    public void handleBookingResponse(JSONObject eventReq) {
        try {
            if (eventReq.getString("code").equals("1")) {
                Toast.makeText(getActivity(),getResources().getString(R.string.menu_label_225),Toast.LENGTH_LONG).show();
                // The booked count is stored as a string, so it is parsed, incremented and written
                // back. For example, "3" becomes "4" while places left goes from 6 to 5.
                int bookedCount = Integer.parseInt(items.get(selected_index).getBookedCount());
                int placesLeft = items.get(selected_index).getPlacesLeft() -1;
                bookedCount++;
                items.get(selected_index).setBookedCount(String.valueOf(bookedCount));
                items.get(selected_index).setPlacesLeft(placesLeft);
                adapter.setItems(items);

                // Besides the adapter data, the page view whose tag equals selected_index is
                // updated directly so the visible card changes at once.
                View view = pager.findViewWithTag(selected_index);
                TextView placeLeft = (TextView) view.findViewById(R.id.placeLeft);
                TextView more = (TextView) view.findViewById(R.id.more);

                placeLeft.setText(String.format("%s %s",placesLeft,activity.getResources().getString(R.string.menu_label_450)));
                placeLeft.setTextColor(Color.parseColor(SessionHolder.theme.getFontColor()));

                // Later texts override earlier ones. With 5 places left or fewer, the count is
                // shown through the #number# template; at 0 or below, the "more" button is hidden
                // and the full text replaces it.
                if (placesLeft<=5){
                    placeLeft.setText(activity.getResources().getString(R.string.menu_label_451).replace("#number#",String.valueOf(placesLeft)));
                }

                if (placesLeft <= 0) {
                    more.setVisibility(View.GONE);
                    placeLeft.setText(activity.getResources().getString(R.string.menu_label_454));
                }
                more.setText(activity.getResources().getString(R.string.menu_label_152));

                // The calendar entry is added only if the customer opted in and either calendar
                // permission is already granted. Otherwise nothing is written and no permission is
                // requested.
                if (( ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
                    if (addToCalendar) {
                        ScheduleApi.addToCalendar(activity.getContentResolver(), pstmMeetingObject, comment);
                    }
                }
                ((BizBaseActivity)getActivity()).hideProgress();
                onBookingFinished(false);

            }else{
                ((BizBaseActivity)getActivity()).hideProgress();
                if(eventReq.getString("error").equals("no_place")){
                    AppUtils.showCustomToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                }
                if(eventReq.getString("error").equals("already_exist")){
                    AppUtils.showCustomToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_453), "error", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Opens the screen or flow for the tapped card's type and records its position for a later
     * booking update. Types not listed here do nothing.
     */
    @Override
    public void onItemClick(ModuleItem item, int position) {
        selected_index = position;
        switch (item.getType()){
            // levelNo is 1-based, so an item at position 0 is sent as "1".
            case "product":
                title = item.getTitle();
                parentId = String.format("%s",item.getItemId());
                levelNo = String.valueOf(item.getPosition()+1);
                extraData = item.getExtraData();
                SessionHolder.setSelectedItem(item);
                openModule("9");
                break;
            case "pointshop":
                if (getActivity() != null) {
                    // Point-shop deals need a registered customer; without one the signup dialog
                    // is shown and nothing opens.
                    if (!CustomerManager.hasCustomerWithPhone(SessionHolder.business.getBizId())) {
                        ((BizBaseActivity) getActivity()).showSignupRequiredDialog();
                        break;
                    }
                    PointShopLauncher pointShopLauncher = new PointShopLauncher();
                    Deal dealItem = new Deal();
                    dealItem.setName(item.getTitle());
                    dealItem.setDescription(item.getSubtitle());
                    // The card's price is used as the deal's point cost, so it must be an integer
                    // string or Integer.parseInt throws.
                    dealItem.setPoints(Integer.parseInt(item.getPrice()));
                    dealItem.setId( item.getId());
                    pointShopLauncher.open(getActivity(), dealItem);
                }
                break;
            case "coupon":
                if (AppUtils.isOnline(getContext())) {
                    Bundle dealsActivity = new Bundle();
                     dealsActivity.putString("frompush", "1");
                     dealsActivity.putString("md_parent", String.valueOf(item.getId()));
                     dealsActivity.putString("Label", item.getTitle().trim());
                     dealsActivity.putString("Layout", "coupon");
                     dealsActivity.putString("ms_view_type", "Coupons_Info");
                     dealsActivity.putInt("workingOnLocal", 0);
                     dealsActivity.putString("modID", String.valueOf(26));
                     dealsActivity.putString("biz_id", SessionHolder.business.getBizId());
                     dealsActivity.putString("biz_num_mod", "0");
                     // The regexes turn escaped quotes back into plain ones, e.g. Bob\'s becomes
                     // Bob's, and likewise for \".
                     dealsActivity.putString("biz_mod_mod_name", item.getTitle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                    if (getActivity() != null) {
                        ((BizBaseActivity) getActivity()).openScreen(dealsActivity);
                    }
                }else{
                    AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id ), getResources().getString(R.string.menu_label_230), "error");
                }
                break;
            case "class":
                // Section setters carry the card's fields under unrelated names. summary holds the
                // item id, later sent by fetchSubscriptionForClass, and progress holds the price
                // that picks the path below. booked count and price are parsed here, so
                // non-numeric values throw.
                classItem = new Section();
                classItem.setSummary(String.valueOf(item.getId()));
                classItem.setImagePath(item.getTitle());
                classItem.setUrl(String.valueOf(item.getScheduleId()));
                classItem.setIcon(item.getIcon());
                classItem.setAudioPath(item.getSubtitle());
                classItem.setVideoPath(item.getImageUrl());
                classItem.setFileUrl(item.getFileUrl());
                classItem.setChecksum(String.valueOf(item.getScheduleId()));
                classItem.setPlacesLeft(item.getPlacesLeft());
                classItem.setTitle(String.valueOf(item.getItemId()));
                classItem.setCaption(item.getCaption());
                classItem.setProgress(Float.parseFloat(item.getPrice()));
                classItem.setStreamUrl(item.getStreamUrl());
                classItem.setLanguage(String.valueOf(item.getLanguage()));
                classItem.setPageCount(Integer.parseInt(item.getBookedCount()));
                classItem.setItems(item.getItems());
                // in_sub: a subscription of the customer covers the class (hasSubscription below).
                classItem.setHidden(item.isInSub());

                // A priced class needs a merchant account; without one an alert is shown and the
                // flow stops. Otherwise the date check for a priced class is task 612 and for a
                // free one task 608.
                if (classItem.getProgress()>0) {
                    if (!SessionHolder.hasMerchantAccount() && getActivity() != null) {
                        AppUtils.showAlert(getContext(), false, getActivity().getResources().getString(R.string.menu_label_330), getActivity().getResources().getString(R.string.menu_label_9), "", "askForMerchant");
                        return;
                    }
                    ScheduleApi.checkClassDates(classItem, 612, MembershipPointsFragment.this);
                }else{
                    ScheduleApi.checkClassDates(classItem, 608, MembershipPointsFragment.this);
                }
                break;
            case "service":
                if (getActivity() != null) {
                    Bundle data = new Bundle();
                    data.putString("Layout", "class");
                    data.putString("ms_view_type", "Class_Set_Meeting");
                    data.putString("modID", String.valueOf(17));
                    data.putString("biz_id", SessionHolder.business.getBizId());
                    data.putString("biz_num_mod", "0");
                    data.putString("biz_mod_mod_name", "");
                    data.putString("emp_id", String.valueOf(item.getEmployeeId()));
                    data.putString("meet_id", String.valueOf(item.getId()));
                    data.putString("emp_name", item.getSubtitle());
                    data.putString("meet_name", item.getTitle());
                    data.putString("emp_pic", item.getImageUrl());
                    data.putString("selected_dates", "");
                    ((BizBaseActivity) getActivity()).openScreen(data);
                }
                break;
        }
    }

    /**
     * The points tile opens module 18 when the session has it and module 31 otherwise. The rewards
     * tile opens module 31 on its benefits view. The dialog's action button closes the dialog and
     * looks up the customer's subscription for the class, answered as task 649.
     */
    @Override
    public void onClick(View v){
        if (v.getId()==R.id.points) {
            if (SessionHolder.getModule("18") == null) {
                openModule("31");
            } else {
                openModule("18");
            }
        }
        if (v.getId() == R.id.rewards) {
            openModuleView("31",false,"benefits");
        }
        if(v.getId()==R.id.actionButton){
            dismissDialog((View) v.getTag());
            ((BizBaseActivity) activity).showProgress("");
            SubscriptionRepository.fetchSubscriptionForClass(this,SessionHolder.business.getBizId(),classItem.getSummary());
        }
    }

    /**
     * Tasks 609 and 610 only hide the progress indicator, and only while the fragment is attached.
     */
    @Override
    public void onResult(int task,Object result) {
        if(task==609) {
            if (getActivity() != null) {
                hideProgress();
            }
        }
        if(task==610) {
            if (getActivity() != null) {
                hideProgress();
            }
        }
    }


    /**
     * Runs when resultCode is 620. A "-1" payment status shows an error toast and stops. Otherwise
     * the cart badge is refreshed and the class dates are sent with an empty comment. The calendar
     * choice and comment from the popup are stored for handleBookingResponse to read when the
     * booking reply arrives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 620) {
            if (getActivity() != null) {
                String payPalStatus = data.getStringExtra("payPalStatus");
                if (payPalStatus != null) {
                    if (payPalStatus.equals("-1")) {
                        AppUtils.showCustomToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_273), "error", false);
                        return;
                    }
                }
                ((BizBaseActivity) getActivity()).updateCartBadge("tbl_cart_booking");
                ScheduleApi.setClassesDates(classItem,"",this);
                addToCalendar = data.getBooleanExtra("addToCalender", false);
                comment = data.getStringExtra("comment");
            }
        }
    }

    /**
     * Called by the booking summary. Offline, it only shows a toast. Online, a class with no
     * version from a subscription lookup is sent with version "none" and an empty category. The
     * meeting, calendar choice and comment are then stored for handleBookingResponse.
     */
    @Override
    public void onMeetingConfirmed(PTMeetingObject meetingObject, boolean addToCalendar, String comment) {
        if (AppUtils.isOnline(activity)) {
            ((BizBaseActivity) getActivity()).showProgress("");
            if(classItem.getVersion() == null || classItem.getVersion().equals("")){
                classItem.setCategory("");
                classItem.setVersion("none");
            }
            ScheduleApi.setClassesDates(classItem,comment,this);
            pstmMeetingObject = meetingObject;
            this.addToCalendar = addToCalendar;
            this.comment = comment;
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Closes any popup the activity shows. Only when points were used does it also clear the popup
     * flag and leave the screen; handleBookingResponse passes false, so the customer stays here.
     */
    @Override
    public void onBookingFinished(boolean point_used) {
        if(((BizBaseActivity) (getActivity())).isPopupVisible){
            ((BizBaseActivity) (getActivity())).closePopup();
        }
        if(point_used){
            ((BizBaseActivity)getActivity()).isPopupVisible = false;
            ((BizBaseActivity) getActivity()).navigateBack(true);
        }
    }

    /**
     * Animates a dialog away. It reverses the TransitionDrawable on the passed view's parent and
     * slides the view up 1500 px. After 500 ms it hides the overlay and removes that parent from
     * its own parent. The parent's background must be a TransitionDrawable and the parent must
     * still be attached.
     */
    public void dismissDialog(final View dialogView){
        final View parentView = (View) dialogView.getParent();
        final TransitionDrawable transition = (TransitionDrawable) parentView.getBackground();
        transition.reverseTransition(500);
        dialogView.animate().translationY(-1500).setDuration(500).setListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        setOverlayVisible(false);
                        ((ViewGroup)parentView.getParent()).removeView(parentView);

                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }
                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }
        );
    }


}
