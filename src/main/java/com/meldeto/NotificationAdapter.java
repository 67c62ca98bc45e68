package com.meldeto;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.PTNotificationObject;
import com.paptap.pt429723.R;

import devTools.AppUtils;

import java.util.ArrayList;

/**
 * The push inbox rows: title, message and sent date. A push not opened yet shows its title in
 * bold. A tap reports the push through the click listener, a long press through the action
 * listener.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private Activity activity;
    private ArrayList<PTNotificationObject> notifications;
    private int layoutResId;
    private final OnNotificationClickListener clickListener;
    private final OnNotificationActionListener actionListener;

    public NotificationAdapter(Activity activity, ArrayList<PTNotificationObject> notifications, int layoutResId,
                               OnNotificationClickListener clickListener, OnNotificationActionListener actionListener) {
        this.activity = activity;
        this.notifications = notifications;
        this.layoutResId = layoutResId;
        this.clickListener = clickListener;
        this.actionListener = actionListener;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(layoutResId, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        holder.bind(notifications.get(position));
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public interface OnNotificationClickListener {
        void onNotificationClick(PTNotificationObject data);
    }

    public interface OnNotificationActionListener {
        void onNotificationAction(PTNotificationObject data);
    }

    class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        TextView date;

        NotificationViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.itemTitle);
            description = itemView.findViewById(R.id.description);
            date = itemView.findViewById(R.id.date);
        }

        void bind(final PTNotificationObject data) {
            int textColor = Color.parseColor(DataManager.SessionHolder.session.getTextColor());
            title.setText(data.getTitle());
            title.setTextColor(textColor);
            title.setTypeface(null, AppUtils.isEmpty(data.getOpenTime()) ? Typeface.BOLD : Typeface.NORMAL);
            description.setText(data.getMessage());
            description.setTextColor(textColor);
            date.setText(AppUtils.formatDate(data.getSentTime()));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onNotificationClick(data);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    actionListener.onNotificationAction(data);
                    return true;
                }
            });
        }
    }
}
