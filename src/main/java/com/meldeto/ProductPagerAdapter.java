/*
 * Pages through BizItem cards in a ViewPager. For each page it inflates layout_120_pager_cell and
 * fills in the title, price, validity, usage and an info line from the item, tinted with
 * SessionHolder.theme colors. Each page's root cell stores its position as a tag and uses this
 * adapter as its click listener. onClick reads that tag back to find the item and passes Person or
 * Organization items to the matching BookingClickListener method. Pages are added to the container
 * in instantiateItem and removed in destroyItem, with the inflated view itself serving as the page
 * key.
 */
package com.meldeto;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeto.BookingAdapter.BookingClickListener;
import com.biz.dataManagement.AppSession.SessionHolder;
import com.biz.dataManagement.BizItem;
import com.biz.dataManagement.Organization;
import com.biz.dataManagement.Person;
import com.global.PaptapApplication;
import com.paptap.pt429723.R;

import java.util.ArrayList;

import devTools.AppUtils;

public class ProductPagerAdapter extends PagerAdapter implements View.OnClickListener {

    /**
     * Held by reference; getCount reads this list's current size each time it is called.
     */
    private ArrayList<BizItem> items;
    private LayoutInflater inflater;
    private BookingClickListener listener;

    public ProductPagerAdapter(ArrayList<BizItem> items, LayoutInflater layoutInflater,  BookingClickListener clickListener) {
        this.items = items;
        this.inflater = layoutInflater;
        this.listener = clickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The identity test works because instantiateItem returns the page view itself as the
        // page's key.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without attaching; the page joins the container only at the addView call at the
        // end of this method.
        View view = inflater.inflate(R.layout.layout_120_pager_cell, container, false);

        BizItem item = items.get(position);

        ConstraintLayout cell = (ConstraintLayout) view.findViewById(R.id.container_main);
        // One listener serves every page, so this position tag is how onClick finds the right
        // item.
        cell.setTag(position);
        cell.setOnClickListener(this);

        ImageView backgroundLayer = (ImageView) cell.findViewById(R.id.backgroundLayer);
        TextView title = (TextView) cell.findViewById(R.id.itemTitle);
        TextView validTitle = (TextView) cell.findViewById(R.id.validLabel);
        TextView validValue = (TextView) cell.findViewById(R.id.validValue);
        TextView usageLabel = (TextView) cell.findViewById(R.id.usageLabel);
        TextView usageValue = (TextView) cell.findViewById(R.id.usageValue);
        TextView price = (TextView) cell.findViewById(R.id.priceValue);
        TextView infoValue = (TextView) cell.findViewById(R.id.infoValue);

        title.setTextColor(Color.parseColor(SessionHolder.theme.getTextColor()));
        validTitle.setTextColor(devTools.AppUtils.getLabelColor(SessionHolder.theme.getTextColor()));
        validValue.setTextColor(devTools.AppUtils.getLabelColor(SessionHolder.theme.getTextColor()));
        usageLabel.setTextColor(devTools.AppUtils.getLabelColor(SessionHolder.theme.getTextColor()));
        usageValue.setTextColor(devTools.AppUtils.getLabelColor(SessionHolder.theme.getTextColor()));
        price.setTextColor(Color.parseColor(SessionHolder.theme.getTextColor()));
        infoValue.setTextColor(Color.parseColor(SessionHolder.theme.getTextColor()));

        title.setText(item.getTitle());

        // A whole price drops its decimals: 12.0 is shown as 12 followed by the currency, while
        // 12.5 keeps its fraction.
        float priceValue = item.getPrice();
        int priceInt = Math.round(priceValue);

        if (priceValue == priceInt) {
            price.setText(AppUtils.formatPrice(priceInt + " " + SessionHolder.getCurrency()));
        } else {
            price.setText(AppUtils.formatPrice(priceValue + " " + SessionHolder.getCurrency()));
        }

        // The drawable is found by name in the app package, so a texture value of 4 looks up
        // texture4_pager.
        int resourceId = PaptapApplication.getInstance().getResources().getIdentifier(String.format("texture%s_pager", item.getTexture()), "drawable", PaptapApplication.getInstance().getPackageName());
        backgroundLayer.setImageResource(resourceId);
        AppUtils.tintImage(backgroundLayer, Color.parseColor(SessionHolder.theme.getTextureColor()));

        // Service Type
        if (item.getServiceType().equals("unlimited")) {
            validValue.setText(PaptapApplication.getInstance().getString(R.string.unlimited_time));
            validTitle.setText(PaptapApplication.getInstance().getText(R.string.valid));
        } else if (item.getServiceType().equals("limited")) {
            validTitle.setText(PaptapApplication.getInstance().getText(R.string.valid));
            StringBuilder timeText = new StringBuilder();

            // Example: amount 3 with unit day gives 3, a space, the menu_label_284 text and an s.
            // The s is added for any amount other than the exact string 1.
            timeText.append(item.getValidityAmount()).append(" ");

            if (item.getValidityUnit().equals("day")) {
                timeText.append(PaptapApplication.getInstance().getString(R.string.menu_label_284));
            } else {
                // For any unit other than day, the unit value itself must be the name of a string
                // resource.
                int timeResId = PaptapApplication.getInstance().getResources().getIdentifier(item.getValidityUnit(), "string", PaptapApplication.getInstance().getPackageName());
                timeText.append(PaptapApplication.getInstance().getString(timeResId));
            }

            if (!item.getValidityAmount().equals("1")) {
                timeText.append("s");
            }

            validValue.setText(timeText.toString());
        } else {
            // An empty validTo shows "valid from" and the start date. An empty validFrom shows
            // today's date up to the end date. Otherwise the full range is shown. If both are
            // empty, the first branch runs and shows no date.
            StringBuilder timeText = new StringBuilder();
            if (item.getValidTo().equals("")) { // Validity from
                validTitle.setText(PaptapApplication.getInstance().getText(R.string.valid_from));
                if (!item.getValidFrom().equals("")) {
                    timeText.append(devTools.AppUtils.formatDate(Long.valueOf(item.getValidFrom())));
                }
            } else if (item.getValidFrom().equals("")) {  // Validity until
                // Today's date from AppUtils.currentDate, a dash, then the formatted end date,
                // with no spaces around the dash.
                timeText.append(devTools.AppUtils.currentDate()).append("-").append(devTools.AppUtils.formatDate(Long.valueOf(item.getValidTo())));
                validTitle.setText(PaptapApplication.getInstance().getText(R.string.valid));
            } else {
                validTitle.setText(PaptapApplication.getInstance().getText(R.string.valid));
                timeText.append(devTools.AppUtils.formatDate(Long.valueOf(item.getValidFrom()))).append("-").append(devTools.AppUtils.formatDate(Long.valueOf(item.getValidTo())));
            }

            validValue.setText(timeText.toString());
        }

        // Example: a count of 2 with the hour period fills n_times_period, replacing #number# with
        // 2 and #time# with the menu_label_285 text. Any other period value must itself name a
        // string resource.
        if (item.getUsageType().equals("unlimited")) {
            usageValue.setText(PaptapApplication.getInstance().getString(R.string.unlimited));
        } else {
            String val;
            if (item.getUsagePeriod().equals("day")) {
                val = PaptapApplication.getInstance().getString(R.string.menu_label_284);
            } else if (item.getUsagePeriod().equals("hour")) {
                val = PaptapApplication.getInstance().getString(R.string.menu_label_285);
            } else {
                int timeResId = PaptapApplication.getInstance().getResources().getIdentifier(item.getUsagePeriod(), "string", PaptapApplication.getInstance().getPackageName());
                val = PaptapApplication.getInstance().getString(timeResId);
            }

            usageValue.setText(PaptapApplication.getInstance().getString(R.string.n_times_period).
                    replace("#number#", item.getUsageCount()).replace("#time#", val));
        }

        // SRC_ATOP tints the cell background while keeping the drawable's own transparency. The
        // info line is the phone number followed by n_enteries with its #number# placeholder
        // removed.
        if (item instanceof Person) {
            cell.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(SessionHolder.theme.getBackgroundColor()),
                    PorterDuff.Mode.SRC_ATOP));
            infoValue.setText(((Person) item).getPhone() + " " + PaptapApplication.getInstance().getString(R.string.n_enteries).replace("#number#", ""));
        } else if (item instanceof Organization) {
            Organization courseItem = (Organization) item;
            // The background is swapped for subscription_pager_background before tinting, so the
            // color filter applies to that drawable.
            cell.setBackgroundResource(R.drawable.subscription_pager_background);
            cell.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(SessionHolder.theme.getBackgroundColor()),
                    PorterDuff.Mode.SRC_ATOP));

            if (courseItem.getCountry().equals("once")) {
                infoValue.setText(PaptapApplication.getInstance().getString(R.string.one_time));
            } else {
                // The region with ly appended is used as a string resource name, so a region of
                // month looks up monthly.
                int payRes = PaptapApplication.getInstance().getResources().getIdentifier(courseItem.getRegion() + "ly", "string", PaptapApplication.getInstance().getPackageName());
                infoValue.setText(PaptapApplication.getInstance().getString(payRes));
            }

            // Stores the usage text built above on the item through setCity, so it has to run
            // after usageValue has been set.
            courseItem.setCity(usageValue.getText().toString());
        }

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the page object to be the view returned by instantiateItem.
        container.removeView((ViewGroup) object);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.container_main) {
            // The tag is the Integer position stored in instantiateItem, unboxed here to index the
            // list.
            int tag = (int) view.getTag();
            BizItem item = items.get(tag);

            // Items that are neither Organization nor Person get no callback.
            if (item instanceof Organization) {
                listener.onOrganizationClick((Organization) item);
            }

            if (item instanceof Person) {
                listener.onPersonClick((Person) item);
            }
        }
    }
}
