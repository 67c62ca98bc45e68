/*
 * Shows a business's subscriptions as one featured card plus a horizontal list. Online,
 * onCreateView asks SubscriptionRepository to fetch them, and the reply arrives through getJSON,
 * which parses the rows, caches them on a background thread and shows them. Offline, or when the
 * reply cannot be parsed, the stored copy for the business id is loaded instead. Either path ends
 * in showSubscriptionContent, which fills the featured card and then the list; a click on the card
 * or on a list entry opens that subscription's screen.
 */
package com.jaltaTix;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.meldeto.BookingAdapter;
import com.admin.elements.SubscriptionRepository;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.DataManager.SessionHolder;
import com.biz.dataManagement.Organization;
import com.biz.dataManagement.Person;
import com.paptap.pt429723.R;
import devTools.AppUtils;
import devTools.JsonTask;

public class SubscriptionFragment extends BaseFragment implements BookingAdapter.BookingClickListener, JsonTask.JsonCallback {
    private RecyclerView subscriptionList;

    private BookingAdapter subscriptionAdapter;
    private ConstraintLayout containerLayout;
    private ConstraintLayout mostPopularLayout;

    /**
     * Filled by loadSubscriptions or onSubscriptionsLoaded before showSubscriptionContent reads
     * it. Its size decides whether the list and the no-subscription text show.
     */
    private ArrayList<Organization> subscriptions;
    /**
     * Drawn in the featured card; it stays null when no entry is available, and the card is then
     * hidden.
     */
    private Organization featuredSubscription;
    private ImageView backgroundImage;

