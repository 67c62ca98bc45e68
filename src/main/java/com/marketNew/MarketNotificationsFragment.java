package com.marketNew;

import com.jaltaTix.BaseFragment;

/**
 * The "Notifications" screen of ActionHandler's view-type map. The first commit holds nothing else of this
 * screen, so it is an empty screen.
 */
public class MarketNotificationsFragment extends BaseFragment {
}
