/*
 * Lists the locally stored push notifications in a vertical list and opens the screen a tapped
 * notification points to. onCreateView inflates the layout, fills the activity, inflater and
 * database helper fields it shares with BaseFragment, loads every PTNotificationObject from the
 * object box, and then calls setupAdapter to bind them. A tap builds a Bundle from the
 * notification's fields. It marks the push opened when online, and then either starts a popup
 * activity, shows a toast or pushes a new screen, depending on network state and push type.
 * WeakHandler reacts to message 0 by showing errorMessage and navigating back.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldeto.NotificationAdapter;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.PTNotificationObject;
import com.admin.elements.PushHelper;
import com.global.PaptapApplication;
import com.paptap.pt429723.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import devTools.AppUtils;
import devTools.DatabaseHelper;

public class NotificationFragment extends BaseFragment {
    RecyclerView recyclerView;
    /**
     * The handler reaches the fragment only through a weak reference, so a queued message does not
     * keep a closed fragment in memory.
     */
    private final WeakHandler handler = new WeakHandler(this);
    ArrayList<PTNotificationObject> notifications = new ArrayList<>();
    NotificationAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.frame_list,container,false);
        // The cast assumes the inflater's context is an Activity.
        activity = (Activity) rootView.getContext();
        layoutInflater = inflater;
        dbHelper = new DatabaseHelper(activity);

        setBackVisible(false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listBtnList);
        ColorDrawable dividerDrawable = new ColorDrawable(AppUtils.contrastColor(DataManager.SessionHolder.Session.getPrimaryColor()));

        initViews();
        applyLayout(layoutName);

        // The result of getAll is cast to ArrayList and replaces the empty starting list; the
        // adapter built next receives this list.
        notifications = (ArrayList<PTNotificationObject>) PaptapApplication.getBoxStore().boxFor(PTNotificationObject.class).getAll();
        // This must run after recyclerView and notifications are assigned, because setupAdapter
        // reads both.
        setupAdapter();

        setRefreshEnabled(false);
        return rootView;
    }

    private  void setupAdapter(){
        adapter = new NotificationAdapter(activity ,notifications, R.layout.personal_zone_push_layout, new NotificationAdapter.OnNotificationClickListener() {
            @Override
            public void onNotificationClick(PTNotificationObject data) {
                // When the parent id is empty, the push id is used instead, so a push with parent
                // "" and id 57 gets md_parent "57"; the same value is used to mark the push
                // opened.
                String md_parent;
                if(AppUtils.isEmpty(data.getParentId()))
                    md_parent = String.valueOf(data.getPushId());
                else
                    md_parent = data.getParentId();
                Bundle bundle = new Bundle();
                bundle.putString("Layout", "push");
                // Empty fields fall back to fixed defaults: view type "Info", module "29" and
                // level "1".
                bundle.putString("ms_view_type", AppUtils.isEmpty(data.getViewType()) ? "Info" : data.getViewType());
                bundle.putString("modID", AppUtils.isEmpty(data.getModuleId()) ? "29" : data.getModuleId());
                bundle.putString("ms_level_no", AppUtils.isEmpty(data.getLevelNo()) ? "1" : data.getLevelNo());
                bundle.putString("biz_id", bizId);
                bundle.putString("biz_num_mod", bizNumMod);
                bundle.putString("md_parent", md_parent);
                bundle.putString("biz_mod_mod_name", data.getTitle());
                bundle.putString("frompush" , "1");
                // Marking the push opened depends only on isOnline and happens before the push
                // type is checked.
                if(AppUtils.isOnline()){
                    PushHelper.markPushOpened(md_parent);
                }
                if(AppUtils.isNetworkAvailable(activity)){
                    // getPushType must not return null here, because equals is called on it
                    // directly.
                    if (data.getPushType().equals("6") || data.getPushType().equals("7")) {
                        Intent intent = new Intent(activity, PopUp.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    } else if (data.getPushType().equals("-1") || data.getPushType().equals("10")) {
                        // Push types "-1" and "10" open nothing; only the title is shown as an
                        // error toast.
                        AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), data.getTitle(), "error", false);
                    } else {
                        ((BizBaseActivity)getActivity()).openScreenAddToStack(bundle,true);
                    }
                }else{
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), data.getTitle(), "error", false);
                }
            }
        }, new NotificationAdapter.OnNotificationActionListener() {
            @Override
            public void onNotificationAction(PTNotificationObject data) {
                return;
            }
        });
        // A new vertical LinearLayoutManager is set each time setupAdapter runs.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        ((BizBaseActivity) getActivity()).hideProgress();
    }

    private static class WeakHandler extends Handler {
        private final WeakReference<NotificationFragment> fragmentRef;

        public WeakHandler(NotificationFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            NotificationFragment fragment = fragmentRef.get();
            // When the fragment has already been collected, the message is dropped without calling
            // super.
            if (fragment != null) {
                if (msg.what == 0) {
                    AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    ((BizBaseActivity)fragment.getActivity()).navigateBack(true);
                }
                super.handleMessage(msg);
            }
        }
    }
}
