/*
 * Builds one ViewPager page per ModuleItem, choosing the layout and filling it from the item's
 * type string, the owner-set screenMode and, for other types, the item's subtype. Colors, currency
 * and the business id all come from the shared DataManager.SessionHolder session; images load with
 * Picasso on tablets and with the app ImageLoader on phones. instantiateItem inflates and binds a
 * page, adds it to the container and returns the view itself as its key, which isViewFromObject
 * and destroyItem depend on. Taps on the more view and on gallery images go through this adapter's
 * onClick to the ItemClickListener, coupon cards call the listener directly, and the heart button
 * toggles favorites through FavoriteHelper.
 */
package com.meldeto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltaTix.Slider;
import com.jaltaTix.BizBaseActivity;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.favorites.FavoriteHelper;
import com.global.PaptapApplication;
import com.paptap.pt429723.R;
import com.squareup.picasso.Picasso;
import devTools.AppUtils;
import devTools.ImageLoader;
import devTools.OutlineProvider;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

/**
 * Implements View.OnClickListener so that a single adapter instance can serve as the click handler
 * for the more view on every page and for the image in gallery modes.
 */
public class DealCardPagerAdapter extends PagerAdapter implements View.OnClickListener
{
    /**
     * Supplied by the owner and told which item was tapped, along with that item's index in the
     * list the adapter holds at that moment.
     */
    public interface ItemClickListener{
        void onItemClick(ModuleItem p, int pos);
    }

    /**
     * Set by the layout switch in instantiateItem to 17, 18, 26 or 9 and read when the favorite
     * button is bound. The default branch does not assign it, so those pages keep whatever value
     * the page built just before them left, or 0 if no page has been built yet.
     */
    private int itemCategory = 0;
    private final ItemClickListener listener;
    LayoutInflater inflater;
    /**
     * Assigned from outside after construction. instantiateItem compares it against 111 through
     * 116 to choose layouts, colors and click behavior, so it has to be set before the pager asks
     * for its pages.
     */
    public int screenMode = 0;
    Activity activity;
    public ImageLoader imageLoader;
    /**
     * Only the four-argument constructor sets this. With the three-argument constructor it stays
     * 0, and it is inflated for the default type and for products when screenMode is 115.
     */
    private int layoutResId;

    /**
     * Holds the caller's list itself and not a copy. A change the caller makes to that list shows
     * up the next time the pager asks for a count or a page.
     */
    private ArrayList<ModuleItem> items;

    /**
     * The ImageLoader is built on the application context and not on the activity. The activity is
     * kept separately for resources, starting activities, UI-thread posts and the favorite calls.
     */
    public DealCardPagerAdapter(Activity activity, ArrayList<ModuleItem> view, int layoutResId, ItemClickListener clickListener) {
        this.items = view;
        listener=clickListener;
        this.activity = activity;
        this.layoutResId = layoutResId;
        imageLoader = new ImageLoader(PaptapApplication.getAppContext());
    }

    /**
     * Leaves layoutResId at 0. Use this constructor only when no page will fall through to the
     * default layout and no product is shown in mode 115.
     */
    public DealCardPagerAdapter(Activity activity, ArrayList<ModuleItem> view, ItemClickListener clickListener) {
        this.items = view;
        listener=clickListener;
        this.activity = activity;

        imageLoader = new ImageLoader(PaptapApplication.getAppContext());
    }

