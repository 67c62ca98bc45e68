package com.lormeDex;

import com.jaltaTix.BaseFragment;

/**
 * The "ShopOrdersFragment" screen of ActionHandler's view-type map. The first commit holds nothing else of this
 * screen, so it is an empty screen.
 */
public class ShopOrdersFragment extends BaseFragment {
}
