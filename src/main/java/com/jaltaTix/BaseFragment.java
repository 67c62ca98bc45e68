package com.jaltaTix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.admin.elements.BookingService;
import com.admin.elements.ScheduleApi;
import com.biz.dataManagement.BizInfo;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.MenuItem2;
import com.biz.dataManagement.ModuleItem;
import com.biz.dataManagement.PTMeetingObject;
import com.biz.dataManagement.Section;
import com.global.ActionHandler;
import com.paptap.pt429723.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.PaptapApi;

/**
 * Base of the app's screens. It reads the screen arguments (biz_id, biz_num_mod, modID, ms_level_no,
 * md_parent, biz_mod_mod_name or Label, ms_view_type, Layout) into fields in onCreate and holds the
 * helpers the screens share: the hosting activity, the root view, the database and image loaders,
 * the title, header, sticky bar and navigation to other modules.
 */
public class BaseFragment extends Fragment implements View.OnClickListener, JsonTask.JsonCallback {

    public Activity activity;
    public View rootView;
    public LayoutInflater layoutInflater;
    public ViewGroup parentGroup;
    public DatabaseHelper dbHelper;
    public ImageLoader imageLoader;
    public String errorMessage = "";

    // Navigation state: read from the arguments, changed by a screen before it opens a level below.
    public String bizId = "";
    public String bizNumMod = "";
    public String menuId = "";
    public String levelNo = "";
    public String parentId = "";
    public String title = "";
    public String viewType = "";
    public String layoutName = "";
    public String extraData = "";
    public String urlPrefs = "";

    // Product filter of the shop screens: the module, level and parent the product grid requests
    // (they start at the screen's own), and the title of the category tapped last.
    public String categoryId = "";
    public String subCategoryId = "";
    public String typeId = "";
    public String sortOrder = "";
    public String productTitle = "";
    public boolean filtered = false;
    public boolean searchOpen = false;

    public int savedTab = 0;
    public String firstName = "";

    // Web views a screen shows; paused with the screen.
    public WebView webView;
    public WebView secondaryWebView;

    public View stickyBar;
    public ViewGroup stickyContainer;
    private View headerView;

    public boolean isLoading = false;
    public boolean overlayVisible = false;
    public boolean refreshEnabled = true;
    // The title this screen put in the bar last; title itself may change before a level below opens.
    private String barTitle;

    /**
     * Opens links of a shown post outside the app. While a video plays, the page navigates inside
     * the web view.
     */
    public static class PostWebViewClient extends WebViewClient {
        public boolean videoEnabled = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (videoEnabled)
                return false;
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServices();
    }

    /**
     * The bar shows this screen's title whenever it comes to the front, also when back returns to it.
     */
    @Override
    public void onResume() {
        super.onResume();
        setTitle(barTitle != null ? barTitle : title);
        if (webView != null)
            webView.onResume();
        if (secondaryWebView != null)
            secondaryWebView.onResume();
    }

    /**
     * The screen's web views stop their scripts and media while it is not in front.
     */
    @Override
    public void onPause() {
        if (webView != null)
            webView.onPause();
        if (secondaryWebView != null)
            secondaryWebView.onPause();
        super.onPause();
    }

    /**
     * Reads the screen arguments into the navigation fields.
     */
    public void initServices() {
        if (activity == null)
            activity = getActivity();
        Bundle args = getArguments();
        if (args == null)
            return;
        bizId = args.getString("biz_id", DataManager.SessionHolder.session.getBizId());
        bizNumMod = args.getString("biz_num_mod", "0");
        // modID "-1" is no module but a mark (Welcome-X, the map): such a screen shows the activity's module
        menuId = args.getString("modID", "").equals("-1") ? activity.getIntent().getStringExtra("modID") : args.getString("modID", "");
        levelNo = args.getString("ms_level_no", "1");
        parentId = args.getString("md_parent", "0");
        sortOrder = menuId;
        categoryId = levelNo;
        typeId = parentId;
        title = args.getString("biz_mod_mod_name", args.getString("Label", ""));
        viewType = args.getString("ms_view_type", "");
        layoutName = args.getString("Layout", "");
    }

    /** Receives the level that fetchLevel loaded: null when the request failed. */
    public interface LevelListener {
        void onLevel(ArrayList<ModuleItem> items);
    }

