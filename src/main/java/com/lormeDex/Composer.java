/*
 * Android activity where an admin composes a page from content elements (text, images, media,
 * links and others), reorders them by dragging, and posts the ordered list back through an
 * ElementEditor presenter. onCreate reads the target module from the intent, shows a loading
 * screen and asks the presenter to load the saved levels. onResult type 301 parses those into
 * savedElements and calls initViews, which builds the draggable views and wires every button. Each
 * element view carries its ModuleItem as its tag, and saveForm relies on that. The loading screen
 * is hidden through a handshake between a splash thread and initViews, both locking on the
 * activity. Picked images and PDFs come back in onActivityResult, are uploaded to cloud storage,
 * and their resulting URL is stored as a view tag for the popup to read.
 */
package com.lormeDex;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.biz.dataManagement.BizInfo;
import com.biz.dataManagement.ModuleItem;
import com.admin.elements.BizLoader;
import com.admin.elements.ElementEditor;
import com.global.JsonListener;
import com.global.WrappedResources;
import com.paptap.pt429723.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import devTools.CloudStorageUploader;
import devTools.ImageLoader;
import devTools.ScrollTracker;
import devTools.StatusBarHelper;
import ui.objects.CropImageView;
import ui.objects.ScrollViewExt;
import ui.objects.dragLayoutView;

import static devTools.AppUtils.getPreference;
import static devTools.AppUtils.resizeBitmap;
import static devTools.AppUtils.setBackgroundDrawable;
import static devTools.AppUtils.setPreference;
import static devTools.AppUtils.showToast;
import static devTools.AppUtils.tintImage;
import static encoding.ParamEncoder.encodeParams;

public class Composer extends BaseAdminActivity implements View.OnClickListener, ElementEditor.ResultListener, JsonListener, CloudStorageUploader.JsonCallback, ScrollTracker.ScrollViewListener {

    /**
     * Target module identifiers, kept at these defaults when the intent has no extras, and sent
     * back unchanged in saveForm.
     */
    int modId = 0;
    int parentId = 0;
    int level = 1;
    String modName = "";

    ElementEditor composerPresenter;

    /**
     * Filled only by onResult type 301 and read once by setupElements; it stays empty when the
     * server code is not "1".
     */
    ArrayList<ModuleItem> savedElements = new ArrayList<ModuleItem>();

    /**
     * Assigned only on API 21 and later, where the status bar colour is changed.
     */
    Window window=null;

    private WrappedResources wrappedResources;

