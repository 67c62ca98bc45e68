package com.biz.dataManagement;

/**
 * A punch-pass offer (module 11). The total number of uses arrives through setPhone and
 * is_featured through setActive. The limit and duration getters read the validity fields and
 * the period getters the usage rule fields of BizItem.
 */
public class Person extends BizItem {

    private String phone = "";
    private String address = "";
    private String email = "";

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setActive(boolean active) {
        setFeatured(active);
    }

    public String getLimitType() {
        return getUsageType();
    }

    public String getLimitCount() {
        return getValidityAmount();
    }

    public String getLimitUnit() {
        return getValidityUnit();
    }

    public String getDuration() {
        return getValidityAmount();
    }

    public String getDurationUnit() {
        return getValidityUnit();
    }

    public String getPeriodCount() {
        return getUsageCount();
    }

    public String getPeriodUnit() {
        return getUsagePeriod();
    }

    public String getValidFromRaw() {
        return getValidFrom();
    }

    public String getValidToRaw() {
        return getValidTo();
    }

    public String getStartTimestamp() {
        return getValidFrom();
    }

    public String getVariantText() {
        return getPhone();
    }
}
