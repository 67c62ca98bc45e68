/*
 * Carries one cart, order or product row as strings and flags that callers fill through setters,
 * with numbers such as quantity and price kept as text for callers to parse. Many getters are
 * aliases over a shared field, so one setter call changes every getter that reads that field. The
 * item is Serializable, but its JSON arrays and loyalty object are transient. Only rewardId and
 * usedRewardQty are held as numbers.
 */
package com.biz.dataManagement;

import java.io.Serializable;
import org.json.JSONArray;

/**
 * One row of the cart (tbl_cart / tbl_cart_booking), one ordered item of an order, or a shop
 * product of the admin screens. Some getters read a field under another name: getRowId is the
 * cart row id, getId, getCode and getItemId the product id, getType the item type, getImageUrl
 * the picture, getValidThrough the end date, getVariations and getVariationValues the variant
 * text, getSalePrice the discount, getFlag the to-ship flag, getPackageId and getParentRowId the
 * parent row, getRecordId the item id (cart_item_id), getMemberPrice the original price,
 * getRequiredQuantity the used reward quantity, getCoupon the multi-use item type, getMultiuseId /
 * getMultiuseSourceType the multi-use item id / type and getReward the loyalty object.
 */
public class CartItem implements Serializable {

    /**
     * getCartId and getRowId both return this field, so setCartId changes both.
     */
    private String cartId = "";
    private String productId = "";
    private String uniqueId = "";
    private String bizId = "";
    private String itemId = "";
    private String itemType = "";
    private String name = "";
    private String description = "";
    private String fullDescription = "";
    /**
     * quantity and price default to the numeric text "1" and "0", so parsing them as numbers
     * succeeds even on a row that never had these setters called.
     */
    private String quantity = "1";
    private String price = "0";
    private String originalPrice = "";
    private String oldPrice = "";
    private String currency = "";
    private String currencySymbol = "";
    private String vat = "";
    private String taxRate = "";
    private String picture = "";
    private String sku = "";
    private String variantText = "";
    private String variantFullText = "";
    private String discount = "";
    private String discountType = "";
    private boolean hasDiscount;
    private String weight = "";
    private String weightUnits = "";
    private String categoriesCount = "";
    private boolean connectedToCategory;
    private boolean featured;
    private boolean visible;
    /**
     * Text flag that starts at "0". getToShip and getFlag return this same value, so code that
     * checks either name sees one setting.
     */
    private String toShip = "0";
    private String couponClaimed = "";
    private String couponType = "";
    private String timeLeft = "";
    private String hours = "";
    private String disclaimer = "";
    private String terms = "";
    private String endDate = "";
    private String parentId = "";
    /**
     * Starts at -1 until one of the two setRewardId overloads runs, so an unset reward id reads as
     * -1, not 0.
     */
    private long rewardId = -1;
    private int usedRewardQty;
    private String multiUseItemType = "";
    private String multiUseItemId = "";
    private String redeemCode = "";
    /**
     * Neither redeemCode nor rewardFlag has a setter in this class, so getRedeemCode and
     * getRewardFlag return these initial values on every instance.
     */
    private String rewardFlag = "0";

    /** The JSON and ObjectBox fields are not serialized with the item. */
    private transient JSONArray categories, attributes;
    /**
     * Java serialization skips transient fields, so after a serialize and deserialize round trip
     * loyalty, categories and attributes are null. getLoyalty and getReward on such a copy return
     * null.
     */
    private transient PTLoyaltyObject loyalty;

    public String getCartId() {
        return cartId;
    }

    public String getRowId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * getProductId, getId, getCode and getItemId all read productId, so one setProductId call
     * changes all four.
     */
    public String getId() {
        return productId;
    }

    public String getCode() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    /** The product the row is for: rewards and associated rows are keyed by it, as by getProductId. */
    public String getItemId() {
        return productId;
    }

    public String getRecordId() {
        return itemId;
    }

