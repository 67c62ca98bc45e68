/*
 * Stand-in for com.stripe.android.Stripe (the Stripe Android SDK; not served for this build).
 * A small replacement written from the app's calls (ActionPopUp.chargeCard: the constructor and
 * createToken); not the original. No network: the card is declined (onError) unless
 * standin.payment.PaymentStandIn.approveNextPayment(true) was called. The callback runs at once,
 * on the calling thread.
 */
package com.stripe.android;

import android.content.Context;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

import standin.payment.PaymentStandIn;

public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(Card card, TokenCallback callback) {
        if (PaymentStandIn.takeApproval())
            callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
        else
            callback.onError(new Exception("Your card was declined."));
    }
}