    @Override
    public void onClick(View v) {
        // Only dealImage and more reach the listener call after the switch. Any other view id
        // returns early, so views given this handler without a matching case are ignored.
        switch(v.getId()){
            case R.id.dealImage:

                // The tag is the page position. instantiateItem sets it on the image only for
                // subtype 46, and that is the only place this handler is attached to an image.
                int thumbPosition = (Integer) v.getTag();
                String[] images;
                images = new String[items.size()];
                int max = images.length;

                // Collects image "1" from every item's extras so the slider can page through all
                // of them. If an item's lookup throws, its slot stays null and the other images
                // are still passed along.
                for(int i = 0; i < max; i++){
                    try {
                        images[i] = items.get(i).getExtras().getString("1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The slider gets the whole image array plus the tapped index, so it opens on the
                // same image that was tapped in the pager.
                Intent intent = new Intent(this.activity, Slider.class);
                intent.putExtra("galleryImages", images);
                intent.putExtra("galleryPosition", thumbPosition);
                activity.startActivity(intent);
                // Leaving the switch with break, not return, means a gallery tap also reports the
                // item to the listener once the slider has been started.
                break;

            // The more view has no work of its own here. It breaks only so that it reaches the
            // shared listener call below.
            case R.id.more:

                break;

            default:
                return;
        }

        // Reads the tag again because the variable declared inside the case is out of scope here.
        // For the more view, this tag comes from the binding code near the end of instantiateItem.
        int thumbPosition = (Integer) v.getTag();
        listener.onItemClick(items.get(thumbPosition), thumbPosition);
    }

    @Override
    public int getCount() {
        // The list is read on every call, so the page count follows whatever list setItems most
        // recently put in place.
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view as its key, which makes an identity check
        // enough to match a page with its key.
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        // Passes through the PagerAdapter default, so each page takes up the full width of the
        // pager.
        float f = super.getPageWidth(position);
        return f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflater is taken from the application context on each call rather than from the
        // activity, and it is stored in the field before use.
        inflater = (LayoutInflater) PaptapApplication.getAppContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View itemView;

        // When the list is empty the method returns null, and nothing is added to the container.
        if (items.size() == 0 || items == null) {
            return null;
        }

        ModuleItem item = items.get(position);
        // This rewrites the stored item's type in place and not just a local copy. In mode 116,
        // products become "product_light", go through the default branch of both switches, and
        // keep that type on later rebuilds and in any other mode.
        if (screenMode == 116 && item.getType().equals("product")) {
            item.setType("product_light");
        }

        // This first switch only chooses the layout and the favorite category. A second switch on
        // the same type fills in the views once every view reference has been looked up.
        switch (item.getType()) {
            case "class":
                itemView = inflater.inflate(R.layout.main_layout_111_class, container, false);
                itemCategory = 17;
                break;
            case "service":
                if (screenMode == 115) {
                    itemView = inflater.inflate(R.layout.main_layout_115_service, container, false);
                } else if (screenMode == 116) {
                    itemView = inflater.inflate(R.layout.main_layout_116_service, container, false);
                } else {
                    itemView = inflater.inflate(R.layout.main_layout_111_113_service, container, false);
                }
                itemCategory = 17;
                break;
            case "pointshop":
                itemView = inflater.inflate(R.layout.main_layout_111_points, container, false);
                itemCategory = 18;
                break;
            case "coupon":
                itemView = inflater.inflate(R.layout.main_layout_111_coupon, container, false);
                itemCategory = 26;
                break;
            case "product":
                if(screenMode == 115){
                    // Products in mode 115 use the layout the caller passed in, and in every other
                    // mode they use the fixed product layout. Either way the favorite category is
                    // 9.
                    itemView = inflater.inflate(layoutResId, container, false);
                }else {
                    itemView = inflater.inflate(R.layout.main_layout_111_product, container, false);
                }

                itemCategory = 9;
                break;
            default:
                // Unknown types, including "product_light", are drawn with the caller's layout,
                // and the subtype switch further down fills them in.
                itemView = inflater.inflate(layoutResId, container, false);
                break;
        }

        // The root view carries its own position as a tag. The more view and gallery images get
        // the same position tagged separately, and that is the tag onClick reads.
        itemView.setTag(position);

        // Each lookup below gives null when the chosen layout lacks that id. Only some of them are
        // null-checked afterward, so each type's branch relies on its layout containing the views
        // it touches.
        ImageView imageView = (ImageView) itemView.findViewById(R.id.dealImage);
        ImageView favorite = (ImageView) itemView.findViewById(R.id.heartButton);
        TextView title = (TextView) itemView.findViewById(R.id.dealTitle);
        TextView description = (TextView) itemView.findViewById(R.id.dealDescription);
        TextView oldPrice = (TextView) itemView.findViewById(R.id.dealOldPrice);
        TextView sale = (TextView) itemView.findViewById(R.id.saleTextView);
        TextView price = (TextView) itemView.findViewById(R.id.dealPrice);
        TextView moreText = (TextView)itemView.findViewById(R.id.more);
        CardView cardview = (CardView) itemView.findViewById(R.id.card_view);

        TextView day = (TextView)itemView.findViewById(R.id.day);
        TextView monthYear = (TextView)itemView.findViewById(R.id.month_year);
        TextView startTimeLabel = (TextView)itemView.findViewById(R.id.startTimeLabel);
        TextView endTimeLabel = (TextView)itemView.findViewById(R.id.endTimeLabel);
        TextView descriptionLabel = (TextView)itemView.findViewById(R.id.dealDescriptionLabel);
        TextView placeLeftLabel = (TextView)itemView.findViewById(R.id.placeLeftLabel);

        LinearLayout upLine = (LinearLayout)itemView.findViewById(R.id.employeBorder);
        TextView placeLeft = (TextView)itemView.findViewById(R.id.placeLeft);
        LinearLayout line = (LinearLayout)itemView.findViewById(R.id.lineSeparator);

        // Session color strings go through Color.parseColor, which throws IllegalArgumentException
        // on a malformed value. The same applies to every parseColor call in this method.
        if (cardview != null) {
            String color = DataManager.SessionHolder.Session.getCardColor();
            cardview.setBackgroundColor(Color.parseColor(color));
        }

        switch (item.getType()) {
            case "product": {

                // Tablets load the image with Picasso. Phones use ImageLoader with the folder
                // bizImages/<bizId> and a 150 by 100 target, which is the same pattern the other
                // image branches follow.
                String imageUrl = item.getImageUrl();
                if (AppUtils.isTablet(activity)) {
                    Picasso.with(this.activity).load(imageUrl).into(imageView);
                } else {
                    imageLoader.loadImage(
                            imageUrl, this.activity, imageView, String.format("bizImages/%s", DataManager.SessionHolder.bizInfo.getBizId()), 150, 100, false);
                }

                title.setText(item.getTitle());
                title.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));

                description.setText(item.getDescription());
                description.setTextColor(Color.parseColor(
                        DataManager.SessionHolder.Session.getTextColor()));

                moreText.setTextColor(
                        Color.parseColor(
                                DataManager.SessionHolder.Session.getAccentColor()));

                // The price has to parse as a float. For example, price "12.5" with currency "USD"
                // formats to "12.50 USD" under Locale.ENGLISH before formatPrice is applied, so
                // the decimal point stays a dot whatever the device locale is.
                price.setText(AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(item.getPrice()), DataManager.SessionHolder.getCurrency())));
                // The prices are compared as raw strings. "10" and "10.00" therefore count as
                // different, which shows the sale state.
                if (item.getPrice().equals(item.getOriginalPrice())) {
                    oldPrice.setVisibility(View.GONE);

                    // The sale badge is checked for null because only some product layouts include
                    // it. Old price and price are assumed to be present.
                    if (sale != null) {
                        sale.setVisibility(View.GONE);
                    }
                    price.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));
                } else {

                    if (sale != null) {
                        sale.setVisibility(View.VISIBLE);
                        sale.setTextColor(Color.WHITE);
                        sale.setBackgroundColor(Color.RED);
                        sale.setText(PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_394));
                    }
                    price.setTextColor(Color.RED);
                    oldPrice.setVisibility(View.VISIBLE);

