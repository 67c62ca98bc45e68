/*
 * Serializable holder for one service's settings, filled only through setters. Of its values, only
 * the id and the active flag can be read back here. Text fields start empty, and numbers and flags
 * start at 0 or false.
 */
package com.biz.dataManagement;

import java.io.Serializable;
import org.json.JSONArray;

/**
 * A service (meeting type) a business offers.
 */
public class MeetingType implements Serializable {

    private int id;
    private String name = "";
    private String description = "";
    private int size;
    /**
     * The duration is stored as text, so any unit or format the caller uses passes through
     * unchanged.
     */
    private String duration = "";
    private boolean mobileActive;
    private int capacity;
    private String color = "";
    private boolean active;

    /** JSONArray is not Serializable, so the employees are dropped when the object is serialized. */
    private transient JSONArray employees;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setMobileActive(boolean mobileActive) {
        this.mobileActive = mobileActive;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Reports the active flag set by setActive. There is no isActive, so this is the only reader
     * of that value.
     */
    public boolean isChecked() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setEmployees(JSONArray employees) {
        this.employees = employees;
    }
}
