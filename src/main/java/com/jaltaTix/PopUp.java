package com.jaltaTix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.global.ActionHandler;
import com.paptap.pt429723.R;

import devTools.AppUtils;

/**
 * A push opened over the app: the screen the push names (its extras, as PushHelper builds them
 * or the inbox passes them: ms_view_type, modID, ms_level_no, md_parent, biz_id, ...) in a window
 * of its own, with a close button. Back closes it.
 */
public class PopUp extends BizBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        readIntentExtras("0");
        setContentView(R.layout.activity_popup);
        bindTopBar();
        findViewById(R.id.appbar).setVisibility(View.VISIBLE);
        findViewById(R.id.imgButtonList).setVisibility(View.GONE);
        findViewById(R.id.imgButtonSettings).setVisibility(View.GONE);
        applyTheme();
        setupAppBarFade(viewType);
        try {
            Fragment screen = ActionHandler.createFragment(viewType);
            screen.setArguments(argsBundle);
            getSupportFragmentManager().beginTransaction().add(R.id.mainLayout, screen, viewType).commit();
        } catch (ClassNotFoundException | NullPointerException e) {
            AppUtils.showModuleError(this, true);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.bottom_down);
    }
}
