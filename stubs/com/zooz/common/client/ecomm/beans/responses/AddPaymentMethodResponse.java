/*
 * Stand-in for the Zooz payment SDK's AddPaymentMethodResponse (no registry serves the SDK).
 * A small replacement written from the app's calls (ActionPopUp.onPaymentMethodAdded reads the
 * three getters); not the original.
 */
package com.zooz.common.client.ecomm.beans.responses;

public class AddPaymentMethodResponse extends ZoozResponseObject {

    private final String paymentMethodToken;
    private final String paymentMethodType;
    private final String lastFourDigits;

    public AddPaymentMethodResponse(String paymentMethodToken, String paymentMethodType, String lastFourDigits) {
        this.paymentMethodToken = paymentMethodToken;
        this.paymentMethodType = paymentMethodType;
        this.lastFourDigits = lastFourDigits;
    }

    public String getPaymentMethodToken() {
        return paymentMethodToken;
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }

    public String getLastFourDigits() {
        return lastFourDigits;
    }
}
