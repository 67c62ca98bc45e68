/*
 * Builds a scrolling column in code with the module name as a 22sp heading. It then asks
 * fetchLevel for the level's items, whose callback showItems appends each item's title at 18sp and
 * description at 15sp. All text passes through addText, which renders HTML in the theme's text
 * colour and skips empty strings. A null item list shows an error toast and leaves only the
 * heading.
 */
package com.jaltaTix;

import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.paptap.pt429723.R;

import java.util.ArrayList;

import devTools.AppUtils;

/**
 * The "Info" screen: the text of one module level, each item's heading and description under the
 * module's name. NotificationFragment opens it for a push without a view type of its own (module
 * "29", level "1", the push as md_parent).
 */
public class InfoFragment extends BaseFragment {

    /**
     * The column every addText call appends to; it is created before the heading is added and
     * before the fetch can call back.
     */
    private LinearLayout content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content);

        // The heading is added before the fetch starts, so it always sits above the items.
        addText(argument("biz_mod_mod_name"), 22);
        fetchLevel(this::showItems);
        return scrollView;
    }

    /**
     * Missing arguments or a missing key yield "", which addText then skips.
     */
    private String argument(String key) {
        Bundle args = getArguments();
        String value = args != null ? args.getString(key) : null;
        return value == null ? "" : value;
    }

    private void addText(String text, int sizeSp) {
        if (AppUtils.isEmpty(text))
            return;
        TextView textView = new TextView(getActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        // Item text may contain HTML markup; Html.fromHtml renders it instead of showing the tags.
        textView.setText(Html.fromHtml(text));
        textView.setTextColor(AppUtils.toColor(DataManager.SessionHolder.theme.getTextColor()));
        content.addView(textView);
    }

    private void showItems(ArrayList<ModuleItem> items) {
        // The callback can arrive after the fragment has left its activity; in that case it
        // returns without touching views or resources.
        if (!isAdded() || getActivity() == null)
            return;
        hideProgress();
        // A null list means the fetch failed, while an empty list simply adds nothing below the
        // heading.
        if (items == null) {
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.comunication_error), "error");
            return;
        }
        for (ModuleItem item : items) {
            addText(item.getTitle(), 18);
            addText(item.getDescription(), 15);
        }
    }
}
