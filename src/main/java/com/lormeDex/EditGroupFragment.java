/*
 * Builds in code a vertical form for one customer group from the fragment arguments: the "title"
 * argument as a heading, then two editable fields prefilled from the group's status and message.
 * Nothing here reads the fields back or stores them, so edits live only in these views.
 */
package com.lormeDex;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.CustomerList;
import com.jaltaTix.BaseFragment;

/**
 * The customer group that GroupAdapter's edit menu opens: the screen's title and the group's name
 * and description ("group_data"), ready to edit.
 */
public class EditGroupFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        CustomerList group = (CustomerList) args.getSerializable("group_data");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getActivity());
        title.setText(args.getString("title"));
        layout.addView(title);
        // The first field is filled from getStatus. That is the same value CustomersGroupFragment
        // shows after its title, so both screens name the group by it.
        EditText name = new EditText(getActivity());
        name.setText(group.getStatus());
        layout.addView(name);
        EditText description = new EditText(getActivity());
        description.setText(group.getMessage());
        layout.addView(description);
        return layout;
    }
}
