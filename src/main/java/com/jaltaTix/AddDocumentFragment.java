package com.jaltaTix;

/**
 * The "Add_Document" screen of ActionHandler's view-type map. The first commit holds nothing else of this
 * screen, so it is an empty screen.
 */
public class AddDocumentFragment extends BaseFragment {
}
