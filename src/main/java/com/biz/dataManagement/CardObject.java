/*
 * Holds one saved payment card whose last four digits, card type, vendor and inner id are fixed
 * when it is built. The used flag is the only field that can change afterwards.
 */
package com.biz.dataManagement;

import java.io.Serializable;

/**
 * The customer's saved payment card (default_payment_source). used is set while the checkout pays
 * with it.
 */
public class CardObject implements Serializable {

    private String last4 = "";
    private String cardType = "";
    private String vendor = "";
    private String cardInnerId = "";
    /**
     * Starts false on every new card. setUsed is the only method that changes any field after the
     * constructor.
     */
    private boolean used;

    public String getLast4() {
        return last4;
    }

    public String getCardType() {
        return cardType;
    }

    public String getVendor() {
        return vendor;
    }

    public String getCardInnerId() {
        return cardInnerId;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * Arguments are stored as given, so a null passed here replaces the empty-string default and
     * the matching getter then returns null.
     */
    public CardObject(String last4, String cardType, String vendor, String cardInnerId) {
        this.last4 = last4;
        this.cardType = cardType;
        this.vendor = vendor;
        this.cardInnerId = cardInnerId;
    }
}
