/*
 * Stand-in for com.stripe.android.model.Token (the Stripe Android SDK; not served for this
 * build). A small replacement written from the app's call (ActionPopUp.chargeCard: getId());
 * not the original.
 */
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