    /**
     * Builds the wrapper lazily on first use and then returns the same instance, so every resource
     * lookup from this activity, including each getString here, goes through WrappedResources.
     */
    @Override
    public Resources getResources() {
        if (wrappedResources == null)
            wrappedResources = new WrappedResources(super.getResources());

        return wrappedResources;
    }

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.admin_composer);
        super.onCreate(savedInstanceState);

        // full screen
        View decorView = getWindow().getDecorView();
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw under the status bar while the
        // bar stays visible; the helper on the next line then makes the bar transparent.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        new StatusBarHelper(this,findViewById(android.R.id.content)).transparentStatusBar();

        imageLoader = new ImageLoader(this);

        // Bundle.getInt returns 0 for a missing key, so if extras exist but lack "level", level
        // becomes 0 rather than keeping its default of 1.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            appData = (BizInfo)extras.getSerializable("app_data");
            modId = extras.getInt("mod_id");
            parentId = extras.getInt("parent");
            level = extras.getInt("level");
            modName = extras.getString("mod_name");

        }
        // The loading screen is shown before the load request, so it covers the empty layout until
        // initViews has run.
        setupLoadingScreen();

        composerPresenter = new ElementEditor(this, appData, this);
        // Nothing in onCreate builds the element views; that happens only when onResult receives
        // type 301 and calls initViews.
        composerPresenter.loadBizLevels(modId, parentId);


        // Result 82 is set at the start, so leaving by back or cancel reports 82; only a
        // successful save replaces it with 81 in onResult.
        setResult(82, null);
    }

    /**
     * Runs from onResult type 301 after savedElements is filled: theme first, then element views,
     * then permissions and listeners, and finally the loading-screen handshake.
     */
    private void initViews() {
        applyTheme(modName);
        setupElements();

        if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                ||
            ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Both permissions are requested together whenever either one is missing.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE}, 500);
        }

        // events
        fab = (FloatingActionButton)findViewById(R.id.fab);
        if (Build.VERSION.SDK_INT >= 21) {
            ((FloatingActionButton)findViewById(R.id.fab)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.adminBlueDark)));
        }
        fab.setOnClickListener(this);
        findViewById(R.id.closeAddDialog).setOnClickListener(this);

        tintImage((ImageView)findViewById(R.id.closeAddDialog), ContextCompat.getColor(this,R.color.white));

        findViewById(R.id.paragraphElement).setOnClickListener(this);
        findViewById(R.id.imageElement).setOnClickListener(this);

        findViewById(R.id.pdfElement).setOnClickListener(this);
        findViewById(R.id.linkElement).setOnClickListener(this);

        findViewById(R.id.imageSlider).setOnClickListener(this);
        findViewById(R.id.bigTextElement).setOnClickListener(this);


        findViewById(R.id.phoneElement).setOnClickListener(this);
        findViewById(R.id.quoteElement).setOnClickListener(this);

        findViewById(R.id.audioElement).setOnClickListener(this);
        findViewById(R.id.videoElementAdd).setOnClickListener(this);

        findViewById(R.id.locationElement).setOnClickListener(this);

        findViewById(R.id.btn_save_form).setOnClickListener(this);
        findViewById(R.id.btn_save_form).setBackgroundColor(ContextCompat.getColor(this,R.color.adminBlueDark));

        // Same lock as the splash thread. If that thread already finished its wait, or the splash
        // was skipped, loadingSkipped is true and the screen is hidden here. Otherwise
        // contentReady tells the thread to hide it when its 4 s sleep ends. Checking and setting
        // the flags under one lock keeps the screen from being hidden twice or never.
        synchronized (this) {
            if(loadingSkipped){
                hideLoadingScreen();
            }else{
                contentReady = true;
            }
        }
        tintImage((ImageView)findViewById(R.id.deleteBack), ContextCompat.getColor(this,R.color.adminBlueDark));
        tintImage((ImageView)findViewById(R.id.deleteRound), ContextCompat.getColor(this,R.color.adminBlueDark));

    }

    /**
     * Hooks the scroll listener that drives the background fade, passes the app colours to the
     * drag layout, then adds one view per saved element. Elements for which the presenter returns
     * null are skipped.
     */
    private void setupElements() {

        // scroll view
        ScrollViewExt scrollView = ((ScrollViewExt)findViewById(R.id.scroll_view));
        scrollView.setScrollViewListener(this);

        // dragging layout
        dragLayout = (dragLayoutView)findViewById(R.id.container);
        dragLayout.setContainerScrollView(scrollView);
        dragLayout.primaryColor = appData.getPrimaryColor();
        dragLayout.secondaryColor = appData.getSecondaryColor();

        // The presenter's model is pointed at the current appData before any view is built from
        // it.
        composerPresenter.bizModel = appData;
        for (ModuleItem m : savedElements) {
            final View view = composerPresenter.buildElementView(m, true);
            if (view != null) {
                setupElementClick(view);
                dragLayout.addItem(view, view.findViewById(R.id.item_layout));
            }
        }
    }

    /**
     * Each element view opens the editor popup for the ModuleItem in its tag. The OK button's
     * listener is replaced every time the popup opens, so it always saves into the view that was
     * just clicked. When validation fails, the popup stays open.
     */
    private void setupElementClick(final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View edittedView) {
                final ModuleItem m = (ModuleItem)edittedView.getTag();
                openPopup("");

                ImageView btnOkPopUp = (ImageView)findViewById(R.id.btnOkPopUp);
                btnOkPopUp.setVisibility(View.VISIBLE);
                tintImage(btnOkPopUp, ContextCompat.getColor(Composer.this, R.color.adminBlueDark));

                tintImage((ImageView)findViewById(R.id.btnClosePopUp), ContextCompat.getColor(Composer.this, R.color.adminBlueDark));
                btnOkPopUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(composerPresenter.validateAndSave(edittedView)) {
                            hasUnsavedChanges = true;
                            closePopup();
                        }
                    }
                });

                composerPresenter.showElementPopup(m);
            }
        });
    }

    /**
     * The new view exists only in memory until validateAndSave succeeds. Closing the popup any
     * other way leaves the layout unchanged.
     */
    private void insertElement(ModuleItem module) {

        final View view = composerPresenter.createElementView(module);

        openPopup("");

        ImageView btnOkPopUp = (ImageView)findViewById(R.id.btnOkPopUp);
        btnOkPopUp.setVisibility(View.VISIBLE);
        tintImage(btnOkPopUp, ContextCompat.getColor(this, R.color.adminBlueDark));
        tintImage((ImageView)findViewById(R.id.btnClosePopUp), ContextCompat.getColor(this, R.color.adminBlueDark));

        btnOkPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(composerPresenter.validateAndSave(view)){
                hasUnsavedChanges = true;
                setupElementClick(view);

                // insert right after the first element that is currently visible
                int insertIndex = 1;
                int maxIndex = dragLayout.getChildCount() - 1;
                if(dragLayout.getChildCount() > 1) {
                    for(int i=1; i < dragLayout.getChildCount(); i++){
                        if(isViewVisible(dragLayout.getChildAt(i))){
                            insertIndex = i + 1 > maxIndex ? maxIndex : i+1;
                            break;
                        }
                    }
                }
                dragLayout.addItemAt(view, view.findViewById(R.id.item_layout), insertIndex);
                closePopup();
                }
            }
        });

        composerPresenter.showElementPopup(module);
    }

    /**
     * getLocalVisibleRect overwrites the rect with the view's own visible part and returns true
     * when any part of the view is on screen, so a partly scrolled-off element counts as visible.
     */
    private boolean isViewVisible(View view) {
        Rect scrollBounds = new Rect();
        dragLayout.getHitRect(scrollBounds);
        if (view.getLocalVisibleRect(scrollBounds)) {
            return true;
        }
        return false;
    }

    public void setupLoadingScreen() {

        // Darkens the status bar while the loading overlay is shown; hideLoadingScreen lightens it
        // again.
        if (Build.VERSION.SDK_INT >= 21) {
            window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent70black));
        }

        ((TextView)findViewById(R.id.loadingTitle)).setText(getString(R.string.composer_title));
        ((TextView)findViewById(R.id.loadingDescription)).setText(getString(R.string.composer_description));

        Picasso.with(this).load("file:///android_asset/graphics/composer_loading.png").into((ImageView) findViewById(R.id.loadingComposerIcon));
        findViewById(R.id.loadingWrapper).setVisibility(View.VISIBLE);
        // Must be final because the anonymous thread captures it.
        final int showCount;
        // The splash is held only for the first three displays. Example: stored "2" gives
        // showCount 2, and the thread writes 3. On the next launch 3 is not below 3, so
        // loadingSkipped is set at once and initViews hides the screen as soon as views exist. An
        // empty preference counts as 0.
        if(getPreference("numberOfComposerShows", this).isEmpty() ||
                Integer.valueOf(getPreference("numberOfComposerShows", this)) < 3) {

            if (getPreference("numberOfComposerShows", this).isEmpty())
                showCount = 0;
            else
                showCount = Integer.valueOf(getPreference("numberOfComposerShows", this));

            Thread splashTread = new Thread() {
                @Override
                public void run() {
                    try {
                        setPreference("numberOfComposerShows", showCount + 1, Composer.this);
                        // Sleeps off the UI thread. Hiding is posted with runOnUiThread because it
                        // touches views.
                        sleep(4000);
                        synchronized (Composer.this) {
                        if (contentReady) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoadingScreen();
                                }
                            });
                        }else
                            loadingSkipped=true;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            splashTread.start();
        }else{
            loadingSkipped=true;
        }

    }

    /**
     * Touches views, so callers must be on the UI thread; the splash thread reaches it only
     * through runOnUiThread. The wrapper slides out, and loadingAnimationListener sets it to GONE
     * when the animation ends.
     */
    public void hideLoadingScreen() {

        onComposerReady();

        final LinearLayout layout = (LinearLayout) findViewById(R.id.loadingWrapper);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right_animation);
        anim.setAnimationListener(loadingAnimationListener);
        layout.startAnimation(anim);

        if (Build.VERSION.SDK_INT >= 21) {
            window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent10black));
        }

        // Shows the legend image only once per install; the "1" flag is written right after the
        // first showing.
        if(!getPreference("composer_legend",this).equals("1")) {
            showFullScreenImage("file:///android_asset/graphics/composer_legend.jpg");
            setPreference("composer_legend", "1", this);
        }
    }

    /**
     * Loads the theme background from a URL built from preferences. For example, themeUrl "T" and
     * theme "sea" give "T/templates/sea/new_background.jpg". It then paints two gradient overlays
     * and the primary colour, and sets the label to appName.
     */
    public void applyTheme(String appName) {
        CropImageView backgroundImage = (CropImageView)findViewById(R.id.backgroundImage);

        String path = String.format("%s/templates/%s/new_background.jpg", getPreference("themeUrl", Composer.this), appData.getThemeName());

        final CropImageView backgroundImage1 = backgroundImage;
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                backgroundImage1.setImageBitmap(bitmap);
                backgroundImage1.setCropOffset(0.0f, 0.0f);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {}

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };

        Picasso.with(this).load(path).into(target);
        // Picasso holds a Target only weakly, so storing it as the view's tag keeps it alive until
        // onBitmapLoaded runs. A failed load leaves the image unchanged.
        backgroundImage.setTag(target);

        View gradientShade = findViewById(R.id.gradientShade);
        View gradiantView = findViewById(R.id.gradientView);
        View mainBack = findViewById(R.id.mainBack);

        if(gradiantView != null){
            // Color.parseColor throws IllegalArgumentException for text it cannot parse, so the
            // primary colour must be in a form it accepts, such as "#RRGGBB".
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.TRANSPARENT, Color.parseColor(appData.getPrimaryColor())});
            gradient.setCornerRadius(0f);
            setBackgroundDrawable(gradiantView, gradient);
        }
        if(gradientShade != null){
            // Half-transparent black at the top fading to transparent, which darkens the area
            // under the status bar.
            GradientDrawable gradient2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x80000000, Color.TRANSPARENT});
            gradient2.setCornerRadius(0f);
            setBackgroundDrawable(gradientShade, gradient2);
        }
        mainBack.setBackgroundColor(Color.parseColor(appData.getPrimaryColor()));

        ((TextView)findViewById(R.id.composerLabel)).setText(appName);

        Picasso.with(this).load("file:///android_asset/graphics/blue.png").into((ImageView)findViewById(R.id.deleteBack));
        Picasso.with(this).load("file:///android_asset/graphics/round.png").into((ImageView)findViewById(R.id.deleteRound));
        Picasso.with(this).load("file:///android_asset/graphics/trash_closed.png").into((ImageView)findViewById(R.id.deleteTrash));

    }

    /**
     * Circular reveal of the add-element dialog, centred on the fab's horizontal middle and 56 px
     * below its bottom edge. The end radius is hypot(w, 1.5h): for 1080x1920 that is hypot(1080,
     * 2880), about 3075, more than the diagonal, so the circle covers the view wherever the centre
     * falls. Below API 21 only visibility is toggled and isAnimating never changes.
     */
    private void animateDialog(boolean opening) {

        final View myView = findViewById(R.id.dialog);
        myView.setBackgroundColor(ContextCompat.getColor(this, R.color.adminBlueDark));
        int w = myView.getWidth();
        int h = myView.getHeight();

        int endRadius = (int) Math.hypot(w, h * 1.5);

        int cx = (int) (fab.getX() + (fab.getWidth()/2));
        int cy = (int) (fab.getY()) + fab.getHeight() + 56;

        // isDialogVisible turns true as opening starts, but false only after the closing animation
        // has been started, not when it ends.
        if (opening) {
            isDialogVisible = true;
            if (Build.VERSION.SDK_INT >= 21) {
                Animator reveal = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, endRadius);
                reveal.setInterpolator(new AccelerateDecelerateInterpolator());
                reveal.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        isAnimating = true;
                        myView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The fab is hidden only after the dialog fully covers it, and shown again
                        // as soon as closing starts.
                        fab.setVisibility(View.GONE);
                        isAnimating = false;
                    }
                    }
                );
                reveal.setDuration(500);
                reveal.start();
            } else
                myView.setVisibility(View.VISIBLE);
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, endRadius, 0);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        fab.setVisibility(View.VISIBLE);
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        myView.setVisibility(View.INVISIBLE);
                        isAnimating = false;
                    }
                });
                anim.setDuration(500);
                anim.start();
            } else
                myView.setVisibility(View.INVISIBLE);

            isDialogVisible = false;
        }
    }

    /**
     * Needs at least one element besides child 0. Each child's ModuleItem tag is turned into JSON
     * by the presenter, in on-screen order. The array is nested as a string under "elements", and
     * the whole object is encoded into URL parameters. The answer arrives as onResult type 304.
     */
    private void saveForm() {
        if(dragLayout.getChildCount() > 1) {

            JSONArray array = new JSONArray();
            for(int i=1; i<dragLayout.getChildCount(); i++) {
                ModuleItem mod = (ModuleItem)dragLayout.getChildAt(i).getTag();
                array.put(composerPresenter.elementToJson(mod));
            }

            JSONObject jsonObject = new JSONObject();
            String urlParameters = "";
            try {
                jsonObject.put("mod_id", modId);
                jsonObject.put("level", level);
                jsonObject.put("parent", parentId);
                jsonObject.put("elements", array.toString());
                urlParameters = encodeParams(jsonObject,true);
            } catch (Exception e) {
            }

            composerPresenter.saveBizLevels(modId, urlParameters);

        }else {
            showToast(this,(ViewGroup) findViewById(R.id.custom_toast_layout_id),getResources().getString(R.string.missing_elements),"error");
        }
    }

    /**
     * Independent ifs rather than else-if; each id matches one branch at most. Open and close are
     * ignored during an animation, so repeated taps cannot start overlapping reveals.
     */
    @Override
    public void onClick(View view) {
            super.onClick(view);
        if (view.getId() == R.id.fab) {
            if (!isAnimating)
                animateDialog(true);
        }
        if (view.getId() == R.id.closeAddDialog){
            if (!isAnimating)
                animateDialog(false);
        }
        if (view.getId() == R.id.btn_save_form){
            saveForm();
        }
        // Each element button closes the dialog, builds a fresh ModuleItem with a label and a type
        // number, initializes it, and opens its editor through insertElement. The branches differ
        // only in that label and number.
        if (view.getId() == R.id.paragraphElement) {
            animateDialog(false);
            ModuleItem mod = new ModuleItem();
            mod.setLabel("Paragraph");
            mod.setType(6);
            mod.initialize();
            insertElement(mod);
        }
        if (view.getId() == R.id.imageElement){
            animateDialog(false);
            ModuleItem mod = new ModuleItem();
            mod.setLabel("Image");
            mod.setType(5);
            mod.initialize();
            insertElement(mod);
        }
        if (view.getId() == R.id.pdfElement){
            animateDialog(false);
            ModuleItem mod = new ModuleItem();
            mod.setLabel("PDF");
            mod.setType(33);
            mod.initialize();
            insertElement(mod);
        }
        if (view.getId() == R.id.linkElement){
            animateDialog(false);
            ModuleItem mod = new ModuleItem();
            mod.setLabel("Web_Link");
            mod.setType(15);
            mod.initialize();
            insertElement(mod);
        }
        if (view.getId() == R.id.imageSlider){
            animateDialog(false);
            ModuleItem mod = new ModuleItem();
            mod.setLabel("Slider");
            mod.setType(9);
            mod.initialize();
            insertElement(mod);
        }
        if (view.getId() == R.id.bigTextElement){
            animateDialog(false);
            ModuleItem mod = new ModuleItem();
            mod.setLabel("large_text");
            mod.setType(34);
            mod.initialize();
            insertElement(mod);
        }
        if (view.getId() == R.id.phoneElement){
            animateDialog(false);
            ModuleItem mod = new ModuleItem();
            mod.setLabel("Phone");
            mod.setType(31);
            mod.initialize();
            insertElement(mod);
        }
        if (view.getId() == R.id.quoteElement){
            animateDialog(false);
            ModuleItem mod = new ModuleItem();
            mod.setLabel("quote");
            mod.setType(35);
            mod.initialize();
            insertElement(mod);
        }
        if (view.getId() == R.id.audioElement){
            animateDialog(false);
            ModuleItem mod = new ModuleItem();
            mod.setLabel("Audio");
            mod.setType(8);
            mod.initialize();
            insertElement(mod);
        }
        if (view.getId() == R.id.videoElementAdd){
            animateDialog(false);
            ModuleItem mod = new ModuleItem();
            mod.setLabel("Video");
            mod.setType(7);
            mod.initialize();
            insertElement(mod);
        }
        if (view.getId() == R.id.locationElement){
            animateDialog(false);
            ModuleItem mod = new ModuleItem();
            mod.setLabel("Map");
            mod.setType(30);
            mod.initialize();

            insertElement(mod);
        }
    }

    /**
     * Back closes the innermost layer first: popup, then the add dialog, then a warning about
     * unsaved changes, and only then the default action. hasUnsavedChanges is set by any
     * successful popup save.
     */
    @Override
    public void onBackPressed() {
        if(isPopupShowing){
            closePopup();
        }else if (isDialogVisible) {
            animateDialog(false);
        } else if (hasUnsavedChanges) {

            AlertDialog.Builder builder = new AlertDialog.Builder(Composer.this);
            // Non-cancelable, so the user must choose: the positive button finishes without saving
            // and the negative one only dismisses.
            builder.setMessage(getResources().getString(R.string.not_saved))
                .setTitle(getString(R.string.menu_label_151))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.menu_label_40),
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Composer.this.finish();
                    }})
                .setNegativeButton(getResources().getString(R.string.menu_label_41),
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }});
            AlertDialog alert = builder.create();
            alert.show();

        } else
            super.onBackPressed();
    }

    /**
     * Only the base class's connection error code gets a toast; any other response just hides the
     * progress indicator.
     */
    @Override
    public void getJSON(int requestCode, String response) {
        hideProgress();

        if (requestCode == this.connectionErrorCode) {

            showToast(this,(ViewGroup) findViewById(R.id.custom_toast_layout_id),getResources().getString(R.string.comunication_error),"error");

        }
    }

    /**
     * Type 0 carries an error message string. Type 301 carries the loaded levels. Type 304 reports
     * a finished save.
     */
    @Override
    public void onResult(int type, Object result) {
        hideProgress();

        if (type == 0) {
            showToast(this,(ViewGroup) findViewById(R.id.custom_toast_layout_id),(String) result,"error",false);
        }

        if (type == 301) {
            JSONObject json = null;
            try {
                json = new JSONObject(result.toString());
                // Any code other than "1" keeps savedElements empty but still calls initViews, so
                // the composer opens with no elements. A JSONException skips initViews, so no
                // views are wired.
                if (json.getString("code").equals("1")) {
                    savedElements = BizLoader.parseModules(json.getJSONArray("data"));
                }
                initViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (type == 304) {
            // 81 replaces the 82 set in onCreate, telling the caller the save succeeded.
            setResult(81, null);
            finish();
        }

    }

    /**
     * Fades the background over the first 300 px of scroll: alpha = 1 - y/300. y 0 gives 1, y 150
     * gives 0.5, and y 300 or more gives 0, which also removes the gradient wrapper from layout.
     */
    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY) {
        CropImageView backImage = (CropImageView)findViewById(R.id.backgroundImage);
        int threshold = y;
        float alpha = (1.0f - (float) threshold / 300);
        if (alpha <= 0) {
            findViewById(R.id.gradiantWrapper).setVisibility(View.GONE);
            alpha = 0.0f;
        } else {
            findViewById(R.id.gradiantWrapper).setVisibility(View.VISIBLE);
        }
        backImage.setAlpha(alpha);
    }

    @Override
    public void onJsonResult(int requestCode, JSONObject json) {
        // Request code 56 leaves the progress indicator showing; every other code hides it. Code 0
        // also shows an error toast inside the popup.
        if (requestCode != 56) {
            hideProgress();
        }

        if (requestCode == 0) {
            showToast(this,(ViewGroup) popupView.findViewById(R.id.custom_toast_layout_id),getResources().getString(R.string.comunication_error),"error");

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 60 and 203 deliver an image, 61 a document
            switch (requestCode) {
                case 60:
                case 203:
                    uploadImage();
                    break;
                case 61:
                    uploadPdf();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Names the files after the current time in milliseconds and uploads four PNGs: the full image
     * and a resizeBitmap thumbnail (95, 173), each to its own bucket, both under the storage path
     * and under "original/". The picked drawable must be a BitmapDrawable or the cast throws.
     */
    private void uploadImage() {
        showProgress("");
        String phpTime = Long.valueOf(System.currentTimeMillis()).toString();
        Bitmap image = ((BitmapDrawable)pickedImageView.getDrawable()).getBitmap();
        Bitmap thumb = resizeBitmap(image, 95,173);
        CloudStorageUploader gcs = new CloudStorageUploader(this);
        gcs.upload("paptap", String.format("%s/%s.png", appData.getStoragePath(), phpTime), CloudStorageUploader.FileType.png, null, image);
        gcs.upload("paptap-thumbs", String.format("%s/%s.png", appData.getStoragePath(), phpTime), CloudStorageUploader.FileType.png, null, thumb);
        gcs.upload("paptap", String.format("%s/original/%s.png", appData.getStoragePath(), phpTime), CloudStorageUploader.FileType.png, null, image);
        gcs.upload("paptap-thumbs", String.format("%s/original/%s.png", appData.getStoragePath(), phpTime), CloudStorageUploader.FileType.png, null, thumb);

        ((LinearLayout)pickedImageView.getParent()).setTag(String.format("%s/paptap/%s/%s.png", getPreference("storageUrl", this), appData.getStoragePath(), phpTime));
    }

    /**
     * pickedFileInfo[1] holds the extension, compared without case so "PDF" passes, and [2] is
     * used unchanged as the stored file name. Anything else hides the progress indicator and shows
     * an error toast instead of uploading.
     */
    private void uploadPdf() {
        showProgress("");
        if (pickedFileInfo[1].toLowerCase().equals("pdf")) {
            String phpTime = pickedFileInfo[2];
            CloudStorageUploader gcs = new CloudStorageUploader(this);

            gcs.upload("paptap", String.format("%s/original/%s", appData.getStoragePath(), phpTime), CloudStorageUploader.FileType.pdf,pickedFile);

            // The PDF's URL is kept as the tag of the popup's file-name view, pointing into the
            // "original" folder where the file was uploaded.
            popupView.findViewById(R.id.pdfFileName).setTag(String.format("%s/paptap/%s/original/%s", getPreference("storageUrl", this), appData.getStoragePath(), phpTime));

        } else {
            hideProgress();
            showToast(this,(ViewGroup) findViewById(R.id.custom_toast_layout_id),getResources().getString(R.string.wrong_pdf),"error",false);

        }
    }

    /**
     * Only the end callback matters: once the slide-out finishes, the wrapper becomes GONE so it
     * stops covering the composer.
     */
    private Animation.AnimationListener loadingAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            findViewById(R.id.loadingWrapper).setVisibility(View.GONE);
        }
    };

    ImageLoader imageLoader;
    FloatingActionButton fab;
    /**
     * True while a circular reveal runs; onClick checks it before opening or closing the dialog.
     */
    boolean isAnimating = false;
    boolean isDialogVisible = false;

    // drag and drop elements
    dragLayoutView dragLayout;
    /**
     * Together with loadingSkipped, guarded by the lock on the activity: contentReady means
     * initViews finished first, and loadingSkipped means the splash wait finished or was skipped
     * first.
     */
    boolean contentReady = false;
    boolean loadingSkipped = false;
    /**
     * Set by each successful popup save; onBackPressed uses it to decide whether to warn before
     * leaving.
     */
    boolean hasUnsavedChanges = false;

}
