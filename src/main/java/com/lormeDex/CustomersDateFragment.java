package com.lormeDex;

import com.jaltaTix.BaseFragment;

/**
 * The "CustomersDateFragment" screen of ActionHandler's view-type map. The first commit holds nothing else of this
 * screen, so it is an empty screen.
 */
public class CustomersDateFragment extends BaseFragment {
}
