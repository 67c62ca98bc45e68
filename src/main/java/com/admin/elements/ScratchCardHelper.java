/*
 * Fetches a customer scratch card from the server, turns the JSON reply into a ScratchCardPrize
 * and shows a prize inside a caller-supplied RelativeLayout that must already contain views with
 * the ids prizeText, prizeInstruction, prizeGotIt, prizeWon, scratch_hand and scratchImageWrapper.
 * For a scratch card, the card bitmap is built only after the wrapper's first layout pass gives it
 * a size, and a ScratchView is laid over it; scratching past 70% removes that view and rains
 * confetti. Points and text prizes skip scratching and show their result straight away with
 * delayed confetti. Points prizes may raise the locally stored "points_balance", and the "Got it"
 * button hides the layout.
 */
package com.admin.elements;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ScratchCardPrize;
import com.global.PaptapApplication;
import com.paptap.pt429723.R;

import config.Constants;

import devTools.AppUtils;
import devTools.JsonTask;

import ui.objects.ScratchView;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratchCardHelper {

    /**
     * Builds the getCustomerScratchCard URL from the stored paptapUrl preference and hands it,
     * with the session's biz id, to a JsonTask created with request id 643 and the caller's
     * callback.
     */
    public static void fetchScratchCard(JsonTask.JsonCallback callback, String cscardId) {
        JsonTask jsonTask = new JsonTask(643, callback, PaptapApplication.getAppContext());
        String url = String.format("%s/api/%s.php?action=%s&cscard_id=%s", AppUtils.getPref("paptapUrl", PaptapApplication.getAppContext()), "user_api", "getCustomerScratchCard", cscardId);
        jsonTask.execute(url, DataManager.SessionHolder.instance.getBizId());
    }

    /**
     * Fields are read in order, and a missing or mistyped key throws at that key; the exception is
     * only printed and the partly filled prize is still returned. For example, if "text" is
     * absent, id, prize type and title are set but text, back type, back data and prize value stay
     * at their defaults.
     */
    public static ScratchCardPrize parseScratchCard(JSONObject reward) {
        ScratchCardPrize scratchCardPrize = new ScratchCardPrize();
        try {
            scratchCardPrize.setId(reward.getInt("cscard_id"));
            scratchCardPrize.setPrizeType(reward.getString("prize_type"));
            scratchCardPrize.setTitle(reward.getString("title"));
            scratchCardPrize.setText(reward.getString("text"));
            scratchCardPrize.setBackType(reward.getString("back_type"));
            scratchCardPrize.setBackData(reward.getString("back_data"));
            scratchCardPrize.setPrizeValue(reward.getString("prize_value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return scratchCardPrize;
    }


    /**
     * Passes addToBalance as true, so a points prize is added to the local balance when "Got it"
     * is tapped.
     */
    public static void showScratchCard(final RelativeLayout layout, final ScratchCardPrize prize) {
        showScratchCardWithPoints(layout, prize, true);
    }

    public static void showScratchCardWithPoints(final RelativeLayout layout, final ScratchCardPrize prize, boolean addToBalance) {
        String pointText = "";
        // A points prize, or any prize whose text is "consolation", shows its value followed by
        // the localized points word and hides the instruction. Other prizes keep the instruction
        // visible and show the value with an empty suffix, so "Free coffee" is shown as "Free
        // coffee " with a trailing space.
        if (prize.getPrizeType().equals("points") || prize.getText().equals("consolation")) {
            Resources res = PaptapApplication.getAppContext().getResources();
            pointText = res.getString(R.string.points);
            layout.findViewById(R.id.prizeInstruction).setVisibility(View.INVISIBLE);
        } else {
            layout.findViewById(R.id.prizeInstruction).setVisibility(View.VISIBLE);
        }
        TextView prizeView = (TextView) layout.findViewById(R.id.prizeText);
        prizeView.setText(String.format("%s %s", prize.getPrizeValue(), pointText));
        TextView instructionsView = (TextView) layout.findViewById(R.id.prizeInstruction);
        instructionsView.setText(PaptapApplication.getAppContext().getResources().getString(R.string.scratch_card_instructions));
        // The click listener is an anonymous class, so it is given a final copy of the flag to
        // capture.
        final boolean finalAdd = addToBalance;
        layout.findViewById(R.id.prizeGotIt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the "points" type changes the balance, not a consolation prize of another
                // type. Both values must parse as integers or parseInt throws; a stored "120" plus
                // a prize value of "30" is saved as "150".
                if (prize.getPrizeType().equals("points") && finalAdd) {
                    int origPoints = Integer.parseInt(AppUtils.getLocalValue("points_balance"));
                    int currentPoints = Integer.parseInt(prize.getPrizeValue());
                    AppUtils.setLocalValue("points_balance", String.valueOf(origPoints + currentPoints));
                }
                // The claim request is sent only when online, while the balance change above and
                // hiding the layout happen either way.
                if (AppUtils.isOnline(PaptapApplication.getAppContext())) {
                    JsonTask claimScratchCard = new JsonTask(PaptapApplication.getAppContext());
                    String endpoint = String.format("%s/api/user_api.php?action=%s&cscard_id=%s", AppUtils.getPref("paptapUrl", PaptapApplication.getAppContext()), "claimScratchReward", prize.getId());
                    claimScratchCard.execute(endpoint, null);
                }
                layout.setVisibility(View.GONE);
            }
        });

        final LinearLayout scratchWrapper = (LinearLayout) layout.findViewById(R.id.scratchImageWrapper);
        final ViewTreeObserver observer = scratchWrapper.getViewTreeObserver();
        // Measured sizes are still zero before layout, so building the bitmap waits for the first
        // global layout. The listener removes itself first so the card is built once, and it does
        // so through a fresh getViewTreeObserver() call because the observer captured earlier can
        // stop being alive.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scratchWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int desiredWidth = scratchWrapper.getMeasuredWidth();
                int desiredHeight = scratchWrapper.getMeasuredHeight();
                Bitmap newBitmap = createScratchBitmap(prize, desiredWidth, desiredHeight);
                final ScratchView scratchImage = new ScratchView(PaptapApplication.getAppContext(), newBitmap);
                scratchImage.setScaleType(ImageView.ScaleType.FIT_XY);
                scratchImage.setRevealListener(new ScratchView.RevealListener() {
                    @Override
                        public void onProgress(ScratchView scratchView, float percent) {
                            // Once 70% of the card is scratched, remove it and celebrate
                            if (percent >= 0.7) {
                                scratchImage.clearScratch();
                                LinearLayout scratchWrapper = (LinearLayout) layout.findViewById(R.id.scratchImageWrapper);
                                scratchWrapper.removeAllViews();
                                showConfetti(layout);
                            }
                        }

                        @Override
                        public void onStart(ScratchView scratchView) {

                        }
                });
                scratchImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                // The drawable is looked up by name at runtime; getIdentifier returns 0 when no
                // drawable with that name exists.
                int trans = PaptapApplication.getAppContext().getResources().getIdentifier("icon_transparent", "drawable", PaptapApplication.getAppContext().getPackageName());
                scratchImage.setImageResource(trans);
                LinearLayout wrapper = (LinearLayout) layout.findViewById(R.id.scratchImageWrapper);
                wrapper.addView(scratchImage);
            }
        });
        // Making the layout visible after the listener is registered brings about the layout pass
        // that builds the card.
        layout.setVisibility(View.VISIBLE);
        ImageView hand = (ImageView) layout.findViewById(R.id.scratch_hand);
        RelativeLayout.LayoutParams handTranslate = (RelativeLayout.LayoutParams) hand.getLayoutParams();
        // The hand is pushed half the screen height down, and its right margin is made negative by
        // half the screen width; on a 1080 by 1920 screen the top margin is 960 and the right
        // margin is -540.
        int frameWidth = Constants.screenWidth / 2;
        int frameHeight = Constants.screenHeight / 2;
        handTranslate.setMargins(0, frameHeight, (frameWidth * -1), 0);
        hand.setLayoutParams(handTranslate);
        hand.setVisibility(View.VISIBLE);
        // Offsets are fractions of the parent: x moves from 0.3 to 0.2 of its width and y from
        // -0.1 to 0 of its height. With a repeat count of 3 in REVERSE mode the motion plays four
        // times, going back and forth, at 1000 ms each.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0.3f,Animation.RELATIVE_TO_PARENT,0.2f,Animation.RELATIVE_TO_PARENT,-0.1f, Animation.RELATIVE_TO_PARENT,0.0f);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(3);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setInterpolator(new LinearInterpolator());
        hand.setAnimation(translateAnimation);
        hand.setVisibility(View.INVISIBLE);
    }

    public static void showPointsPrize(final RelativeLayout layout, int points, String pointMessage) {
        showPointsPrizeMessage(layout, points, true, pointMessage);
    }

    /**
     * Unlike the scratch flow, the balance is raised as soon as this is shown, not when "Got it"
     * is tapped. The stored balance must parse as an integer or parseInt throws.
     */
    public static void showPointsPrizeMessage(final RelativeLayout layout, int points, boolean addToBalance, String pointMessage) {
        if (addToBalance) {
            int origPoints = Integer.parseInt(AppUtils.getLocalValue("points_balance"));
            AppUtils.setLocalValue("points_balance", String.valueOf(origPoints + points));
        }

        // There is nothing to scratch here, so the hand hint is removed from the layout.
        layout.findViewById(R.id.scratch_hand).setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
        TextView prize = (TextView) layout.findViewById(R.id.prizeText);
        prize.setText(String.format("%s %s", points, PaptapApplication.getAppContext().getResources().getString(R.string.points)));

        TextView instructions = (TextView) layout.findViewById(R.id.prizeInstruction);
        instructions.setText(pointMessage);
        layout.findViewById(R.id.prizeWon).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.prizeInstruction).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.prizeGotIt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.setVisibility(View.GONE);
            }
        });
        // A Handler built with no arguments posts to the calling thread's looper, so this must run
        // on a thread that has one, normally the UI thread. Confetti starts 500 ms after the
        // layout becomes visible.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showConfetti(layout);
            }
        }, 500);
    }



    /**
     * A text prize does not change the balance, and the won label and instruction are hidden, so
     * only the text and the button remain.
     */
    public static void showTextPrize(final RelativeLayout layout, String prizeText) {
        layout.findViewById(R.id.scratch_hand).setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
        TextView prize = (TextView) layout.findViewById(R.id.prizeText);
        prize.setText(prizeText);
        layout.findViewById(R.id.prizeWon).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.prizeInstruction).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.prizeGotIt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.setVisibility(View.GONE);
            }
        });
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showConfetti(layout);
            }
        }, 500);
    }

    /**
     * Rains confetti once over the given layout in four colors taken from app resources.
     */
    private static void showConfetti(ViewGroup layout) {
        Resources res = PaptapApplication.getAppContext().getResources();
        com.github.jinatonic.confetti.CommonConfetti.rainingConfetti(layout, new int[]{res.getColor(R.color.adminGreen), res.getColor(R.color.red), res.getColor(R.color.yellow), res.getColor(R.color.adminBlueLight)}).oneShot();
    }

    /**
     * Layers are drawn in order onto an ARGB_8888 bitmap of the wrapper's size, each one painted
     * over the layers before it. Zero width or height makes createBitmap throw, which is why the
     * caller waits for layout.
     */
    private static Bitmap createScratchBitmap(ScratchCardPrize prize, int width, int height) {
        Bitmap mask = BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_card);
        mask = Bitmap.createScaledBitmap(mask, width, height, false);
        Bitmap combinedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(combinedImage);
        if (prize.getBackType().equals("color")) {
            Paint p = new Paint();
            // parseColor throws IllegalArgumentException when back_data is not a color it
            // recognizes, such as "#FF8800".
            p.setColor(Color.parseColor(prize.getBackData()));
            p.setStyle(Paint.Style.FILL);
            c.drawPaint(p);
            Bitmap scratchWaves = BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_waves);
            Bitmap waves = Bitmap.createScaledBitmap(scratchWaves, width, height, false);
            c.drawBitmap(waves, 0, 0, null);
            Bitmap scratchGradient = BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_gradient);
            Bitmap gradient = Bitmap.createScaledBitmap(scratchGradient, width, height, false);
            c.drawBitmap(gradient, 0, 0, null);
            Bitmap scratchStars = BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_stars);
            Bitmap stars = Bitmap.createScaledBitmap(scratchStars, width, height, false);
            c.drawBitmap(stars, 0, 0, null);
        } else {
            // The loaded image is drawn at the origin with no further scaling, so it covers the
            // card only as far as the returned bitmap's size.
            Bitmap image = AppUtils.loadBitmap(prize.getBackImageUrl(), height, width);
            c.drawBitmap(image, 0, 0, null);
            Bitmap scratchBlackLayer = BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_black_layer);
            Bitmap blackLayer = Bitmap.createScaledBitmap(scratchBlackLayer, width, height, false);
            c.drawBitmap(blackLayer, 0, 0, null);
            Bitmap scratchGradient = BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_gradient);
            Bitmap gradient = Bitmap.createScaledBitmap(scratchGradient, width, height, false);
            c.drawBitmap(gradient, 0, 0, null);
            Bitmap scratchStars = BitmapFactory.decodeResource(PaptapApplication.getAppContext().getResources(), R.drawable.scratch_stars);
            Bitmap stars = Bitmap.createScaledBitmap(scratchStars, width, height, false);
            c.drawBitmap(stars, 0, 0, null);
        }
        // The save and restore wrap the translate, so the mask drawn afterwards lines up at 0,0
        // again.
        c.save();
        TextPaint text = new TextPaint();
        text.setColor(Color.WHITE);
        text.setTextSize(70);
        text.setAntiAlias(true);
        // The title is drawn in uppercase at 70 px and wrapped to 400 px, centered within that
        // width. It is shifted 50 px right and centered vertically: with a height of 600 and a
        // text height of 170, the top edge is at 300 minus 85, which is 215.
        StaticLayout textLayout = new StaticLayout(prize.getTitle().toUpperCase(), text, 400, Layout.Alignment.ALIGN_CENTER, 1, 1, true);
        c.translate(50, (height / 2) - (textLayout.getHeight() / 2));
        textLayout.draw(c);
        c.restore();
        // Cut the composed card to the shape of the scratch card mask
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps the pixels already drawn only where the mask has alpha, scaled by that
            // alpha, so the card's outline follows the mask. Resetting the xfermode afterwards
            // leaves the paint in normal drawing mode.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            c.drawBitmap(mask, 0, 0, paint);
            paint.setXfermode(null);
        return combinedImage;
    }

}
