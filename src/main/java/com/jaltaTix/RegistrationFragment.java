/*
 * Builds the registration screen from the inflated layout, colours its controls from the session
 * theme and fills the customer fields through showCustomer, which onCreateView runs once and
 * onActivityMessage runs again for action 83. One check, whether the session's business has a
 * customer with a phone, decides both the field texts and whether the two buttons show.
 * showCustomer reads rootView and activity, so onCreateView sets them before calling it.
 */
package com.jaltaTix;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.admin.elements.CustomerManager;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.MembershipInfo;
import com.global.ActivityMessageListener;
import com.paptap.pt429723.R;

import config.Constants;
import devTools.AppUtils;

/**
 * The customer's registration: name, verified phone and membership once signed up; until then the
 * sign-up (btn_ok_register) and sign-in (welcomeAlreadyMember) buttons, which the activity handles.
 * It shows the new state when the sign-up form closes (activity message 83).
 */
public class RegistrationFragment extends BaseFragment implements ActivityMessageListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_registration, container, false);
        activity = getActivity();
        layoutInflater = inflater;
        applyBackgroundColor();
        setupToolbar();

        TextView register = (TextView) rootView.findViewById(R.id.btn_ok_register);
        ((GradientDrawable) register.getBackground().mutate()).setColor(AppUtils.toColor(DataManager.SessionHolder.theme.getButtonColor()));
        register.setTextColor(AppUtils.toColor(DataManager.SessionHolder.theme.getButtonTextColor()));
        ((TextView) rootView.findViewById(R.id.welcomeAlreadyMember)).setTextColor(AppUtils.toColor(DataManager.SessionHolder.theme.getMainColor()));
        // The hosting activity is the click listener for both buttons; under any other host they
        // get no listener.
        if (getActivity() instanceof BizBaseActivity) {
            register.setOnClickListener((BizBaseActivity) getActivity());
            rootView.findViewById(R.id.welcomeAlreadyMember).setOnClickListener((BizBaseActivity) getActivity());
        }
        showCustomer();
        hideProgress();
        return rootView;
    }

    private void showCustomer() {
        String bizId = DataManager.SessionHolder.session.getBizId();
        // This one flag decides every text and visibility set below.
        boolean signedUp = CustomerManager.hasCustomerWithPhone(bizId);
        int textColor = AppUtils.toColor(DataManager.SessionHolder.theme.getTextColor());

        TextView name = (TextView) rootView.findViewById(R.id.registrationName);
        TextView phone = (TextView) rootView.findViewById(R.id.registrationPhone);
        TextView status = (TextView) rootView.findViewById(R.id.registrationStatus);
        name.setTextColor(textColor);
        phone.setTextColor(textColor);
        status.setTextColor(textColor);

        // When not signed up the texts are set to empty rather than left alone, so a rerun after a
        // state change clears what an earlier run wrote.
        name.setText(signedUp ? CustomerManager.getCustomerFirstName(bizId, Constants.getUserId()) : "");
        phone.setText(signedUp ? AppUtils.getSetting("validPhoneNumber", activity) : "");
        if (signedUp) {
            MembershipInfo membership = DataManager.loadMembership(activity);
            // A membership with no name falls back to the registered_member string; with name
            // "Gold" and 120 points the status reads "Gold · 120 " followed by the points string.
            String level = AppUtils.isEmpty(membership.getName()) ? getString(R.string.registered_member) : membership.getName();
            status.setText(String.format("%s · %s %s", level, membership.getPoints(), getString(R.string.points)));
        } else {
            status.setText("");
        }
        // The buttons are the inverse of the fields: shown only while not signed up.
        rootView.findViewById(R.id.btn_ok_register).setVisibility(signedUp ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.welcomeAlreadyMember).setVisibility(signedUp ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityMessage(int action, Object data) {
        // A message arriving before onCreateView has built the view is skipped, since showCustomer
        // would dereference a null rootView; onCreateView fills the fields itself when it runs.
        if (action == 83 && rootView != null)
            showCustomer();
    }
}
