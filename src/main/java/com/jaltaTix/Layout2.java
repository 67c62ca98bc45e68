package com.jaltaTix;

import android.os.Bundle;
import android.view.View;

import com.paptap.pt429723.R;

/**
 * The app's main screen with the module menu in a side menu that slides in.
 * Started by StartActivity (and restartWithLayout) with the extras readIntentExtras reads.
 */
public class Layout2 extends BizBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are rebuilt from the intent, not restored.
        super.onCreate(null);
        readIntentExtras("2");
        setContentView(R.layout.activity_layout2);
        configureLaunchView();
        bindTopBar();
        loadInitialData(Integer.parseInt(bizId));
        promptCredentialsIfNeeded();
        showFragment(new ButtonsMenu2Fragment(), R.id.menuLayout2);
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