                    oldPrice.setText(AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(item.getOriginalPrice()), DataManager.SessionHolder.getCurrency())));
                    oldPrice.setTextColor(AppUtils.contrastColor(DataManager.SessionHolder.Session.getTextColor()));
                    // OR-ing in the strike-through flag keeps the paint flags already on the view.
                    oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }

                // In mode 115 the description is recolored to the contrast color, and the marker
                // icons that layout contains are tinted with the accent color.
                if (screenMode == 115) {
                    description.setTextColor(AppUtils.contrastColor(DataManager.SessionHolder.Session.getTextColor()));

                    ImageView leftIcon = (ImageView) itemView.findViewById(R.id.markerLeft);
                    AppUtils.tintView(leftIcon, Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));

                    ImageView rightIcon = (ImageView) itemView.findViewById(R.id.markerRight);
                    AppUtils.tintView(rightIcon, Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));
                }

                break;
            }
            case "service":
                // The service layouts have to provide employee name, duration, employee image,
                // description label and the employeBorder line, because none of these are
                // null-checked.
                TextView employeeName = (TextView) itemView.findViewById(R.id.dealEmployeeName);
                TextView duration = (TextView) itemView.findViewById(R.id.dealDuration);
                ImageView employeeImage = (ImageView) itemView.findViewById(R.id.dealEmployeeImage);

                // The duration label and more view are recolored only in modes 111 and 113, and
                // both are null-checked since not every service layout includes them.
                if (screenMode == 111 || screenMode == 113) {
                    TextView durationLabel = (TextView) itemView.findViewById(R.id.durationLabel);
                    if (durationLabel != null)
                        durationLabel.setTextColor(AppUtils.contrastColor(DataManager.SessionHolder.Session.getTextColor()));

                    if (moreText != null)
                        moreText.setTextColor(Color.parseColor(
                                DataManager.SessionHolder.Session.getTextColor()));
                }

                // The main image comes from extras key "1". When that lookup throws, the stack
                // trace is printed and the image view is left unset.
                try {
                    if (AppUtils.isTablet(activity)) {
                        Picasso.with(this.activity).load(item.getExtras().getString("1")).into(imageView);
                    } else {
                        imageLoader.loadImage(item.getExtras().getString("1"), this.activity, imageView, String.format("bizImages/%s", DataManager.SessionHolder.bizInfo.getBizId()), 150, 100, false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The duration text must split on ":" into at least three fields, or indexing
                // formatTimes[2] throws ArrayIndexOutOfBoundsException.
                String[] formatTimes = item.getDurationText().split(":");

                // Each field whose text is not "0" is printed with its label string, and the
                // fields that are "0" are left out. With "1:30:0" the result is "1 <label381> 30
                // <label446> ". Because this is a text comparison, "00" would still be shown.
                String formatDate = String.format("%s%s%s"
                        , !formatTimes[0].equals("0") ? String.format("%s %s ", formatTimes[0], this.activity.getResources().getString(R.string.menu_label_381)) : ""
                        , !formatTimes[1].equals("0") ? String.format("%s %s ", formatTimes[1], this.activity.getResources().getString(R.string.menu_label_446)) : ""
                        , !formatTimes[2].equals("0") ? String.format("%s %s", formatTimes[2], this.activity.getResources().getString(R.string.menu_label_447)) : ""

                );

                if (title != null) {
                    title.setText(item.getTitle());
                    title.setTextColor(Color.parseColor(
                            DataManager.SessionHolder.Session.getTextColor()));
                }

                employeeName.setText(item.getDescription());
                employeeName.setTextColor(Color.parseColor(
                        DataManager.SessionHolder.Session.getTextColor()));

                descriptionLabel.setTextColor(AppUtils.contrastColor(
                        DataManager.SessionHolder.Session.getTextColor()));

                // The employee photo is loaded only when the image URL is non-empty, at 100 by 100
                // on phones.
                if (!item.getImageUrl().equals("")) {
                    if (AppUtils.isTablet(activity)) {
                        Picasso.with(this.activity).load(item.getImageUrl()).into(employeeImage);
                    } else {
                        imageLoader.loadImage(item.getImageUrl(), this.activity, employeeImage, String.format("bizImages/%s", DataManager.SessionHolder.bizInfo.getBizId()), 100, 100, false);
                    }
                }

                // The color filter is applied to the border's existing background drawable, so
                // that layout's border must have a background set.
                upLine.getBackground().setColorFilter(AppUtils.contrastColor(DataManager.SessionHolder.Session.getTextColor()), PorterDuff.Mode.SRC_IN);

                // Modes 111 and 113 display the service label and a separate duration line. A
                // price of "0" shows label 270 in place of an amount, and any other price is
                // appended to the currency unformatted with no decimal rounding.
                if (screenMode == 111 || screenMode == 113) {
                    description.setText(activity.getString(R.string.service) + ":");
                    description.setTextColor(AppUtils.contrastColor(
                            DataManager.SessionHolder.Session.getTextColor()));

                    duration.setTextColor(Color.parseColor(
                            DataManager.SessionHolder.Session.getTextColor()));

                    if (item.getPrice().equals("0")) {
                        price.setText(activity.getString(R.string.menu_label_270));
                    } else {
                        price.setText(AppUtils.formatPrice(new StringBuilder(item.getPrice()).append(" ")
                                .append(DataManager.SessionHolder.getCurrency()).toString()));
                    }

                    duration.setText(formatDate);
                    duration.setVisibility(View.VISIBLE);

                    price.setTextColor(
                            Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));
                } else {
                    // In the other modes the description view shows the note. A price of "0" moves
                    // the duration text into the price view; otherwise the price is shown to two
                    // decimals and followed by " / " and the duration, for example "25.00 EUR" and
                    // " / 1 <label381> ".
                    description.setText(item.getNote());

                    duration.setTextColor(AppUtils.contrastColor(
                            DataManager.SessionHolder.Session.getTextColor()));

                    if (item.getPrice().equals("0")) {
                        price.setText(formatDate);
                    } else {
                        price.setText(AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(item.getPrice()), DataManager.SessionHolder.getCurrency())));
                        duration.setText(String.format(" / %s", formatDate));
                        duration.setVisibility(View.VISIBLE);
                    }

                    price.setTextColor(Color.parseColor(
                            DataManager.SessionHolder.Session.getAccentColor()));
                }

                // Mode 115 gives the custom outline and clipping only to featured items. The other
                // modes give every service card the same outline, with no clipping and a smaller
                // elevation.
                if (screenMode == 115) {
                    description.setTextColor(
                            AppUtils.contrastColor(
                                    DataManager.SessionHolder.Session.getTextColor()));

                    // setOutlineProvider, setClipToOutline and setElevation exist only from API
                    // 21, which is why each call is guarded by the Lollipop check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (item.isFeatured()) {
                            cardview.setOutlineProvider(
                                    new OutlineProvider(2, 0.9f, 0, 20, 0));
                            cardview.setClipToOutline(true);
                            cardview.setElevation(AppUtils.dpToPx(20));
                        }
                    }

                    ImageView leftIcon = (ImageView) itemView.findViewById(R.id.markerLeft);
                    AppUtils.tintView(leftIcon, Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));

                    ImageView rightIcon = (ImageView) itemView.findViewById(R.id.markerRight);
                    AppUtils.tintView(rightIcon, Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));
                } else {

                    // Modes 111 and 113 already colored the description with the contrast color
                    // above, so it is reset to the plain text color only for the other modes.
                    if (screenMode != 111 && screenMode != 113) {
                        description.setTextColor(
                                Color.parseColor(
                                        DataManager.SessionHolder.Session.getTextColor()));
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cardview.setOutlineProvider(new OutlineProvider(2, 0.9f, -30, 0, -30));
                        cardview.setClipToOutline(false);
                        cardview.setElevation(AppUtils.dpToPx(10));
                    }
                }
                break;
            case "coupon":

                ModuleItem itemCoupon = item;
                // The remote URL is the "paptapUrl" setting followed by "/bizImages/" and the
                // item's image path.
                String url = String.format("%s/bizImages/%s",AppUtils.getSetting("paptapUrl",PaptapApplication.getAppContext()),item.getImageUrl());
                String fileName = String.format("cup_%s", itemCoupon.getImageUrl());
                final String cacheFileName = AppUtils.buildFileName(url, fileName);
                // the cache key only uses the last path segment of the file name
                final String cacheKey =  String.format("cup_%s_%s", DataManager.SessionHolder.Session.getSessionId(), cacheFileName.substring(cacheFileName.lastIndexOf('/') + 1, cacheFileName.length()));

                // The cache key includes the session id, so a coupon image cached under one
                // session is not found under another one.
                if(imageLoader.isCached(cacheKey, String.format("bizImages/%s", DataManager.SessionHolder.bizInfo.getBizId()))){
                    try{
                        // The cached bitmap is read at 300 by 188. Any exception thrown here is
                        // swallowed, and the image view then stays empty.
                        imageView.setImageBitmap(imageLoader.getCachedBitmap(cacheKey, String.format("bizImages/%s", DataManager.SessionHolder.bizInfo.getBizId()), 300, 188));
                    }catch (Exception e){

                    }
                }else {
                    // An uncached coupon image is downloaded on a new background thread, one per
                    // page build, and the page is returned before the image arrives.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap bitmap = imageLoader.downloadBitmap(AppUtils.buildFileName(String.format("%s/bizImages/%s",AppUtils.getSetting("paptapUrl",PaptapApplication.getAppContext()),itemCoupon.getImageUrl()), itemCoupon.getImageUrl()), String.format("bizImages/%s", DataManager.SessionHolder.bizInfo.getBizId()), 300, 188);
                            // Views may only be changed on the main thread, so the masked bitmap
                            // gets posted back through the activity.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                   // The same cacheKey and folder that isCached looks in above are
                                   // passed to maskBitmap, together with the full coupon mask
                                   // drawable.
                                   imageView.setImageBitmap(AppUtils.maskBitmap(bitmap, String.format("bizImages/%s", DataManager.SessionHolder.bizInfo.getBizId()), cacheKey, R.drawable.coupon_mask_full, activity));
                                }
                            });
                        }
                    }).start();
                }

                title.setText(item.getTitle());
                title.setTextColor(Color.parseColor(
                        DataManager.SessionHolder.Session.getTextColor()));

                // The coupon's description fills the sale badge. Wrapping it with String.format
                // turns a null description into the text "null", so the badge is not hidden in
                // that case.
                String textRemise = String.format("%s", item.getDescription());
                sale.setText(textRemise);
                sale.setTextColor(Color.parseColor(AppUtils.darkenColor(DataManager.SessionHolder.Session.getSecondaryColor())));
                sale.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));

                // The badge is hidden only when the description is exactly empty. Coupon layouts
                // must contain the sale view because it is not null-checked here.
                if (String.format("%s", item.getDescription()).equals("")) {
                    sale.setVisibility(View.GONE);
                } else {
                    sale.setVisibility(View.VISIBLE);
                }


                price.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.Session.getSecondaryColor()));
                price.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));

                // A price of "0" shows label 270. Any other price is shown raw with the currency
                // appended, without the two-decimal formatting used for products.
                if (item.getPrice().equals("0")) {
                    price.setText(activity.getResources().getString(R.string.menu_label_270));
                } else {

                    price.setText(AppUtils.formatPrice(String.format("%s %s", item.getPrice(), DataManager.SessionHolder.getCurrency())));
                }

                // The description line is the end time followed by two spaces and label 116.
                description.setText(String.format("%s  %s ", item.getEndTime(), activity.getResources().getString(R.string.menu_label_116)));
                description.setTextColor(AppUtils.contrastColor(
                        DataManager.SessionHolder.Session.getTextColor()));

                RelativeLayout layout = (RelativeLayout)itemView.findViewById(R.id.mainLayout);

                // The final copy lets the anonymous listener capture the item. A coupon tap
                // reports the item straight to the listener without passing through onClick.
                final ModuleItem currentItem = item;
                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        listener.onItemClick(currentItem, position);
                    }
                });
                break;
            case "pointshop":
                // Point-shop cards use the old-price view for the points amount and the price view
                // for the "points" label, both in the accent color.
                String imagePath = item.getImageUrl();
                if (AppUtils.isTablet(activity)) {
                    Picasso.with(this.activity).load(imagePath).into(imageView);
                } else {
                    imageLoader.loadImage(
                            imagePath, this.activity, imageView, String.format("bizImages/%s", DataManager.SessionHolder.bizInfo.getBizId()), 150, 100, false);
                }

                title.setText(item.getTitle());
                title.setTextColor(Color.parseColor(
                        DataManager.SessionHolder.Session.getTextColor()));

                description.setText(item.getDescription());
                description.setTextColor(Color.parseColor(
                        DataManager.SessionHolder.Session.getTextColor()));

                moreText.setTextColor(Color.parseColor(
                        DataManager.SessionHolder.Session.getAccentColor()));

                oldPrice.setText(item.getPrice());
                oldPrice.setTextColor(Color.parseColor(
                        DataManager.SessionHolder.Session.getAccentColor()));

                price.setText(activity.getResources().getString(R.string.points));
                price.setTextColor(Color.parseColor(
                        DataManager.SessionHolder.Session.getAccentColor()));

                break;

            case "class":
                // The start time is an int passed to AppUtils.formatDayMonth. The result must
                // contain a "/" or reading dayMonthPattern[1] throws, and splitting with a limit
                // of 2 leaves any later slashes inside the month-year part.
                int date = item.getStartTime();
                String dayMonth = AppUtils.formatDayMonth(date);
                String[] dayMonthPattern = dayMonth.split("/", 2);

                day.setText(dayMonthPattern[0]);
                monthYear.setText(dayMonthPattern[1]);

                // withAlpha with "1A" turns the text color into a faint background behind the date
                // boxes.
                day.setBackgroundColor(AppUtils.withAlpha(DataManager.SessionHolder.Session.getTextColor(), "1A"));

                monthYear.setBackgroundColor(AppUtils.withAlpha(DataManager.SessionHolder.Session.getTextColor(), "1A"));

                day.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));
                monthYear.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));

                startTimeLabel.setTextColor(AppUtils.contrastColor(
                        DataManager.SessionHolder.Session.getTextColor()));

                endTimeLabel.setTextColor(AppUtils.contrastColor(
                        DataManager.SessionHolder.Session.getTextColor()));

                descriptionLabel.setTextColor(AppUtils.contrastColor(
                        DataManager.SessionHolder.Session.getTextColor()));

                placeLeftLabel.setTextColor(AppUtils.contrastColor(
                        DataManager.SessionHolder.Session.getTextColor()));

                String startTime = AppUtils.formatTime(item.getStartTime());
                String endTime = AppUtils.formatTime(item.getEndTime());

                // Class layouts put the start time in the old-price view and the end time in the
                // price view.
                oldPrice.setText(startTime);
                oldPrice.setTextColor(
                        Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));

                price.setText(endTime);
                price.setTextColor(
                        Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));

                String image = item.getImageUrl();
                if (!image.equals("")) {
                    if (AppUtils.isTablet(activity)) {
                        Picasso.with(this.activity).load(image).into(imageView);
                    } else {
                        imageLoader.loadImage(
                                image, this.activity, imageView, String.format("bizImages/%s", DataManager.SessionHolder.bizInfo.getBizId()), 150, 100, false);
                    }
                }

                upLine.getBackground().setColorFilter(
                        AppUtils.contrastColor(DataManager.SessionHolder.Session.getTextColor()), PorterDuff.Mode.SRC_IN);

                title.setText(item.getTitle());
                title.setTextColor(
                        Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));

                description.setText(item.getDescription());
                description.setTextColor(
                        Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));

                // The stock is first shown as a count followed by label 450. The two checks that
                // follow can replace that text, and because the later check wins, their order
                // matters.
                int stock = item.getStock();
                placeLeft.setText(String.format("%s %s", stock, activity.getResources().getString(R.string.menu_label_450)));
                placeLeft.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));

                // When stock is 5 or less, label 451 is shown with "#number#" replaced by the
                // count. For example, a stock of 3 puts "3" into that template.
                if (stock <= 5) {
                    String spotsText = activity.getResources().getString(R.string.menu_label_451).replace("#number#", String.valueOf(stock));
                    placeLeft.setText(spotsText);
                }

                // This runs after the low-stock check, so a stock of 0 passes both and ends on
                // label 454 with the more view hidden. The setText call further down changes only
                // the text and keeps it hidden.
                if (stock <= 0) {
                    moreText.setVisibility(View.GONE);
                    placeLeft.setText(activity.getResources().getString(R.string.menu_label_454));
                }

                moreText.setTextColor(Color.parseColor(
                        DataManager.SessionHolder.Session.getAccentColor()));

                moreText.setText(activity.getResources().getString(R.string.menu_label_152));
                break;
            default:
                // For other types the subtype picks the binding. Subtypes other than 23 and 46 get
                // only the card color, the more view and the favorite binding.
                switch (item.getSubType()) {
                    // Subtype 23 binds like a product, with the price formatted to two decimals.
                    // The old price and sale badge appear only in mode 116, and only when the
                    // price string differs from the original price string.
                    case 23:{
                        String imagePath2 = item.getImageUrl();
                        if (AppUtils.isTablet(activity)) {
                            Picasso.with(this.activity).load(imagePath2).into(imageView);
                        } else {
                            imageLoader.loadImage(
                                    imagePath2, this.activity, imageView, String.format("bizImages/%s", DataManager.SessionHolder.bizInfo.getBizId()), 150, 100, false);
                        }

                        title.setText(item.getTitle());
                        description.setText(item.getDescription());

                        title.setTextColor(Color.parseColor(
                                DataManager.SessionHolder.Session.getTextColor()));

                        description.setTextColor(Color.parseColor(
                                DataManager.SessionHolder.Session.getTextColor()));

                        price.setText(AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s",
                                Float.parseFloat(item.getPrice()),
                                DataManager.SessionHolder.getCurrency())));


                        price.setTextColor(Color.parseColor(
                                DataManager.SessionHolder.Session.getAccentColor()));


                        if (screenMode == 116) {
                            title.setTextColor(Color.parseColor(
                                    DataManager.SessionHolder.Session.getTextColor()));

                            if (!item.getPrice().equals(item.getOriginalPrice())) {
                                oldPrice.setText(AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(item.getOriginalPrice()), DataManager.SessionHolder.getCurrency())));
                                oldPrice.setTextColor(AppUtils.contrastColor(DataManager.SessionHolder.Session.getTextColor()));
                                oldPrice.setVisibility(View.VISIBLE);
                                oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                                sale.setVisibility(View.VISIBLE);
                                sale.setTextColor(Color.WHITE);
                                sale.setBackgroundColor(Color.RED);
                                sale.setText(PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_394));
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                cardview.setOutlineProvider(new OutlineProvider(2, 0.9f, -30, 0, -30));
                                cardview.setClipToOutline(false);
                                cardview.setElevation(AppUtils.dpToPx(10));
                            }
                        }
                        break;
                    }

                    // Subtype 46 binds only the image and title. Its image is tagged with the
                    // position so that onClick can open the slider at the right index.
                    case 46:
                        try {
                            imageView.setTag(position);
                            if (AppUtils.isTablet(activity)) {
                                Picasso.with(this.activity).load(item.getExtras().getString("1")).into(imageView);
                            } else {
                                imageLoader.loadImage(item.getExtras().getString("1"), this.activity, imageView, String.format("bizImages/%s", DataManager.SessionHolder.bizInfo.getBizId()), 150, 100, false);
                            }

                            // Tapping the image opens the slider only in modes 112 and 114. In the
                            // other modes the image has no click handler.
                            if (screenMode == 112 || screenMode == 114) {
                                imageView.setOnClickListener(this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        title.setText(item.getTitle());

                        // Mode 114 colors the title with the text color and lifts the card. Every
                        // other mode colors the title with the contrast color.
                        if (screenMode == 114) {
                            title.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getTextColor()));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                cardview.setOutlineProvider(new OutlineProvider(2, 0.9f, -30, 0, -30));
                                cardview.setClipToOutline(false);
                                cardview.setElevation(AppUtils.dpToPx(10));
                            }
                        } else {
                            title.setTextColor(AppUtils.contrastColor(DataManager.SessionHolder.Session.getTextColor()));
                        }

                        if (line != null) {
                            line.setBackgroundColor(AppUtils.contrastColor(DataManager.SessionHolder.Session.getTextColor()));
                        }

                        break;
                }
                break;
        }

        // Every page whose layout includes the more view routes its tap through onClick, which
        // passes the item at this position to the listener.
        if (moreText != null) {
            moreText.setTag(position);
            moreText.setOnClickListener(this);
        }

        if (favorite != null) {

            // An alpha of "33" gives the faint tint used for items that are not favorites, and the
            // accent color marks a favorite.
            int defaultColor = AppUtils.withAlpha(DataManager.SessionHolder.Session.getTextColor(), "33");
            int finalColor = defaultColor;
            final ModuleItem finalItem = item;
            // The category is copied because the itemCategory field is overwritten each time
            // another page is built, and the click handler needs the value for this page.
            final int favoriteCategory = itemCategory;

            // Favorites are keyed by business id, category and item id, so the same item id can be
            // stored once for each category.
            if(FavoriteHelper.isFavorite(DataManager.SessionHolder.bizInfo.getBizId(), itemCategory, finalItem.getId())){
                finalColor = Color.parseColor(
                        DataManager.SessionHolder.Session.getAccentColor());
            }
            AppUtils.tintView(favorite, finalColor);
            // Each tap checks the stored state again rather than trusting the tint, then removes
            // or adds the favorite and retints to match.
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                if(FavoriteHelper.isFavorite(DataManager.SessionHolder.bizInfo.getBizId(), favoriteCategory, finalItem.getId())){
                     // Both favorite calls cast the activity to BizBaseActivity, so the activity
                     // passed to the constructor has to be one, or a tap throws
                     // ClassCastException.
                     FavoriteHelper.removeFavorite(DataManager.SessionHolder.bizInfo.getBizId(), favoriteCategory, finalItem.getId(), (BizBaseActivity)activity);
                     AppUtils.tintView(favorite, AppUtils.withAlpha(DataManager.SessionHolder.Session.getTextColor(), "33"));
                }else{
                    FavoriteHelper.addFavorite(DataManager.SessionHolder.bizInfo.getBizId(), favoriteCategory, finalItem.getId(), finalItem.getAvailability(),(BizBaseActivity)activity);
                    AppUtils.tintView(favorite, Color.parseColor(DataManager.SessionHolder.Session.getAccentColor()));
                }
                }
            });
        }

        // The page has to be attached to the container before it is returned. The returned view is
        // the key that destroyItem later removes.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast to ViewGroup holds because every page is the root view of an inflated layout,
        // and instantiateItem returns that view as its key.
        container.removeView((ViewGroup) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Because every page is reported as gone, notifyDataSetChanged makes the pager destroy and
        // rebuild all live pages, including pages whose item did not change.
        return POSITION_NONE;
    }

    /**
     * Stores the caller's list itself and not a copy, the same way the constructors do.
     */
    public void setItems(ArrayList<ModuleItem> items){
        this.items = items;

        // getItemPosition returns POSITION_NONE, so pages that already exist are rebuilt from the
        // new list.
        notifyDataSetChanged();
    }
}
