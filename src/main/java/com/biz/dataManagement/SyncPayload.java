/*
 * Holds the raw JSON sections of a sync response and turns each one into typed objects only when
 * its getter is called. The loop-based getters build a new list on every call, without caching, so
 * repeated calls repeat the parsing. Each of those getters needs its array set first, because
 * length() is read outside the try block. They skip any element that throws and return the rest,
 * while getRewards and getProfiles hand the whole array to RewardParser and CartOrderApi.
 */
package com.biz.dataManagement;

import java.io.Serializable;
import java.util.ArrayList;

import com.admin.elements.CartOrderApi;
import com.admin.elements.CouponParser;
import com.admin.elements.MembershipDataMapper;
import com.admin.elements.RewardParser;
import com.admin.elements.ScheduleApi;
import config.Constants;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncPayload implements Serializable {

    /**
     * settings is stored and returned as the same JSONObject, with no parsing.
     */
    private JSONObject settings;

    private JSONArray chatMessages;
    private JSONArray rewards;
    private JSONArray loyaltyCards;
    private JSONArray coupons;
    private JSONArray meetings;
    private JSONArray profiles;
    private JSONArray stampCards;


    public JSONObject getSettings() {
        return settings;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public ArrayList<CodeLabel> getChatMessages() {
        ArrayList<CodeLabel> list = new ArrayList<>();
        for (int i=0; i<chatMessages.length(); i++){
            try{

                JSONObject object = (JSONObject) (chatMessages.get(i));
                CodeLabel item = new CodeLabel();
                // Takes the date part before the first space of ch_created and splits it on "-". A
                // value shaped "Y-M-D time" becomes the code "M/D/Y" when dateFormat is "1" and
                // "D/M/Y" otherwise. A value with fewer than three date parts throws an index
                // error, and that message is skipped.
                String[] dateItems = object.getString("ch_created").split(" ")[0].split("-");
                // "1" selects month/day/year, otherwise day/month/year
                item.setCode(Constants.dateFormat.equals("1") ? String.format("%s/%s/%s", dateItems[1], dateItems[2], dateItems[0]) : String.format("%s/%s/%s", dateItems[2], dateItems[1], dateItems[0]));
                // ch_status and ch_short_mess are stored as they arrive, without
                // AppUtils.cleanText.
                item.setLabel(object.getString("ch_status"));
                item.setDescription(object.getString("ch_short_mess"));
                list.add(item);

            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setChatMessages(JSONArray chatMessages) {
        this.chatMessages = chatMessages;
    }

    public ArrayList<CustomerList> getRewards() {
        return RewardParser.parseList(rewards);
    }

    public void setRewards(JSONArray rewards) {
        this.rewards = rewards;
    }

    /**
     * Each element wraps its card in a "data" field that holds JSON as a string, so that string is
     * parsed again into node. recordID, benefit_date and benefit_type come from the outer object
     * instead.
     */
    public ArrayList<PTLoyaltyObject> getLoyaltyCards() {
        ArrayList<PTLoyaltyObject> list = new ArrayList<>();
        for (int i=0; i<loyaltyCards.length(); i++){
            try{
                JSONObject object = (JSONObject) (loyaltyCards.get(i));
                JSONObject node = new JSONObject(object.getString("data"));
                PTLoyaltyObject loyalty = new PTLoyaltyObject();
                // card_id arrives as a string and goes through Integer.valueOf, so a non-numeric
                // value throws NumberFormatException. That failure, like a missing key in either
                // object, drops only that card.
                loyalty.setCardId(Integer.valueOf(node.getString("card_id")));
                loyalty.setImage(node.getString("image"));
                loyalty.setHeader(node.getString("header"));
                loyalty.setDescription(node.getString("description"));
                loyalty.setProgramType(node.getString("program_type"));
                loyalty.setStampType(node.getString("stamp_type"));
                loyalty.setStampNumber(node.getString("stamp_number"));
                loyalty.setRewardType(node.getString("reward_type"));
                loyalty.setRewardNumber(node.getString("reward_number"));
                loyalty.setValidFrom(node.getString("valid_from"));
                loyalty.setValidTo(node.getString("valid_to"));
                loyalty.setDisclaimer(node.getString("disclaimer"));
                loyalty.setCustomerCardId(node.getString("customer_card_id"));
                loyalty.setStamps(node.getString("stamps"));
                loyalty.setRecordId(object.getString("recordID"));
                loyalty.setBenefitDate(object.getString("benefit_date"));
                loyalty.setCustomerCardRedeemed(node.getString("customer_card_redeemed"));
                loyalty.setCustomerCardCode(node.getString("customer_card_code"));
                loyalty.setBenefitType(object.getString("benefit_type"));

                list.add(loyalty);

            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setLoyaltyCards(JSONArray loyaltyCards) {
        this.loyaltyCards = loyaltyCards;
    }

    /**
     * Unwraps the same "data" string as getLoyaltyCards and passes the parsed object to
     * CouponParser.parseCoupon.
     */
    public ArrayList<PTCouponObject> getCoupons() {
        ArrayList<PTCouponObject> list = new ArrayList<>();
        for (int i=0; i<coupons.length(); i++){
            try{
                JSONObject object = (JSONObject) (coupons.get(i));
                JSONObject node = new JSONObject(object.getString("data"));
                list.add(CouponParser.parseCoupon(node));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setCoupons(JSONArray coupons) {
        this.coupons = coupons;
    }

    /**
     * Meetings are passed to ScheduleApi as the element itself, without the "data" unwrapping used
     * for loyalty cards and coupons.
     */
    public ArrayList<PTMeetingObject> getMeetings() {
        ArrayList<PTMeetingObject> list = new ArrayList<>();
        for (int i=0; i<meetings.length(); i++){
            try {
                list.add(ScheduleApi.parseMeetingObject((JSONObject) (meetings.get(i))));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setMeetings(JSONArray meetings) {
        this.meetings = meetings;
    }

    public ArrayList<OrderData> getProfiles() {
        return CartOrderApi.parseOrders(profiles);

    }

    public void setProfiles(JSONArray profiles) {
        this.profiles = profiles;
    }

    /**
     * Produces PTLoyaltyObject items like getLoyaltyCards does, but each element goes straight to
     * MembershipDataMapper.toLoyaltyObject instead of being read from a "data" string.
     */
    public ArrayList<PTLoyaltyObject> getStampCards() {
        ArrayList<PTLoyaltyObject> list = new ArrayList<>();
        for (int i=0; i<stampCards.length(); i++){
            try {
                list.add(MembershipDataMapper.toLoyaltyObject((JSONObject) (stampCards.get(i))));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setStampCards(JSONArray stampCards) {
        this.stampCards = stampCards;
    }
}
