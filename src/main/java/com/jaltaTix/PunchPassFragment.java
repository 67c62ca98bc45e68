/*
 * Shows the business's punch passes as a featured card for one pass and a horizontal list of the
 * rest. When online, the repository fetch answers through getJSON. The rows are then saved on a
 * background thread and parsed for display. When offline, or when the reply cannot be parsed,
 * loadPunchPasses reads the stored passes instead. Both paths end in refreshViews, which binds the
 * card and the list, fades the container in and hides the progress indicator. Building the card
 * calls createFeaturedBackground first, because that method sets the two column widths that the
 * card's sizing math divides by.
 */
package com.jaltaTix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeto.BookingAdapter;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.Organization;
import com.biz.dataManagement.Person;
import com.admin.elements.SubscriptionRepository;
import com.global.PaptapApplication;
import com.images.BitmapUtils;
import com.paptap.pt429723.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import devTools.AppUtils;
import devTools.JsonTask;

public class PunchPassFragment extends BaseFragment implements BookingAdapter.BookingClickListener, JsonTask.JsonCallback {

    /**
     * This is faded to full opacity in refreshViews once data is bound.
     */
    private ConstraintLayout container;
    /**
     * This is null until one of the two load paths runs, and the bind methods call size on it.
     */
    private ArrayList<Person> punchPasses;
    private RecyclerView punchPassList;
    /**
     * This is the pass shown on the featured card; when it is null, the card is hidden.
     */
    private Person currentPunchPass;
    private BookingAdapter punchPassAdapter;
    /**
     * This is the scaled background width, set in createFeaturedBackground and used as the divisor
     * for the price column width in bindMostPopular.
     */
    private int columnWidth;
    /**
     * This is the scaled price column width, set alongside columnWidth; the ratio of the two sizes
     * the price layout on the card.
     */
    private int priceColumnWidth;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.punchpasses_layout, container, false);
        layoutInflater = inflater;
        parentGroup = container;
        activity = getActivity();
        punchPassList = (RecyclerView) rootView.findViewById(R.id.subscriptionListView);
        punchPassList.setNestedScrollingEnabled(false);
        this.container = (ConstraintLayout) rootView.findViewById(R.id.container_main);

        initViews();

        setBackVisible(false);
        applyLayout(layoutName);
        // Online, the result arrives later through getJSON. Offline, the stored passes are shown
        // once the views have been laid out.
        if (AppUtils.isOnline()) {
            SubscriptionRepository.fetchPunchPassLevelOne(this);
        } else {
            rootView.post(this::loadPunchPasses);
        }
        return rootView;
    }

    public void loadPunchPasses() {
        // The first stored pass becomes the featured one and is removed from the list. With [A, B,
        // C], A goes on the card and the list shows B and C; with only [A], the list is empty and
        // is hidden.
        punchPasses = SubscriptionRepository.loadPunchPasses(DataManager.SessionHolder.session.getBizId());
        if (punchPasses.size() > 0)
            currentPunchPass = punchPasses.remove(0);
        refreshViews();
    }

    @Override
    public void getJSON(int TaskID, String data) {
        // Only the response with task ID 631 is handled. A JSON parse failure is logged, and the
        // stored passes are shown instead.
        if (TaskID == 631) {
            try {
                JSONObject resultSet = new JSONObject(data);
                // A reply without a "rows" array also throws JSONException and falls back to the
                // stored passes.
                onPunchPassesReceived(resultSet.getJSONArray("rows"));
            } catch (JSONException e) {
                e.printStackTrace();
                loadPunchPasses();
            }
        }
    }

    private static void savePunchPasses(JSONArray rows) {
        SubscriptionRepository.savePunchPasses(rows, DataManager.SessionHolder.session.getBizId());
    }

    public void onPunchPassesReceived(JSONArray rows) {
        // Saving runs on its own thread, so parsing and display here do not wait for storage.
        new Thread(() -> savePunchPasses(rows)).start();
        // With no rows, currentPunchPass keeps its previous value, so the card stays hidden if
        // nothing was featured before.
        if (rows.length() > 0) {
            try {
                currentPunchPass = SubscriptionRepository.parsePunchPass(rows.getJSONObject(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Unlike loadPunchPasses, this method does not take the featured pass out of the list.
        punchPasses = SubscriptionRepository.parsePunchPasses(rows, false);
        refreshViews();
    }

    public void refreshViews() {
        // A reply that comes after the screen was left has no screen to show on.
        if (getActivity() == null) return;
        bindMostPopular();
        bindAllPunchPasses();
        container.animate().alpha(1).setDuration(400);
        // Layout type "1" gets 160 px of bottom padding on the container.
        if (((BizBaseActivity) activity).layoutType.equals("1")) {
            container.setPadding(0, 0, 0, 160);
        }
        ((BizBaseActivity) getActivity()).hideProgress();
    }

    public void bindMostPopular() {
        ConstraintLayout mostPopularParent = (ConstraintLayout) rootView.findViewById(R.id.mostPopularPunchPassLayout);
        mostPopularParent.setOnClickListener(this::onClick);
        TextView mostPopularLabel = (TextView) rootView.findViewById(R.id.mostPopularLabel);
        mostPopularLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));
        mostPopularLabel.setTypeface(mostPopularLabel.getTypeface(), Typeface.BOLD);
        // With no featured pass, the card is hidden, and with no list the empty-state text is shown.
        // The method returns before any sizing or bitmap work.
        if (currentPunchPass == null) {
            mostPopularLabel.setVisibility(View.GONE);
            rootView.findViewById(R.id.mostPopularPunchPassLayout).setVisibility(View.GONE);
            TextView noPunchpassesText = (TextView) rootView.findViewById(R.id.noPunchPassesText);
            noPunchpassesText.setVisibility(punchPasses.size() == 0 ? View.VISIBLE : View.GONE);
            noPunchpassesText.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));
            return;
        } else {
            Bitmap background = createFeaturedBackground();
            mostPopularParent.setBackground(new BitmapDrawable(getResources(), background));
            // Card width is multiplied before dividing, which keeps integer precision. For
            // example, at density 1 and scale 2, the widths are 171 and 43, so a 684 px card gives
            // 684 * 43 / 171 = 172 px. Before layout, getWidth returns 0, so newWidth is 0.
            int newWidth = mostPopularParent.getWidth() * priceColumnWidth / columnWidth;
            //******* SCROLL VIEW *********
            HorizontalScrollView horizonScrollText = (HorizontalScrollView) rootView.findViewById(R.id.horizonScrollText);
            horizonScrollText.setBackgroundColor(AppUtils.withAlpha(DataManager.SessionHolder.Session.getPrimaryColor(), "33"));
            ConstraintLayout.LayoutParams scrollParameters = (ConstraintLayout.LayoutParams) horizonScrollText.getLayoutParams();
            // The scroll area takes the card width left after the price column, minus 3 px.
            scrollParameters.width = mostPopularParent.getWidth() - newWidth - 3;
            TextView bizNameScroll = (TextView) rootView.findViewById(R.id.bizNameScroll);
            bizNameScroll.setTextColor(AppUtils.withAlpha(DataManager.SessionHolder.Session.getSecondaryColor(), "33"));
            bizNameScroll.setTypeface(bizNameScroll.getTypeface(), Typeface.BOLD);
            //********** PRICE LAYOUT *********
            LinearLayout priceLayout = (LinearLayout) rootView.findViewById(R.id.priceLayout);
            priceLayout.setBackgroundColor(Color.parseColor(DataManager.SessionHolder.Session.getHighlightColor()));
            ConstraintLayout.LayoutParams parameters = (ConstraintLayout.LayoutParams) priceLayout.getLayoutParams();
            parameters.width = newWidth;
            //**************** PRICE VALUE **************
            TextView priceValueText = (TextView) rootView.findViewById(R.id.priceValue);
            priceValueText.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getSecondaryColor()));
            float price = currentPunchPass.getPrice();
            // Whole prices drop the decimal part. A price of 12.0 rounds to 12, which is equal, so
            // "12" is shown; 12.5 rounds to 13, which is not equal, so "12.5" is shown.
            int val = Math.round(price);
            if(price == val){
                priceValueText.setText(AppUtils.formatPrice(val+" "+DataManager.SessionHolder.getCurrency()));
            }else{
                priceValueText.setText(AppUtils.formatPrice(price+" "+DataManager.SessionHolder.getCurrency()));
            }
            //********** PUNCHPASS TITLE VALUE ***************
            TextView priceTitleValue = (TextView) rootView.findViewById(R.id.punchPassTitleValue);
            priceTitleValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));
            priceTitleValue.setText(currentPunchPass.getTitle());
            //****** LABEL VALIDUNTIL VALUE ****************
            TextView validUntilLabel = (TextView) rootView.findViewById(R.id.punchPassValidLabel);
            validUntilLabel.setTextColor(AppUtils.contrastColor(DataManager.SessionHolder.Session.getPrimaryColor()));
            //********* VALUE VALIDUNTIL VALUE ************
            TextView validUntilValue = (TextView) rootView.findViewById(R.id.punchPassValidValue);
            validUntilValue.setTextColor(AppUtils.contrastColor(DataManager.SessionHolder.Session.getPrimaryColor()));
            // Validity is read in three ways: "unlimited" uses a fixed text, "limited" uses a
            // count and a unit, and any other value is treated as a date range.
            if(currentPunchPass.getValidityType().equals("unlimited")){
                validUntilValue.setText(getString(R.string.unlimited_time));
            }else if(currentPunchPass.getValidityType().equals("limited")){
                StringBuilder punchPassValidity = new StringBuilder();
                punchPassValidity.append(currentPunchPass.getLimitCount());
                punchPassValidity.append(" ");
                // A "day" unit uses a fixed string. Any other unit is looked up as a string
                // resource with the same name; getIdentifier returns 0 when no such resource
                // exists, and getString(0) then throws Resources.NotFoundException.
                if(currentPunchPass.getLimitUnit().equals("day") ) {
                    punchPassValidity.append(getString(R.string.menu_label_284));
                }else
                    punchPassValidity.append(getString(getActivity().getResources().getIdentifier(currentPunchPass.getLimitUnit(), "string", PaptapApplication.getInstance().getPackageName())));
                // The count is compared as text, so "1" stays singular and "3" gets an "s"
                // appended after the unit label.
                if(!currentPunchPass.getLimitCount().equals("1"))
                    punchPassValidity.append("s");
                validUntilValue.setText(punchPassValidity.toString());
            }else{ //            validity is given as a date range
                StringBuilder punchPassValidity = new StringBuilder();
                // An empty end date changes the label to "valid from" and shows only the start
                // date. An empty start date shows today's date up to the end date. Any non-empty
                // date must be a numeric string for Long.valueOf.
                if(currentPunchPass.getValidTo().equals("")){
                    validUntilLabel.setText(getText(R.string.valid_from));
                    punchPassValidity.append(AppUtils.formatDate(Long.valueOf(currentPunchPass.getValidFrom())));
                }else if(currentPunchPass.getValidFrom().equals("")){
                    punchPassValidity.append(AppUtils.getTodayDate());
                    punchPassValidity.append(" - ");
                    punchPassValidity.append(AppUtils.formatDate(Long.valueOf(currentPunchPass.getValidTo())));
                }else{
                    punchPassValidity.append(AppUtils.formatDate(Long.valueOf(currentPunchPass.getValidFrom())));
                    punchPassValidity.append("-");
                    punchPassValidity.append(AppUtils.formatDate(Long.valueOf(currentPunchPass.getValidTo())));
                }
                validUntilValue.setText(punchPassValidity.toString());
            }
            // *******  ENTERIES VALUE *********
            TextView entriesValue = (TextView) rootView.findViewById(R.id.entriesValue);
            // The "#number#" placeholder in the string resource is replaced by the pass's getPhone
            // value.
            entriesValue.setText(getString(R.string.n_enteries).replace("#number#",currentPunchPass.getPhone()));
            entriesValue.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getSecondaryColor()));
        }
    }

    public void bindAllPunchPasses() {
        TextView allLabel = (TextView) rootView.findViewById(R.id.allPunchPassesLabel);
        // With an empty list, the label and list are hidden and no adapter is built; otherwise a
        // new adapter replaces the old one on each refresh.
        if (punchPasses.size() == 0) {
            allLabel.setVisibility(View.GONE);
            punchPassList.setVisibility(View.GONE);
            return;
        }
        allLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));
        allLabel.setTypeface(allLabel.getTypeface(), Typeface.BOLD);
        // Passing this as the listener routes item taps to onPersonClick.
        punchPassAdapter = new BookingAdapter(punchPasses, this, getLayoutInflater());
        punchPassList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        punchPassList.setAdapter(punchPassAdapter);
    }

    /**
     * Builds the card background in layers at reduced resolution and records the scaled widths in
     * the fields. It first tints the base drawable with the secondary color, then lays the
     * highlight-colored gradient over the price column, then adds the pass's texture, and finally
     * draws a grey 2 dp frame around the result.
     */
    public Bitmap createFeaturedBackground() {
        int width = AppUtils.dpToPx(342);
        int height = AppUtils.dpToPx(193);
        // This local value shadows the field of the same name: the full width minus 86 dp, before
        // scaling.
        int priceColumnWidth = width - AppUtils.dpToPx(86);
        int scale;
        // the bitmap is scaled down according to the screen size class
        switch (AppUtils.getScreenSizeClass(getActivity())) {
            case 0:
                scale = 5;
                break;
            case 1:
                scale = 3;
                break;
            case 2:
                scale = 2;
                break;
            default:
                scale = 1;
                break;
        }
        columnWidth = width / scale;
        // For example, at density 1 and scale 2: the width is 171 and the local value is 342 - 86
        // = 256, so the field becomes 171 - 256 / 2 = 43.
        this.priceColumnWidth = columnWidth - (priceColumnWidth / scale);
        Bitmap topBannerImage = BitmapFactory.decodeResource(getResources(), R.drawable.punchpass_module_featured_background);
        topBannerImage = Bitmap.createScaledBitmap(topBannerImage, columnWidth, height / scale, false);
        Bitmap bgBitmap = BitmapUtils.createBitmap(columnWidth, height / scale, Bitmap.Config.ARGB_8888);
        Canvas canvasTop = new Canvas(bgBitmap);
        Paint paint = new Paint();
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the secondary
        // color.
        PorterDuffColorFilter filterTop = new PorterDuffColorFilter(Color.parseColor(DataManager.SessionHolder.Session.getSecondaryColor()), PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filterTop);
        canvasTop.drawBitmap(topBannerImage, 0, 0, paint);

        Bitmap downBannerImage = BitmapFactory.decodeResource(getResources(), R.drawable.punchpass_gradient);
        downBannerImage = Bitmap.createScaledBitmap(downBannerImage, priceColumnWidth / scale, height/scale, false);
        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap.
        downBannerImage = downBannerImage.copy(Bitmap.Config.ARGB_8888, true);
        PorterDuffColorFilter filterBottom = new PorterDuffColorFilter(Color.parseColor(DataManager.SessionHolder.Session.getHighlightColor()), PorterDuff.Mode.SRC_IN);
        Paint paint1 = new Paint();
        paint1.setColorFilter(filterBottom);
        Canvas canvasDown = new Canvas(downBannerImage);
        canvasDown.drawBitmap(downBannerImage, 0, 0, paint1);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_ATOP draws the gradient and texture only where the tinted base already has pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvasTop.drawBitmap(downBannerImage, 0, 0, paint);
        // The texture is looked up by resource name built from the pass's texture index, for
        // example index 3 gives "texture3_4".
        int texture = getResources().getIdentifier(String.format("texture%s_4", currentPunchPass.getTextureIndex()), "drawable", getActivity().getPackageName());
        Bitmap dynamicBanner = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), texture), priceColumnWidth/scale, height/scale, false);
        canvasTop.drawBitmap(dynamicBanner, 0, 0, paint);
        // The frame is applied to the scaled bitmap size, with a 2 dp grey border.
        return AppUtils.applyFrame(bgBitmap, height / scale, columnWidth, Color.parseColor("#bcbcbc"), AppUtils.dpToPx(2), 2.0f, 2.0f);
    }

    @Override
    public void onPersonClick(Person punchPass) {
        // This opens level 2 of module "11", using the pass name both as parent and as pass id.
        Bundle bundle = new Bundle();
        bundle.putString("biz_id", DataManager.SessionHolder.session.getBizId());
        bundle.putString("modID", "11");
        bundle.putString("biz_mod_mod_name", getString(R.string.subscriptions));
        bundle.putString("ms_level_no", "2");
        bundle.putString("md_parent", punchPass.getName());
        bundle.putString("ms_view_type", punchPass.getViewType());
        bundle.putString("passID", punchPass.getName());
        bundle.putBoolean("fromPersonalZone", false);
        // Only when offline is the pass object added to the bundle, which requires Person to be
        // Serializable.
        if(!AppUtils.isOnline()){
            bundle.putSerializable("punchPass",punchPass);
        }
        ((BizBaseActivity) getActivity()).openScreen(bundle);
    }

    @Override
    public void onClick(View view) {
        // Only the featured card's id is handled here. The card is hidden whenever
        // currentPunchPass is null, so this is not reached without a featured pass.
        if (view.getId() == R.id.mostPopularPunchPassLayout) {
            onPersonClick(currentPunchPass);
        }
    }

    @Override
    public void onOrganizationClick(Organization bizInfo) {

    }
}