    public SubscriptionFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.subscription_layout, container, false);
        this.layoutInflater = inflater;
        this.parentGroup = container;
        this.activity = getActivity();


        subscriptionList = (RecyclerView)rootView.findViewById(R.id.subscriptionListView);
        subscriptionList.setNestedScrollingEnabled(false);
        containerLayout = (ConstraintLayout)rootView.findViewById(R.id.container_main);
        setLoading(false);
        initViews();
        applyLayout(layoutName);
        // Online, the content appears later, when the fetch calls back. Offline, the stored
        // subscriptions are shown before this method returns.
        if(AppUtils.isOnline()){
            SubscriptionRepository.fetchSubscriptionLevelOne(this);
        } else {
            this.loadSubscriptions();
        }
        setLoading(false);
        return rootView;
    }

    /**
     * On this path the stored list's first entry is taken out to be the featured card, so the list
     * keeps only the rest. An empty list leaves featuredSubscription as it was.
     */
    public void loadSubscriptions(){
        subscriptions = SubscriptionRepository.loadSubscriptions(DataManager.SessionHolder.business.getBizId());
        if(subscriptions.size() > 0)
            featuredSubscription = subscriptions.remove(0);
        this.showSubscriptionContent();
    }

    @Override
    public void getJSON(int taskID, String json) {
        // Only task 629 is handled. On a parse failure the error is logged and the stored
        // subscriptions are shown instead.
        if(taskID == 629){
            JSONObject content;
            try {
                content = new JSONObject(json);
                this.onSubscriptionsLoaded(content.getJSONArray("rows"));
            } catch (JSONException e) {
                e.printStackTrace();
                this.loadSubscriptions();
            }
        }
    }

    /**
     * Saves the raw rows under the same business id that loadSubscriptions reads by.
     */
    private static void cacheSubscriptions(JSONArray content){
        SubscriptionRepository.saveSubscriptions(content, DataManager.SessionHolder.business.getBizId());
    }

    public void onSubscriptionsLoaded(final JSONArray content){
        // Caching runs on its own thread, so display goes ahead without waiting for the write to
        // finish.
        Thread cacher = new Thread(() -> cacheSubscriptions(content));
        cacher.start();

        // The first row becomes the featured subscription. If it fails to parse, the error is only
        // logged and the card keeps its previous value.
        if(content.length() > 0) {
            try {
                featuredSubscription = SubscriptionRepository.parseSubscriptionEntry(content.getJSONObject(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The list is parsed from all rows with false as the second argument, whereas the offline
        // path removes the featured entry from its list itself.
        subscriptions = SubscriptionRepository.parseSubscriptions(content, false);
        this.showSubscriptionContent();
    }

    public void showSubscriptionContent(){
        // A reply that comes after the screen was left has no screen to show on.
        if(getActivity() == null) return;
        // The featured card is filled before the list. Its no-subscription text depends on
        // subscriptions, so both fields must already be set.
        populateMostPopular();
        populateSubscriptionList();
        // The container fades in to full opacity over 400 ms. With layout type "1" it also gets
        // 160 pixels of bottom padding.
        containerLayout.animate().alpha(1).setDuration(400);
        if(((BizBaseActivity)this.activity).layoutType.equals("1")) {
            containerLayout.setPadding(0, 0, 0, 160);
        }
        ((BizBaseActivity) getActivity()).hideProgress();
    }

    public void populateSubscriptionList(){
        TextView sub = (TextView)rootView.findViewById(R.id.allSubscriptionLabel);

        // With no subscriptions, the heading and the list are hidden and no adapter is built.
        if(subscriptions.size() == 0){
            sub.setVisibility(View.GONE);
            subscriptionList.setVisibility(View.GONE);
            return;
        }

        sub.setTextColor(Color.parseColor(SessionHolder.session.getTextColor()));
        sub.setTypeface(sub.getTypeface(), Typeface.BOLD);

        // A new adapter is built on each call with this fragment as its listener, so adapter
        // clicks reach onOrganizationClick or onPersonClick.
        subscriptionAdapter = new BookingAdapter(subscriptions, this, getLayoutInflater());
        subscriptionList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        subscriptionList.setAdapter(subscriptionAdapter);

    }

    public void populateMostPopular(){
        TextView moPopLabel = (TextView) rootView.findViewById(R.id.mostPopularLabel);
        mostPopularLayout = (ConstraintLayout)rootView.findViewById(R.id.mostPopularSubscriptionLayout);
        // With no featured subscription the card is hidden, and the method returns before
        // featuredSubscription is read; the no-subscription text appears only with no list.
        if(featuredSubscription == null){
            moPopLabel.setVisibility(View.GONE);
            mostPopularLayout.setVisibility(View.GONE);
            TextView noSub = (TextView)rootView.findViewById(R.id.noSubscriptionText);
            noSub.setVisibility(subscriptions.size() == 0 ? View.VISIBLE : View.GONE);
            noSub.setTextColor(Color.parseColor(SessionHolder.session.getTextColor()));
            return;
        }
        moPopLabel.setTextColor(Color.parseColor(SessionHolder.session.getTextColor()));
        moPopLabel.setTypeface(moPopLabel.getTypeface(), Typeface.BOLD);
        PaintDrawable paint = new PaintDrawable();
        // The gradient runs down the card's vertical centre line, from the accent colour at the
        // top to the accent text colour at 80% of the height. For example, at height 200 the blend
        // ends at y 160 and the rest stays the accent text colour.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            public Shader resize(int width, int height) {
                LinearGradient lg = new LinearGradient(width / 2, 0, width / 2, height,
                        new int[]{
                                Color.parseColor(SessionHolder.session.getAccentColor()),
                                Color.parseColor(SessionHolder.session.getAccentTextColor()),
                        },
                        new float[]{0, 0.8f}, Shader.TileMode.REPEAT);
                return lg;
            }
        };
        paint.setShape(new RectShape());
        paint.setShaderFactory(sf);
        paint.setCornerRadius(AppUtils.dpToPx(10));

        // Card clicks go to this fragment's onClick, which opens the featured subscription.
        mostPopularLayout.setOnClickListener(this);

        mostPopularLayout.setBackground(paint);

        backgroundImage = (ImageView) rootView.findViewById(R.id.backgroundImage);

        // The drawable is found by name from the texture index; for example, index 3 looks up
        // texture3_4. getIdentifier returns 0 when no such drawable exists.
        String imageName = String.format("texture%s_4", featuredSubscription.getTextureIndex());
        int backgroundImageId = getResources().getIdentifier(imageName, "drawable", getActivity().getPackageName());
        backgroundImage.setImageResource(backgroundImageId);

        HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.horizonScrollText);
        scrollView.setBackgroundColor(AppUtils.getColorWithAlpha(SessionHolder.session.getTextColor(), "33"));
        TextView bizNameScroll = (TextView) rootView.findViewById(R.id.bizNameScroll);
        bizNameScroll.setTextColor(AppUtils.getColorWithAlpha(SessionHolder.session.getAccentTextColor(), "33"));
        bizNameScroll.setTypeface(bizNameScroll.getTypeface(), Typeface.BOLD);

        LinearLayout priceLayout = (LinearLayout) rootView.findViewById(R.id.priceLayout);
        priceLayout.setBackgroundColor(Color.parseColor(SessionHolder.session.getAccentColor()));
        TextView priceView = (TextView) rootView.findViewById(R.id.priceValue);
        priceView.setTextColor(Color.parseColor(SessionHolder.session.getAccentTextColor()));
        // Whole prices drop the decimal: 12.0 shows as 12 plus the currency, while 12.5 keeps its
        // fraction.
        float offerPriceFloat = featuredSubscription.getPrice();
        int offerPriceInt = Math.round(offerPriceFloat);
        if(offerPriceFloat == offerPriceInt) {
            priceView.setText(AppUtils.formatPrice(offerPriceInt + " " + DataManager.SessionHolder.getCurrency()));
        } else {
            priceView.setText(AppUtils.formatPrice(offerPriceFloat + " " + DataManager.SessionHolder.getCurrency()));
        }

        TextView billingTypeView = (TextView) rootView.findViewById(R.id.billingTypeValue);
        billingTypeView.setTextColor(Color.parseColor(SessionHolder.session.getAccentTextColor()));
        // A billing type of once shows the one-time label. Any other type shows the string
        // resource named by the billing period, and getString throws if no such resource exists.
        if(featuredSubscription.getBillingType().equals("once")){
            billingTypeView.setText(this.getString(R.string.one_time));
        } else {
            int text = getResources().getIdentifier(featuredSubscription.getBillingPeriod(), "string", this.getActivity().getPackageName());
            billingTypeView.setText(this.getString(text));
        }

        TextView subscriptionTitle = (TextView) rootView.findViewById(R.id.subscriptionTitleValue);
        subscriptionTitle.setTextColor(Color.parseColor(SessionHolder.session.getTextColor()));
        subscriptionTitle.setText(featuredSubscription.getTitle());

        TextView subscriptionUsageLabel = (TextView) rootView.findViewById(R.id.subscriptionUsageLabel);
        subscriptionUsageLabel.setTextColor(AppUtils.getFadedColor(SessionHolder.session.getTextColor()));

        TextView subscriptionUsageValue = (TextView) rootView.findViewById(R.id.subscriptionUsageValue);
        subscriptionUsageValue.setTextColor(AppUtils.getFadedColor(SessionHolder.session.getTextColor()));
        // Unlimited usage hides the usage label and value but keeps their space, since INVISIBLE
        // is used rather than GONE.
        if(featuredSubscription.getUsageType().equals("unlimited")){
            subscriptionUsageLabel.setVisibility(View.INVISIBLE);
            subscriptionUsageValue.setVisibility(View.INVISIBLE);
        } else {
            String time = "";
            if(featuredSubscription.getUsagePeriod().equals("day")){
                time = this.getString(R.string.menu_label_284);
            } else {
                time = this.getString(getResources().getIdentifier(featuredSubscription.getUsagePeriod(), "string", this.getActivity().getPackageName()));
            }
            // In the n_times_period text, #number# is replaced by the usage count and #time# by
            // the period label, such as a count of 3 with the day label.
            String value = this.getString(R.string.n_times_period).replace("#number#", featuredSubscription.getUsageCount()).replace("#time#", time);
            subscriptionUsageValue.setText(value);
        }
    }

    /**
     * Opens the subscription screen through the host activity with module 10 at level 2, using the
     * organization id as both parent and subscription id. Only when offline is the organization
     * itself attached as a serializable.
     */
    @Override
    public void onOrganizationClick(Organization organization) {
        Bundle args = new Bundle();
        args.putString("biz_id", DataManager.SessionHolder.business.getBizId());
        args.putString("modID", "10");
        args.putString("biz_mod_mod_name", getString(R.string.subscriptions));
        args.putString("ms_level_no", "2");
        args.putString("md_parent", organization.getId());
        args.putString("ms_view_type", organization.getViewType());
        args.putString("subID", organization.getId());
        args.putBoolean("fromPersonalZone", false);
        if(!AppUtils.isOnline())
            args.putSerializable("subscription", organization);
        ((BizBaseActivity) getActivity()).openScreen(args);
    }

    /**
     * Person clicks from the adapter are ignored here.
     */
    @Override
    public void onPersonClick(Person person) {

    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first. After that, the featured card's id opens
        // featuredSubscription, and other ids do nothing more here.
        super.onClick(view);

        switch (view.getId()){
            case R.id.mostPopularSubscriptionLayout:
                this.onOrganizationClick(featuredSubscription);
                break;
        }
    }
}
