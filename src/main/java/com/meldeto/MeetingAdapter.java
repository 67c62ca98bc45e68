/*
 * Lists meetings in a RecyclerView as cards, one per PTMeetingObject, colored from
 * SessionHolder.theme. Each bind fills in the employee name, a start and end range built from the
 * meeting's numeric time strings, the session address and the trimmed description. It then loads
 * the employee photo through a cached image loader and wires tap and long-press listeners that
 * pass the meeting back to the caller.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.AppSession.SessionHolder;
import com.biz.dataManagement.PTMeetingObject;
import com.paptap.pt429723.R;

import java.util.ArrayList;

@SuppressLint({"ParserError", "ParserError"})
public class MeetingAdapter extends RecyclerView.Adapter<MeetingAdapter.MeetingViewHolder> {

    private LayoutInflater inflater = null;
    public boolean expanded = false;
    ArrayList<PTMeetingObject> meetings = new ArrayList<>();
    // Shared by all rows and overwritten on every bind, so it only ever holds the text of the last
    // meeting bound.
    String description;
    // Created once in the constructor and reused by the bind of every row.
    public devTools.ImageLoader imageLoader;
    private Activity context;
    private int layoutId;
    private final MeetingClickListener clickListener;
    private final MeetingLongClickListener longClickListener;

    public MeetingAdapter(Activity context, ArrayList<PTMeetingObject> meetingList, int layoutId, final MeetingClickListener clickListener, final MeetingLongClickListener longClickListener) {
        this.context = context;
        this.meetings = meetingList;
        this.layoutId = layoutId;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new devTools.ImageLoader(context);
    }

    @Override
    public MeetingViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MeetingViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    public MeetingViewHolder newViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(context).inflate(this.layoutId, parent, false);
        return new MeetingViewHolder(view);
    }

    public void bindItem(final MeetingViewHolder holder, final int position) {
        holder.bind(meetings.get(position), clickListener, longClickListener);
    }

    public int getItemCount() {
        return meetings.size();
    }

    public interface MeetingClickListener {
        void onItemClick(PTMeetingObject item);
    }

    public interface MeetingLongClickListener {
        void onItemLongClick(PTMeetingObject item);

    }

    class MeetingViewHolder extends RecyclerView.ViewHolder {

        public TextView dateFrom, eventName;
        public TextView withLabel, withContent;
        public TextView fromText, addressLabel, addressContent, dateTo;
        public ImageView employeePic;
        public LinearLayout employeeBorder;
        public CardView cardView;

        MeetingViewHolder(View view) {
            super(view);
            dateFrom = view.findViewById(R.id.txtDateFrom);
            eventName = view.findViewById(R.id.txtEventName);
            withLabel = view.findViewById(R.id.txtWith);
            withContent = view.findViewById(R.id.txtWithContent);
            fromText = view.findViewById(R.id.txtFrom);
            addressLabel = view.findViewById(R.id.txtAddress);
            addressContent = view.findViewById(R.id.txtAddressContent);
            dateTo = view.findViewById(R.id.txtDateTo);
            employeePic = view.findViewById(R.id.employeePic);
            employeeBorder = view.findViewById(R.id.employeBorder);
            cardView = view.findViewById(R.id.card_view);
        }

        void bind(final PTMeetingObject meeting, final MeetingClickListener clickListener, final MeetingLongClickListener longClickListener) {

            // Each label is its string resource followed by a colon. Label colors come from
            // AppUtils.getLabelColor applied to the theme text color, while value fields use the
            // theme text color directly.
            String with = context.getResources().getString(R.string.menu_label_209);
            withLabel.setText(String.format("%s:", with));
            withLabel.setTextColor(devTools.AppUtils.getLabelColor(SessionHolder.theme.getTextColor()));

            String employeeName = meeting.getEmployeeName().trim();
            withContent.setText(employeeName);
            // Color.parseColor throws IllegalArgumentException if the theme color string is not a
            // valid color.
            withContent.setTextColor(Color.parseColor(SessionHolder.theme.getTextColor()));

            String from = context.getResources().getString(R.string.menu_label_210);
            fromText.setText(String.format("%s:", from));
            fromText.setTextColor(devTools.AppUtils.getLabelColor(SessionHolder.theme.getTextColor()));

            // Start and end times are stored as strings, and Long.valueOf throws
            // NumberFormatException if either is not a whole number. Date and time are formatted
            // separately so that the two day parts can be compared.
            String dayFrom = devTools.AppUtils.formatDate(Long.valueOf(meeting.getStartTime()));
            String timeFrom = devTools.AppUtils.formatTime(Long.valueOf(meeting.getStartTime()));
            String dayTo = devTools.AppUtils.formatDate(Long.valueOf(meeting.getEndTime()));
            String timeTo = devTools.AppUtils.formatTime(Long.valueOf(meeting.getEndTime()));

            String dateToView;

            // Same day: the first line reads D, T1 - T2 and the end line is hidden. Different
            // days: the first line reads D1, T1 - and the second line shows D2, T2.
            if (dayFrom.equals(dayTo)) {
                dateToView = String.format("%s - %s", timeFrom, timeTo);
                dateTo.setVisibility(View.GONE);
            } else {
                dateToView = String.format("%s -", timeFrom);
                // The visibility is set in both branches because holders are recycled, and a
                // previous meeting may have left this line hidden.
                dateTo.setVisibility(View.VISIBLE);
            }

            dateFrom.setText(String.format("%s, %s", dayFrom, dateToView));
            dateFrom.setTextColor(Color.parseColor(SessionHolder.theme.getTextColor()));
            dateTo.setText(String.format("%s, %s", dayTo, timeTo));
            dateTo.setTextColor(Color.parseColor(SessionHolder.theme.getTextColor()));

            String address = context.getResources().getString(R.string.menu_label_86);
            addressLabel.setText(String.format("%s:", address));
            addressLabel.setTextColor(devTools.AppUtils.getLabelColor(SessionHolder.theme.getTextColor()));
            // The address comes from the session, not from the meeting, so every row shows the
            // same address.
            addressContent.setText(SessionHolder.getAddress());
            addressContent.setTextColor(Color.parseColor(SessionHolder.theme.getTextColor()));

            cardView.setBackgroundColor(Color.parseColor(SessionHolder.theme.getBackgroundColor()));

            description = meeting.getDescription().trim();
            // Backslash-escaped apostrophes and double quotes become plain ones, so a description
            // Team\'s sync is shown as Team's sync.
            description = description.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

            eventName.setText(description);
            eventName.setTextColor(Color.parseColor(SessionHolder.theme.getTextColor()));

            // A failed photo load is logged and otherwise ignored, so the rest of the row still
            // binds. The business id from the session picks the bizImages folder passed to the
            // loader.
            try {
                imageLoader.displayCachedImage(meeting.getEmployeePic(), context, employeePic, String.format("bizImages/%s", SessionHolder.biz.getId()), 20, 20, R.drawable.avatar);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("error", e.getMessage());
                }
            }
            //draw border
            employeeBorder.getBackground().setColorFilter(devTools.AppUtils.getLabelColor(SessionHolder.theme.getTextColor()),
                    PorterDuff.Mode.SRC_IN);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(meeting);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning false leaves the long press unconsumed, so Android can still run
                    // the tap listener when the finger is lifted.
                    longClickListener.onItemLongClick(meeting);
                    return false;
                }
            });
        }
    }
}
