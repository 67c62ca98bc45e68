/*
 * Builds in code, with no layout file, a vertical list for one customer group taken from the
 * fragment arguments. It shows a heading that joins the "title" argument with the group's status,
 * then one text row per customer.
 */
package com.lormeDex;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.CustomerList;
import com.jaltaTix.BaseFragment;

/**
 * The customers of a group, opened from GroupAdapter's connect menu with the screen's title and
 * the group ("group_data").
 */
public class CustomersGroupFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        CustomerList group = (CustomerList) args.getSerializable("group_data");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getActivity());
        // For example, title "Customers" and status "VIP" give "Customers: VIP".
        title.setText(args.getString("title") + ": " + group.getStatus());
        layout.addView(title);
        // getCustomers is one comma-separated string and each piece is trimmed. Blank pieces, such
        // as from "a, ,b" or a trailing comma, add no row, so "Ann, Bob," gives two rows.
        for (String customer : group.getCustomers().split(",")) {
            if (!customer.trim().isEmpty()) {
                TextView row = new TextView(getActivity());
                row.setText(customer.trim());
                layout.addView(row);
            }
        }
        return layout;
    }
}
