package com.jaltaTix;

/**
 * The "MenuGrid" screen of ActionHandler's view-type map. The first commit holds nothing else of this
 * screen, so it is an empty screen.
 */
public class MenuGridFragment extends BaseFragment {
}
