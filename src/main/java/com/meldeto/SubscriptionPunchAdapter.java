/*
 * Renders a mixed list of Appointment and ProductItem entries as cards showing the name, a usage
 * status, days or entries remaining, a QR code and a status badge. bind first applies shared
 * styling from the session colours to every row, then runs a branch for each type; other BizItem
 * subtypes get only the shared part. One QrCodeGenerator, configured in the constructor, is reused
 * for every row. A tap on a card goes through the adapter's own onClick, which reads the row
 * position from the view tag set in bind and calls the listener method that matches the item's
 * runtime type.
 */
package com.meldeto;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.Appointment;
import com.biz.dataManagement.BizItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ProductItem;
import com.global.PaptapApplication;
import com.global.QrCodeGenerator;
import com.paptap.pt429723.R;

import devTools.AppUtils;

import java.util.ArrayList;

public class SubscriptionPunchAdapter extends RecyclerView.Adapter<SubscriptionPunchAdapter.PunchViewHolder> implements View.OnClickListener {
    /**
     * Supplied by the caller rather than taken from the parent, and used to inflate every row.
     */
    private LayoutInflater             inflater;
    private PunchClickListener         listener;
    /**
     * A wildcard list, so one adapter can hold Appointments, ProductItems or both; this class only
     * reads from it.
     */
    private ArrayList<? extends BizItem> items;
    /**
     * Shared by all rows; bind sets the content immediately before each generate call, so each
     * bitmap is built from that row's own code.
     */
    private QrCodeGenerator            qrGenerator;

    @Override
    public void onClick(View v) {
        // Only taps on the card's main layout are handled; any other view id reaches default and
        // does nothing.
        switch (v.getId()) {
            case R.id.subs_punch_mainLayout:
                // The tag is the Integer position stored by bind, and the cast unboxes it.
                int pos = (int) v.getTag();
                BizItem item = items.get(pos);
                // An Appointment gets onSubscriptionClicked and a ProductItem gets
                // onPunchCardClicked; any other BizItem produces no callback.
                if (item instanceof Appointment) listener.onSubscriptionClicked((Appointment) item);
                if (item instanceof ProductItem) listener.onPunchCardClicked((ProductItem) item);
                break;
            default:
                break;
        }
    }

    /**
     * The listener is stored unchecked, and onClick calls it directly, so it must not be null.
     */
    public SubscriptionPunchAdapter(ArrayList<? extends BizItem> items, LayoutInflater inflater, PunchClickListener listener) {
        this.items = items;
        this.inflater = inflater;
        this.listener = listener;
        this.qrGenerator = new QrCodeGenerator();
        // Error correction level M and a margin of 0 are set once here and apply to every code
        // generated later.
        qrGenerator.setErrorLevel(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M);
        qrGenerator.setMargin(0);
    }