    /**
     * Fetches this screen's level (bizId, menuId, levelNo, parentId) on a worker thread, offline the
     * copy kept from its last load (layout state 2), and hands it to the listener on the UI thread.
     */
    protected void fetchLevel(final LevelListener listener) {
        final Context context = getActivity().getApplicationContext();
        new Thread(() -> {
            ArrayList<ModuleItem> items = null;
            try {
                items = getLayoutState() == 2 ? DataManager.SessionHolder.loadItems(menuId, levelNo, parentId)
                        : PaptapApi.getLevel(bizId, menuId, levelNo, parentId, "", "", context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final ArrayList<ModuleItem> result = items;
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> listener.onLevel(result));
        }).start();
    }

    /**
     * 0: the screen has nothing to show (no arguments or no business). 2: offline with this level's
     * items already loaded. 1: otherwise.
     */
    public int getLayoutState() {
        if (getArguments() == null || AppUtils.isEmpty(bizId) || bizId.equals("0"))
            return 0;
        if (!AppUtils.isOnline(activity) && DataManager.SessionHolder.loadItems(menuId, levelNo, parentId).size() > 0)
            return 2;
        return 1;
    }

    /**
     * Replies the screens share: a pass used here (652) is confirmed as the activity confirms a
     * subscription used (651).
     */
    @Override
    public void getJSON(int requestCode, String response) {
        if (requestCode == 652 && host() != null) {
            host().hideProgress();
            host().showBookingConfirmedAlert();
        }
    }

    /**
     * Clicks the screens share: the activity's back button leaves the screen.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgButtonBack && host() != null)
            host().navigateBack(true);
    }

    private BizBaseActivity host() {
        return getActivity() instanceof BizBaseActivity ? (BizBaseActivity) getActivity() : null;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void showProgress(String label) {
        if (host() != null)
            host().showProgress(label);
    }

    public void hideProgress() {
        if (host() != null)
            host().hideProgress();
    }

    public void setTitle(String text) {
        if (text == null)
            return;
        title = text;
        barTitle = text;
        if (host() != null && host().titleText != null)
            host().titleText.setText(text);
        else if (getActivity() != null)
            getActivity().setTitle(text);
    }

    /**
     * Shows the screen title in the activity's bar and refreshes the bar's buttons.
     */
    public void setupToolbar() {
        setTitle(title);
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    public void setBackVisible(boolean visible) {
        if (getActivity() != null && getActivity().findViewById(R.id.imgButtonBack) != null)
            getActivity().findViewById(R.id.imgButtonBack).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setFloatingButton(boolean visible) {
        if (getActivity() != null && getActivity().findViewById(R.id.floatingButton) != null)
            getActivity().findViewById(R.id.floatingButton).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Expands or collapses the activity's header.
     */
    public void setHeaderVisible(boolean visible) {
        AppBarLayout appbar = getActivity() != null ? (AppBarLayout) getActivity().findViewById(R.id.appbar) : null;
        if (appbar != null)
            appbar.setExpanded(visible, false);
    }

    public void restoreScroll() {
        AppBarLayout appbar = getActivity() != null ? (AppBarLayout) getActivity().findViewById(R.id.appbar) : null;
        if (appbar != null)
            appbar.setExpanded(true, false);
    }

    /**
     * While an overlay dialog is shown, the activity ignores the back key.
     */
    public void setOverlayVisible(boolean visible) {
        overlayVisible = visible;
        if (host() != null)
            host().isDataUpdating = visible;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void applyBackgroundColor() {
        if (rootView != null)
            rootView.setBackgroundColor(AppUtils.toColor(DataManager.SessionHolder.session.getBackgroundColor()));
    }

    public void applyLayout(String layoutName) {
        if (layoutName != null)
            this.layoutName = layoutName;
        applyBackgroundColor();
    }

    public void applyLayoutSettings(BizInfo settings) {
        if (rootView != null && settings != null)
            rootView.setBackgroundColor(AppUtils.toColor(settings.getBackgroundColor()));
    }

    public void initViews() {
        applyBackgroundColor();
        setupToolbar();
    }

    /**
     * A round background in the session's primary colour.
     */
    public Drawable createBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(AppUtils.toColor(DataManager.SessionHolder.session.getPrimaryColor()));
        return drawable;
    }

    /**
     * Puts a header view (for example a picture) at the given index of the activity's collapsing
     * header, or of the screen's root when the activity has none.
     */
    public void addHeaderView(View view, int index) {
        clearHeader();
        ViewGroup parent = getActivity() != null ? (ViewGroup) getActivity().findViewById(R.id.collapsing_toolbar) : null;
        if (parent == null && rootView instanceof ViewGroup)
            parent = (ViewGroup) rootView;
        if (parent == null)
            return;
        parent.addView(view, Math.min(index, parent.getChildCount()));
        headerView = view;
    }

    public void clearHeader() {
        if (headerView != null && headerView.getParent() != null)
            ((ViewGroup) headerView.getParent()).removeView(headerView);
        headerView = null;
    }

    /**
     * Drops what the screen added to the activity.
     */
    public void releaseResources() {
        clearHeader();
        hideStickyBar();
    }

    /**
     * The sticky bar sits on top of the screen's content, in a container over the screen's root;
     * the screen inflates it into stickyContainer when it resumes.
     */
    public void setupStickyMenu(String label) {
        if (label != null && !label.isEmpty())
            setTitle(label);
        initStickyBar();
    }

    public void initStickyBar() {
        if (!(rootView instanceof ViewGroup) || (stickyContainer != null && stickyContainer.getParent() == rootView))
            return;
        stickyContainer = new FrameLayout(rootView.getContext());
        ((ViewGroup) rootView).addView(stickyContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void hideStickyBar() {
        if (stickyContainer != null && stickyBar != null)
            stickyContainer.removeView(stickyBar);
        stickyBar = null;
    }

    public void closeSearch() {
        searchOpen = false;
        if (getActivity() != null && getActivity().findViewById(R.id.searchWrapper) != null)
            getActivity().findViewById(R.id.searchWrapper).setVisibility(View.GONE);
    }

    public void animateToCart(View view, String tableName, int option) {
        if (host() != null)
            host().animateToCart(view, tableName, option);
    }

    public void openModule(String modId) {
        openModule(modId, false, null);
    }

    /**
     * A module of the menu opens as the menu opens it. Module "9" (the products of a level) opens
     * at this screen's navigation state: title, level and parent, in the view type of the item
     * selected last.
     */
    public void openModule(String modId, boolean fullScreen, MenuItem2 menuItem) {
        if (menuItem == null && !modId.equals("9"))
            menuItem = DataManager.SessionHolder.findMenuItem(modId);
        if (menuItem != null) {
            new ActionHandler(getActivity(), this).openModule(menuItem, "0");
            return;
        }
        Bundle bundle = navigationBundle(modId);
        ModuleItem selected = DataManager.SessionHolder.getSelectedItem();
        if (selected != null && !AppUtils.isEmpty(selected.getViewType()))
            bundle.putString("ms_view_type", selected.getViewType());
        if (host() != null)
            host().openScreenIfNotVisible(bundle, true, fullScreen);
    }

    /**
     * Opens a module on one of its views (for example the personal zone on "benefits").
     */
    public void openModuleView(String modId, boolean fullScreen, String view) {
        MenuItem2 menuItem = DataManager.SessionHolder.findMenuItem(modId);
        Bundle bundle = navigationBundle(modId);
        bundle.putString("biz_mod_mod_name", menuItem != null ? menuItem.getName() : "");
        bundle.putString("ms_level_no", "1");
        bundle.putString("md_parent", "0");
        bundle.putString("ms_view_type", menuItem != null ? menuItem.getViewType() : "PersonalZone");
        bundle.putString("tab", view);
        if (host() != null)
            host().openScreenIfNotVisible(bundle, true, fullScreen);
    }

    /**
     * Opens a booking module; extras go into the screen's arguments.
     */
    public void startBooking(String modId, boolean fullScreen, HashMap<String, Object> extras) {
        MenuItem2 menuItem = DataManager.SessionHolder.findMenuItem(modId);
        Bundle bundle = navigationBundle(modId);
        if (menuItem != null) {
            bundle.putString("biz_mod_mod_name", menuItem.getName());
            bundle.putString("ms_view_type", menuItem.getViewType());
        }
        for (Map.Entry<String, Object> extra : extras.entrySet())
            bundle.putString(extra.getKey(), String.valueOf(extra.getValue()));
        if (host() != null)
            host().openScreenIfNotVisible(bundle, true, fullScreen);
    }

    private Bundle navigationBundle(String modId) {
        Bundle bundle = new Bundle();
        bundle.putString("biz_id", AppUtils.isEmpty(bizId) ? DataManager.SessionHolder.session.getBizId() : bizId);
        bundle.putString("biz_num_mod", bizNumMod);
        bundle.putString("modID", modId);
        bundle.putString("biz_mod_mod_name", title);
        bundle.putString("ms_level_no", levelNo);
        bundle.putString("md_parent", parentId);
        bundle.putString("ms_view_type", viewType);
        bundle.putString("fromMenu", "0");
        bundle.putString("extra_data", extraData);
        return bundle;
    }

    /**
     * Reads the reply of checkClassDates. Code "1" turns the class date into a meeting and, with a
     * listener, shows its booking summary; the errors "no_place" and "already_exist" are shown as a
     * toast. Returns the meeting, or null.
     */
    public PTMeetingObject parseBooking(JSONObject response, Section section) {
        return parseBooking(response, section, null);
    }

    public PTMeetingObject parseBooking(JSONObject response, Section section, BookingService.BookingListener listener) {
        hideProgress();
        if (response.optString("code").equals("1")) {
            PTMeetingObject meeting = ScheduleApi.toMeetingObject(section);
            if (listener != null)
                BookingService.showBookingSummary(getActivity(), meeting, listener);
            return meeting;
        }
        String error = response.optString("error");
        if (getActivity() != null && (error.equals("no_place") || error.equals("already_exist")))
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(error.equals("no_place") ? R.string.menu_label_221 : R.string.menu_label_453), "error", false);
        return null;
    }
}
