package com.biz.dataManagement;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Common part of the subscription and punch-pass offers (Organization, Person) and of the
 * customer's own subscriptions and punch passes (Appointment, ProductItem).
 *
 * The getters read the offer's extra_data fields under the names the screens use: the validity
 * (service / validity type) is usage_period, its amount and unit usage_period_number and
 * usage_period_unit, valid from / to usage_period_start / end; the usage rule (usage type) is
 * usage_rule_type, its count usage_rule_capacity and its period usage_rule_period_unit. The name
 * holds the row id, which is also the id. Text fields start empty, so the screens can compare
 * them without null checks.
 */
public class BizItem implements Serializable {

    private String title = "";
    private String name = "";
    private String description = "";
    private String info = "";
    private float price;
    private int icon;
    private String date = "";
    private String color = "";
    private String nextView = "";
    private String usagePeriod = "";
    private String usagePeriodStart = "";
    private String usagePeriodEnd = "";
    private String usagePeriodNumber = "";
    private String usagePeriodUnit = "";
    private String usageRuleCapacity = "";
    private String usageRulePeriodUnit = "";
    private String usageRuleType = "";
    private String primaryItemId = "";
    private boolean featured;
    private ArrayList<IncludedItem> includedItems = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisclaimer() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public int getPictureId() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getCreatedDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    // The card texture is numbered by md_icon (texture<N>_4, texture<N>_pager); the local tables
    // keep md_icon but not the colour.
    public String getTexture() {
        return String.valueOf(icon);
    }

    public String getTextureIndex() {
        return String.valueOf(icon);
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getKind() {
        return nextView;
    }

    public String getViewType() {
        return nextView;
    }

    public void setNextView(String nextView) {
        this.nextView = nextView;
    }

    public String getServiceType() {
        return usagePeriod;
    }

    public String getValidityType() {
        return usagePeriod;
    }

    public void setUsagePeriod(String usagePeriod) {
        this.usagePeriod = usagePeriod;
    }

    public String getValidFrom() {
        return usagePeriodStart;
    }

    public void setUsagePeriodStart(String usagePeriodStart) {
        this.usagePeriodStart = usagePeriodStart;
    }

    public String getValidTo() {
        return usagePeriodEnd;
    }

    public String getEndDate() {
        return usagePeriodEnd;
    }

    public void setUsagePeriodEnd(String usagePeriodEnd) {
        this.usagePeriodEnd = usagePeriodEnd;
    }

    public String getValidityAmount() {
        return usagePeriodNumber;
    }

    public void setUsagePeriodNumber(String usagePeriodNumber) {
        this.usagePeriodNumber = usagePeriodNumber;
    }

    public String getValidityUnit() {
        return usagePeriodUnit;
    }

    public void setUsagePeriodUnit(String usagePeriodUnit) {
        this.usagePeriodUnit = usagePeriodUnit;
    }

    public String getUsageCount() {
        return usageRuleCapacity;
    }

    public void setUsageRuleCapacity(String usageRuleCapacity) {
        this.usageRuleCapacity = usageRuleCapacity;
    }

    public String getUsagePeriod() {
        return usageRulePeriodUnit;
    }

    public void setUsageRulePeriodUnit(String usageRulePeriodUnit) {
        this.usageRulePeriodUnit = usageRulePeriodUnit;
    }

    public String getUsageType() {
        return usageRuleType;
    }

    public void setUsageRuleType(String usageRuleType) {
        this.usageRuleType = usageRuleType;
    }

    public void setPrimaryItemId(String primaryItemId) {
        this.primaryItemId = primaryItemId;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public ArrayList<IncludedItem> getIncludedItems() {
        return includedItems;
    }

    public void setIncludedItems(ArrayList<IncludedItem> includedItems) {
        this.includedItems = includedItems;
    }

    public void addChild(IncludedItem item) {
        includedItems.add(item);
    }

    /** The item type of the included items, taken from the first one; empty when there is none. */
    public String getItemType() {
        return includedItems == null || includedItems.isEmpty() ? "" : includedItems.get(0).getType();
    }
}
