/*
 * Holds one day's row of a work-hours table as five strings, each empty until its setter runs; the
 * class has setters only and never parses or checks the hours, day number or active flag.
 */
package com.biz.dataManagement;

import java.io.Serializable;

/**
 * One day of a work-hours table.
 */
public class OpeningHours implements Serializable {

    private String startHour = "";
    private String endHour = "";
    private String dayName = "";
    private String dayNo = "";
    private String dayActive = "";

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public void setEndHour(String endHour) {
        this.endHour = endHour;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    public void setDayNo(String dayNo) {
        this.dayNo = dayNo;
    }

    public void setDayActive(String dayActive) {
        this.dayActive = dayActive;
    }
}
