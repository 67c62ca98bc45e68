/*
 * Shows a customer's membership screen, with the level name, the points balance, progress toward
 * the next level and a swipeable pager of module cards, and drives class booking and purchase from
 * those cards. setupViews colors the views from the session theme, then either requests the
 * membership and cards from the server or loads stored copies, and refreshContent fills the screen
 * from them. Tapping a card routes by item type; for a class it builds a Section in booking and
 * sends a date check whose reply, keyed by one of the request codes below, comes back through
 * getJSON. From there the class goes through the subscription dialog or the purchase popup,
 * onActivityResult or onMeetingConfirmed sends the final booking, and handleBookingResult applies
 * the result to the selected card. The fields booking, meeting, selectedPosition, addToCalendar
 * and comment carry state between these asynchronous steps, so each must be set by an earlier step
 * before a later one reads it.
 */
package com.jaltaTix;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.biz.dataManagement.Deal;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.DataManager.SessionHolder;
import com.biz.dataManagement.MembershipInfo;
import com.biz.dataManagement.ModuleItem;
import com.biz.dataManagement.PTMeetingObject;
import com.biz.dataManagement.Section;
import com.meldeto.DealCardPagerAdapter;
import com.admin.elements.BizLoader;
import com.admin.elements.BookingService;
import com.admin.elements.CartOrderApi;
import com.admin.elements.CustomerManager;
import com.admin.elements.PointShopLauncher;
import com.admin.elements.ScheduleApi;
import com.admin.elements.SubscriptionRepository;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.JsonTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipFragment extends BaseFragment
        implements View.OnClickListener,
                   DealCardPagerAdapter.ItemClickListener,
                   BookingService.BookingListener,
                   ScheduleApi.Callback,
                   JsonTask.JsonCallback {

	/**
	 * Task codes passed with each request and handed back to getJSON or onResult, which tell the
	 * replies apart by comparing against them, so each value must stay distinct from the others.
	 */
	private static final int MEMBERSHIP_GET = 607;
    private static final int MEETING_GET = 608;
    private static final int MEETING_ADD = 609;
    private static final int MEETING_LIST_GET = 610;
    private static final int MEETING_SET = 611;
    private static final int CLASS_BUY = 612;

    /**
     * Card pager, looked up and configured again on every refreshContent call.
     */
    HorizontalInfiniteCycleViewPager pager;
    TextView pointsLeftView;
    TextView pointsBalanceView;
    TextView membershipNameView;
    /**
     * Class being booked, built in onItemClick from the tapped card and reused by the date check,
     * purchase, subscription and booking steps that follow.
     */
    Section booking;
    /**
     * Meeting handed to the cart, the booking summary and the calendar entry. It is set from the
     * MEETING_GET reply, from booking after a successful CLASS_BUY reply, or from
     * onMeetingConfirmed.
     */
    private PTMeetingObject meeting;
    DealCardPagerAdapter adapter;
    /**
     * Cards for the pager, replaced wholesale by the server reply or by the stored module items
     * when offline.
     */
    ArrayList<ModuleItem> items = new ArrayList<>();
    MembershipInfo membership;
    ViewGroup container;
    /**
     * Index of the last tapped card. handleBookingResult updates both the item and the pager view
     * at this index, so it must still point at the booked class when the reply arrives.
     */
    int selectedPosition = 0;
    /**
     * Calendar choice and notes saved from the purchase popup or the summary confirmation, and
     * read by handleBookingResult after a successful booking.
     */
    private boolean addToCalendar;
    private String comment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // activity below is taken from this view's context, so the cast assumes the
        // inflater's context is the hosting Activity.
        View v = inflater.inflate(R.layout.frame_layout111, container, false);
        rootView = v;
        this.container = container;

        activity = (Activity) v.getContext();
        layoutInflater = inflater;

        dbHelper = new DatabaseHelper(activity);

        setHeaderVisible(false);

		// get parameters
        if (getLayoutState() != 0) {
            // Only a nonzero layout state builds the screen; with zero the host activity is asked
            // to go back, and the bare inflated view is still returned.
            initServices();
            setupViews();
        } else if (getActivity() != null)
            ((BizBaseActivity) getActivity()).navigateBack(true);

        return v;
    }

    private void setupViews() {

        applyLayoutSettings(SessionHolder.getLayoutSettings());

        membershipNameView = rootView.findViewById(R.id.membership_name);
        pointsLeftView = rootView.findViewById(R.id.membership_points_left);
        ImageView membershipIcon = rootView.findViewById(R.id.membership_icon);
        ImageView pointsIcon = rootView.findViewById(R.id.points_icon);
        ImageView pointShopArrow = rootView.findViewById(R.id.point_shop_arrow);
        LinearLayout membershipWrapper = rootView.findViewById(R.id.membership);
        LinearLayout pointShopLinkWrapper = rootView.findViewById(R.id.pointShopLinkWrapper);
        LinearLayout pointBalance = rootView.findViewById(R.id.points);
        TextView pointsBalanceLabel = rootView.findViewById(R.id.points_balance_label);
        pointsBalanceView = rootView.findViewById(R.id.points_balance);
        TextView pointShopLink = rootView.findViewById(R.id.point_shop_link);
        RelativeLayout rewardsWrapper = rootView.findViewById(R.id.rewards);
        RelativeLayout punchcardsWrapper = rootView.findViewById(R.id.punchCards);
        RelativeLayout notificationsWrapper = rootView.findViewById(R.id.notifications);


        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so every
        // session color used in this method must be in a form it accepts, such as #RRGGBB or
        // #AARRGGBB, or building the screen stops here.
        rewardsWrapper.setBackgroundColor(Color.parseColor(SessionHolder.Session.getBackgroundColor()));
        punchcardsWrapper.setBackgroundColor(Color.parseColor(SessionHolder.Session.getBackgroundColor()));
        notificationsWrapper.setBackgroundColor(Color.parseColor(SessionHolder.Session.getBackgroundColor()));

        ImageView rewardsIcon = rootView.findViewById(R.id.rewards_icon);
        ImageView punchcardsIcon = rootView.findViewById(R.id.punchCards_icon);
        ImageView notificationsIcon = rootView.findViewById(R.id.notifications_icon);

        AppUtils.tintImage(rewardsIcon, Color.parseColor(SessionHolder.Session.getAccentColor()));

        AppUtils.tintImage(punchcardsIcon, Color.parseColor(SessionHolder.Session.getAccentColor()));

        AppUtils.tintImage(notificationsIcon, Color.parseColor(SessionHolder.Session.getAccentColor()));

        TextView rewardsName = rootView.findViewById(R.id.rewards_name);
        TextView punchcardsName = rootView.findViewById(R.id.punchCards_name);
        TextView notificationsName = rootView.findViewById(R.id.notifications_name);


        rewardsName.setTextColor(Color.parseColor(SessionHolder.Session.getAccentColor()));
        punchcardsName.setTextColor(Color.parseColor(SessionHolder.Session.getAccentColor()));
        notificationsName.setTextColor(Color.parseColor(SessionHolder.Session.getAccentColor()));



        // All five panels share this fragment's onClick, which tells them apart by view id.
        membershipWrapper.setOnClickListener(this);
        pointBalance.setOnClickListener(this);
        rewardsWrapper.setOnClickListener(this);
        punchcardsWrapper.setOnClickListener(this);
        notificationsWrapper.setOnClickListener(this);

        membershipWrapper.setBackgroundColor(
                Color.parseColor(SessionHolder.Session.getBackgroundColor()));

        membershipNameView.setTextColor(Color.parseColor(SessionHolder.Session.getAccentColor()));
        pointsLeftView.setTextColor(Color.parseColor(SessionHolder.Session.getAccentColor()));
        AppUtils.tintImage(membershipIcon,
            Color.parseColor(SessionHolder.Session.getAccentColor()));

        pointBalance.setBackgroundColor(
                Color.parseColor(SessionHolder.Session.getBackgroundColor()));

        AppUtils.tintImage(pointsIcon,
            Color.parseColor(SessionHolder.Session.getAccentColor()));

        AppUtils.tintImage(pointShopArrow, 
            Color.parseColor(SessionHolder.Session.getAccentColor()));

        pointsBalanceLabel.setTextColor(Color.parseColor(SessionHolder.Session.getAccentColor()));
        pointsBalanceView.setTextColor(Color.parseColor(SessionHolder.Session.getAccentColor()));
        // The statement after this one redraws the link wrapper's border as a 2 px stroke in the
        // accent color, which needs that wrapper's background to be a GradientDrawable or the cast
        // throws ClassCastException.
        pointShopLink.setTextColor(Color.parseColor(SessionHolder.Session.getAccentColor()));

        ((GradientDrawable) pointShopLinkWrapper.getBackground())
                .setStroke(2, Color.parseColor(SessionHolder.Session.getAccentColor()));


        // Online, the membership is fetched only when none is held yet, so a view rebuilt while
        // membership is still set redraws from memory without a request. Offline, both the cards
        // and the membership come from local storage and the screen is drawn at once.
        if (AppUtils.isOnline(getContext())) {

			if (membership == null) {
				// The reply arrives in getJSON under MEMBERSHIP_GET. The URL asks for level 1 with
				// module id and parent both 0, and the business id is also passed as the task's
				// second argument.
				new JsonTask(MEMBERSHIP_GET, this, getContext()).execute(
						String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0",
								AppUtils.getConfigValue("paptapUrl",getContext()),
								SessionHolder.Biz.getBizId()),
						SessionHolder.Biz.getBizId());
			} else {
				refreshContent();
			}
		} else {
        	items = SessionHolder.loadModuleItems(menuId, levelNo, parentId);

			membership = DataManager.loadMembership(getContext());
			refreshContent();
		}
    }

	/**
	 * Rebuilds the pager's adapter from items on every call, so a fresh server reply replaces all
	 * the old cards at once.
	 */
	private void refreshContent() {
        pager = rootView.findViewById(R.id.pager);
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Keeps parent views from taking over a swipe that starts on the pager; returning
				// false leaves the event for the pager itself to handle.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		adapter = new DealCardPagerAdapter(getActivity(), items, this);
		adapter.screenMode = 111;

		pager.setAdapter(adapter);

		// Only the first card's type decides the layout. When it is a coupon, the pager shows near
		// full-scale pages at a fixed 192 dp height under a visible header; any other type keeps
		// the layout's defaults.
		if (items.size() > 0 && items != null) {
			switch (items.get(0).getType())
			{
				case "coupon":
					pager.setMinPageScaleOffset(1.0f);
					pager.setMaxPageScale(0.98f);

					TextView headerTextView = rootView.findViewById(R.id.header);
					headerTextView.setText(getResources().getString(R.string.menu_label_423));
					headerTextView.setTextColor(Color.parseColor(SessionHolder.Session.getFontColor()));
					headerTextView.setVisibility(View.VISIBLE);

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.height = AppUtils.dpToPx(192);
					pager.setLayoutParams(lp);

					break;
			}
		}

		// membership is read here without a null check, so it must be set before this method runs.
		pointsBalanceView.setText(String.valueOf(membership.getPoints()));

		// Without a customer record for this business, the points-left line is never filled. An
		// empty level name falls back to the generic registered-member label.
		if (!CustomerManager.hasCustomerWithPhone(SessionHolder.Biz.getBizId())) {
			membershipNameView.setText(getResources().getString(R.string.not_a_member));
		}
		else {
			if (membership.getName().isEmpty())
				membershipNameView.setText(getResources().getString(R.string.registered_member));
			else
				membershipNameView.setText(membership.getName());

			if (!membership.getNextLevelName().isEmpty()) {
				// For a template such as "#points# more points to #membership#", with next level
				// Gold and 120 points to go, the text becomes "120 more points to Gold". With no
				// next level, the line keeps whatever visibility the layout gave it.
				String pointsLeftString = getResources().getString(R.string.left_for_next_membership).replace(
						"#membership#", membership.getNextLevelName()).replace(
						"#points#",
						String.valueOf(membership.getPointsToNextLevel()));

				pointsLeftView.setText(pointsLeftString);

				pointsLeftView.setVisibility(View.VISIBLE);
			}
		}

        if (getActivity() != null)
            ((BizBaseActivity) getActivity()).hideProgress();
	}

    /**
     * Receives JSON replies and dispatches on the task code. The checks are separate ifs, but
     * since the codes differ, at most one branch runs for a given reply.
     */
    @Override
    public void getJSON(int task, String json) {

        // refreshContent is reached after the parse attempt only while attached and holding a
        // membership. The fields are replaced only while the fragment is still attached to an activity.
        if (task == MEMBERSHIP_GET) {
            try {
                JSONObject j = new JSONObject(json);

                if (getActivity() != null) {
                    membership = DataManager.parseMembership(j.getJSONObject("membership"));
                    items = BizLoader.parseModules(j.getJSONArray("rows"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (getActivity() != null && membership != null)
                refreshContent();
            else if (getActivity() != null)
                ((BizBaseActivity) getActivity()).hideProgress();
        }

        if (task == MEETING_GET && getActivity() != null) {
            try {
                JSONObject json1 = new JSONObject(json);
                // The parsed meeting is kept for the later booking steps, and parseBooking also
                // receives this fragment as its listener.
                meeting = parseBooking(json1, booking, this);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (task == CLASS_BUY) {
            try {
                JSONObject result = new JSONObject(json);
                // Code "1" means the class can be taken. A class flagged as covered by a
                // subscription first asks whether to use it; any other class goes straight to the
                // purchase popup.
                if (result.getString("code").equals("1")) {
                    meeting = ScheduleApi.toMeetingObject(booking);
                    if (booking.getHidden()) {
                        showConfirmDialog();
                    }
                    else {
                        openPurchaseScreen();
                    }
                } else {
                    // Only the "no_place" and "already_exist" errors show a message, and other
                    // errors leave the screen unchanged. A reply without an "error" key makes
                    // getString throw JSONException, which lands in the catch below.
                    if (result.getString("error").equals("no_place")) {
                        AppUtils.showToast(getActivity(),
                                (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id),
                                getResources().getString(R.string.menu_label_221),
                                "error",
                                false);

                    }
                    if (result.getString("error").equals("already_exist")) {
                        AppUtils.showToast(getActivity(),
                                (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id),
                                getResources().getString(R.string.menu_label_453),
                                "error",
                                false);
                    }
                }
            }
            catch (JSONException e) {
                // A malformed reply or a missing key ends here, and the progress indicator is
                // cleared.
                hideProgress();
                e.printStackTrace();
            }
        }

        if (task == MEETING_SET) {
            try {
                // Parsing and handling are both inside the try, so a malformed booking reply only
                // clears progress.
                handleBookingResult(new JSONObject(json));
            }
            catch (JSONException e) {
                hideProgress();
                e.printStackTrace();
            }
        }

        // A JSONException from this reply is only logged, and progress is left as it was.
        if (task == 649) {
            try {
                handleCheckoutResponse(new JSONObject(json));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On code "1", stores the reply's "type" and "multi_id" on booking as its version and
     * category, then opens the booking summary with this fragment as its listener. Any other code
     * shows the cannot-use-now toast and clears progress.
     */
    private void handleCheckoutResponse(JSONObject json) {
        try {
            if (json.getString("code").equals("1")) {
                ((BizBaseActivity) getActivity()).showBlurPopup("");
                booking.setVersion(json.getString("type"));
                booking.setCategory(json.getString("multi_id"));

                BookingService.showBookingSummary(activity, meeting, this);
                ((BizBaseActivity) activity).hideProgress();
            } else {
                AppUtils.showToastMessage(
                        activity,
                        (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                        getResources().getString(R.string.cant_use_at_this_time),
                        "error");
                ((BizBaseActivity) getActivity()).hideProgress();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays a two-button dialog over the activity's content view, asking whether to use a
     * subscription for the class. The main button carries mainAlert as its tag and goes through
     * onClick, which dismisses the dialog and fetches the subscription. The other button animates
     * the dialog away and then opens the purchase popup.
     */
    public void showConfirmDialog() {

        setOverlayVisible(true);

        final ViewGroup root = (ViewGroup) getActivity().findViewById(android.R.id.content);
        final View dialogView = getLayoutInflater().inflate(R.layout.two_button_dialog, root, false);

        final View mainAlert = dialogView.findViewById(R.id.mainAlert);

        mainAlert.setBackgroundColor(Color.parseColor(SessionHolder.Session.getAccentColor()));

        // The inflated dialog's background must be a TransitionDrawable. It fades in over 500 ms
        // when the dialog is shown and is reversed on either way out.
        final TransitionDrawable transition = (TransitionDrawable) dialogView.getBackground();

        TextView msgTxt = dialogView.findViewById(R.id.mainMessage);

        msgTxt.setText(getString(R.string.use_subscription_text).replace("#item_type#", getString(R.string.classes)));

        msgTxt.setTextColor(Color.parseColor(SessionHolder.Session.getFontColor()));

        TextView countButton = dialogView.findViewById(R.id.actionButton);

        countButton.setTextColor(Color.parseColor(SessionHolder.Session.getBackgroundColor()));
        countButton.setVisibility(View.VISIBLE);
        countButton.setText(getString(R.string.menu_label_40));
        // onClick reads this tag back to find the view that dismissDialog slides away.
        countButton.setTag(mainAlert);
        countButton.setOnClickListener(this);

        TextView paypalButton = dialogView.findViewById(R.id.secenderyButton);
        paypalButton.setTextColor(Color.parseColor(SessionHolder.Session.getBackgroundColor()));
        paypalButton.setText(getString(R.string.menu_label_41));
        paypalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transition.reverseTransition(500);

                // The view is removed and the purchase popup opened only when the 1000 px slide
                // ends, so the dialog stays on screen until the animation has finished.
                mainAlert.animate().translationY(-1000.0f)
                        .setDuration(500)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {}

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                setOverlayVisible(false);
                                root.removeView(dialogView);
                                openPurchaseScreen();
                            }
                        });
            }
        });


        root.addView(dialogView);

        transition.startTransition(500);
        // Slides the alert to its resting position over the same 500 ms as the background fade.
        mainAlert.animate().translationY(0f).setDuration(500);
    }

    /**
     * Calls deleteCartItem on the booking cart table, adds the current meeting, refreshes the cart
     * badge and opens the purchase popup, so meeting must already be set. The popup's outcome is
     * handled in onActivityResult.
     */
    private void openPurchaseScreen() {
        CartOrderApi.deleteCartItem("tbl_cart_booking", "");

        CartOrderApi.addBookingToCart(meeting);

        ((BizBaseActivity) getActivity()).updateCartBadge("tbl_cart_booking");
        ((BizBaseActivity)getActivity()).purchaseInProgress = false;

        Intent i = new Intent(getContext(), ActionPopUp.class);

        Bundle bundle = new Bundle();

        bundle.putString("Label", getResources().getString(R.string.menu_label_240));
        bundle.putString("Layout", "purchase");
        bundle.putBoolean("isMeeting", true);
        i.putExtras(bundle);

        // 620 is the request code here, and onActivityResult acts on the same number as a result
        // code.
        startActivityForResult(i, 620);
        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

    }

	/**
	 * On code "1", counts the booking against the selected card: purchased goes up by one and
	 * places left goes down by one. The adapter then receives the updated list, and the card's
	 * labels are rewritten in place. The lookup finds the card by selectedPosition used as its
	 * view tag, so the pager's cards must be tagged with their position.
	 */
	public void handleBookingResult(JSONObject jsonObject) {
		try {
			if (jsonObject.getString("code").equals("1")) {

				Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_225), Toast.LENGTH_LONG).show();
				// getPurchased must be a numeric string. Integer.parseInt throws
				// NumberFormatException on anything else, and the JSONException catch below does
				// not cover it.
				int purchased = Integer.parseInt(items.get(selectedPosition).getPurchased()) + 1;
				int placeLeft = items.get(selectedPosition).getPlacesLeft() - 1;

				items.get(selectedPosition).setPurchased(String.valueOf(purchased));
				items.get(selectedPosition).setPlacesLeft(placeLeft);

				adapter.setItems(items);

				TextView placeLeftLabel = pager.findViewWithTag(selectedPosition).findViewById(R.id.placeLeft);
				TextView more = pager.findViewWithTag(selectedPosition).findViewById(R.id.more);

				// Label precedence, traced. With 12 places left, only the count text shows. With
				// 3, the few-left template replaces it, with "#number#" set to 3. With 0 or fewer,
				// the sold-out text replaces both and the more button is hidden.
				placeLeftLabel.setText(String.format(
						"%s %s",
						placeLeft,
						activity.getResources().getString(R.string.menu_label_450)));

				placeLeftLabel.setTextColor(Color.parseColor(
						SessionHolder.Session.getFontColor()));

				if (placeLeft <= 5)
					placeLeftLabel.setText(
							activity.getResources().getString(R.string.menu_label_451).replace("#number#", String.valueOf(placeLeft)));

				if (placeLeft <= 0) {
					more.setVisibility(View.GONE);
					placeLeftLabel.setText(activity.getResources().getString(R.string.menu_label_454));
				}

					// This runs for every successful booking, whatever the count, after the checks
					// above.
					more.setText(activity.getResources().getString(R.string.menu_label_152));

				// Either calendar permission is enough, and the user must also have asked for the
				// entry. The meeting and comment used come from the earlier purchase or
				// confirmation step.
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == android.content.pm.PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == android.content.pm.PackageManager.PERMISSION_GRANTED)
						&& addToCalendar) {

					ScheduleApi.addToCalendar(
							activity.getContentResolver(),
							meeting, comment);
				}

				((BizBaseActivity) getActivity()).hideProgress();
				// false only closes the popup if one is open; this screen stays.
				onBookingFinished(false);
			} else {
				// On failure, progress is cleared first, and only "no_place" and "already_exist"
				// produce a toast.
				hideProgress();
				if (jsonObject.getString("error").equals("no_place"))
					AppUtils.showToast(getActivity(),
							(ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id),
							getResources().getString(R.string.menu_label_221),
							"error", false);

				if (jsonObject.getString("error").equals("already_exist"))
					AppUtils.showToast(getActivity(),
							(ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id),
							getResources().getString(R.string.menu_label_453),
							"error", false);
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
     * Routes a tapped card by its type string, and unknown types do nothing. The position is saved
     * first so that a later booking reply updates the right card.
     */
    @Override
    public void onItemClick(ModuleItem module, int position) {
        selectedPosition = position;

        switch (module.getType()) {
            case "product":
                title = module.getName();
                parentId = String.format("%s", module.getParentId());
                // Opens the next level down, so a module at level 2 gives levelNo "3".
                levelNo = String.valueOf(module.getLevelNo() + Integer.parseInt("1"));
                extraData = module.getPayload();
                SessionHolder.setSelectedItem(module);
                openModule("9");
            break;

            case "coupon":
                if (AppUtils.isOnline(getContext())) {
                    Bundle linkbundle = new Bundle();
                    linkbundle.putString("frompush", "1");
                    linkbundle.putString("md_parent", String.valueOf(module.getId()));
                    linkbundle.putString("Label", module.getName().trim());
                    linkbundle.putString("Layout", "coupon");
                    linkbundle.putString("ms_view_type", "Coupons_Info");
                    linkbundle.putInt("workingOnLocal", 0);
                    linkbundle.putString("modID", "26");
                    linkbundle.putString("biz_id", SessionHolder.Biz.getBizId());
                    linkbundle.putString("biz_num_mod", "0");
                    // The regexes turn backslash-escaped quotes back into plain ones, so a name
                    // stored as Joe\'s becomes Joe's.
                    linkbundle.putString("biz_mod_mod_name",
                            module.getName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                    if (getActivity() != null)
                        ((BizBaseActivity) getActivity()).openScreen(linkbundle);
                }
                else {
                    AppUtils.showToastMessage(activity,
                            (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.menu_label_230),
                            "error");
                }
                break;

            case "pointshop":
                if (getActivity() != null) {
                    // Spending points needs a customer record for this business; without one, the
                    // signup dialog opens instead.
                    if (!CustomerManager.hasCustomerWithPhone(SessionHolder.Biz.getBizId()))
                        ((BizBaseActivity) getActivity()).showSignupRequiredDialog();

                    else {
                        PointShopLauncher pointShopLauncher = new PointShopLauncher();
                        Deal pointShopLink = new Deal();
                        pointShopLink.setTitle(module.getName());
                        pointShopLink.setDescription(module.getSubtitle());
                        // The price string must be a whole number, or Integer.parseInt throws
                        // NumberFormatException.
                        pointShopLink.setPoints(Integer.parseInt(module.getPrice()));
                        pointShopLink.setId(module.getId());
                        pointShopLauncher.open(getActivity(), pointShopLink);
                    }
                }
                break;

            case "class":
                // The card's data is carried in Section fields as follows: summary holds the class
                // id, imagePath the name, url and checksum the schedule id, title the parent id,
                // progress the price and pageCount the purchased count. Later steps read it back
                // through those same fields, such as the subscription lookup using getSummary.
                booking = new Section();
                booking.setSummary(String.valueOf(module.getId()));
                booking.setImagePath(module.getName());
                booking.setUrl(String.valueOf(module.getScheduleId()));
                booking.setIcon(module.getIcon());
                booking.setAudioPath(module.getSubtitle());
                booking.setVideoPath(module.getImageUrl());
                booking.setFileUrl(module.getFileUrl());
                booking.setChecksum(String.valueOf(module.getScheduleId()));
                booking.setPlacesLeft(module.getPlacesLeft());
                booking.setTitle(String.valueOf(module.getParentId()));
                booking.setCaption(module.getCaption());
                booking.setProgress(Float.parseFloat(module.getPrice()));
                booking.setStreamUrl(module.getStreamUrl());
                booking.setLanguage(String.valueOf(module.getLanguage()));
                booking.setPageCount(Integer.parseInt(module.getPurchased()));
                booking.setVersion(module.getVersion());
                // in_sub: a subscription of the customer covers the class (getHidden below).
                booking.setHidden(module.isInSub());



                // A positive price makes the class paid. It then needs merchant payments enabled,
                // or a dialog appears and nothing is sent, and its date check reports back as
                // CLASS_BUY. A price of "15.5" takes this branch, while "0" sends the same check
                // under MEETING_GET.
                if (booking.getProgress() > 0) {

                    if (!SessionHolder.isMerchantEnabled() && getActivity() != null) {
                        AppUtils.showDialog(getContext(), false,
                                getActivity().getResources().getString(R.string.menu_label_330),
                                getActivity().getResources().getString(R.string.menu_label_9),
                                "", "askForMerchant");

                        return;
                    }

                    ScheduleApi.checkClassDates(booking, CLASS_BUY, this);
                }

                else {
                    ScheduleApi.checkClassDates(booking, MEETING_GET, this);
                }
                break;

            case "service":
                if (getActivity() != null) {
                    Bundle bundle1 = new Bundle();

                    bundle1.putString("Layout", "class");
                    bundle1.putString("ms_view_type", "Class_Set_Meeting");
                    bundle1.putString("modID", "17");
                    bundle1.putString("biz_id", SessionHolder.Biz.getBizId());
                    bundle1.putString("biz_num_mod", "0");
                    bundle1.putString("biz_mod_mod_name", "");
                    // Opens the meeting-setting screen for this service and its employee, with no
                    // dates preselected.
                    bundle1.putString("emp_id", String.valueOf(module.getEmployeeId()));
                    bundle1.putString("meet_id", String.valueOf(module.getId()));
                    bundle1.putString("emp_name", module.getSubtitle());
                    bundle1.putString("meet_name", module.getName());
                    bundle1.putString("emp_pic", module.getImageUrl());
                    bundle1.putString("selected_dates", "");

                    ((BizBaseActivity) getActivity()).openScreen(bundle1);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Points and punch cards open their own modules, 18 and 6, only when the session has them,
        // and fall back to module 31 otherwise. Rewards and notifications open module 31 at a
        // named view.
        switch (v.getId()) {
			case R.id.membership:
				openModule("31");
				break;

			case R.id.points:
				if (SessionHolder.findModule("18") == null)
					openModule("31");
				else
					openModule("18");
				break;

			case R.id.punchCards:
				if (SessionHolder.findModule("6") == null)
					openModule("31");
				else
					openModule("6");
				break;

			case R.id.rewards:
				openModuleView("31", false, "benefits");
				break;

			case R.id.notifications:
				openModuleView("31", false, "notifications");
				break;

            case R.id.actionButton:

                // The tag is the dialog's mainAlert, set in showConfirmDialog. After the dialog is
                // dismissed, the subscription lookup is keyed by the class id held in booking's
                // summary.
                View tag = (View) v.getTag();
                dismissDialog(tag);
                ((BizBaseActivity) activity).showProgress("");
                SubscriptionRepository.fetchSubscriptionForClass(this, SessionHolder.Biz.getBizId(), booking.getSummary());
                break;
        }
    }


    /**
     * MEETING_ADD clears progress and closes the host popup while attached, and MEETING_LIST_GET
     * only clears progress. Other commands are ignored.
     */
    @Override
    public void onResult(int command, Object object) {

        if (command == MEETING_ADD) {
            if (getActivity() != null) {
                hideProgress();
                ((BizBaseActivity)getActivity()).closePopup();
            }
        }
        if (command == MEETING_LIST_GET) {
            hideProgress();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Acts only on result code 620. A payPalStatus extra of "-1" shows the failure toast and
        // returns before any booking is sent.
        if (resultCode == 620) {
            if (getActivity() != null) {
                String payPalStatus = intent.getStringExtra("payPalStatus");

                if (payPalStatus != null && payPalStatus.equals("-1")) {
                    AppUtils.showToast(getActivity(),
                            (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.menu_label_273),
                            "error", false);
                    return;
                }

                ((BizBaseActivity)getActivity()).updateCartBadge("tbl_cart_booking");

                // Sends the booking with empty notes. The calendar flag and comment stored below
                // are what handleBookingResult reads once the booking succeeds.
                ScheduleApi.setClassesDates(booking, "", this);

                addToCalendar = intent.getBooleanExtra("addToCalender", false);
                comment = intent.getStringExtra("comment");
            }
        }
    }

    /**
     * Takes the user's confirmed meeting and sends the booking. Offline, it only shows a toast and
     * sends nothing.
     */
    @Override
    public void onMeetingConfirmed(PTMeetingObject meetingObject, boolean addToCalendar, String notes) {
        if (AppUtils.isOnline((Context) activity)) {
            ((BizBaseActivity) getActivity()).showProgress("");

            // A null or empty version is treated the same way: the booking gets "none" and an
            // empty category before it is sent.
            if (booking.getVersion() == null || booking.getVersion().equals("")) {
                booking.setCategory("");
                booking.setVersion("none");
            }

            ScheduleApi.setClassesDates(booking, notes, this);
            // These are stored after the request is issued, and handleBookingResult later uses
            // them for the calendar entry.
            meeting = meetingObject;
            this.addToCalendar = addToCalendar;
            comment = notes;

        }
        else {
            AppUtils.showToastMessage(activity,
                    (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet),
                    "error");
        }
    }

    /**
     * Closes the host popup if it is showing. With isLoading true, it also clears the popup flag
     * and navigates back off this screen. getActivity is cast without a check, so an attached
     * activity is required.
     */
    @Override
    public void onBookingFinished(boolean isLoading) {

        if (((BizBaseActivity) getActivity()).isPopupVisible) {
            ((BizBaseActivity) getActivity()).closePopup();
        }

        if (isLoading) {
            ((BizBaseActivity) getActivity()).isPopupVisible = false;
            ((BizBaseActivity) getActivity()).navigateBack(true);
        }
    }

    /**
     * Takes the dialog's alert view, passed in as countButton, reverses its parent's background
     * transition and slides the alert 1500 px up over 500 ms. When the slide ends, the overlay is
     * hidden and the parent is removed from its own container. The parent's background must be a
     * TransitionDrawable.
     */
    public void dismissDialog(View countButton) {
        final View parent = (View) countButton.getParent();
        final TransitionDrawable parentBg = (TransitionDrawable) parent.getBackground();

        parentBg.reverseTransition(500);

        countButton.animate().translationY(-1500.0f)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        setOverlayVisible(false);
                        ((ViewGroup) parent.getParent()).removeView(parent);
                    }
                });
    }
}
