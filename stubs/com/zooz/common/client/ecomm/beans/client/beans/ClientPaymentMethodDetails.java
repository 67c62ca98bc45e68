/*
 * Stand-in for the Zooz payment SDK's ClientPaymentMethodDetails (no registry serves the SDK).
 * A small replacement written from the app's calls (ActionPopUp: the constructor and
 * setUserIdNumber); not the original. Offline, only the card number is needed (for its last
 * four digits in an approved answer).
 */
package com.zooz.common.client.ecomm.beans.client.beans;

public class ClientPaymentMethodDetails {

    private final String cardNumber;
    private String userIdNumber;

    public ClientPaymentMethodDetails(String cardNumber, String expirationMonth, String expirationYear, String cvvNumber, String cardHolderName) {
        this.cardNumber = cardNumber;
    }

    public void setUserIdNumber(String userIdNumber) {
        this.userIdNumber = userIdNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
