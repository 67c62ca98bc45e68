/*
 * Extends BizItem with subscription billing fields, each empty or false until set, and exposes
 * several of them and some inherited values under second names. getUsageNumber and
 * getValidityCount return whatever the inherited getUsageCount and getValidityAmount give, and
 * getVariantText returns the usage text.
 */
package com.biz.dataManagement;

/**
 * A subscription offer (module 10). The billing type and period unit arrive through setCountry
 * and setRegion, and can_cancel through setVerified.
 */
public class Organization extends BizItem {

    private String billingType = "";
    private String billingPeriod = "";
    private String city = "";
    private String usageText = "";
    private String validityText = "";
    /**
     * Primitive boolean, so false until setVerified(true) runs.
     */
    private boolean selfCancelEnabled;

    public String getCountry() {
        return billingType;
    }

    public String getBillingType() {
        return billingType;
    }

    public void setCountry(String billingType) {
        this.billingType = billingType;
    }

    /**
     * getRegion and getBillingPeriod both read billingPeriod; getCountry and getBillingType
     * likewise share billingType.
     */
    public String getRegion() {
        return billingPeriod;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }

    public void setRegion(String billingPeriod) {
        this.billingPeriod = billingPeriod;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getUsageText() {
        return usageText;
    }

    public void setUsageText(String usageText) {
        this.usageText = usageText;
    }

    public void setValidityText(String validityText) {
        this.validityText = validityText;
    }

    public boolean isSelfCancelEnabled() {
        return selfCancelEnabled;
    }

    public void setVerified(boolean selfCancelEnabled) {
        this.selfCancelEnabled = selfCancelEnabled;
    }

    public String getUsageNumber() {
        return getUsageCount();
    }

    public String getValidityCount() {
        return getValidityAmount();
    }

    /**
     * Goes through getUsageText, so it is empty until setUsageText runs.
     */
    public String getVariantText() {
        return getUsageText();
    }
}
