package com.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import devTools.PaptapApi;

/**
 * Rates the business inside the app: a dialog with five stars, and the chosen rating sent to the
 * app's server (set_rate.php).
 */
public class MarketHelper {

    private final Activity activity;

    public MarketHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the rating dialog titled with the app's name. On OK the rating is sent on a worker
     * thread; onRated, when not null, then runs on the UI thread. Cancel sends nothing.
     */
    public void rate(final String bizId, String appName, final Runnable onRated) {
        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setView(wrapper)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    final float rating = ratingBar.getRating();
                    new Thread(() -> {
                        try {
                            PaptapApi.setRate(bizId, rating, activity);
                            if (onRated != null)
                                activity.runOnUiThread(onRated);
                        } catch (Exception e) {
                            if (e.getMessage() != null)
                                Log.e("MarketHelper", e.getMessage());
                        }
                    }).start();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
