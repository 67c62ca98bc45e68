package com.biz.dataManagement;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Transient;
import io.objectbox.relation.ToMany;

import java.io.Serializable;
import java.util.List;

/**
 * A loyalty card, coupon or other benefit of a customer, kept in ObjectBox (entity id 9).
 * PTLoyaltyObjectInfo describes its properties; their model ids are pinned in
 * objectbox-model.json. card_id is the server's card id and the box key. Fields that are not
 * stored are marked transient.
 */
@Entity
public class PTLoyaltyObject implements Serializable {

    @Id(assignable = true)
    long card_id;
    String bizid;
    String image;
    String header;
    String description;
    String program_type;
    String stamp_type;
    String stamp_number;
    String stamp_entry;
    String reward_entry;
    String reward_type;
    String reward_number;
    String valid_from;
    String valid_to;
    String disclaimer;
    String customer_card_id;
    String stamps;
    String benefit_id;
    String customer_card_redeemed;
    String customer_card_code;
    String customerCardRedeemDate;
    String benefit_date;
    String benefit_type;
    int active_customers;
    String redeemedCode;
    String typeItem;
    boolean isSelected;
    String externalId;
    String stampItems;
    String rewardItems;
    boolean visible;
    boolean expired;

    ToMany<ValueObject> stampValues = new ToMany<>(this, PTLoyaltyObject_.stampValues);
    ToMany<ValueObject> rewardValues = new ToMany<>(this, PTLoyaltyObject_.rewardValues);
    ToMany<ValueObject> extraValues = new ToMany<>(this, PTLoyaltyObject_.extraValues);
    ToMany<ValueObject> altValues = new ToMany<>(this, PTLoyaltyObject_.altValues);

    @Transient
    private String longitude, latitude, sms, objectType, claimed;

    /** "1" when the benefit may not be offered in the cart; not stored. */
    @Transient
    private String excluded = "0";

    /** Set by ObjectBox when the object is put or read; the relations need it. */
    transient BoxStore __boxStore;

    public long getCardId() {
        return card_id;
    }

    public void setCardId(long cardId) {
        this.card_id = cardId;
    }

    /** The box key, which is the card id. */
    public long getId() {
        return card_id;
    }

    public String getBizId() {
        return bizid;
    }

    public PTLoyaltyObject withBizId(String bizId) {
        this.bizid = bizId;
        return this;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String value) {
        this.image = value;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String value) {
        this.header = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getProgramType() {
        return program_type;
    }

    public void setProgramType(String value) {
        this.program_type = value;
    }

    public String getStampType() {
        return stamp_type;
    }

    public void setStampType(String value) {
        this.stamp_type = value;
    }

    public String getStampNumber() {
        return stamp_number;
    }

    public void setStampNumber(String value) {
        this.stamp_number = value;
    }

    public String getRewardType() {
        return reward_type;
    }

    public void setRewardType(String value) {
        this.reward_type = value;
    }

    public String getRewardNumber() {
        return reward_number;
    }

    public void setRewardNumber(String value) {
        this.reward_number = value;
    }

    public String getValidFrom() {
        return valid_from;
    }

    public void setValidFrom(String value) {
        this.valid_from = value;
    }

    public String getValidTo() {
        return valid_to;
    }

    public void setValidTo(String value) {
        this.valid_to = value;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String value) {
        this.disclaimer = value;
    }

    public String getCustomerCardId() {
        return customer_card_id;
    }

    public void setCustomerCardId(String value) {
        this.customer_card_id = value;
    }

    public String getStamps() {
        return stamps;
    }

    public void setStamps(String value) {
        this.stamps = value;
    }

    public String getCustomerCardRedeemed() {
        return customer_card_redeemed;
    }

    public void setCustomerCardRedeemed(String value) {
        this.customer_card_redeemed = value;
    }

    public String getCustomerCardCode() {
        return customer_card_code;
    }

    public void setCustomerCardCode(String value) {
        this.customer_card_code = value;
    }

    public String getBenefitDate() {
        return benefit_date;
    }

    public void setBenefitDate(String value) {
        this.benefit_date = value;
    }

    public String getBenefitType() {
        return benefit_type;
    }

    public void setBenefitType(String value) {
        this.benefit_type = value;
    }

    public String getRedeemedCode() {
        return redeemedCode;
    }

    public void setRedeemedCode(String value) {
        this.redeemedCode = value;
    }

    public String getStampItems() {
        return stampItems;
    }

    public void setStampItems(String value) {
        this.stampItems = value;
    }

    public String getRewardItems() {
        return rewardItems;
    }

    public void setRewardItems(String value) {
        this.rewardItems = value;
    }

    /** The benefit record this card belongs to. */
    public void setRecordId(String recordId) {
        this.benefit_id = recordId;
    }

    /** The server's record id of the card's source item, kept as externalId. */
    public void setSourceId(String sourceId) {
        this.externalId = sourceId;
    }

    public String getCouponId() {
        return externalId;
    }

    /**
     * The program type ("coupon" for coupons): the checkout tells coupon rewards from item rewards
     * by it. Coupons never get an item type (MembershipDataMapper sets it for other programs only).
     */
    public String getType() {
        return program_type;
    }

    public void setItemType(String itemType) {
        this.typeItem = itemType;
    }

    public String getRedeemCode() {
        return redeemedCode;
    }

    public void setRedeemCode(String redeemCode) {
        this.redeemedCode = redeemCode;
    }

    public void setRedeemDate(String redeemDate) {
        this.customerCardRedeemDate = redeemDate;
    }

    public void setRedeemed(boolean redeemed) {
        this.customer_card_redeemed = redeemed ? "1" : "0";
    }

    /**
     * The code the benefit is redeemed with: a cart benefit keeps it as its status, and the order
     * sends it as cartBenefitRedeem.
     */
    public String getStatus() {
        return customer_card_code;
    }

    /** Whether the reward is applied in the cart. */
    public void setUsed(boolean used) {
        this.isSelected = used;
    }

    public String getTitle() {
        return header;
    }

    /** How many items the reward gives. */
    public String getRewardQuantity() {
        return reward_number;
    }

    public String getValue() {
        return reward_number;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setClaimed(String claimed) {
        this.claimed = claimed;
    }

    public List<ValueObject> getStampValues() {
        return stampValues;
    }

    public List<ValueObject> getRewardValues() {
        return rewardValues;
    }

    public List<ValueObject> getExtraValues() {
        return extraValues;
    }

    public List<ValueObject> getAltValues() {
        return altValues;
    }

    /** For a coupon: its kind ("cart_discount" or an item coupon), kept in stamp_type. */
    public String getCouponType() {
        return stamp_type;
    }

    /** For a coupon: the items to buy, or the cart subtotal for a cart discount. */
    public String getMinimum() {
        return stamp_number;
    }

    /** How the reward value counts: "item", "discount" or "amount". */
    public String getValueType() {
        return reward_type;
    }

    public boolean isUsed() {
        return isSelected;
    }

    public String getAmount() {
        return reward_number;
    }

    public String getRewardValue() {
        return reward_number;
    }

    public String getExcluded() {
        return excluded;
    }
}
