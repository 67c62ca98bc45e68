package com.jaltaTix;

import android.os.Bundle;

import com.paptap.pt429723.R;

/**
 * The app's main screen with the module menu in a bar under the screens.
 * Started by StartActivity (and restartWithLayout) with the extras readIntentExtras reads.
 */
public class Layout1 extends BizBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are rebuilt from the intent, not restored.
        super.onCreate(null);
        readIntentExtras("1");
        bottomBarMode = "1";
        setContentView(R.layout.activity_layout1);
        configureLaunchView();
        bindTopBar();
        loadInitialData(Integer.parseInt(bizId));
        promptCredentialsIfNeeded();
        showFragment(new ButtonsMenu1Fragment(), R.id.menuLayout);
    }
}
