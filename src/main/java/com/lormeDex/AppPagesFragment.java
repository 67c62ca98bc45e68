package com.lormeDex;

import com.jaltaTix.BaseFragment;

/**
 * The "AppPagesFragment" screen of ActionHandler's view-type map. The first commit holds nothing else of this
 * screen, so it is an empty screen.
 */
public class AppPagesFragment extends BaseFragment {
}
