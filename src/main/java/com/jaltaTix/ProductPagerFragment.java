/*
 * Shows module items as cards in a ViewPager with an action button whose icon and label depend on
 * the first item's kind. onCreateView calls loadItems unless getLayoutState() is 0, in which case
 * it navigates back. When online with no items yet, a JsonTask with code 607 fetches level 1, and
 * getJSON parses the rows and then calls setupPager; when online with items already loaded, or
 * when offline with items from SessionHolder.loadItems, setupPager runs directly. The action
 * button works on the card at the pager's current position: product_light opens module 9 after the
 * item is saved, and service opens a meeting screen filled with the item's employee and meeting
 * fields.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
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

import com.meldeto.DealCardPagerAdapter;
import com.admin.elements.BizLoader;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.OutlineProvider;

public class ProductPagerFragment extends BaseFragment
        implements View.OnClickListener,
        DealCardPagerAdapter.ItemClickListener, devTools.JsonTask.JsonCallback {

    ViewPager pager;
    ArrayList<ModuleItem> items;
    DealCardPagerAdapter adapter;
    int pageIndex = 0;
    /**
     * Set back to false at the end of each action-button click.
     */
    boolean busy = false;
    ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_layout116, container, false);
        this.container = container;
        activity = (Activity) rootView.getContext();
        layoutInflater = inflater;
        dbHelper = new DatabaseHelper(activity);

        setLoading(false);

        if (getLayoutState() != 0) {
            hideProgress();
            loadItems();
        } else {
            if (getActivity() != null)
                ((BizBaseActivity) getActivity()).navigateBack(true);
        }
        return rootView;
    }

    private void loadItems() {
        // The title is the session's customer key, not the title field.
        setTitle(DataManager.SessionHolder.getCustomerKey());

        // Connectivity is checked here with isOnline, not with hasInternet.
        if (AppUtils.isOnline(getContext())) {
            // request the items from the server only when none are loaded yet
            if (items == null) {
                JsonTask jsonTask = new JsonTask(607, this, getContext());
                jsonTask.execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0",
                                                AppUtils.getSetting("paptapUrl", getContext()), DataManager.SessionHolder.biz.getId()),
                                                DataManager.SessionHolder.biz.getId());
            } else {
                setupPager();
            }
        } else {
            // Offline items come from the session cache for this menu, level and parent.
            items = DataManager.SessionHolder.loadItems(menuId, levelNo, parentId);
            setupPager();
        }
    }

    private void setupPager() {
        // The pager is found again on every call, so setupPager can run more than once.
        pager = (ViewPager) rootView.findViewById(R.id.pager);

        // Outside layout type "1", the parent is kept from taking over the pager's swipes;
        // returning false leaves the event to the pager.
        if (!((BizBaseActivity) getActivity()).layoutType.equals("1"))
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

        pager.setPageMargin(0);

        // A null items list becomes an empty adapter, so the pager still gets a valid adapter.
        adapter = new DealCardPagerAdapter(getActivity(), items != null ? items : new ArrayList<ModuleItem>(), R.layout.main_layout_116, this);
        adapter.screenMode = 116;
        pager.setAdapter(adapter);
        // Children are not clipped, so the content of neighboring cards can draw beyond their own
        // bounds.
        pager.setClipChildren(false);

        TextView buttonText = (TextView) rootView.findViewById(R.id.actionButtonText);
        RelativeLayout actionButton = (RelativeLayout) rootView.findViewById(R.id.actionButton);
        ImageView buttonIcon = (ImageView) rootView.findViewById(R.id.actionButtonIcon);
        ImageView backgroundIcon = (ImageView) rootView.findViewById(R.id.actionButtonBack);

        actionButton.setOnClickListener(this);

        buttonText.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getButtonTextColor()));
        actionButton.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.session.getButtonColor()));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionButton.setOutlineProvider(new OutlineProvider(3, 0.5f, 2, 2, 2));
            actionButton.setClipToOutline(true);
            actionButton.setElevation(AppUtils.dp(5));
        }

        // The kind of the first item picks the icon and label for all cards: "service" gives 17,
        // "product" and "product_light" give 9, and any other kind keeps 0 and the layout's
        // default text but still loads "mod0.svg".
        int iconId = 0;
        if (items != null)
            if (items.size() > 0) {
                switch (items.get(0).getKind()) {
                    case "service":
                        iconId = 17;
                        buttonText.setText(getResources().getString(R.string.menu_label_152));
                        break;
                    case "product":
                    case "product_light":
                        iconId = 9;
                        buttonText.setText(getResources().getString(R.string.buy_now));
                        break;
                }
                imageLoader = new ImageLoader(getActivity());
                String fileName = "mod" + iconId + ".svg";
                String theme = DataManager.SessionHolder.session.getThemeName();

                // Loads the theme's icon from themeUrl/templates/<theme>/mod<N>.svg under the
                // local name mod<N>.svg in folder theme/<theme>, colored with the button text
                // color.
                imageLoader.load(String.format("%s/templates/%s/%s", AppUtils.getSetting("themeUrl", activity), theme, fileName),
                        String.format("mod%s.svg", iconId), buttonIcon,
                        String.format("theme/%s", theme), DataManager.SessionHolder.session.getButtonTextColor(), 100, 100, true);
                // The back icon takes the same tint as the button text.
                AppUtils.setTint(backgroundIcon, Color.parseColor(DataManager.SessionHolder.session.getButtonTextColor()));
            }

        if (getActivity() != null)
            ((BizBaseActivity) getActivity()).hideProgress();
    }

    /**
     * Runs after the request started in loadItems.
     */
    @Override
    public void getJSON(int requestCode, String response) {
        JSONObject jObj;
        // Only request 607 is handled. If parsing fails, or the activity is gone, items keeps its
        // previous value; setupPager runs only while the activity is attached.
        if (requestCode == 607) {
            try {
                jObj = new JSONObject(response);
                // Items are replaced only while the fragment is attached.
                if (getActivity() != null)
                    items = BizLoader.parseModules(jObj.getJSONArray("rows"), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (getActivity() != null)
                setupPager();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onItemClick(ModuleItem item, int position) {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.actionButton) {
            // A click before any items load, or with an empty list, is ignored.
            if (items == null || items.isEmpty())
                return;
            ModuleItem item = items.get(pager.getCurrentItem());

            switch (item.getKind()) {
                case "product_light":
                    // Sets the fragment's title, parentId, levelNo (item level plus one) and
                    // viewType, and saves the item to the session, all before openModule("9")
                    // runs.
                    title = item.getLabel();
                    parentId = String.format("%s", item.getId());
                    levelNo = String.valueOf(item.getLevel() + 1);
                    viewType = item.getViewType();
                    DataManager.SessionHolder.saveSelectedItem(item);

                    openModule("9");
                    break;
                case "service":
                    // Ids are turned into strings with String.valueOf, and selected_dates starts
                    // empty.
                    Bundle arguments = new Bundle();
                    arguments.putString("Label", item.getLabel());
                    arguments.putString("Layout", "class");
                    arguments.putString("ms_view_type", "Class_Set_Meeting");
                    arguments.putString("modID", "17");
                    arguments.putString("biz_id", DataManager.SessionHolder.biz.getId());
                    arguments.putString("biz_num_mod", "0");
                    arguments.putString("biz_mod_mod_name", "");
                    arguments.putString("emp_id", String.valueOf(item.getEmpId()));
                    arguments.putString("meet_id", String.valueOf(item.getId()));
                    arguments.putString("emp_name", item.getEmpName());
                    arguments.putString("meet_name", item.getLabel());
                    arguments.putString("emp_pic", item.getImageUrl());
                    arguments.putString("selected_dates", "");

                    if (getActivity() != null)
                        ((BizBaseActivity) getActivity()).openScreen(arguments);
                    break;
            }

            // Any other kind falls through both cases and does nothing except reset busy.
            busy = false;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
