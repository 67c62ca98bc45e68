/*
 * Holds one coupon as a mutable, serializable bean: most fields are strings starting empty or "0",
 * a few are primitives, and two optional ones start null. Getters often answer under another name
 * than the matching setter, so a value written by setCouponHeader is read by getTitle or
 * getHeader. Nothing here parses, checks or derives values; price, dates, coordinates and counts
 * stay as the given text.
 */
package com.biz.dataManagement;

import java.io.Serializable;

/**
 * A coupon of the business (get_coupons.php). The title and header are the coupon header, the
 * coupon id is the record id, the description is the short description, claimed and claimed count
 * are the claimed value, the call and sms numbers are call and sms, and an expired coupon is
 * hidden. redeemCode and minCartTotal stay null unless the server sent them.
 */
public class PTCouponObject implements Serializable {

    /**
     * Empty until setRecordId runs; getCouponId is its only reader.
     */
    private String recordId = "";
    private String bizId = "";
    private String couponType = "";
    /**
     * Starts as "0", so the claimed count parses as a number even before setCouponClaimed runs.
     */
    private String couponClaimed = "0";
    private String couponHeader = "";
    private String couponImage = "";
    private String shortDescription = "";
    private String timeLeft = "";
    private String hours = "";
    private String disclaimer = "";
    private String fullDescription = "";
    private String terms = "";
    private String endDate = "";
    private String bizIcon = "";
    private String categoryName = "";
    /**
     * price and vat start as "0", which Double.parseDouble accepts, unlike the empty default of
     * the other strings.
     */
    private String price = "0";
    private String vat = "0";
    private String itemId = "";
    /**
     * 0 until setItemType runs; an int cannot hold null.
     */
    private int itemType;
    /**
     * Coordinates are text, empty by default; parsing them before their setters run throws
     * NumberFormatException.
     */
    private String longitude = "";
    private String latitude = "";
    private String sms = "";
    private String call = "";
    private String email = "";
    /**
     * false by default, so isHidden reports a new coupon as visible until setExpired(true) is
     * called.
     */
    private boolean expired;
    private String redeemCode;
    /**
     * redeemCode and minCartTotal have no initial value, so their getters may return null, and
     * Double.parseDouble(getMinCartValue()) then throws NullPointerException.
     */
    private String minCartTotal;

    public String getCouponId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getCouponType() {
        return couponType;
    }

    public void setCouponType(String couponType) {
        this.couponType = couponType;
    }

    /**
     * getClaimed and getClaimedCount return the same text, "0" by default.
     */
    public String getClaimed() {
        return couponClaimed;
    }

    public String getClaimedCount() {
        return couponClaimed;
    }

    public void setCouponClaimed(String couponClaimed) {
        this.couponClaimed = couponClaimed;
    }

    /**
     * getTitle and getHeader both read couponHeader, which only setCouponHeader writes.
     */
    public String getTitle() {
        return couponHeader;
    }

    public String getHeader() {
        return couponHeader;
    }

    public void setCouponHeader(String couponHeader) {
        this.couponHeader = couponHeader;
    }

    /**
     * Returns the coupon image as stored; getBizIcon reads a separate field.
     */
    public String getImage() {
        return couponImage;
    }

    public void setCouponImage(String couponImage) {
        this.couponImage = couponImage;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * Returns the short description; the full description has its own getter.
     */
    public String getDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(String timeLeft) {
        this.timeLeft = timeLeft;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getBizIcon() {
        return bizIcon;
    }

    public void setBizIcon(String bizIcon) {
        this.bizIcon = bizIcon;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getVat() {
        return vat;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * Reads the field written by setSms; getCallNumber below does the same for setCall.
     */
    public String getSmsNumber() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public String getCallNumber() {
        return call;
    }

    public void setCall(String call) {
        this.call = call;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Reads only the expired flag; endDate and timeLeft are not consulted, so a coupon past its
     * end date stays visible unless setExpired(true) was called.
     */
    public boolean isHidden() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getRedeemCode() {
        return redeemCode;
    }

    public void setRedeemCode(String redeemCode) {
        this.redeemCode = redeemCode;
    }

    /**
     * Reader for setMinCartTotal under a different name; null until that setter runs.
     */
    public String getMinCartValue() {
        return minCartTotal;
    }

    public void setMinCartTotal(String minCartTotal) {
        this.minCartTotal = minCartTotal;
    }
}
