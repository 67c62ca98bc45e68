package com.admin.elements;

import android.app.Activity;
import android.view.ViewGroup;

import com.biz.dataManagement.CustomerList;
import com.biz.dataManagement.DataManager;
import com.global.PaptapApplication;
import com.lormeDex.MyApp;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.JsonTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The business's customer groups: reads them from a reply and deletes one on the server.
 * <p>
 * A group in a reply is {group_id, group_name, group_description, checked ("1" when the
 * customer asked about is in the group), customers (the group's customer numbers, as a
 * comma-separated string or an array)}. In a CustomerList the id goes to title, the name to
 * status, the description to message, checked to success and the customers to customers.
 */
public class RewardParser implements JsonTask.JsonCallback {

    private static final int deleteGroupRequest = 2;

    private Activity activity;
    private ResultListener listener;

    public interface ResultListener {
        void onResult(int code, Object object);
    }

    public RewardParser() {

    }

    public RewardParser(Activity activity, ResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public static ArrayList<CustomerList> parseList(JSONArray groups) {
        ArrayList<CustomerList> list = new ArrayList<>();
        if (groups == null) {
            return list;
        }
        for (int i = 0; i < groups.length(); i++) {
            JSONObject object = groups.optJSONObject(i);
            if (object == null) {
                continue;
            }
            CustomerList group = new CustomerList();
            group.setTitle(object.optString("group_id"));
            group.setStatus(object.optString("group_name"));
            group.setMessage(object.optString("group_description"));
            group.setSuccess(object.optString("checked").equals("1") || object.optBoolean("checked"));
            JSONArray customers = object.optJSONArray("customers");
            if (customers != null) {
                StringBuilder joined = new StringBuilder();
                for (int c = 0; c < customers.length(); c++) {
                    if (c > 0) joined.append(",");
                    joined.append(customers.optString(c));
                }
                group.setCustomers(joined.toString());
            } else {
                group.setCustomers(object.optString("customers"));
            }
            list.add(group);
        }
        return list;
    }

    /**
     * The number of customers in a comma-separated list of customer numbers.
     */
    public int countCustomers(String customers) {
        int count = 0;
        if (customers == null) {
            return count;
        }
        for (String customer : customers.split(",")) {
            if (!customer.trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Deletes the group on the server. The listener hears code 2 once the server has deleted it;
     * a failure is shown as a toast and reported as code 0.
     */
    public void deleteGroup(String groupId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getContext())) {
            if (activity instanceof MyApp) {
                ((MyApp) activity).showProgress("");
            }
            String uri = String.format("%s/api/app_admin.php?action=%s&bizid=%s&groupid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getContext()), "deleteGroup",
                    DataManager.SessionHolder.session.getBizId(), groupId);
            new JsonTask(deleteGroupRequest, this, PaptapApplication.getContext()).execute(uri, null);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    @Override
    public void getJSON(int requestCode, String response) {
        if (requestCode != deleteGroupRequest) {
            return;
        }
        boolean deleted = false;
        try {
            deleted = new JSONObject(response).optString("code").equals("1");
        } catch (Exception e) {
            deleted = false;
        }
        if (deleted) {
            listener.onResult(deleteGroupRequest, response);
        } else {
            if (activity instanceof MyApp) {
                ((MyApp) activity).hideProgress();
            }
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.comunication_error), "error");
            listener.onResult(0, response);
        }
    }
}