    /**
     * Writes itemId, which only getRecordId returns. getItemId reads productId instead, so a value
     * set here does not come back from getItemId.
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Shares originalPrice with getMemberPrice, so the two getters always return the same text.
     */
    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(String oldPrice) {
        this.oldPrice = oldPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getPicture() {
        return picture;
    }

    public String getImageUrl() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getVariantText() {
        return variantText;
    }

    public String getVariations() {
        return variantText;
    }

    public String getVariationValues() {
        return variantText;
    }

    /**
     * One setter feeds getVariantText, getVariations and getVariationValues alike. The longer text
     * is stored separately through setVariantFullText.
     */
    public void setVariantText(String variantText) {
        this.variantText = variantText;
    }

    public String getVariantFullText() {
        return variantFullText;
    }

    public void setVariantFullText(String variantFullText) {
        this.variantFullText = variantFullText;
    }

    public String getDiscount() {
        return discount;
    }

    /**
     * Returns the stored discount text as it is. No sale price is worked out from price here.
     */
    public String getSalePrice() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public void setHasDiscount(boolean hasDiscount) {
        this.hasDiscount = hasDiscount;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void setWeightUnits(String weightUnits) {
        this.weightUnits = weightUnits;
    }

    public void setCategoriesCount(String categoriesCount) {
        this.categoriesCount = categoriesCount;
    }

    /**
     * Reads connectedToCategory, which setConnectedToCategory writes. The name differs, but the
     * value is the same.
     */
    public boolean isChecked() {
        return connectedToCategory;
    }

    public void setConnectedToCategory(boolean connectedToCategory) {
        this.connectedToCategory = connectedToCategory;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getToShip() {
        return toShip;
    }

    public String getFlag() {
        return toShip;
    }

    public void setToShip(String toShip) {
        this.toShip = toShip;
    }

    public String getCouponClaimed() {
        return couponClaimed;
    }

    public void setCouponClaimed(String couponClaimed) {
        this.couponClaimed = couponClaimed;
    }

    public String getCouponType() {
        return couponType;
    }

    /**
     * The kind of multi-use item (subscription / punch pass) paying for the row, "" for none: the
     * checkout shows such rows as paid by it and has them checked (rows of coupons and bookings
     * carry their own coupon or meeting type in couponType).
     */
    public String getCoupon() {
        return multiUseItemType;
    }

    public void setCouponType(String couponType) {
        this.couponType = couponType;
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

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * getEndDate and getValidThrough read the same endDate text. It is not parsed into a date
     * here.
     */
    public String getValidThrough() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * getParentId, getParentRowId and getPackageId all return parentId, so one setParentId call
     * answers all three.
     */
    public String getParentRowId() {
        return parentId;
    }

    public String getPackageId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public long getRewardId() {
        return rewardId;
    }

    public void setRewardId(long rewardId) {
        this.rewardId = rewardId;
    }

    /**
     * Returns usedRewardQty, which is 0 until setUsedRewardQty is called.
     */
    public int getRequiredQuantity() {
        return usedRewardQty;
    }

    public void setUsedRewardQty(int usedRewardQty) {
        this.usedRewardQty = usedRewardQty;
    }

    /**
     * Same field as getCoupon, so setMultiUseItemType changes what both getters return.
     */
    public String getMultiuseSourceType() {
        return multiUseItemType;
    }

    public void setMultiUseItemType(String multiUseItemType) {
        this.multiUseItemType = multiUseItemType;
    }

    /**
     * Returns the multi-use item id set by setMultiUseItemId. Unlike rewardId it is kept as text
     * and is empty until set.
     */
    public String getMultiuseId() {
        return multiUseItemId;
    }

    public void setMultiUseItemId(String multiUseItemId) {
        this.multiUseItemId = multiUseItemId;
    }

    /** The price before a reward changed it (item_original_price); empty when none did. */
    public String getMemberPrice() {
        return originalPrice;
    }

    public String getRedeemCode() {
        return redeemCode;
    }

    public String getRewardFlag() {
        return rewardFlag;
    }

    /**
     * The int overload widens its argument into the same long field. For example, setRewardId(7)
     * and setRewardId(7L) leave rewardId equal to 7.
     */
    public void setRewardId(int rewardId) {
        this.rewardId = rewardId;
    }

    public void setCategories(JSONArray categories) {
        this.categories = categories;
    }

    public void setAttributes(JSONArray attributes) {
        this.attributes = attributes;
    }

    public PTLoyaltyObject getLoyalty() {
        return loyalty;
    }

    public void setLoyalty(PTLoyaltyObject loyalty) {
        this.loyalty = loyalty;
    }

    public PTLoyaltyObject getReward() {
        return loyalty;
    }

    /**
     * setLoyalty and setReward write the same transient field, so the last call through either
     * wins and both getLoyalty and getReward return it.
     */
    public void setReward(PTLoyaltyObject reward) {
        this.loyalty = reward;
    }
}
