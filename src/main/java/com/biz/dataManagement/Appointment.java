package com.biz.dataManagement;

/**
 * One of the customer's subscriptions (cust_sub_data / tbl_pz_subscriptions). The parsers fill
 * it through historical names: setTitle holds the usage start time, the location the usage end
 * time, the priority the customer subscription id, the capacity the business id, the start time
 * the status, the end time the next renewal, the seats the uses left, enabled the primary flag
 * and the note the QR code URL.
 */
public class Appointment extends Organization {

    private String heading = "";
    private String usageStart = "";
    private int subscriptionId;
    private int capacity;
    private String status = "";
    private String expirationDate = "";
    private int seats;
    private boolean primary;
    private String note = "";
    private String externalType = "";

    public void setHeading(String heading) {
        this.heading = heading;
    }

    // The screens show the subscription by its name and title: the heading (md_head). The row id
    // stays the id; the parsers' setTitle is the usage start time.
    @Override
    public String getName() {
        return heading;
    }

    @Override
    public String getTitle() {
        return heading;
    }

    @Override
    public void setTitle(String usageStart) {
        this.usageStart = usageStart;
    }

    public void setRowId(String rowId) {
        setName(rowId);
    }

    public String getParentId() {
        return getId();
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public void setPriority(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStartTime(String status) {
        this.status = status;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setEndTime(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getSeats() {
        return seats;
    }

    public int getUsagesLeft() {
        return seats;
    }

    public int getUsesLeft() {
        return seats;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public void setPurchaseTime(String purchaseTime) {
        setDate(purchaseTime);
    }

    public String getStartDate() {
        return usageStart;
    }

    public String getLocation() {
        return getEndDate();
    }

    public void setLocation(String usageEnd) {
        setUsagePeriodEnd(usageEnd);
    }

    public String getExpiryType() {
        return getValidityType();
    }

    public String getExpirationType() {
        return getValidityType();
    }

    public void setUsageType(String usageType) {
        setUsagePeriod(usageType);
    }

    public String getUsageLimit() {
        return getUsageType();
    }

    public void setUsageCapacity(String usageCapacity) {
        setUsageRuleCapacity(usageCapacity);
    }

    public void setRuleUnit(String ruleUnit) {
        setUsageRulePeriodUnit(ruleUnit);
    }

    public void setBillingType(String billingType) {
        setCountry(billingType);
    }

    public void setBillingPeriodUnit(String billingPeriodUnit) {
        setRegion(billingPeriodUnit);
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setEnabled(boolean primary) {
        this.primary = primary;
    }

    public void setCancellable(boolean cancellable) {
        setVerified(cancellable);
    }

    public String getNote() {
        return note;
    }

    public String getQrCode() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setExternalType(String externalType) {
        this.externalType = externalType;
    }
}
