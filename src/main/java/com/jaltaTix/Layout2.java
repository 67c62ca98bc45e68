package com.jaltaTix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.paptap.pt429723.R;

/**
 * The app's main screen with the module menu in a side menu that slides in.
 * Started by StartActivity (and restartWithLayout) with the extras readIntentExtras reads.
 */
public class Layout2 extends BizBaseActivity {

    /** What Layout3 sets otherwise: the layout number, the content view, the menu and its container. */
    String layoutNumber = "2";
    int contentLayout = R.layout.activity_layout2;
    Fragment menu = new ButtonsMenu2Fragment();
    int menuContainer = R.id.menuLayout2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are rebuilt from the intent, not restored.
        super.onCreate(null);
        readIntentExtras(layoutNumber);
        setContentView(contentLayout);
        configureLaunchView();
        bindTopBar();
        loadInitialData(Integer.parseInt(bizId));
        promptCredentialsIfNeeded();
        showFragment(menu, menuContainer);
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
