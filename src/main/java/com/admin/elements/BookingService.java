package com.admin.elements;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.IncludedItem;
import com.biz.dataManagement.PTLoyaltyObject;
import com.biz.dataManagement.PTMeetingObject;
import com.jaltaTix.BizBaseActivity;
import com.paptap.pt429723.R;

import java.util.ArrayList;

import devTools.AppUtils;

/**
 * Fills the activity's pop-up (admin_popup: popupLabel, btnClosePopUp, popupData) for bookings:
 * the summary of a class or meeting to confirm, the items a subscription includes, and the
 * rewards that can be used in the cart. The pop-up is shown here unless the caller already showed
 * it (showPopup or showBlurPopup); the choice goes back to the caller's listener.
 */
public class BookingService {

    /**
     * A screen that books: told when the customer confirms the summary (with the add-to-calendar
     * choice and the comment), and when the booking is over (true when it navigates back).
     */
    public interface BookingListener {
        void onMeetingConfirmed(PTMeetingObject meeting, boolean addToCalendar, String comment);

        void onBookingFinished(boolean pointsUsed);
    }

    /**
     * The checkout: told which reward the customer chose for the cart row at itemPos (-1 for the
     * whole cart), or that no reward was chosen (failed true).
     */
    public interface PopUpListener {
        void applyReward(PTLoyaltyObject reward, int itemPos);

        void onDiscountStateChanged(boolean failed);
    }

    /**
     * A centered text telling that a list is empty.
     */
    public static View createEmptyView(Activity activity, String text) {
        TextView empty = new TextView(activity);
        empty.setText(text);
        empty.setTextSize(18);
        empty.setGravity(Gravity.CENTER);
        empty.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));
        empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return empty;
    }

    /**
     * The meeting (name, with whom, when, price), an add-to-calendar choice, a comment and the
     * confirm button. Closing the pop-up ends the booking without confirming it.
     */
    public static void showBookingSummary(final Activity activity, final PTMeetingObject meeting, final BookingListener listener) {
        LinearLayout data = popupData(activity, meeting.getTitle());

        addText(activity, data, meeting.getTitle(), 20);
        addText(activity, data, String.format("%s: %s", activity.getString(R.string.menu_label_209), meeting.getEmployeeName()), 16);
        try {
            long start = Long.parseLong(meeting.getStartTime());
            addText(activity, data, String.format("%s: %s %s", activity.getString(R.string.menu_label_210),
                    AppUtils.formatDate(start), AppUtils.formatTime(start)), 16);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (meeting.getPrice() > 0) {
            addText(activity, data, AppUtils.formatPrice(meeting.getPrice() + " " + DataManager.SessionHolder.getCurrency()), 16);
        }

        final CheckBox calendar = new CheckBox(activity);
        calendar.setText(activity.getString(R.string.add_to_calendar));
        data.addView(calendar);

        final EditText comment = new EditText(activity);
        comment.setHint(activity.getString(R.string.comments));
        data.addView(comment);
        // on the blurred pop-up they take the theme text colour, as addText's rows do
        if (isBlurred(activity)) {
            int textColor = Color.parseColor(DataManager.SessionHolder.session.getTextColor());
            calendar.setTextColor(textColor);
            calendar.setButtonTintList(ColorStateList.valueOf(textColor));
            comment.setTextColor(textColor);
            comment.setHintTextColor(textColor);
        }

        TextView confirm = addText(activity, data, activity.getString(R.string.confirm_booking), 18);
        confirm.setGravity(Gravity.CENTER);
        confirm.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getButtonTextColor()));
        confirm.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.session.getButtonColor()));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMeetingConfirmed(meeting, calendar.isChecked(), comment.getText().toString());
            }
        });

        closeButton(activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBookingFinished(false);
            }
        });
    }

    /**
     * The names of the items a subscription or punch pass includes, under the given title. The
     * close button goes to closeListener.
     */
    public static void open(Activity activity, ArrayList<IncludedItem> items, View.OnClickListener closeListener, String title) {
        LinearLayout data = popupData(activity, title);
        for (IncludedItem item : items) {
            addText(activity, data, item.getName(), 16);
        }
        closeButton(activity).setOnClickListener(closeListener);
    }

    /**
     * One row per reward; a tap applies it to the cart row at itemPos. Closing the pop-up chooses
     * none.
     */
    public static void showRewards(Activity activity, ArrayList<PTLoyaltyObject> rewards, final PopUpListener listener, final int itemPos) {
        LinearLayout data = popupData(activity, activity.getString(R.string.rewards));
        for (final PTLoyaltyObject reward : rewards) {
            if (reward.isUsed()) continue;
            TextView row = addText(activity, data, String.format("%s\n%s", reward.getTitle(), reward.getDescription()), 16);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.applyReward(reward, itemPos);
                }
            });
        }
        closeButton(activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDiscountStateChanged(true);
            }
        });
    }

    /**
     * The pop-up's content area, emptied, under the given label. The pop-up is shown when the
     * caller has not shown it yet.
     */
    private static LinearLayout popupData(Activity activity, String label) {
        View popup = (View) activity.findViewById(R.id.roundedLayout).getParent();
        if (popup.getVisibility() != View.VISIBLE && activity instanceof BizBaseActivity) {
            ((BizBaseActivity) activity).showPopup(label);
        }
        ((TextView) activity.findViewById(R.id.popupLabel)).setText(label);
        LinearLayout data = (LinearLayout) activity.findViewById(R.id.popupData);
        data.removeAllViews();
        return data;
    }

    private static View closeButton(Activity activity) {
        View close = activity.findViewById(R.id.btnClosePopUp);
        close.setVisibility(View.VISIBLE);
        return close;
    }

    /** The blurred pop-up's card is transparent over the screen (a ColorDrawable); the plain one's is white. */
    private static boolean isBlurred(Activity activity) {
        return activity.findViewById(R.id.roundedLayout).getBackground() instanceof ColorDrawable;
    }

    private static TextView addText(Activity activity, LinearLayout parent, CharSequence text, int size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        // on the plain pop-up's white card the default dark text reads
        if (isBlurred(activity))
            view.setTextColor(Color.parseColor(DataManager.SessionHolder.session.getTextColor()));
        int padding = AppUtils.dpToPx(8);
        view.setPadding(padding, padding, padding, padding);
        parent.addView(view);
        return view;
    }
}
