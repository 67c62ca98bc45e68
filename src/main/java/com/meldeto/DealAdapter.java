/*
 * Binds a list of Deal objects to RecyclerView cards inflated from a layout the caller chooses.
 * Each holder looks up its views once. bind fills in the title, description, date, points and an
 * image loaded through the adapter's ImageLoader, and colours everything from the session's font
 * and background colours. Taps on the card or the buy-now view, and long presses on the card, are
 * passed with the bound Deal to the two listener interfaces. The list is kept by reference, so a
 * caller that changes it has to notify the adapter itself.
 */
package com.meldeto;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.Deal;
import com.biz.dataManagement.DataManager;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;
import java.util.Random;

public class DealAdapter extends RecyclerView.Adapter<DealAdapter.DealViewHolder> {

    public ImageLoader imageLoader;
    public boolean enabled = false;
    Random random;
    private Activity activity;
    /**
     * This is the list object the caller passed in, not a copy; getItemCount and onBindViewHolder
     * both read it directly.
     */
    private ArrayList<Deal> deals = new ArrayList<>();
    /**
     * Inflated for every row; it decides which of the holder's views exist, and views it lacks
     * stay null.
     */
    private int layoutResId = 0;
    private final DealClickListener    clickListener;
    private final DealLongClickListener longClickListener;

    /**
     * Both listeners are stored without a null check, and bind calls them on every tap, so callers
     * must pass real implementations.
     */
    public DealAdapter(Activity activity, ArrayList<Deal> deals, int layoutResId, DealClickListener clickListener, DealLongClickListener longClickListener) {
        this.activity = activity;
        this.deals = deals;
        this.layoutResId = layoutResId;
        imageLoader = new ImageLoader(this.activity);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        random = new Random();
    }

    @Override
    public DealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout's LayoutParams resolve correctly.
        View view = LayoutInflater.from(activity).inflate(layoutResId, parent, false);
        return new DealViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DealViewHolder holder, int position) {
        holder.bind(deals.get(position), clickListener, longClickListener);
    }

    @Override
    public int getItemCount() {
        return deals.size();
    }

    public interface DealClickListener {
        void onDealClick(Deal deal);
    }

    public interface DealLongClickListener {
        void onDealLongClick(Deal deal);
    }

    /**
     * Holds view references found once per inflated row, which lets one holder serve layouts that
     * include only some of these ids.
     */
    class DealViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView points;
        TextView    pointsLabel;
        ImageView   dealImage;
        TextView    dealTitle;
        TextView    description;
        TextView    buyNow;
        LinearLayout separator;
        public CardView cardView;

        DealViewHolder(View itemView) {
            super(itemView);
            dealImage = itemView.findViewById(R.id.dealImage);
            dealTitle = itemView.findViewById(R.id.dealTitle);
            buyNow = itemView.findViewById(R.id.buyNow);
            points = itemView.findViewById(R.id.points);
            pointsLabel = itemView.findViewById(R.id.pointsLabel);
            date = itemView.findViewById(R.id.date);
            separator = itemView.findViewById(R.id.separator);
            cardView = itemView.findViewById(R.id.card_view);
            description = itemView.findViewById(R.id.description);
        }

        void bind(final Deal deal, final DealClickListener clickListener, final DealLongClickListener longClickListener) {

            // The image is requested at 300x200 with a placeholder, from a folder keyed by the
            // current business id, so id 42 gives bizImages/42. A failure is only logged, and the
            // rest of the row still binds.
            if (dealImage != null) {
                try {
                    imageLoader.loadImage(deal.getImage(), activity, dealImage, String.format("bizImages/%s", DataManager.SessionHolder.session.getBizId()), 300, 200, R.drawable.gallery_placeholder);
                } catch (Exception e) {
                    // Only exceptions that carry a message are logged; the others are dropped
                    // without output.
                    if (e.getMessage() != null)
                        Log.e("error", e.getMessage());
                }
            }

            if (date != null) {
                date.setTextColor(AppUtils.getColor(DataManager.SessionHolder.Session.getFontColor()));
                date.setText(String.format("%s", AppUtils.formatDate(deal.getDate())));
            }
            if (separator != null) separator.setBackgroundColor(AppUtils.getColor(DataManager.SessionHolder.Session.getFontColor()));

            // The buy-now view and the card both report a plain onDealClick, so the listener
            // cannot tell which of the two was tapped.
            if (buyNow != null) {
                buyNow.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getFontColor()));
                buyNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onDealClick(deal);
                    }
                });
            }
            if (dealTitle != null)

            {
                dealTitle.setText(deal.getTitle());
                dealTitle.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getFontColor()));
            }
            if (description != null) {
                description.setText(deal.getDescription());
                description.setTextColor(AppUtils.getColor(DataManager.SessionHolder.Session.getFontColor()));
            }
            // points and pointsLabel are used without a null check, so any layout passed as
            // layoutResId must contain both ids.
            points.setText(String.valueOf(deal.getPoints()));
            // Color.parseColor throws IllegalArgumentException on a malformed colour string, which
            // would stop the bind at this point.
            points.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getFontColor()));
            pointsLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getFontColor()));

            if (cardView != null) {
                cardView.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.Session.getBackgroundColor()));
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onDealClick(deal);
                    }
                });
                cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        longClickListener.onDealLongClick(deal);
                        // Returning false leaves the long press unconsumed, so Android also
                        // delivers the card's click on release, and onDealClick follows
                        // onDealLongClick.
                        return false;
                    }
                });
            }
        }
    }
}
