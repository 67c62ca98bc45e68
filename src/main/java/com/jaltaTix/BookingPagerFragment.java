/*
 * Shows the business's booking items, which are organizations and persons, as swipeable cards in a
 * ViewPager with a buy button below. onCreateView fetches the list with a JsonTask when online, or
 * calls loadItems when offline; both paths end in showItems, which shows either an empty-state
 * text or the pager and the button. The server rows are parsed into items and also passed to
 * saveMixedItems under the same business id that loadMixedItems reads with. The buy button adds
 * the card at the pager's current position to the booking cart, and card taps open a detail screen
 * built from the tapped item.
 */
package com.jaltaTix;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.meldeto.BookingAdapter;
import com.meldeto.ProductPagerAdapter;
import com.admin.elements.CartOrderApi;
import com.admin.elements.SubscriptionRepository;
import com.biz.dataManagement.BizItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.Organization;
import com.biz.dataManagement.Person;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.JsonTask;
import devTools.OutlineProvider;

public class BookingPagerFragment extends BaseFragment
        implements View.OnClickListener, View.OnTouchListener,
        BookingAdapter.BookingClickListener, JsonTask.JsonCallback {

    ViewPager pager;
    ArrayList<BizItem> items;
    ProductPagerAdapter adapter;
    /**
     * Screen width minus 18 dp; with baseWidth and baseHeight it sets the pager height.
     */
    private int screenWidth;
    /**
     * Starts at 0, so setupPager computes the height the first time it runs; a value of 0 or -1
     * makes it compute the height again.
     */
    private int pagerHeight;
    private int baseWidth;
    private int baseHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_layout116, container, false);
        // The root view stays fully transparent until showItems fades it in over 300 ms, so a
        // half-built screen is never visible.
        rootView.setAlpha(0);
        parentGroup = container;
        activity = getActivity();
        layoutInflater = inflater;
        dbHelper = new DatabaseHelper(activity);
        hideProgress();

        setTitle(title);

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        setLoading(false);

        // Card size in dp; only the ratio 293:393 matters to the pager height.
        baseWidth = AppUtils.dp(293);
        baseHeight = AppUtils.dp(393);

        screenWidth = AppUtils.getScreenWidth() - AppUtils.dp(18);

        if (AppUtils.hasInternet()) {
            ((BizBaseActivity) activity).showProgress("");
            // The callback for request 607 is getJSON, which does not check the code; the business
            // id is passed to execute again as a second argument.
            JsonTask jsonTask = new JsonTask(607, this, getContext());
            jsonTask.execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0",
                            AppUtils.getSetting("paptapUrl", getContext()), DataManager.SessionHolder.biz.getId()),
                            DataManager.SessionHolder.biz.getId());
        } else {
            // Offline, items come from the stored copy at once, with no progress indicator shown.
            loadItems();
        }
        return rootView;
    }

    public void loadItems() {
        items = SubscriptionRepository.loadMixedItems(DataManager.SessionHolder.biz.getId());
        showItems();
    }

    @Override
    public void getJSON(int requestCode, String response) {
        JSONObject jObj;

        // The request code is not checked here. On a JSON error, items keeps its previous value,
        // or becomes an empty list if it had none, before showItems runs.
        try {
            jObj = new JSONObject(response);
            // The rows are parsed before they are saved; if "rows" is missing, getJSONArray throws
            // and neither the parse nor the save happens.
            items = SubscriptionRepository.parseMixedItems(jObj.getJSONArray("rows"));
            SubscriptionRepository.saveMixedItems(jObj.getJSONArray("rows"), DataManager.SessionHolder.biz.getId());
        } catch (JSONException e) {
            e.printStackTrace();
            if (items == null)
                items = new ArrayList<BizItem>();
        }

        showItems();
    }

    public void showItems() {
        // Both load paths assign items before this call, so it is not null here unless
        // loadMixedItems returns null.
        if (items.size() == 0) {
            pager.setVisibility(View.GONE);
            // The action button is hidden with the pager, so onClick never reads from an empty
            // list.
            rootView.findViewById(R.id.actionButton).setVisibility(View.GONE);

            TextView noItem = (TextView) rootView.findViewById(R.id.noItemsText);
            noItem.setVisibility(View.VISIBLE);
            noItem.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getEmptyTextColor()));
        } else {
            setupPager();
            setupActionButton();
        }

        rootView.animate().alpha(1).setDuration(300);

        // Layout type "1" gets 160 px of bottom padding; the padding is set whichever branch ran
        // above.
        if (((BizBaseActivity) activity).layoutType.equals("1"))
            rootView.setPadding(0, 0, 0, 160);

        ((BizBaseActivity) activity).hideProgress();
    }

    /**
     * Attaches the adapter and fixes the pager height to the card ratio; for example, with
     * baseWidth 879, baseHeight 1179 and screenWidth 1026, the height is 1179*1026/879 = 1376,
     * since multiplying first keeps integer division from losing precision.
     */
    public void setupPager() {
        // Outside layout type "1", onTouch keeps the parent from taking over the pager's swipes.
        if (!((BizBaseActivity) getActivity()).layoutType.equals("1"))
            pager.setOnTouchListener(this);

        // scale the pager height to the card's aspect ratio
        if (pagerHeight == 0 || pagerHeight == -1)
            pagerHeight = baseHeight * screenWidth / baseWidth;

        adapter = new ProductPagerAdapter(items, getActivity().getLayoutInflater(), this);
        pager.setAdapter(adapter);
        pager.setClipToPadding(false);
        pager.setPageMargin(0);
        // Changes the existing LayoutParams in place instead of setting new ones.
        pager.getLayoutParams().height = pagerHeight;
    }

    /**
     * Colors come from the session's button and icon colors, so each must be a string that
     * Color.parseColor accepts, or the call throws.
     */
    public void setupActionButton() {
        TextView buttonText = (TextView) rootView.findViewById(R.id.actionButtonText);
        RelativeLayout actionButton = (RelativeLayout) rootView.findViewById(R.id.actionButton);
        ImageView buttonIcon = (ImageView) rootView.findViewById(R.id.actionButtonIcon);

        actionButton.setOnClickListener(this);

        buttonText.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getButtonTextColor()));
        actionButton.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.session.getButtonColor()));

        // Outline, clipping and elevation need API 21 or later; older devices get a flat
        // rectangle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionButton.setOutlineProvider(new OutlineProvider(3, 0.5f, 2, 2, 2));
            actionButton.setClipToOutline(true);
            actionButton.setElevation(AppUtils.dp(5));
        }

        buttonIcon.setImageResource(R.drawable.ic_layout_6_shoping_icon);

        AppUtils.setTint(buttonIcon, Color.parseColor(DataManager.SessionHolder.session.getIconColor()));
        buttonText.setText(getString(R.string.buy_now));
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false still lets the pager handle the event itself; this only stops ancestors
        // from intercepting the gesture.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.actionButton) {
            // The checks run in order: no connection shows a toast, a non-merchant account shows a
            // dialog, and only then is the item added.
            if (!AppUtils.hasInternet()) {
                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
                return;
            }

            if (!DataManager.SessionHolder.isMerchantAccount()) {
                ((BizBaseActivity) getActivity()).hideProgress();
                AppUtils.showDialog(activity, false, getResources().getString(R.string.menu_label_330), getResources().getString(R.string.menu_label_9), "", "askForMerchant");

                return;
            }

            // The card under the pager's current page is the one booked.
            BizItem item = items.get(pager.getCurrentItem());

            // An item that is neither an Organization nor a Person adds nothing, but the cart
            // animation below still runs.
            if (item instanceof Organization)
                CartOrderApi.addCouponBooking((Organization) item, DataManager.SessionHolder.biz.getId());
            else
                if (item instanceof Person)
                    CartOrderApi.addServiceBooking((Person) item, DataManager.SessionHolder.biz.getId());

            ((BizBaseActivity) getActivity()).hideProgress();
            animateToCart(view, "tbl_cart_booking", 3);
        }
    }

    @Override
    public void onOrganizationClick(Organization subscription) {
        // The item's name is passed both as md_parent and as subID; offline, the whole object is
        // attached too, so the next screen has data without a request.
        Bundle arguments = new Bundle();

        arguments.putString("biz_id", DataManager.SessionHolder.biz.getId());
        arguments.putString("modID", "10");
        arguments.putString("biz_mod_mod_name", getString(R.string.subscriptions));
        arguments.putString("ms_level_no", "2");
        arguments.putString("md_parent", subscription.getName());
        arguments.putString("ms_view_type", subscription.getKind());
        arguments.putString("subID", subscription.getName());
        arguments.putBoolean("fromPersonalZone", false);

        if (!AppUtils.hasInternet())
            arguments.putSerializable("subscription", subscription);

        ((BizBaseActivity) getActivity()).openScreen(arguments);
    }

    /**
     * Same as onOrganizationClick, but for module 11, with the name passed as passID.
     */
    @Override
    public void onPersonClick(Person punchPass) {
        Bundle arguments = new Bundle();

        arguments.putString("biz_id", DataManager.SessionHolder.biz.getId());
        arguments.putString("modID", "11");
        arguments.putString("biz_mod_mod_name", getString(R.string.subscriptions));
        arguments.putString("ms_level_no", "2");
        arguments.putString("md_parent", punchPass.getName());
        arguments.putString("ms_view_type", punchPass.getKind());
        arguments.putString("passID", punchPass.getName());
        arguments.putBoolean("fromPersonalZone", false);

        // As in onOrganizationClick, the object is attached only when there is no connection.
        if (!AppUtils.hasInternet())
            arguments.putSerializable("punchPass", punchPass);

        ((BizBaseActivity) getActivity()).openScreen(arguments);
    }

}
