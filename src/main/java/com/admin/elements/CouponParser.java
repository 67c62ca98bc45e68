package com.admin.elements;

import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.PTCouponObject;
import com.biz.dataManagement.PTLoyaltyObject;
import com.biz.dataManagement.PTLoyaltyObjectInfo;
import com.global.PaptapApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Coupons as the server sends them (get_coupons.php rows) and as the customer keeps them: a
 * claimed coupon is a PTLoyaltyObject with benefit_type "coupon", externalId the coupon id and
 * customer_card_code its redeem code.
 */
public class CouponParser {

    /**
     * One row of get_coupons.php, read with the same keys as PaptapApi.getCoupons.
     */
    public static PTCouponObject parseCoupon(JSONObject jsonObject) throws JSONException {
        PTCouponObject coupon = new PTCouponObject();
        coupon.setRecordId(jsonObject.getString("recordID"));
        coupon.setBizId(jsonObject.getString("bizID"));
        coupon.setCouponType(jsonObject.getString("cuponType"));
        coupon.setCouponClaimed(jsonObject.getString("cuponClaimed"));
        coupon.setCouponHeader(jsonObject.getString("cuponHeader"));
        coupon.setCouponImage(jsonObject.getString("cuponImage"));
        coupon.setShortDescription(jsonObject.getString("shortDescription"));
        coupon.setTimeLeft(jsonObject.getString("timeLeft"));
        coupon.setHours(jsonObject.getString("hours"));
        coupon.setDisclaimer(jsonObject.getString("disclaimer"));
        coupon.setFullDescription(jsonObject.getString("full_description"));
        coupon.setTerms(jsonObject.getString("terms"));
        coupon.setEndDate(jsonObject.getString("enddate"));
        coupon.setBizIcon(jsonObject.getString("bizIcon"));
        coupon.setCategoryName(jsonObject.getString("cat_name"));
        coupon.setPrice(jsonObject.getString("price"));
        coupon.setVat(jsonObject.getString("vat"));
        coupon.setItemId(jsonObject.getString("item_id"));
        coupon.setItemType(Integer.parseInt(jsonObject.getString("item_type")));
        coupon.setLongitude(jsonObject.getString("long"));
        coupon.setLatitude(jsonObject.getString("lati"));
        coupon.setSms(jsonObject.getString("sms"));
        coupon.setCall(jsonObject.getString("call"));
        coupon.setEmail(jsonObject.getString("email"));
        coupon.setExpired(jsonObject.getString("timeLeft").equals("Expired"));
        if (jsonObject.has("redeem_code"))
            coupon.setRedeemCode(jsonObject.getString("redeem_code"));
        if (jsonObject.has("min_cart_total"))
            coupon.setMinCartTotal(jsonObject.getString("min_cart_total"));
        return coupon;
    }

    /**
     * The customer's copy of a claimed coupon.
     */
    public static PTLoyaltyObject toLoyalty(PTCouponObject coupon) {
        PTLoyaltyObject loyalty = new PTLoyaltyObject().withBizId(coupon.getBizId());
        loyalty.setSourceId(coupon.getCouponId());
        loyalty.setBenefitType("coupon");
        loyalty.setProgramType("coupon");
        loyalty.setItemType("coupon");
        loyalty.setHeader(coupon.getHeader());
        loyalty.setDescription(coupon.getShortDescription());
        loyalty.setImage(coupon.getImage());
        loyalty.setDisclaimer(coupon.getDisclaimer());
        loyalty.setValidTo(coupon.getEndDate());
        loyalty.setStampType(coupon.getCouponType());
        loyalty.setStampNumber(coupon.getMinCartValue());
        loyalty.setCustomerCardCode(coupon.getRedeemCode());
        loyalty.setRedeemCode(coupon.getRedeemCode());
        loyalty.setBenefitDate(String.valueOf(System.currentTimeMillis() / 1000));
        return loyalty;
    }

    /**
     * The reward a cart row used, marked used and redeemed, to be stored once the order is placed.
     * A row without its reward object gives a record keyed by the row's reward id.
     */
    public static PTLoyaltyObject toLoyaltyObject(CartItem item) {
        PTLoyaltyObject loyalty = item.getReward();
        if (loyalty == null) {
            loyalty = PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class).get(item.getRewardId());
        }
        if (loyalty == null) {
            loyalty = new PTLoyaltyObject().withBizId(DataManager.SessionHolder.session.getBizId());
            loyalty.setCardId(item.getRewardId());
            loyalty.setRedeemCode(item.getRedeemCode());
        }
        loyalty.setUsed(true);
        loyalty.setRedeemed(true);
        return loyalty;
    }

    /**
     * The coupons the customer holds for this business.
     */
    public static ArrayList<PTLoyaltyObject> loadCoupons(String bizId) {
        return new ArrayList<>(PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class).query()
                .equal(PTLoyaltyObjectInfo.bizid, bizId).and()
                .equal(PTLoyaltyObjectInfo.benefit_type, "coupon")
                .build().find());
    }
}
