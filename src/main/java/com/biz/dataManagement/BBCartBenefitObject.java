/*
 * Keeps one benefit applied to a customer's cart as an ObjectBox entity, and exposes its columns
 * under alias getters. The minimum cart amount is parsed from the quantity text, the redeem state
 * is the status, and the value and name repeat value and title. The id the order sends is
 * benefitId, not the ObjectBox key.
 */
package com.biz.dataManagement;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.io.Serializable;

/**
 * A benefit applied to a customer's cart, kept in ObjectBox.
 */
@Entity
public class BBCartBenefitObject implements Serializable {

    /**
     * ObjectBox assigns this storage key when an object with id 0 is first put; it is separate
     * from benefitId, and getId does not return it.
     */
    @Id
    long id;
    String title;
    String description;
    long benefitId;
    /**
     * BenefitFields.ownerId points at this column, so queries for one customer's benefits filter
     * on it.
     */
    String customerId;
    String rewardType;
    String quantity;
    String sourceTable;
    float value;
    String status;

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String value) {
        this.customerId = value;
    }

    public String getRewardType() {
        return rewardType;
    }

    public void setRewardType(String value) {
        this.rewardType = value;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String value) {
        this.quantity = value;
    }

    public String getSourceTable() {
        return sourceTable;
    }

    public void setSourceTable(String value) {
        this.sourceTable = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public long getBenefitId() {
        return benefitId;
    }

    public void setBenefitId(long value) {
        this.benefitId = value;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public String getName() {
        return title;
    }

    public String getType() {
        return rewardType;
    }

    /** The id of the benefit applied, as the order sends it. */
    public String getId() {
        // Turns the numeric benefit id into text, e.g. benefitId 42 gives "42".
        return String.valueOf(benefitId);
    }

    /** The cart subtotal the benefit needs, kept in quantity. */
    public float getMinCartAmount() {
        // Null or empty quantity gives 0; "25.5" gives 25.5f; any other text that is not a number
        // makes Float.parseFloat throw NumberFormatException.
        return quantity == null || quantity.isEmpty() ? 0 : Float.parseFloat(quantity);
    }

    public float getMinimumAmount() {
        return getMinCartAmount();
    }

    public String getBenefitRedeem() {
        return status;
    }

    public float getBenefitValue() {
        return value;
    }
}
