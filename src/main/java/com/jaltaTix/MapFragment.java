/*
 * Shows the business's name and address as two text lines in a padded vertical layout built in
 * code. The address comes from the "address" argument, or from the session when that argument is
 * absent. A tap anywhere on the layout sends a geo: query for that address to whatever maps app
 * the device has, and a toast appears when none can handle it.
 */
package com.jaltaTix;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.DataManager;
import com.paptap.pt429723.R;

import devTools.AppUtils;

/**
 * The "Map" screen: where the business is. ActionHandler.openMap passes the business's address
 * under "address". No map view is part of the build, so the screen shows the business's name and
 * address, and a tap hands the address to the device's maps app (a geo: intent).
 */
public class MapFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // An argument present but null counts as absent, so the session address is used instead.
        final String address = args != null && args.getString("address") != null
                ? args.getString("address") : DataManager.SessionHolder.getAddress();

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        TextView nameText = new TextView(getActivity());
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        nameText.setText(DataManager.SessionHolder.bizInfo.getBizName());
        layout.addView(nameText);

        TextView addressText = new TextView(getActivity());
        addressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addressText.setText(address);
        layout.addView(addressText);

        // The session's text colour is applied only when it is non-empty; otherwise both lines
        // keep the TextView default colour.
        String textColor = DataManager.SessionHolder.session.getTextColor();
        if (!AppUtils.isEmpty(textColor)) {
            nameText.setTextColor(AppUtils.toColor(textColor));
            addressText.setTextColor(AppUtils.toColor(textColor));
        }

        // The listener sits on the whole layout, so tapping either line or the padding opens the
        // maps app.
        layout.setOnClickListener(v -> openInMaps(address));
        return layout;
    }

    private void openInMaps(String address) {
        // The address is URI-encoded into the query with placeholder coordinates; for example "1
        // Main St" becomes geo:0,0?q=1%20Main%20St.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.menu_label_230), "error");
        }
    }
}
