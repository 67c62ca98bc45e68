package com.jaltaTix;

/**
 * The "Layout114" screen of ActionHandler's view-type map. The first commit holds nothing else of this
 * screen, so it is an empty screen.
 */
public class BookingListFragment extends BaseFragment {
}
