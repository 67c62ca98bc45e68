/*
 * Holds one booked meeting as an ObjectBox row: the booking ids, business, employee, meeting type,
 * start and end times, customer name, payment source and price. Each stored field has a plain
 * getter and setter. The extra getters return those same fields under the names other screens
 * read, so one setter changes several getters at once; setTypeName, for example, changes
 * getTypeName, getServiceName, getMeetName and getTitle together.
 */
package com.biz.dataManagement;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.io.Serializable;

/**
 * A meeting the customer booked, kept in ObjectBox.
 */
@Entity
public class PTMeetingObject implements Serializable {

    /**
     * Not assignable, so ObjectBox gives the row its key when a new object (id 0) is put; the
     * class has no accessor for it.
     */
    @Id
    long id;
    String meetId;
    String secondaryId;
    String bizId;
    String empId;
    String empName;
    String typeId;
    String typeName;
    /**
     * Start and end times are kept as the strings received; nothing here parses them or checks
     * that the end follows the start.
     */
    String startTimestamp;
    String endTimestamp;
    String custName;
    String empPic;
    String deviceMeetingId;
    String paymentSource;
    String paymentSourceId;
    /**
     * Stays 0 when no price is set.
     */
    float price;
    /** 1 for a booked meeting. */
    int status = 1;

    public String getMeetId() {
        return meetId;
    }

    public void setMeetId(String value) {
        this.meetId = value;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(String value) {
        this.secondaryId = value;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String value) {
        this.bizId = value;
    }

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String value) {
        this.empId = value;
    }

    public String getEmpName() {
        return empName;
    }

    public void setEmpName(String value) {
        this.empName = value;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String value) {
        this.typeId = value;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String value) {
        this.typeName = value;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(String value) {
        this.startTimestamp = value;
    }

    public String getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(String value) {
        this.endTimestamp = value;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String value) {
        this.custName = value;
    }

    public String getEmpPic() {
        return empPic;
    }

    public void setEmpPic(String value) {
        this.empPic = value;
    }

    public String getDeviceMeetingId() {
        return deviceMeetingId;
    }

    public void setDeviceMeetingId(String value) {
        this.deviceMeetingId = value;
    }

    public String getPaymentSource() {
        return paymentSource;
    }

    public void setPaymentSource(String value) {
        this.paymentSource = value;
    }

    public String getPaymentSourceId() {
        return paymentSourceId;
    }

    public void setPaymentSourceId(String value) {
        this.paymentSourceId = value;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float value) {
        this.price = value;
    }

    /** The meeting type booked, which is the service. */
    public String getServiceId() {
        // Reads typeId, the same field as getTypeId; there is no separate service field to set.
        return typeId;
    }

    public String getServiceName() {
        return typeName;
    }

    // The cart row's multi-use type (cart_cuponType): what pays for the meeting ("subscription",
    // "punchpass"; empty when it is paid in the checkout).
    public String getMeetingType() {
        // Returns paymentSource, the value setPaymentSource stores.
        return paymentSource;
    }

    public String getMeetName() {
        return typeName;
    }

    public String getTitle() {
        return typeName;
    }

    /**
     * Returns the employee name, the same value as getEmployeeName and getEmpName.
     */
    public String getDescription() {
        return empName;
    }

    /**
     * Returns startTimestamp unchanged, as text.
     */
    public String getStartTime() {
        return startTimestamp;
    }

    public String getEndTime() {
        return endTimestamp;
    }

    /**
     * Returns empPic, as getEmployeePic and getEmpPic do.
     */
    public String getImage() {
        return empPic;
    }

    public String getEmployeeName() {
        return empName;
    }

    public String getEmployeePic() {
        return empPic;
    }
}
