package com.jaltaTix;

import android.os.Bundle;
import android.view.View;

import com.paptap.pt429723.R;

/**
 * The app's main screen with the module menu in a full-screen menu that slides in over its own background.
 * Started by StartActivity (and restartWithLayout) with the extras readIntentExtras reads.
 */
public class Layout3 extends BizBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are rebuilt from the intent, not restored.
        super.onCreate(null);
        readIntentExtras("3");
        setContentView(R.layout.activity_layout3);
        configureLaunchView();
        bindTopBar();
        loadInitialData(Integer.parseInt(bizId));
        promptCredentialsIfNeeded();
        showFragment(new ButtonsMenu3Fragment(), R.id.menuLayout3);
        findViewById(R.id.imgButtonList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (slideHolder != null)
                    slideHolder.toggle();
            }
        });
    }

    public void closeMenu() {
        if (slideHolder != null)
            slideHolder.close();
    }
}
