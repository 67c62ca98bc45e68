/*
 * Builds the module menu in code inside menuView, which must be a LinearLayout and must be set
 * before any setupLayout method runs. Each setupLayout variant calls buildButtons with an
 * orientation, a text size and a width rule, then selectButton to colour the current position.
 * buildButtons walks DataManager.SessionHolder.getMenuItems() in its iteration order, so a
 * button's index equals its place in that order. That index is what selectButton, animateSelection
 * and BizBaseActivity.menuPosition use. Tapping a button records the position on a BizBaseActivity
 * host and opens the module through ActionHandler.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.MenuItem2;
import com.global.ActionHandler;

import java.util.ArrayList;

import devTools.AppUtils;

/**
 * The menu of the business's modules, one button a module of DataManager.SessionHolder.getMenuItems().
 * ButtonsMenu1Fragment puts it in a bar under the screens, 2 and 3 in the side menu and 4 in a
 * strip above the screens. A button opens its module through ActionHandler and is highlighted
 * while its module is shown; notificationBadge counts the unread notifications and the Chat
 * button's badge the unread chat messages.
 */
public class BaseButtonsMenuFragment extends Fragment {

    public View menuView;
    public Activity activity;
    public LayoutInflater layoutInflater;
    public TextView notificationBadge;
    /**
     * Set only when a Chat module exists and the host is a BizBaseActivity. buildButtons never
     * clears it, so otherwise it keeps an earlier view or stays null.
     */
    private TextView chatBadge;

    /**
     * Button views in menu order, cleared and refilled by every buildButtons call, so indexes
     * match positions only for the latest build.
     */
    private final ArrayList<TextView> buttons = new ArrayList<>();

    public void setupLayout1(int position) {
        buildButtons(LinearLayout.HORIZONTAL, 12, true);
        selectButton(position);
    }

    public void setupLayout2(int position) {
        buildButtons(LinearLayout.VERTICAL, 16, false);
        selectButton(position);
    }

    public void setupLayout3(int position) {
        buildButtons(LinearLayout.VERTICAL, 20, false);
        selectButton(position);
    }

    public void setupLayout4() {
        buildButtons(LinearLayout.HORIZONTAL, 14, false);
        // Layout 4 takes no position and starts with no button highlighted.
        selectButton(-1);
    }

    /**
     * Highlights the button at position (its module is the one shown); -1 highlights none.
     */
    public void selectButton(int position) {
        for (int i = 0; i < buttons.size(); i++) {
            TextView button = buttons.get(i);
            // Any position outside 0..size-1, such as -1, leaves every button unselected.
            boolean selected = i == position;
            button.setTextColor(AppUtils.toColor(selected ? DataManager.SessionHolder.theme.getButtonTextColor() : DataManager.SessionHolder.theme.getTextColor()));
            // A new drawable is made for each button on every call. An unselected button gets
            // colour 0, a fully transparent fill, but keeps the rounded shape.
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(AppUtils.dpToPx(8));
            background.setColor(selected ? AppUtils.toColor(DataManager.SessionHolder.theme.getAccentColor()) : 0);
            button.setBackground(background);
        }
    }

    /**
     * Moves the highlight from one button to another with a short fade (back navigation).
     */
    public void animateSelection(final int from, final int to) {
        // The fade runs only when from is a valid index different from to; otherwise the highlight
        // moves at once. The faded button is restored to full opacity before selectButton
        // recolours all buttons.
        if (from >= 0 && from < buttons.size() && from != to) {
            final TextView previous = buttons.get(from);
            previous.animate().alpha(0.4f).setDuration(150).withEndAction(new Runnable() {
                @Override
                public void run() {
                    previous.setAlpha(1f);
                    selectButton(to);
                }
            });
        } else {
            selectButton(to);
        }
    }

