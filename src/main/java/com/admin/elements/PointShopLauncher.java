package com.admin.elements;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.Deal;
import com.paptap.pt429723.R;

import org.json.JSONException;
import org.json.JSONObject;

import devTools.AppUtils;
import devTools.JsonTask;

/**
 * Buys a points-shop deal with the customer's points through the app's user_api request
 * (CartOrderApi.loadUserApi, a POST whose body names the action: buyPointsShopDeal with bizid and
 * deal_id), answered with code ("1" = bought) and the new points_balance, which is kept in the
 * preference "points_balance".
 */
public class PointShopLauncher implements JsonTask.JsonCallback {

    /** Request code of the purchase; the callback hears it as onResult(PURCHASE, reply). */
    public static final int PURCHASE = 604;

    /**
     * Told once the purchase is answered, with code 604 and the reply as a JSONObject (null when
     * it could not be read).
     */
    public interface PurchaseCallback {
        void onResult(int taskCode, Object obj);
    }

    private FragmentActivity activity;
    private PurchaseCallback callback;

    /**
     * Asks the customer to confirm, then buys the deal (a points-shop card on the membership
     * screens).
     */
    public void open(final FragmentActivity activity, final Deal deal) {
        String title = deal.getTitle().isEmpty() ? deal.getName() : deal.getTitle();
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.points_shop))
                .setMessage(String.format("%s - %s %s", title, deal.getPoints(), activity.getString(R.string.points)))
                .setPositiveButton(activity.getString(R.string.menu_label_40), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        purchase(activity, deal, null);
                    }
                })
                .setNegativeButton(activity.getString(R.string.menu_label_41), null)
                .show();
    }

    public void purchase(FragmentActivity activity, Deal deal, PurchaseCallback callback) {
        this.activity = activity;
        this.callback = callback;
        JSONObject params = new JSONObject();
        try {
            params.put("bizid", DataManager.SessionHolder.session.getBizId());
            params.put("action", "buyPointsShopDeal");
            params.put("deal_id", deal.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CartOrderApi.loadUserApi(this, api.Constants.buildRequest(params));
    }

    @Override
    public void getJSON(int requestCode, String response) {
        JSONObject reply = null;
        try {
            reply = new JSONObject(response);
            if (reply.optString("code").equals("1")) {
                AppUtils.setPreference("points_balance", reply.optString("points_balance", "0"), activity);
                showToast(String.format("%s %s", activity.getString(R.string.points_balance), reply.optString("points_balance", "0")), "success");
            } else {
                showToast(activity.getString(R.string.not_enough_points), "error");
            }
        } catch (JSONException e) {
            showToast(activity.getString(R.string.comunication_error), "error");
        }
        if (callback != null) {
            callback.onResult(PURCHASE, reply);
        }
    }

    private void showToast(String message, String type) {
        if (activity.isFinishing()) return;
        AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), message, type);
    }
}
