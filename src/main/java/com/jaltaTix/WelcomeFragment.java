/*
 * Inflates the welcome layout and colours it from the session theme: background, the title holding
 * the business name, the body texts and the register button. It then hands the three buttons'
 * clicks to the hosting activity. It keeps no state beyond the BaseFragment fields it sets.
 */
package com.jaltaTix;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.biz.dataManagement.DataManager;
import com.paptap.pt429723.R;

import devTools.AppUtils;

/**
 * Welcome-X: the first screen of a business with biz_x, before its home screen. It offers to sign
 * up (btn_ok_register), to sign in (welcomeAlreadyMember) or to go on to the home screen
 * (welcomeNoText2); the activity handles the three buttons.
 */
public class WelcomeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_welcome, container, false);
        activity = getActivity();
        layoutInflater = inflater;

        int textColor = AppUtils.toColor(DataManager.SessionHolder.theme.getTextColor());
        rootView.setBackgroundColor(AppUtils.toColor(DataManager.SessionHolder.theme.getBackgroundColor()));

        TextView welcomeTitle = (TextView) rootView.findViewById(R.id.welcomeTitle);
        // Reads the session's bizInfo, so the business must be loaded before this screen is
        // created.
        welcomeTitle.setText(DataManager.SessionHolder.bizInfo.getBizName());
        welcomeTitle.setTextColor(textColor);
        ((TextView) rootView.findViewById(R.id.welcomeText)).setTextColor(textColor);

        TextView register = (TextView) rootView.findViewById(R.id.btn_ok_register);
        // mutate() keeps the theme colour to this button's own drawable copy; the cast needs the
        // layout's background to be a GradientDrawable.
        GradientDrawable registerBackground = (GradientDrawable) register.getBackground().mutate();
        registerBackground.setColor(AppUtils.toColor(DataManager.SessionHolder.theme.getButtonColor()));
        register.setTextColor(AppUtils.toColor(DataManager.SessionHolder.theme.getButtonTextColor()));
        ((TextView) rootView.findViewById(R.id.welcomeAlreadyMember)).setTextColor(AppUtils.toColor(DataManager.SessionHolder.theme.getMainColor()));
        ((TextView) rootView.findViewById(R.id.welcomeNoText2)).setTextColor(textColor);

        // Under a host that is not a BizBaseActivity, none of the three buttons gets a listener.
        if (getActivity() instanceof BizBaseActivity) {
            BizBaseActivity host = (BizBaseActivity) getActivity();
            register.setOnClickListener(host);
            rootView.findViewById(R.id.welcomeAlreadyMember).setOnClickListener(host);
            rootView.findViewById(R.id.welcomeNoText2).setOnClickListener(host);
        }
        return rootView;
    }
}
