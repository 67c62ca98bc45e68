/*
 * Holds a business's profile text and flags, and turns server JSON arrays into its opening-hours
 * and meeting-type lists. parseOpeningHours and parseMeetingTypes each build a new list, drop any
 * element that fails to parse, and then replace the stored list, so calling one again discards the
 * earlier result. Until one of them or the matching setter runs, the list fields are null. Opening
 * times are rewritten to a 12-hour clock only when Constants.dateFormat is "1"; otherwise they are
 * stored as cleaned text.
 */
package com.biz.dataManagement;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import config.Constants;
import devTools.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessDetails implements Serializable {

    private String title = "";
    /**
     * The sort order is kept as text with a default of "0"; nothing in this class converts it to a
     * number.
     */
    private String sortOrder = "0";
    private String description = "";
    /**
     * Both flags start false because they are unset primitives.
     */
    private boolean closed, active;
    private String address = "", phone = "", website = "";
    private ArrayList<OpeningHours> openingHours;
    private ArrayList<MeetingType> meetingTypes;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public ArrayList<OpeningHours> getOpeningHours() {
        return openingHours;
    }
    /**
     * Reads day_start_hour, day_end_hour, day_name, day_no and day_is_active from each object and
     * passes every value through AppUtils.cleanText before storing it on a new OpeningHours.
     */
    public void parseOpeningHours(JSONArray jsonArray){
        ArrayList<OpeningHours> list = new ArrayList<>();
        String startTime, endTime;
        OpeningHours helper;
        for (int i=0; i<jsonArray.length(); i++){
            helper = new OpeningHours();
            try {
                JSONObject object = (JSONObject) jsonArray.get(i);
                startTime = AppUtils.cleanText(object.getString("day_start_hour"));
                endTime = AppUtils.cleanText(object.getString("day_end_hour"));
                // With dateFormat "1", a start of "14:30" is parsed as 24-hour "HH:mm" and printed
                // as "02:30 PM". Locale.ENGLISH keeps the AM/PM marker in English whatever the
                // device language. A time that does not match "HH:mm" makes parse throw, and that
                // whole day is skipped.
                if (Constants.dateFormat.equals("1")){ // 12-hour clock
                    SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");

                    startTime = displayFormat.format(format.parse(startTime));
                    endTime = displayFormat.format(format.parse(endTime));
                }
                helper.setStartHour(startTime);
                helper.setEndHour(endTime);
                helper.setDayName(AppUtils.cleanText(object.getString("day_name")));
                helper.setDayNo(AppUtils.cleanText(object.getString("day_no")));
                helper.setDayActive(AppUtils.cleanText(object.getString("day_is_active")));
                list.add(helper);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Assigned after the loop, so an empty array, or one whose entries all fail, leaves an
        // empty list rather than null.
        openingHours = list;
    }
    public void setOpeningHours(ArrayList<OpeningHours> openingHours) {
        this.openingHours = openingHours;
    }

    public ArrayList<MeetingType> getMeetingTypes() {
        return meetingTypes;
    }



    public void parseMeetingTypes(JSONArray jsonArray){
        ArrayList<MeetingType> list = new ArrayList<>();
        MeetingType helper;
        for (int i=0; i<jsonArray.length(); i++){
            helper = new MeetingType();
            try {
                JSONObject object = (JSONObject) jsonArray.get(i);
                helper.setId(object.getInt("bmt_id"));
                helper.setName(AppUtils.cleanText(object.getString("bmt_name")));
                helper.setDescription(AppUtils.cleanText(object.getString("bmt_desc")));
                helper.setSize(object.getInt("bmt_size"));
                helper.setDuration(AppUtils.cleanText(object.getString("bmt_duration")));
                // The flags are true only when the string is exactly "1". bmt_mobile_active is
                // compared without cleanText, while active is cleaned first.
                helper.setMobileActive(object.getString("bmt_mobile_active").equals("1"));
                helper.setCapacity(object.getInt("bmt_capacity"));
                helper.setColor(AppUtils.cleanText(object.getString("bmt_color")));
                helper.setActive(AppUtils.cleanText(object.getString("active")).equals("1"));
                list.add(helper);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        meetingTypes = list;
    }
}
