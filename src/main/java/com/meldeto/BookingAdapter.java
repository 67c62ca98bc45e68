/*
 * Binds each offer into a card coloured from the session's text, background and texture colours.
 * Each card's container carries its position as a tag and this adapter as its click listener.
 * onClick reads the position back, takes the item and calls the listener method for its runtime
 * type. The list is held by reference, so changes to it show only after a notify call.
 */
package com.meldeto;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.biz.dataManagement.BizItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.Organization;
import com.biz.dataManagement.Person;
import com.global.PaptapApplication;
import com.paptap.pt429723.R;

import java.util.ArrayList;

import devTools.AppUtils;

/**
 * Horizontal list of subscription offers (Organization) or punch-pass offers (Person), one card
 * each (layout_120_pager_cell): title, price, billing period or number of entries, and the offer's
 * texture. A tap on a card goes to the listener method of the item's type.
 */
public class BookingAdapter extends RecyclerView.Adapter<BookingAdapter.BookingViewHolder> implements View.OnClickListener {

    /**
     * Told which offer was tapped; every screen that lists offers implements it.
     */
    public interface BookingClickListener {
        void onOrganizationClick(Organization organization);

        void onPersonClick(Person person);
    }

    private ArrayList<? extends BizItem> items;
    private BookingClickListener listener;
    private LayoutInflater inflater;

    /**
     * The inflater given here inflates every card, and the listener receives every tap.
     */
    public BookingAdapter(ArrayList<? extends BizItem> items, BookingClickListener listener, LayoutInflater inflater) {
        this.items = items;
        this.listener = listener;
        this.inflater = inflater;
    }

    @Override
    public BookingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_120_pager_cell, parent, false);
        // A card is 240 x 320 dp in the horizontal list.
        view.setLayoutParams(new RecyclerView.LayoutParams(AppUtils.dpToPx(240), AppUtils.dpToPx(320)));
        return new BookingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookingViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View view) {
        // The tag set in bind is an Integer position, and the cast unboxes it. Items that are
        // neither Organization nor Person fall through both branches, so their taps do nothing.
        BizItem item = items.get((int) view.getTag());
        if (item instanceof Organization) {
            listener.onOrganizationClick((Organization) item);
        } else if (item instanceof Person) {
            listener.onPersonClick((Person) item);
        }
    }

    class BookingViewHolder extends RecyclerView.ViewHolder {
        View cell;
        ImageView backgroundLayer;
        TextView title, price, info;

        BookingViewHolder(View view) {
            super(view);
            cell = view.findViewById(R.id.container_main);
            backgroundLayer = view.findViewById(R.id.backgroundLayer);
            title = view.findViewById(R.id.itemTitle);
            price = view.findViewById(R.id.priceValue);
            info = view.findViewById(R.id.infoValue);
            // The validity and usage rows of the shared cell layout are hidden once per holder,
            // since nothing here fills them.
            view.findViewById(R.id.validLabel).setVisibility(View.GONE);
            view.findViewById(R.id.validValue).setVisibility(View.GONE);
            view.findViewById(R.id.usageLabel).setVisibility(View.GONE);
            view.findViewById(R.id.usageValue).setVisibility(View.GONE);
        }

        void bind(int position) {
            BizItem item = items.get(position);
            // The session's colours are strings for Color.parseColor, such as "#RRGGBB"; a string
            // it cannot parse throws.
            int textColor = Color.parseColor(DataManager.SessionHolder.session.getTextColor());

            // Tag and listener are set on every bind because holders are reused for other
            // positions.
            cell.setTag(position);
            cell.setOnClickListener(BookingAdapter.this);
            // SRC_ATOP paints the background colour over the container's background drawable while
            // keeping the drawable's shape and transparent parts.
            cell.getBackground().setColorFilter(new PorterDuffColorFilter(
                    Color.parseColor(DataManager.SessionHolder.session.getBackgroundColor()), PorterDuff.Mode.SRC_ATOP));

            // The drawable is looked up by name: texture index 3 gives "texture3_pager". A name
            // with no drawable gives 0.
            int texture = PaptapApplication.getInstance().getResources().getIdentifier(
                    String.format("texture%s_pager", item.getTextureIndex()), "drawable", PaptapApplication.getInstance().getPackageName());
            backgroundLayer.setImageResource(texture);
            AppUtils.tintImage(backgroundLayer, Color.parseColor(DataManager.SessionHolder.session.getTextureColor()));

            title.setText(item.getTitle());
            title.setTextColor(textColor);

            // A whole price is shown without decimals: 12.0 gives "12", 12.5 stays "12.5".
            float value = item.getPrice();
            // Comparing the float with its rounded int decides the form: 12.5 rounds to 13, which
            // differs, so the float is printed as is.
            int whole = Math.round(value);
            price.setText(AppUtils.formatPrice((value == whole ? String.valueOf(whole) : String.valueOf(value))
                    + " " + DataManager.SessionHolder.getCurrency()));
            price.setTextColor(textColor);

            info.setTextColor(textColor);
            if (item instanceof Organization) {
                Organization subscription = (Organization) item;
                // A billing type of exactly "once" shows the one-time text; any other type goes by
                // the billing period.
                if (subscription.getBillingType().equals("once")) {
                    info.setText(R.string.one_time);
                } else {
                    // The billing period names a string resource with "ly": "month" gives "monthly".
                    int period = PaptapApplication.getInstance().getResources().getIdentifier(
                            subscription.getBillingPeriod() + "ly", "string", PaptapApplication.getInstance().getPackageName());
                    // An identifier of 0 means no string has that name, and the info line is then
                    // left empty.
                    info.setText(period != 0 ? PaptapApplication.getInstance().getString(period) : "");
                }
            } else if (item instanceof Person) {
                // For a Person, the value from getPhone replaces every "#number#" in the
                // n_enteries text; "5" gives that text with 5 as the number of entries.
                info.setText(PaptapApplication.getInstance().getString(R.string.n_enteries)
                        .replace("#number#", ((Person) item).getPhone()));
            }
        }
    }
}