    @Override
    public SubscriptionPunchAdapter.PunchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same cell layout, so viewType is not used.
        View view = inflater.inflate(R.layout.personal_zone_subscription_punch_cell, parent, false);
        return new PunchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubscriptionPunchAdapter.PunchViewHolder holder, int position) {
        // Only the index is passed, and bind looks the item up itself, so the tag it stores
        // matches the list index that onClick later reads.
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class PunchViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mainLayout;
        TextView         punchName;
        LinearLayout     daysLeftLayout;
        TextView         daysLeftValue, daysLeftLabel;
        View             statusLayout;
        TextView         statusValue;
        LinearLayout     qrFrame;
        TextView         usageStatusText;
        ImageView        usageStatusImage;
        ImageView        qrImage;

        public PunchViewHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.subs_punch_mainLayout);
            punchName = itemView.findViewById(R.id.subscription_punchName);
            daysLeftValue = itemView.findViewById(R.id.subDaysLeft_punchEntriesLeftValue);
            daysLeftLabel = itemView.findViewById(R.id.subDaysLeft_punchEntriesLeftLabel);
            statusValue = itemView.findViewById(R.id.statusValue);
            statusLayout = itemView.findViewById(R.id.statusLayout);
            qrFrame = itemView.findViewById(R.id.frameQr);
            qrImage = itemView.findViewById(R.id.qrCode);
            daysLeftLayout = itemView.findViewById(R.id.subDaysLeft_punchEntriesLeftLayout);
            usageStatusImage = itemView.findViewById(R.id.usageStatusImage);
            usageStatusText = itemView.findViewById(R.id.usageStatusText);
        }

        public void bind(int pos) {
            BizItem item = items.get(pos);

            // The card's background drawable is tinted in place with SRC_ATOP, which keeps its
            // shape and alpha but fills it with the session background colour.
            Drawable background = ((Drawable) (mainLayout.getBackground()));
            background.setColorFilter(Color.parseColor(DataManager.SessionHolder.Session.getBackgroundColor()), PorterDuff.Mode.SRC_ATOP);
            // The tag and the adapter-level listener work as a pair: onClick reads this tag to
            // find the item.
            mainLayout.setTag(pos);
            mainLayout.setOnClickListener(SubscriptionPunchAdapter.this::onClick);

            punchName.setText(item.getName());
            // The name uses the primary session font colour, and the box for days or entries uses
            // the secondary background and font colours; parseColor throws on a malformed value.
            punchName.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getFontColor()));
            daysLeftLayout.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.Session.getSecondaryBackgroundColor()));
            daysLeftValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getSecondaryFontColor()));
            daysLeftLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getSecondaryFontColor()));
            usageStatusText.setTextColor(AppUtils.getColor(DataManager.SessionHolder.Session.getFontColor()));
            // Reset to VISIBLE on every bind because the branches below hide these views and
            // holders are recycled; without this, a row could keep a previous item's hidden state.
            usageStatusImage.setVisibility(View.VISIBLE);
            usageStatusText.setVisibility(View.VISIBLE);
            daysLeftLabel.setVisibility(View.VISIBLE);
            qrFrame.setVisibility(View.VISIBLE);

            if (item instanceof Appointment) {
                // An unlimited usage limit hides the icon and text with INVISIBLE, keeping their
                // space. Otherwise, usesLeft of 2 shows the valid icon and message, and 0 or below
                // shows the warning.
                if (((Appointment) item).getUsageLimit().equals("unlimited")) {
                    usageStatusImage.setVisibility(View.INVISIBLE);
                    usageStatusText.setVisibility(View.INVISIBLE);
                }
                else if (((Appointment) item).getUsesLeft() > 0) {
                    usageStatusImage.setImageResource(R.drawable.v_icon_square);
                    usageStatusText.setText(R.string.valid_for_use_today);
                }
                else {
                    usageStatusImage.setImageResource(R.drawable.warning);
                    usageStatusText.setText(R.string.no_more_uses_for_now);
                }

                // An unlimited expiration type shows the never-expires text and removes the label
                // with GONE. Otherwise, AppUtils.getDaysLeft receives the expiration and start
                // dates, and the label gets days_left_2.
                if (((Appointment) item).getExpirationType().equals("unlimited")) {
                    daysLeftValue.setText(PaptapApplication.getContext().getString(R.string.never_expires));
                    daysLeftLabel.setVisibility(View.GONE);
                }
                else {
                    daysLeftValue.setText(AppUtils.getDaysLeft(((Appointment) item).getExpirationDate(), ((Appointment) item).getStartDate()));
                    daysLeftLabel.setText(R.string.days_left_2);
                }
                // An empty QR string hides the whole frame with GONE; a non-empty one is written
                // into the shared generator just before generate.
                if (!((Appointment) item).getQrCode().equals("")) {
                    qrGenerator.setContent(((Appointment) item).getQrCode());
                    qrImage.setImageBitmap(qrGenerator.generate());
                }
                else qrFrame.setVisibility(View.GONE);

                // Any status other than active shows the badge in bold, with its background
                // multiplied by the session background colour; active hides both views.
                if (!((Appointment) item).getStatus().equals("active")) {
                    statusLayout.setVisibility(View.VISIBLE);
                    statusValue.setVisibility(View.VISIBLE);
                    statusValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getFontColor()));
                    // Passing the current typeface keeps its family and only adds the bold style.
                    statusValue.setTypeface(statusValue.getTypeface(), Typeface.BOLD);

                    background = (Drawable) statusLayout.getBackground();
                    background.setColorFilter(Color.parseColor(DataManager.SessionHolder.Session.getBackgroundColor()), PorterDuff.Mode.MULTIPLY);

                    // "expired" uses a fixed string. Any other status is used as a string resource
                    // name. If no resource matches, getIdentifier returns 0 and setText(0) throws.
                    // The catch logs it and clears the status text.
                    try {
                        int id;
                        // other statuses are looked up as string resource names
                        if (((Appointment) item).getStatus().equals("expired")) id = R.string.menu_label_122;
                        else
                            id = PaptapApplication.getContext().getResources().getIdentifier(((Appointment) item).getStatus(), "string", PaptapApplication.getContext().getPackageName());
                        statusValue.setText(id);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        statusValue.setText("");
                    }
                }
                else {
                    statusLayout.setVisibility(View.GONE);
                    statusValue.setVisibility(View.GONE);
                }
            }
            // ProductItem rows share the usage-status, QR and status logic with appointments, but
            // show an entries count where appointments show days.
            if (item instanceof ProductItem) {
                if (((ProductItem) item).getUsageLimit().equals("unlimited")) {
                    usageStatusImage.setVisibility(View.INVISIBLE);
                    usageStatusText.setVisibility(View.INVISIBLE);
                }
                else if (((ProductItem) item).getUsesLeft() > 0) {
                    usageStatusImage.setImageResource(R.drawable.v_icon_square);
                    usageStatusText.setText(R.string.valid_for_use_today);
                }
                else {
                    usageStatusImage.setImageResource(R.drawable.warning);
                    usageStatusText.setText(R.string.no_more_uses_for_now);
                }

                // Entries left and total entries are joined by a single backslash, so 3 of 10
                // shows as 3\10; the doubled backslash in the format string is Java's escape for
                // one.
                daysLeftValue.setText(String.format("%s\\%s", ((ProductItem) item).getEntriesLeft(), ((ProductItem) item).getTotalEntries()));
                // Joins two string resources with a space after removing the exact text "#number#
                // ", trailing space included, from the first; any other spelling of the
                // placeholder would stay in the label.
                daysLeftLabel.setText(String.format("%s %s", PaptapApplication.getContext().getString(R.string.n_enteries).replace("#number# ", ""), PaptapApplication.getContext().getString(R.string.menu_label_289)));

                if (!((ProductItem) item).getQrCode().equals("")) {
                    qrGenerator.setContent(((ProductItem) item).getQrCode());
                    qrImage.setImageBitmap(qrGenerator.generate());
                }
                else qrFrame.setVisibility(View.GONE);

                if (!((ProductItem) item).getStatus().equals("active")) {
                    statusLayout.setVisibility(View.VISIBLE);
                    statusValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getFontColor()));
                    statusValue.setVisibility(View.VISIBLE);
                    // The badge is styled the same way as in the appointment branch; only the
                    // background tint goes through AppUtils.getColor here.
                    statusValue.setTypeface(statusValue.getTypeface(), Typeface.BOLD);

                    background = (Drawable) statusLayout.getBackground();
                    background.setColorFilter(AppUtils.getColor(DataManager.SessionHolder.Session.getBackgroundColor()), PorterDuff.Mode.MULTIPLY);

                    // Same status lookup as the subscription branch: "expired" is fixed, other
                    // names are looked up as resources, and a missing resource is logged and clears the text.
                    try {
                        int id;
                        // other statuses are looked up as string resource names
                        if (((ProductItem) item).getStatus().equals("expired")) id = R.string.menu_label_122;
                        else
                            id = PaptapApplication.getContext().getResources().getIdentifier(((ProductItem) item).getStatus(), "string", PaptapApplication.getContext().getPackageName());
                        statusValue.setText(id);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        statusValue.setText("");
                    }
                }
                else {
                    // Active items hide the badge and its text with GONE, so they take no space in
                    // the card.
                    statusLayout.setVisibility(View.GONE);
                    statusValue.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Callers implement both methods, and onClick chooses one for each tap based on the item's
     * runtime type.
     */
    public interface PunchClickListener {
        void onSubscriptionClicked(Appointment appointment);

        void onPunchCardClicked(ProductItem productItem);
    }
}
