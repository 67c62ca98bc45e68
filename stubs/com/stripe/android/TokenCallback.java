/*
 * Stand-in for com.stripe.android.TokenCallback (the Stripe Android SDK; not served for this
 * build). Written from the app's anonymous subclass in ActionPopUp.chargeCard; not the original.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {

    void onSuccess(Token token);

    void onError(Exception error);
}
