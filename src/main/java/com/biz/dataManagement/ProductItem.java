package com.biz.dataManagement;

/**
 * One of the customer's punch passes (cust_pass_data / tbl_pz_punch_passes). The parsers fill it
 * through historical names: width holds the customer pass id, height the business id, color the
 * status, tint the texture color, subject the next renewal, count the rule uses left, code the
 * usage start, reference the usage end, kind the uses left, total uses the pass capacity, owner
 * the QR code URL and active2 the primary flag.
 */
public class ProductItem extends Person {

    private String heading = "";
    private int width;
    private int height;
    private String status = "";
    private String tint = "";
    private String subject = "";
    private int count;
    private String code = "";
    private String reference = "";
    private boolean primary;
    private String kind = "";
    private String totalUses = "";
    private String owner = "";
    private String externalType = "";

    public void setHeading(String heading) {
        this.heading = heading;
    }

    // The screens show the pass by its name and title: the heading (md_head). The row id stays
    // the id.
    @Override
    public String getName() {
        return heading;
    }

    @Override
    public String getTitle() {
        return heading;
    }

    public void setRowId(String rowId) {
        setName(rowId);
    }

    public String getParentId() {
        return getId();
    }

    public int getWidth() {
        return width;
    }

    public int getPassId() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public void setColor(String status) {
        this.status = status;
    }

    @Override
    public String getTexture() {
        return tint;
    }

    @Override
    public String getTextureIndex() {
        return tint;
    }

    public void setTint(String tint) {
        this.tint = tint;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getCount() {
        return count;
    }

    public int getUsesLeft() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPurchaseTime(String purchaseTime) {
        setDate(purchaseTime);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setUsageType(String usageType) {
        setUsagePeriod(usageType);
    }

    public String getUsageLimit() {
        return getUsageType();
    }

    public void setRuleUnit(String ruleUnit) {
        setUsageRulePeriodUnit(ruleUnit);
    }

    public void setUsageCapacity(String usageCapacity) {
        setUsageRuleCapacity(usageCapacity);
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setActive2(boolean primary) {
        this.primary = primary;
    }

    @Override
    public String getKind() {
        return kind;
    }

    public String getEntriesLeft() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getTotal() {
        return totalUses;
    }

    public String getTotalEntries() {
        return totalUses;
    }

    // The number of entries, which the offer (Person) gives as its phone.
    @Override
    public String getPhone() {
        return totalUses;
    }

    public void setTotalUses(String totalUses) {
        this.totalUses = totalUses;
    }

    public String getNote() {
        return owner;
    }

    public String getQrCode() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setExternalType(String externalType) {
        this.externalType = externalType;
    }
}
