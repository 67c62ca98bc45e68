/*
 * Collects one order or payment request as a mutable, serializable bean of string fields plus a
 * list of cart items. Many fields sit behind two or three getters or setters, so callers using
 * different naming all read and write the same value, and the last setter called wins. No method
 * derives one field from another: totals, tax, discounts and shipping are stored exactly as set.
 * The item list is held and handed out by reference, so it is shared with whoever set or read it.
 */
package com.biz.dataManagement;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An order or a payment request, and the checkout's payment details. Several getters and setters
 * are other names for one field: the order id is the server id; total, total amount and amount
 * are one value, as are sub total and subtotal, vat and tax; the ship* and shipping* address
 * names are one address (setShippingName is the ship-to name); payment method, payment type and
 * payment method type are one value; customer name, first name, name and billing name are one;
 * buyer, customer and billing email are one; the card number is the last four digits; the coupon
 * code, type and value are the benefit name, original value type and original value.
 */
public class OrderData implements Serializable {

    /**
     * Every String field starts as "" or "0", so a getter returns null only after a caller passes
     * null to its setter.
     */
    private String serverId = "";
    /**
     * orderDate, dueDate and statusDate are plain text in whatever format the caller gives;
     * nothing here parses or compares them.
     */
    private String orderDate = "";
    private String dueDate = "";
    private String title = "";
    private String orderType = "";
    private String statusId = "";
    private String statusName = "";
    private String statusDate = "";
    /**
     * total, subTotal, vat, shippingPrice and paymentStatus start as "0" rather than empty:
     * Double.parseDouble("0") gives 0.0, while Double.parseDouble("") throws
     * NumberFormatException.
     */
    private String total = "0";
    private String subTotal = "0";
    private String vat = "0";
    private String currency = "";
    private String longId = "";
    /**
     * Kept as raw text; nothing here parses it or keeps it in step with items.
     */
    private String productsJson = "";
    /**
     * membershipDiscount and cartDiscount are kept side by side; neither is subtracted from any
     * total here.
     */
    private String membershipDiscount = "";
    private String cartDiscount = "";
    private String benefitId = "";
    private String benefitName = "";
    private String benefitValue = "";
    private String benefitOrigValue = "";
    private String benefitOrigValueType = "";
    private String paymentMethod = "";
    private String paymentLast4Digits = "";
    private String paymentStatus = "0";
    private String paymentStatusName = "";
    private String customerName = "";
    private String buyerEmail = "";
    private String customerPhone = "";
    private String billingId = "";
    private String shipName = "";
    private String shipCountry = "";
    private String shipState = "";
    private String shipCity = "";
    private String shipAddress1 = "";
    private String shipAddress2 = "";
    private String shipZip = "";
    private String shipPhone = "";
    private String comments = "";
    private String shippingPrice = "0";
    /**
     * shippingTypeId, shippingTypeName and shippingTypeDays describe the chosen shipping method
     * and are set independently; changing the id leaves the name and days as they were.
     */
    private String shippingTypeId = "";
    private String shippingTypeName = "";
    private String shippingTypeDays = "";
    /**
     * cartBenefitId, cartBenefitRedeem and cartBenefitValue are written only through the
     * String.valueOf setters at the end of the class, so they hold the text form of whatever was
     * passed.
     */
    private String cartBenefitId = "";
    private String cartBenefitRedeem = "";
    private String cartBenefitValue = "";
    /**
     * Starts as an empty list, not null, so getItems can be iterated on a fresh order.
     */
    private ArrayList<CartItem> items = new ArrayList<>();

    public String getServerId() {
        return serverId;
    }

