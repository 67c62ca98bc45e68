/*
 * Shows a list of deals that can be bought with loyalty points and starts a purchase when one is
 * tapped. On first view it requests the shop from the server as task 603 through JsonTask. getJSON
 * parses the reply into products, and showProducts binds them to a vertical RecyclerView or shows
 * an empty message. The fragment is the callback for both the download and the purchase, and the
 * purchase reports back as task 604 to refresh the balance label. The points balance is read from
 * the stored "points_balance" preference on each resume, and the tap handler compares it with the
 * deal's price.
 */
package com.jaltaTix;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeto.DealAdapter;
import com.admin.elements.CustomerManager;
import com.admin.elements.PointShopLauncher;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.Deal;
import com.paptap.pt429723.R;

import java.util.ArrayList;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;

import org.json.JSONArray;
import org.json.JSONException;

public class PointsShopFragment extends BaseFragment implements PointShopLauncher.PurchaseCallback, JsonTask.JsonCallback {


    /**
     * Price of the deal tapped last, set in the click handler just before the balance check uses
     * it.
     */
    int selectedPrice;
    /**
     * Balance parsed from the "points_balance" preference in updateStickyBar; it stays 0 until the
     * fragment first resumes.
     */
    int pointsBalance;
    /**
     * Deals already parsed; when non-empty, a recreated view rebinds them instead of downloading
     * again.
     */
    ArrayList<Deal> products = new ArrayList<>();
    String moduleName = "";
    DealAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        dbHelper = new DatabaseHelper(activity);
        imageLoader = new ImageLoader(activity);
        initServices();
        // getArguments() must be non-null and hold this key, because the name feeds
        // setupStickyMenu in onCreateView.
        moduleName = getArguments().getString("biz_mod_mod_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_shop_products, container, false);
        layoutInflater = inflater;
        setupStickyMenu(moduleName);
         setLoading(false);
        // Only an empty list triggers a download, so a view rebuilt from the back stack with deals
        // already parsed skips the network.
        if (products.size() == 0) {
            loadPointsShop();
        } else {
            showProducts();
        }
        return rootView;
    }


    public void loadPointsShop() {
        if (AppUtils.isOnline(getContext())) {
            // A new dialog is shown only when the activity already holds one that is not currently
            // showing.
            if(((BizBaseActivity) getActivity()).progressDialog != null && !((BizBaseActivity) getActivity()).progressDialog.isShowing()){
                ((BizBaseActivity) getActivity()).progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.menu_label_26), true, false);
            }
            // Code 603 lets getJSON recognise this reply; the bizId goes both into the query
            // string and in as a second task argument.
            JsonTask pointsTask = new JsonTask(603, this, getContext());
            String bizId = DataManager.SessionHolder.session.getBizId();
               pointsTask.execute(String.format("%s/api/user_api.php?action=getPointsShop&bizid=%s",
                    AppUtils.getConfig("paptapUrl",getContext()), bizId), bizId);
        } else {
            // Offline, only a toast is shown and products stays empty, so the next onCreateView
            // tries the download again.
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.no_internet), "error");
        }
    }
    public void showProducts() {
        TextView EmptyView = (TextView) rootView.findViewById(R.id.nothing_here);
        RecyclerView gridView = (RecyclerView) rootView.findViewById(R.id.gridview);
        EmptyView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        if (products != null && products.size() > 0) {
            adapter = new DealAdapter(getActivity(), products, R.layout.layout_points_shop, new DealAdapter.DealClickListener() {
                @Override
                public void onDealClick(Deal deal) {
                    selectedPrice = deal.getPrice();
                    // A user without a customer record with a phone is sent to sign-up before any
                    // balance check.
                    if(!CustomerManager.hasCustomerWithPhone(DataManager.SessionHolder.session.getBizId())){
                        ((BizBaseActivity) getActivity()).showSignupRequiredDialog();
                    }else if (pointsBalance - selectedPrice <= 0) {
                        // The test is <= 0, so a balance equal to the price is refused too: with
                        // 100 points and a price of 100, 100 - 100 = 0 and this toast shows.
                        AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                                getResources().getString(R.string.not_enough_points), "error", false);
                    } else {
                        // The launcher reports the outcome through onResult, with this fragment as
                        // the callback.
                        PointShopLauncher launcher = new PointShopLauncher();
                        launcher.purchase(getActivity(), deal, PointsShopFragment.this);
                    }
                }

            }, new DealAdapter.DealLongClickListener() {
                @Override
                public void onDealLongClick(Deal deal) {

                }
            });

            gridView.setLayoutManager(new LinearLayoutManager(getContext()));
            gridView.setAdapter(adapter);


        } else {
            // Reached when the parsed reply held no deals.
            EmptyView.setText(getResources().getString(R.string.menu_label_267));
            EmptyView.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
            EmptyView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);

        }
        ((BizBaseActivity) getActivity()).hideProgress();
    }

    private void updateStickyBar() {
        LinearLayout subMenu = (LinearLayout) stickyBar.findViewById(R.id.subMenu);
        subMenu.setBackgroundColor(AppUtils.withAlpha(DataManager.SessionHolder.theme.getBackgroundColor(),"CC"));
        TextView label = (TextView) stickyBar.findViewById(R.id.textLabel);
        updateBalanceLabel();
        label.setTextColor(Color.parseColor(DataManager.SessionHolder.theme.getTextColor()));
        // Integer.parseInt throws NumberFormatException if the preference is missing or not a
        // whole number.
        pointsBalance  = Integer.parseInt(AppUtils.getPreference("points_balance"));
    }

    /**
     * Re-reads the preference as text, so the label shows whatever value is stored there at call
     * time.
     */
    private void updateBalanceLabel() {
        TextView label = (TextView) stickyBar.findViewById(R.id.textLabel);
        label.setText(String.format("%s %s",getResources().getString(R.string.points_balance),AppUtils.getPreference("points_balance")));
    }

    @Override
    public void onPause() {
        super.onPause();
        hideStickyBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh bar is inflated and added on every resume, paired with the hideStickyBar call in
        // onPause.
        stickyBar = layoutInflater.inflate(R.layout.layout_stiky_points, null);
        stickyContainer.addView(stickyBar);
        updateStickyBar();

    }

    @Override
    public void getJSON(int taskCode, String result) {
        // A reply that comes after the screen was left has no screen to show on.
        if (getActivity() == null) return;
        ((BizBaseActivity) getActivity()).hideProgress();
        // If the reply does not parse, the exception is only printed and jsObj is still null when
        // handed to parseDeals.
        if (taskCode == 603) {
            JSONArray jsObj = null;
            try {
                jsObj = new JSONArray(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            products = DataManager.parseDeals(jsObj);
            showProducts();

        }

    }

    @Override
    public void onResult(int taskCode, Object obj) {
        // Only the label is refreshed here; pointsBalance keeps its value until updateStickyBar
        // runs on the next resume.
        if(taskCode==604) {
            updateBalanceLabel();

        }

    }

}
