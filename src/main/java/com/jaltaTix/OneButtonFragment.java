/*
 * Builds a screen around one large round button taken from the first action-params entry in the
 * session. onCreateView loads a theme image and sets the centre and bottom labels. When the layout
 * state is non-zero it also applies the layout and toolbar, then paints layered oval gradients in
 * the primary colour and wires press animation and click handling to the innermost layer. Taps go
 * through ActionHandler, which either opens a module or runs the item's action. updateLabels runs
 * last, so when the action is available the alternate texts replace the ones set earlier.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.biz.dataManagement.DataManager;
import com.global.ActionHandler;
import com.paptap.pt429723.R;

import devTools.AppUtils;

public class OneButtonFragment extends BaseFragment {
    devTools.ImageLoader imageLoader;
    boolean isLoaded = false;
    /**
     * Set once in onCreateView from the session and read later by the click listener and
     * updateLabels, so both work on the same entry.
     */
    com.biz.dataManagement.ActionParams item;
    ViewGroup container;
    TextView centerLabel;
    TextView bottomLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        rootView = inflater.inflate(R.layout.one_button_layout, container, false);
        activity = (Activity) rootView.getContext();
        this.layoutInflater = inflater;
        this.container = container;
        dbHelper = new devTools.DatabaseHelper(activity);
        imageLoader = new devTools.ImageLoader(getActivity());

        ImageView imagePlaceHolder = (ImageView) rootView.findViewById(R.id.imagePlaceholder);
        String themeName = DataManager.SessionHolder.Session.getThemeName();
        // Only the first entry of the session's action params drives this screen; any further
        // entries are ignored.
        item = (com.biz.dataManagement.ActionParams) DataManager.SessionHolder.getActionParams().get(0);
        String imageName = item.getImageName();

        if (imagePlaceHolder != null) {
            // URL is "<themeUrl>/templates/<theme>/<image>", for a theme "dark" and image "b.png"
            // giving ".../templates/dark/b.png", cached under "theme/dark".
            String imageMainUrl = String.format("%s/templates/%s/%s", AppUtils.getConfig("themeUrl", getActivity()), themeName, imageName);
            String cacheFilePath = String.format("theme/%s", themeName);
            String primaryColor = DataManager.SessionHolder.Session.getPrimaryColor();
            imageLoader.load(
                    imageMainUrl, imageName, imagePlaceHolder, cacheFilePath,
                    primaryColor, 60, 60);
        }

        centerLabel = (TextView) rootView.findViewById(R.id.centerText);
        centerLabel.setText(item.getCenterText());
        centerLabel.setTextColor(Color.parseColor(AppUtils.normalizeColor(DataManager.SessionHolder.Session.getPrimaryColor())));

        bottomLabel = (TextView) rootView.findViewById(R.id.bottomText);
        bottomLabel.setText(item.getBottomText());
        bottomLabel.setTextColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));

        setLoading(false);

        // A zero layout state skips building the button and navigates back, but updateLabels below
        // still runs on the labels already filled in.
        if (getLayoutState() != 0) {
            initViews();
            initData();
        } else {
            ((BizBaseActivity) getActivity()).navigateBack(true);
        }
        // Runs after the labels were first filled so its alternate texts win whenever the action
        // is available.
        updateLabels();
        return rootView;
    }

    private void initData() {
        applyLayout(DataManager.SessionHolder.getLayoutName());
        setupToolbar();
        setupButtons();
    }

    /**
     * Stacks three styled layers: an outer oval gradient, a solid ring recoloured in place, and an
     * inner oval with the reverse gradient. The innermost fill carries the touch and click
     * behaviour.
     */
    public void setupButtons() {
        final ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // With null positions the three colours are spread evenly at the top, middle and
                // bottom of the current height: .98, .98, .8 through AppUtils.withAlpha, so only
                // the lower half shifts. resize is called with the drawable's size, so the
                // gradient always spans the full height.
                LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                        new int[]{
                                AppUtils.withAlpha(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()), .98f),
                                AppUtils.withAlpha(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()), .98f),
                                AppUtils.withAlpha(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()), .8f)},
                        null, Shader.TileMode.REPEAT);
                return linearGradient;
            }
        };

        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new OvalShape());
        paintDrawable.setShaderFactory(shaderFactory);
        LinearLayout baseButton = (LinearLayout) rootView.findViewById(R.id.baseButton);
        AppUtils.setBackground(baseButton, paintDrawable);

        LinearLayout baseButtonPixel = (LinearLayout) rootView.findViewById(R.id.baseButtonpixel);
        // The layout must give this view a GradientDrawable background, since the cast fails on
        // any other drawable type; its colour is changed in place.
        GradientDrawable drawable = (GradientDrawable) baseButtonPixel.getBackground();
        drawable.setColor(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()));

        final ShapeDrawable.ShaderFactory shaderFactory1 = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Same stops as the outer gradient in reverse order (.8 at the top, .98 from the
                // middle down), so the inner oval shades opposite to the outer one.
                LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                        new int[]{
                                AppUtils.withAlpha(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()), .8f),
                                AppUtils.withAlpha(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()), .98f),
                                AppUtils.withAlpha(Color.parseColor(DataManager.SessionHolder.Session.getPrimaryColor()), .98f)},
                        null, Shader.TileMode.REPEAT);
                return linearGradient;
            }
        };

        PaintDrawable paintDrawable1 = new PaintDrawable();
        paintDrawable1.setShape(new OvalShape());
        paintDrawable1.setShaderFactory(shaderFactory1);
        LinearLayout baseButtonInner = (LinearLayout) rootView.findViewById(R.id.baseButtonInner);
        AppUtils.setBackground(baseButtonInner, paintDrawable1);


        LinearLayout innerPart = (LinearLayout) rootView.findViewById(R.id.baseButtonInnerFill);

        AppUtils.setBackground(innerPart, createBackground());
        innerPart.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On press the view shrinks to 97% around its centre in 70 ms, and fillAfter holds
                // the shrunk size. On release a 1-to-1 scale over 100 ms replaces that animation
                // and returns the view to full size.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ScaleAnimation animation = new ScaleAnimation(1, .97f, 1, .97f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(70);

                    AnimationSet animationSet = new AnimationSet(false);
                    animationSet.setFillAfter(true);
                    animationSet.setFillEnabled(true);

                    animationSet.addAnimation(animation);

                    v.startAnimation(animationSet);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ScaleAnimation animation = new ScaleAnimation(1, 1, 1, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(100);

                    AnimationSet animationSet = new AnimationSet(false);
                    animationSet.setFillAfter(true);
                    animationSet.setFillEnabled(true);

                    animationSet.addAnimation(animation);

                    v.startAnimation(animationSet);
                }
                // Returning false leaves the event to the view's own handling, which is what still
                // delivers the click to the listener below.
                return false;
            }
        });

        innerPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String eventAction = item.getAction();
                String eventActionAlt = item.getActionName();
                ActionHandler actionHandler = new ActionHandler(getActivity(), item, OneButtonFragment.this);

                // An available action other than "addAppointment" runs getAction(), with
                // "openModule" routed to openModule. In every other case, including an unavailable
                // action, getActionName() is passed to handleAction instead. Exceptions from
                // handleAction are printed and swallowed, so a failed tap leaves the screen as it
                // was.
                if (actionHandler.isActionAvailable() && !item.getActionName().equals("addAppointment")) {
                    if (eventAction.equals("openModule")) {
                        openModule(item.getModule());
                    } else {
                        try {
                            actionHandler.handleAction(eventAction);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        actionHandler.handleAction(eventActionAlt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ((BizBaseActivity) getActivity()).hideProgress();
    }

    /**
     * Asks a fresh ActionHandler whether the item's action is available. If so, both labels switch
     * to the alternate texts in the normalized primary colour; otherwise the texts from
     * onCreateView stay.
     */
    private void updateLabels() {
        ActionHandler actionHandler = new ActionHandler(getActivity(), item, this);
        boolean isAvailable = actionHandler.isActionAvailable();

        if (isAvailable) {
            bottomLabel.setText(item.getAltBottomText());
            bottomLabel.setTextColor(Color.parseColor(AppUtils.normalizeColor(DataManager.SessionHolder.Session.getPrimaryColor())));
            centerLabel.setText(item.getAltCenterText());
            centerLabel.setTextColor(Color.parseColor(AppUtils.normalizeColor(DataManager.SessionHolder.Session.getPrimaryColor())));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is set up again on every resume, not only at creation.
        setupToolbar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
