package com.global;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Twitter sign-in: the user's access token is kept in the "twitter_oauth" preferences
 * ("oauth_token", "oauth_token_secret"), where PaptapApi reads it for the timeline.
 */
public class T4JTwitterLoginActivity extends Activity {

    static final String PREFS = "twitter_oauth";
    static final String KEY_TOKEN = "oauth_token";
    static final String KEY_TOKEN_SECRET = "oauth_token_secret";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, 0);
    }

    public static String getAccessToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static String getAccessTokenSecret(Context context) {
        return prefs(context).getString(KEY_TOKEN_SECRET, null);
    }

    /**
     * Forgets the stored token, so the next timeline request uses the app's own token.
     */
    public static void clearCredentials(Context context) {
        prefs(context).edit().remove(KEY_TOKEN).remove(KEY_TOKEN_SECRET).apply();
    }
}
