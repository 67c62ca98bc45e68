package com.jaltaTix;

import com.paptap.pt429723.R;

/**
 * The app's main screen with the module menu in a full-screen menu that slides in over its own background.
 * Started by StartActivity (and restartWithLayout) with the extras readIntentExtras reads.
 */
public class Layout3 extends Layout2 {

    {
        layoutNumber = "3";
        contentLayout = R.layout.activity_layout3;
        menu = new ButtonsMenu3Fragment();
        menuContainer = R.id.menuLayout3;
    }
}
