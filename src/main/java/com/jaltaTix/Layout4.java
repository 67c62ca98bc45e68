package com.jaltaTix;

import android.os.Bundle;

import com.paptap.pt429723.R;

/**
 * The app's main screen with the module menu in a strip above the screens.
 * Started by StartActivity (and restartWithLayout) with the extras readIntentExtras reads.
 */
public class Layout4 extends BizBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are rebuilt from the intent, not restored.
        super.onCreate(null);
        readIntentExtras("4");
        setContentView(R.layout.activity_layout4);
        configureLaunchView();
        bindTopBar();
        loadInitialData(Integer.parseInt(bizId));
        promptCredentialsIfNeeded();
        showFragment(new ButtonsMenu4Fragment(), R.id.menuLayout4);
    }
}