    public String getOrderId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Writes the same field as setServerId; whichever of the two runs last decides the id.
     */
    public void setId(String serverId) {
        this.serverId = serverId;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * The status code set by setStatusId; none of the status getters return it except getStatusId.
     */
    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getStatusName() {
        return statusName;
    }

    /**
     * Returns the status name, not statusId; getShippingStatus below returns the same value, so
     * order and shipping status cannot differ.
     */
    public String getStatus() {
        return statusName;
    }

    public String getShippingStatus() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    public String getTotal() {
        return total;
    }

    public String getTotalAmount() {
        return total;
    }

    public String getAmount() {
        return total;
    }

    /**
     * The only writer of total, which is never recomputed: an order given subTotal "100", vat "17"
     * and shippingPrice "10" still reports total "0" until setTotal is called.
     */
    public void setTotal(String total) {
        this.total = total;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public String getSubtotal() {
        return subTotal;
    }

    /**
     * Returns subTotal as stored; it does not subtract vat from total.
     */
    public String getPreTaxAmount() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    /**
     * Writes the same field as setSubTotal; the two names differ only in letter case.
     */
    public void setSubtotal(String subTotal) {
        this.subTotal = subTotal;
    }

    public String getVat() {
        return vat;
    }

    public String getTax() {
        return vat;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public void setTax(String vat) {
        this.vat = vat;
    }

    /**
     * Third setter of vat, beside setVat and setTax.
     */
    public void setTaxAmount(String vat) {
        this.vat = vat;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getLongId() {
        return longId;
    }

    public void setLongId(String longId) {
        this.longId = longId;
    }

    public String getProductsJson() {
        return productsJson;
    }

    public void setProductsJson(String productsJson) {
        this.productsJson = productsJson;
    }

    public String getMembershipDiscount() {
        return membershipDiscount;
    }

    public void setMembershipDiscount(String membershipDiscount) {
        this.membershipDiscount = membershipDiscount;
    }

    public String getCartDiscount() {
        return cartDiscount;
    }

    public void setCartDiscount(String cartDiscount) {
        this.cartDiscount = cartDiscount;
    }

    /**
     * Writes cartDiscount, not membershipDiscount; the two discounts are kept apart.
     */
    public void setDiscount(String cartDiscount) {
        this.cartDiscount = cartDiscount;
    }

    public void setBenefitId(String benefitId) {
        this.benefitId = benefitId;
    }

    public String getBenefitName() {
        return benefitName;
    }

    public String getCouponCode() {
        return benefitName;
    }

    public void setBenefitName(String benefitName) {
        this.benefitName = benefitName;
    }

    public String getBenefitValue() {
        return benefitValue;
    }

    public void setBenefitValue(String benefitValue) {
        this.benefitValue = benefitValue;
    }

    public String getBenefitOrigValue() {
        return benefitOrigValue;
    }

    public String getCouponValue() {
        return benefitOrigValue;
    }

    public void setBenefitOrigValue(String benefitOrigValue) {
        this.benefitOrigValue = benefitOrigValue;
    }

    public String getBenefitOrigValueType() {
        return benefitOrigValueType;
    }

    public String getCouponType() {
        return benefitOrigValueType;
    }

    public void setBenefitOrigValueType(String benefitOrigValueType) {
        this.benefitOrigValueType = benefitOrigValueType;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getPaymentType() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * setPaymentMethod, setPaymentType and setPaymentMethodType all write paymentMethod, so the
     * last call wins.
     */
    public void setPaymentType(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /** The same payment type as getPaymentType (the server's tr_paymentMethodType). */
    public String getPaymentMethodType() {
        return paymentMethod;
    }

    public void setPaymentMethodType(String paymentMethodType) {
        this.paymentMethod = paymentMethodType;
    }

    public String getPaymentLast4Digits() {
        return paymentLast4Digits;
    }

    /**
     * Third name for the stored last four digits, beside getPaymentLast4Digits and getCardNumber.
     */
    public String getPaymentMethodLastDigits() {
        return paymentLast4Digits;
    }

    public String getCardNumber() {
        return paymentLast4Digits;
    }

    /**
     * "0" until setPaymentStatus runs; paymentStatusName is separate and starts empty.
     */
    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getPaymentStatusName() {
        return paymentStatusName;
    }

    public void setPaymentStatusName(String paymentStatusName) {
        this.paymentStatusName = paymentStatusName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getName() {
        return customerName;
    }

    public String getFirstName() {
        return customerName;
    }

    public String getBillingName() {
        return customerName;
    }

    /**
     * A full name given here comes back whole from getFirstName as well; nothing splits it.
     */
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getEmail() {
        return buyerEmail;
    }

    public String getBillingEmail() {
        return buyerEmail;
    }

    public void setBuyerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
    }

    /**
     * Writes the same field as setBuyerEmail.
     */
    public void setCustomerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
    }

    /**
     * getPhone and getPhone1 return the customer's phone; the ship-to phone is the separate
     * shipPhone, with no fallback between the two.
     */
    public String getPhone() {
        return customerPhone;
    }

    public String getPhone1() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getBillingId() {
        return billingId;
    }

    public String getShipName() {
        return shipName;
    }

    public void setShipName(String shipName) {
        this.shipName = shipName;
    }

    public void setShippingName(String shipName) {
        this.shipName = shipName;
    }

    public String getShipCountry() {
        return shipCountry;
    }

    public String getShippingCountry() {
        return shipCountry;
    }

    public void setShipCountry(String shipCountry) {
        this.shipCountry = shipCountry;
    }

    public void setShippingCountry(String shipCountry) {
        this.shipCountry = shipCountry;
    }

    public String getShipState() {
        return shipState;
    }

    public void setShipState(String shipState) {
        this.shipState = shipState;
    }

    public void setShippingState(String shipState) {
        this.shipState = shipState;
    }

    public String getShipCity() {
        return shipCity;
    }

    public String getShippingCity() {
        return shipCity;
    }

    public void setShipCity(String shipCity) {
        this.shipCity = shipCity;
    }

    public void setShippingCity(String shipCity) {
        this.shipCity = shipCity;
    }

    public String getShipAddress1() {
        return shipAddress1;
    }

    public String getShipLine1() {
        return shipAddress1;
    }

    public String getShippingAddress() {
        return shipAddress1;
    }

    public void setShipAddress1(String shipAddress1) {
        this.shipAddress1 = shipAddress1;
    }

    public void setShippingAddress1(String shipAddress1) {
        this.shipAddress1 = shipAddress1;
    }

    public String getShipAddress2() {
        return shipAddress2;
    }

    public String getShipLine2() {
        return shipAddress2;
    }

    public String getShippingAddress2() {
        return shipAddress2;
    }

    public void setShipAddress2(String shipAddress2) {
        this.shipAddress2 = shipAddress2;
    }

    public void setShippingAddress2(String shipAddress2) {
        this.shipAddress2 = shipAddress2;
    }

    /**
     * Kept as text, so leading zeros in a postal code survive.
     */
    public String getShipZip() {
        return shipZip;
    }

    public String getShippingZip() {
        return shipZip;
    }

    public void setShipZip(String shipZip) {
        this.shipZip = shipZip;
    }

    public void setShippingZip(String shipZip) {
        this.shipZip = shipZip;
    }

    /**
     * Independent of customerPhone: empty unless setShipPhone or setShippingPhone ran.
     */
    public String getShipPhone() {
        return shipPhone;
    }

    public void setShipPhone(String shipPhone) {
        this.shipPhone = shipPhone;
    }

    public void setShippingPhone(String shipPhone) {
        this.shipPhone = shipPhone;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Writes the same field as setComments.
     */
    public void setComment(String comments) {
        this.comments = comments;
    }

    public String getShippingPrice() {
        return shippingPrice;
    }

    public String getShipMethodPrice() {
        return shippingPrice;
    }

    /**
     * Third name for shippingPrice, which is "0" until setShippingPrice runs.
     */
    public String getShippingAmount() {
        return shippingPrice;
    }

    public void setShippingPrice(String shippingPrice) {
        this.shippingPrice = shippingPrice;
    }

    public String getShippingTypeId() {
        return shippingTypeId;
    }

    public String getShipMethodId() {
        return shippingTypeId;
    }

    public void setShippingTypeId(String shippingTypeId) {
        this.shippingTypeId = shippingTypeId;
    }

    /**
     * Writes shippingTypeId, the same field getShipMethodId reads.
     */
    public void setShippingId(String shippingTypeId) {
        this.shippingTypeId = shippingTypeId;
    }

    public String getShippingTypeName() {
        return shippingTypeName;
    }

    /**
     * Returns the shipping type name, not its id, which getShipMethodId gives.
     */
    public String getShippingMethod() {
        return shippingTypeName;
    }

    public void setShippingTypeName(String shippingTypeName) {
        this.shippingTypeName = shippingTypeName;
    }

    public String getShippingTypeDays() {
        return shippingTypeDays;
    }

    public void setShippingTypeDays(String shippingTypeDays) {
        this.shippingTypeDays = shippingTypeDays;
    }

    /**
     * Writes shippingTypeDays, the same field as setShippingTypeDays.
     */
    public void setShippingTime(String shippingTypeDays) {
        this.shippingTypeDays = shippingTypeDays;
    }

    /**
     * Returns the text stored by setCartBenefitRedeem, or empty before it runs.
     */
    public String getCartBenefitRedeem() {
        return cartBenefitRedeem;
    }

    public String getCartBenefitValue() {
        return cartBenefitValue;
    }

    /**
     * Returns the list itself, not a copy: adding or removing items through it changes this order.
     */
    public ArrayList<CartItem> getItems() {
        return items;
    }

    /**
     * Keeps the given list by reference; a null argument makes getItems return null.
     */
    public void setItems(ArrayList<CartItem> items) {
        this.items = items;
    }

    /**
     * Takes any object and stores String.valueOf of it: 4242 becomes "4242", and a null argument
     * becomes the four-letter text "null" rather than a Java null.
     */
    public void setLastFourDigits(Object lastFourDigits) {
        this.paymentLast4Digits = String.valueOf(lastFourDigits);
    }

    /**
     * The long is turned into text, so 42 is stored as "42" and 0 as "0"; after this call the
     * field is never empty.
     */
    public void setCartBenefitId(long cartBenefitId) {
        this.cartBenefitId = String.valueOf(cartBenefitId);
    }

    /**
     * Stored through String.valueOf, so a null argument leaves the text "null", which
     * getCartBenefitRedeem then returns.
     */
    public void setCartBenefitRedeem(Object cartBenefitRedeem) {
        this.cartBenefitRedeem = String.valueOf(cartBenefitRedeem);
    }

    /**
     * String.valueOf keeps the argument's own text form: an Integer 12 becomes "12", a Double 12.5
     * becomes "12.5", and a Double 12.0 becomes "12.0".
     */
    public void setCartBenefitValue(Object cartBenefitValue) {
        this.cartBenefitValue = String.valueOf(cartBenefitValue);
    }
}
