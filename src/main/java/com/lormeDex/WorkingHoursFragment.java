package com.lormeDex;

import com.jaltaTix.BaseFragment;

/**
 * The "WorkingHoursFragment" screen of ActionHandler's view-type map. The first commit holds nothing else of this
 * screen, so it is an empty screen.
 */
public class WorkingHoursFragment extends BaseFragment {
}
