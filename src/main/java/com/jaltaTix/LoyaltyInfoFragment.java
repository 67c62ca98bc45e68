package com.jaltaTix;

/**
 * The "Loyalty_Info" screen of ActionHandler's view-type map. The first commit holds nothing else of this
 * screen, so it is an empty screen.
 */
public class LoyaltyInfoFragment extends BaseFragment {
}