    private void buildButtons(int orientation, int textSize, boolean equalWidths) {
        // The cast requires menuView to be a LinearLayout. All earlier views and button references
        // are removed, so a rebuild starts empty.
        LinearLayout menu = (LinearLayout) menuView;
        menu.setOrientation(orientation);
        menu.setBackgroundColor(AppUtils.toColor(DataManager.SessionHolder.theme.getSecondaryBackgroundColor()));
        menu.removeAllViews();
        buttons.clear();

        // Each build makes a fresh notification badge that replaces the field's earlier view and
        // starts invisible.
        notificationBadge = newBadge();
        boolean badgePlaced = false;

        int position = 0;
        for (final MenuItem2 item : DataManager.SessionHolder.getMenuItems().values()) {
            // Captured per iteration, so each click listener keeps its own index.
            final int buttonPosition = position++;
            FrameLayout cell = new FrameLayout(menuView.getContext());
            TextView button = new TextView(menuView.getContext());
            // The label is shown when it is not empty; otherwise the module's name is shown.
            button.setText(AppUtils.isEmpty(item.getLabel()) ? item.getName() : item.getLabel());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            button.setGravity(orientation == LinearLayout.HORIZONTAL ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.START);
            button.setSingleLine(true);
            int padding = AppUtils.dpToPx(orientation == LinearLayout.HORIZONTAL ? 6 : 14);
            button.setPadding(padding, padding, padding, padding);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openModule(item, buttonPosition);
                }
            });
            cell.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            buttons.add(button);

            // the Chat button counts the unread chat messages (BizBaseActivity shows the count)
            if (item.getViewType().equals("Chat") && getActivity() instanceof BizBaseActivity) {
                chatBadge = newBadge();
                // The count comes from SessionHolder.badges under "chat". The badge shows only
                // when that value exists and is not "0".
                String unread = DataManager.SessionHolder.badges == null ? null : DataManager.SessionHolder.badges.get("chat");
                if (unread != null && !unread.equals("0")) {
                    chatBadge.setText(unread);
                    chatBadge.setVisibility(View.VISIBLE);
                }
                cell.addView(chatBadge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                ((BizBaseActivity) getActivity()).setChatBadgeView(chatBadge);
            }

            // The notification badge goes on the first button whose module id is 29 or whose view
            // type is Push or PersonalZone. badgePlaced stops later matches from adding the same
            // view again, which would throw because a view can have only one parent.
            if (!badgePlaced && (item.getModId().equals("29") || item.getViewType().equals("Push") || item.getViewType().equals("PersonalZone"))) {
                cell.addView(notificationBadge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                badgePlaced = true;
            }

            // Equal widths apply only to layout 1 with five or fewer modules: each cell gets width
            // 0 and weight 1, so five modules take a fifth each. Otherwise, horizontal cells wrap
            // their content and vertical cells fill the width.
            LinearLayout.LayoutParams cellParams = equalWidths && DataManager.SessionHolder.getMenuItems().size() <= 5
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(orientation == LinearLayout.HORIZONTAL ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = AppUtils.dpToPx(4);
            cellParams.setMargins(margin, margin, margin, margin);
            menu.addView(cell, cellParams);
        }
        // With no matching module, the badge is appended after the last cell, so notificationBadge
        // is attached to the menu after every build.
        if (!badgePlaced)
            menu.addView(notificationBadge, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private TextView newBadge() {
        TextView badge = new TextView(menuView.getContext());
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setTextColor(AppUtils.toColor(DataManager.SessionHolder.theme.getButtonTextColor()));
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(AppUtils.dpToPx(18));
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setCornerRadius(AppUtils.dpToPx(9));
        badgeBackground.setColor(AppUtils.toColor(DataManager.SessionHolder.theme.getAccentColor()));
        badge.setBackground(badgeBackground);
        badge.setVisibility(View.INVISIBLE);
        return badge;
    }

    /**
     * Opens the button's module; the activity highlights the button when the module is shown.
     */
    private void openModule(MenuItem2 item, int position) {
        // Only the view is hidden. SessionHolder.badges keeps its count, so a rebuild before that
        // count changes shows the badge again.
        if (chatBadge != null && item.getViewType().equals("Chat"))
            chatBadge.setVisibility(View.INVISIBLE); // the chat screen reads them all
        if (getActivity() instanceof BizBaseActivity) {
            BizBaseActivity host = (BizBaseActivity) getActivity();
            // Recorded before openModule, so the host already holds this position and module id
            // when the module opens.
            host.menuPosition = position;
            host.previousModId = item.getModId();
            host.previousMenuPosition = position;
        }
        new ActionHandler(getActivity()).openModule(item, "0");
    }
}
